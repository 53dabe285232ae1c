package com.peldatec.common.data.inventory;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.Tracking;
import com.jdc.components.TableRowData;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ImageIcon;

/**
 * One tag row in a batch table, with a status icon showing whether the row passes isValid.
 */
public class BatchData implements Serializable, TableRowData {

  public static final int       VIEW_DIFF     = 1;
  public static final int       VIEW_UNKNOWN  = 2;
  public static final int       ID_COL        = 1;

  private static ImageIcon      greenLight;
  private static ImageIcon      redLight;

  static {
    // The icons are loaded once from the classpath. If the class lookup fails, both stay null and
    // rows show no icon.
    try {
      Class myClass = Class.forName("com.peldatec.common.data.inventory.BatchData");
      URL url = myClass.getResource("/icon16/status/check.png");
      greenLight = new ImageIcon(url);
      url = myClass.getResource("/icon16/status/error.png");
      redLight = new ImageIcon(url);
    } catch (ClassNotFoundException e) {
      greenLight = null;
      redLight = null;
    }
  }

  private int                   tagID         = 0;
  private int                   tagNum        = 0;
  private Quantity              count         = new Quantity(0L);
  private Quantity              tagQty        = new Quantity(0L);

  private int                   partID        = 0;
  private String                partNum       = "";
  private String                partDesc      = "";

  private String                lotNo         = "";
  private String                revLevel      = "";
  private Date                  expDate       = null;
  private Tracking              tracking      = FBObjectFactory.createTracking();
  private boolean               trackLot      = false;
  private boolean               trackRev      = false;
  private boolean               trackExp      = false;
  private boolean               trackSerial   = false;

  private Quantity              committed     = new Quantity(0L);

  private int                   uomID         = 0;

  private int                   locationID    = 0;

  private Money                 unitCost      = null;
  private ArrayList<SerialBox>  serialNums    = new ArrayList<SerialBox>();

  public BatchData(int tagNum, Quantity count) {
    super();
    this.tagNum = tagNum;
    this.count = count;
  }

  public int getTagNum() {
    return tagNum;
  }

  public Quantity getCount() {
    return count;
  }

  /**
   * The count is never stored below the committed quantity. For example, with 5 committed, setting
   * 3 stores the committed object itself, so count reads 5.
   */
  public void setCount(Quantity count) {
    if (count.lessThan(committed))
      this.count = committed;
    else
      this.count = count;
  }

  public int getPartID() {
    return partID;
  }

  public void setPartID(int partID) {
    this.partID = partID;
  }

  /**
   * @return Returns the tracking.
   */
  public Tracking getTracking() {
    return tracking;
  }

  /**
   * @param tracking The tracking to set.
   */
  public void setTracking(Tracking tracking) {
    this.tracking = tracking;
  }

  /**
   * @return Returns the lotNo.
   */
  public String getLotNo() {
    return lotNo;
  }

  /**
   * @param lotNo The lotNo to set.
   */
  public void setLotNo(String lotNo) {
    this.lotNo = lotNo;
  }

  /**
   * @return Returns the revLevel.
   */
  public String getRevLevel() {
    return revLevel;
  }

  /**
   * @param revLevel The revLevel to set.
   */
  public void setRevLevel(String revLevel) {
    this.revLevel = revLevel;
  }

  /**
   * @return Returns the expDate.
   */
  public Date getExpDate() {
    return expDate;
  }

  /**
   * @param expDate The expDate to set.
   */
  public void setExpDate(Date expDate) {
    this.expDate = expDate;
  }

  /**
   * @return Returns the trackLot.
   */
  public boolean isTrackLot() {
    return trackLot;
  }

  /**
   * @param trackLot The trackLot to set.
   */
  public void setTrackLot(boolean trackLot) {
    this.trackLot = trackLot;
  }

  /**
   * @return Returns the trackRev.
   */
  public boolean isTrackRev() {
    return trackRev;
  }

  /**
   * @param trackRev The trackRev to set.
   */
  public void setTrackRev(boolean trackRev) {
    this.trackRev = trackRev;
  }

  /**
   * @return Returns the trackExp.
   */
  public boolean isTrackExp() {
    return trackExp;
  }

  /**
   * @param trackExp The trackExp to set.
   */
  public void setTrackExp(boolean trackExp) {
    this.trackExp = trackExp;
  }

  /**
   * @return Returns the trackSerial.
   */
  public boolean isTrackSerial() {
    return trackSerial;
  }

  /**
   * @param trackSerial The trackSerial to set.
   */
  public void setTrackSerial(boolean trackSerial) {
    this.trackSerial = trackSerial;
  }

  public Quantity getTagQty() {
    return tagQty;
  }

  public void setTagQty(Quantity tagQty) {
    this.tagQty = tagQty;
  }

  public Object[] getData() {
    return getData(VIEW_DIFF);
  }

  /**
   * The checks run in order, and the first failing one decides the result.
   */
  public boolean isValid() {
    // UOM with ID 1 needs an integral count
    if (uomID == 1 && !count.isIntegral())
      return false;

    // A row with an existing tag only needs a count of at least the committed quantity. The part
    // and tracking checks below apply only to rows without a tag.
    if (tagID > 0)
      return !count.lessThan(committed);

    if (partID < 1)
      return false;

    // If tracked by expiration date, one must have been set.
    if (trackExp && expDate == null)
      return false;

    // If tracked by lot number, it must not be empty.
    if (trackLot && (lotNo == null || lotNo.length() == 0))
      return false;

    // If tracked by revision num, it must not be empty.
    if (trackRev && (revLevel == null || revLevel.length() == 0))
      return false;

    return true;
  }

  public Object[] getData(int view) {
    Object[] data;
    // Validity is recomputed on every call, so the icon follows the current field values.
    ImageIcon status = isValid() ? greenLight : redLight;
    // VIEW_DIFF shows tag quantity against count. Any other view shows the part number and the
    // tracking text instead.
    if (view == VIEW_DIFF)
      data = new Object[] { status, tagNum, tagQty, count };
    else
      data = new Object[] { status, tagNum, partNum, count, tracking.toString(false, false) };
    return data;
  }

  /**
   * Rows are identified by tag number, not by tagID.
   */
  public int getID() {
    return tagNum;
  }

  public void setValueAt(int column, Object data) {
  }

  public void setValueAt(int view, int column, Object data) {
  }

  /**
   * @return Returns the committed.
   */
  public Quantity getCommitted() {
    return committed;
  }

  /**
   * @param committed The committed to set.
   */
  public void setCommitted(Quantity committed) {
    this.committed = committed;
  }

  /**
   * @return Returns the tagID.
   */
  public int getTagID() {
    return tagID;
  }

  /**
   * @param tagID The tagID to set.
   */
  public void setTagID(int tagID) {
    this.tagID = tagID;
  }

  /**
   * @return the partNum
   */
  public String getPartNum() {
    return partNum;
  }

  /**
   * @param partNum the partNum to set
   */
  public void setPartNum(String partNum) {
    this.partNum = partNum;
  }

  /**
   * @return the partDesc
   */
  public String getPartDesc() {
    return partDesc;
  }

  /**
   * @param partDesc the partDesc to set
   */
  public void setPartDesc(String partDesc) {
    this.partDesc = partDesc;
  }

  /**
   * @return the uomID
   */
  public int getUOMID() {
    return uomID;
  }

  /**
   * @param uomID the uomID to set
   */
  public void setUOMID(int uomID) {
    this.uomID = uomID;
  }

  /**
   * @return the locationID
   */
  public int getLocationID() {
    return locationID;
  }

  /**
   * @param locationID the locationID to set
   */
  public void setLocationID(int locationID) {
    this.locationID = locationID;
  }

  /**
   * @return the unitCost
   */
  public Money getUnitCost() {
    return unitCost;
  }

  /**
   * @param unitCost the unitCost to set
   */
  public void setUnitCost(Money unitCost) {
    this.unitCost = unitCost;
  }

  /**
   * @param serialNums the serialNums to set
   */
  public void setSerialNums(ArrayList<SerialBox> serialNums) {
    this.serialNums = serialNums;
  }

  /**
   * @return the serialNums
   */
  public ArrayList<SerialBox> getSerialNums() {
    return serialNums;
  }

}

/*
 * Holds one pick's state: a sales order and a purchase order record (both null until set), a pick
 * id, a started flag, and two row lists for picked and short rows. Rows are only ever appended,
 * and the getters hand out the lists themselves.
 */
package com.peldatec.fb.pick;

import com.peldatec.common.data.pick.PickRowDataOLD;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.so.SORecord;

import java.util.ArrayList;

/**
 * This class handles the pick details.
 */
public class PickInfo {

  private SORecord soRecord = null;
  private PORecord poRecord = null;
  private boolean pickStarted = false;
  /**
   * Stays -1 until setPickID is called.
   */
  private int pickID = -1;
  private ArrayList<PickRowDataOLD> pickList = new ArrayList<PickRowDataOLD>();
  private ArrayList<PickRowDataOLD> shortPickList = new ArrayList<PickRowDataOLD>();

  public PickInfo() {
  }

  public int getPickID() {
    return pickID;
  }

  public void setPickID(int pickID) {
    this.pickID = pickID;
  }

  /**
   * Returns the live list, so changes made by callers show up here.
   */
  public ArrayList<PickRowDataOLD> getPickList() {
    return pickList;
  }

  /**
   * Appends rather than replaces; if an element isn't a PickRowDataOLD the cast throws, leaving
   * earlier rows already added.
   */
  public void addAll(ArrayList pickList) {
    for (Object row : pickList) {
      PickRowDataOLD pickRowData = (PickRowDataOLD) row;
      this.pickList.add(pickRowData);
    }
  }

  public ArrayList<PickRowDataOLD> getShortPickList() {
    return shortPickList;
  }

  public void addAllShort(ArrayList shortPickList) {
    for (Object row : shortPickList) {
      PickRowDataOLD pickRowData = (PickRowDataOLD) row;
      this.shortPickList.add(pickRowData);
    }
  }

  public SORecord getSORecord() {
    return soRecord;
  }

  public void setSORecord(SORecord soRecord) {
    this.soRecord = soRecord;
  }

  public PORecord getPORecord() {
    return poRecord;
  }

  public void setPORecord(PORecord poRecord) {
    this.poRecord = poRecord;
  }

  public boolean isPickStarted() {
    return pickStarted;
  }

  public void setPickStarted(boolean pickStarted) {
    this.pickStarted = pickStarted;
  }
}

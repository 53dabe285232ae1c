/*
 * Wraps one RMAItem as a read-only grid row; the line number, product, issue, type and resolution
 * setters write straight through to the item. getData finds the item's link back to its original
 * sales-order line and caches it in rmaItemLink before formatting the columns. getOriginalSOItemID
 * reads that cache, so it returns 0 until getData has run and reflects the links as of the last
 * call.
 */
package com.peldatec.common.data.rma;

import com.peldatec.common.tables.soitem.SOItemRecord;
import com.dortevia.fbo.rma.RMAItem;
import com.dortevia.fbo.rma.RMAItemLink;
import com.dortevia.sdk.constants.RMAItemTypeConst;
import com.jdc.components.TableRowData;

import java.io.Serializable;

/**
 * Grid row data for an RMA item.
 *
 */
public class RMAItemRowData implements TableRowData, Serializable {

    private RMAItem rmaItem;

    /**
     * Set only as a side effect of getData; null before the first call or when no link qualifies.
     */
    private RMAItemLink rmaItemLink;

    public RMAItemRowData(RMAItem rmaItem) {
        this.rmaItem = rmaItem;
    }

    public int getID() {
        return rmaItem.getRMAItemID();
    }

    public void setID(int id) {
        rmaItem.setRMAItemID(id);
    }

    public Object[] getData() {
        // Cleared first so a link found on an earlier call is not kept once the list no longer
        // holds a match.
        rmaItemLink = null;
        for (RMAItemLink link : rmaItem.getRMALinksList()) {
            // A link qualifies only if its description and order type match exactly, it points at
            // a sales-order item record, and its link ID is not negative; the loop stops at the
            // first one.
            if (link.getDescription().equals("Original Sales Order")
                    && link.getOrderType().equals("SO")
                    && link.getToTable() == SOItemRecord.RECORD_TYPE
                    && link.getLinkID() >= 0) {
                rmaItemLink = link;
                break;
            }
        }
        // The last column joins order type and number with a space, e.g. type SO and number 1042
        // give "SO 1042", or is empty when no link was found.
        return new Object[]{rmaItem.getLineNum(),
                rmaItem.getProductNum(),
                rmaItem.getQuantity(),
                rmaItem.getUOM().getCode(),
                rmaItem.getReturnIssue(),
                rmaItem.getRMAType(),
                rmaItem.getResolution(),
                rmaItemLink != null ? rmaItemLink.getOrderType() + " " + rmaItemLink.getOrderNum() : "",

        };
    }

    public Object[] getData(int view) {
        return getData();
    }

    public void setValueAt(int column, Object data) {
        // editing not supported
    }

    public void setValueAt(int view, int column, Object data) {
        // editing not supported
    }

    public int getLineNum() {
        return rmaItem.getLineNum();
    }

    public void setLineNum(int i) {
        rmaItem.setLineNum(i);
    }

    public int getOriginalSOItemID() {
        if (rmaItemLink == null) {
            return 0;
        }
        return rmaItemLink.getToRecord();
    }

    public String getProductNum() {
        return rmaItem.getProductNum();
    }

    public void setProductNum(String productNum) {
        rmaItem.setProductNum(productNum);
    }

    public String getReturnIssue() {
        return rmaItem.getReturnIssue();
    }

    public void setReturnIssue(String returnIssue) {
        rmaItem.setReturnIssue(returnIssue);
    }

    public RMAItemTypeConst getRMAType() {
        return rmaItem.getRMAType();
    }

    public void setRMAType(RMAItemTypeConst rmaType) {
        rmaItem.setRMAType(rmaType);
    }

    public String getResolution() {
        return rmaItem.getResolution();
    }

    public void setResolution(String resolution) {
        rmaItem.setResolution(resolution);
    }

    public RMAItem getRMAItem() {
        return rmaItem;
    }

    public void setRMAItem(RMAItem rmaItem) {
        this.rmaItem = rmaItem;
    }
}

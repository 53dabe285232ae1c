/*
 * Maps one row of the TrackingInfo table onto named column values held by BaseRecord and exposes
 * its info text, partTrackingID and serialIndex read-only.
 */
package com.peldatec.common.tables.trackinginfo;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the TrackingInfo table: one tracking value of a record, or one serial number of one
 * unit (serialIndex from 1).
 */
public class TrackingInfoRecord extends BaseRecord
{
    public static final int TABLE_ID = 880;

    public TrackingInfoRecord()
    {
        super("TrackingInfo", TABLE_ID);
    }

    public TrackingInfoRecord(RecordCore core)
    {
        super(core);
    }

    public String getInfo() { return getString("info"); }
    public int getPartTrackingID() { return getInt("partTrackingID"); }
    /**
     * TrackingInfoManager.findAllByRecord sorts rows by this index before anything else.
     */
    public int getSerialIndex() { return getInt("serialIndex"); }
}

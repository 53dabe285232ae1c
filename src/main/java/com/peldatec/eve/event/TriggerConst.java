package com.peldatec.eve.event;

/**
 * Triggers that belong to no one module. Like the modules' triggers, each ID is the hash code of
 * its name.
 */
public interface TriggerConst
{
    /** Fired when records changed, with the keys "tableID" and "recordID". */
    int TRIGGER_RECORD_CHANGED = "triggerRecordChanged".hashCode();
}

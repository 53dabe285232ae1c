package com.dortevia.sdk.constants;

/**
 * Triggers of the sales order module, used unqualified by SOModule and by the hooks that listen
 * to it (SOModule.TRIGGER_...). Like the other modules' triggers, each ID is the hash code of its
 * name. The PRE triggers are fired first and a non-zero answer vetoes the change; the POST ones
 * after it.
 */
public interface SOModuleConsts
{
    /** Before a sales order is voided. */
    int TRIGGER_VOID_PRE = "soTriggerVoidPre".hashCode();
    /** After a sales order was voided. */
    int TRIGGER_VOID_POST = "soTriggerVoidPost".hashCode();
    /** Before a sales order is deleted. */
    int TRIGGER_DELETE_PRE = "soTriggerDeletePre".hashCode();
    /** After a sales order was deleted. */
    int TRIGGER_DELETE_POST = "soTriggerDeletePost".hashCode();
    /** Before a sales order line is voided. */
    int TRIGGER_VOID_ITEM_PRE = "soItemTriggerVoidPre".hashCode();
    /** While a sales order line is voided, once no listener vetoed. */
    int TRIGGER_VOIDING_ITEM = "soItemTriggerVoiding".hashCode();
    /** After a sales order line was voided. */
    int TRIGGER_VOID_ITEM_POST = "soItemTriggerVoidPost".hashCode();
    /** Before a sales order line is deleted. */
    int TRIGGER_DELETE_ITEM_PRE = "soItemTriggerDeletePre".hashCode();
    /** While a sales order line is deleted, once no listener vetoed. */
    int TRIGGER_DELETING_ITEM = "soItemTriggerDeleting".hashCode();
    /** After a sales order line was deleted. */
    int TRIGGER_DELETE_ITEM_POST = "soItemTriggerDeletePost".hashCode();
    /** When a quantity of a sales order line was fulfilled. */
    int TRIGGER_SOITEM_FULFILLED = "soItemTriggerFulfilled".hashCode();
}

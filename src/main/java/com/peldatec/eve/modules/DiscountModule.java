/*
 * Defines the discount module, whose discounts are ItemAdjust rows. getDiscount answers with the
 * record, or with an error response when it is missing or the request fails. deleteDiscount looks
 * up the record and passes it to deleteRecord together with the TRIGGER_DELETE_PRE trigger, an
 * event holding only the discount ID, and the "not found" and "in use" errors.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.tables.itemadjust.ItemAdjustManager;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.logic.sales.LogicDiscount;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.Transactional;

import java.sql.SQLException;

/**
 * The discount module: discounts are ItemAdjust rows, named by "keyDiscountID". Deleting one first
 * asks the modules that use discounts (their TRIGGER_DELETE_PRE hooks); any of them can refuse.
 */
public class DiscountModule extends EVEModule
{
    public static final String MODULE_NAME = "Discount";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    /**
     * Fired before a discount is deleted, with KEY_DISCOUNT_ID; a non-zero answer stops the delete.
     */
    public static final int TRIGGER_DELETE_PRE = "discount Delete Pre".hashCode();

    public static final String KEY_DISCOUNT_ID = "keyDiscountID";
    public static final String KEY_DISCOUNT_RECORD = "keyDiscountRecord";

    private LogicDiscount discountLogic;

    public DiscountModule(LogicDiscount discountLogic)
    {
        this.discountLogic = discountLogic;
    }

    @Override
    public String getModuleName()
    {
        return MODULE_NAME;
    }

    @Override
    public String[] getAccessList()
    {
        return ACCESS_KEY_LIST;
    }

    /**
     * The discount KEY_DISCOUNT_ID as its record, in KEY_DISCOUNT_RECORD.
     */
    @ClientCalled
    public EVEvent getDiscount(EVEvent request)
    {
        // The normal response is made first and then replaced by an error response if anything
        // fails.
        EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        try {
            int discountID = request.getInt(KEY_DISCOUNT_ID);
            ItemAdjustRecord discount = new ItemAdjustManager(getDBManager()).findByID(discountID);
            if (discount == null) {
                // A missing discount is reported through the Throwable overload. The error
                // response therefore has "isThrowable" true, exceptionClass "java.lang.Exception"
                // and the message "There is no discount N.".
                return EVEventUtil.exceptionEvent(request, new Exception("There is no discount " + discountID + "."));
            }
            response.addObject(KEY_DISCOUNT_RECORD, discount);
        }
        catch (Exception e) {
            // Every exception, including a missing or bad KEY_DISCOUNT_ID, becomes an error
            // response to the client instead of leaving the method.
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }

    /**
     * Deletes the discount KEY_DISCOUNT_ID unless a hook of TRIGGER_DELETE_PRE refuses, and commits.
     */
    @ClientCalled
    @Transactional
    public EVEvent deleteDiscount(EVEvent request) throws SQLException
    {
        // Unlike getDiscount, nothing is caught here, so a failure while reading the ID or the
        // record leaves the method as an exception.
        int discountID = request.getInt(KEY_DISCOUNT_ID);
        // A missing discount reaches deleteRecord as null together with the "There is no discount
        // N." exception. The hooks read the ID under KEY_DISCOUNT_ID.
        return deleteRecord(request, new ItemAdjustManager(getDBManager()).findByID(discountID),
                new Exception("There is no discount " + discountID + "."), TRIGGER_DELETE_PRE,
                triggerEvent(KEY_DISCOUNT_ID, discountID),
                discount -> new Exception("The discount is in use and cannot be deleted."), null);
    }
}

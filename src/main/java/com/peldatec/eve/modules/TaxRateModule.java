/*
 * Answers client requests for tax rates. getTaxRateDetails reads the record ID from the request
 * and returns the full rate, fetched through a SAPI object manager created with this module.
 * getTaxRateItemList returns a compact list of every rate, built straight from the TaxRate table.
 * It does so only for requests whose objectID is LogicTaxRate.SOURCE_ITEM_LIST. Failures in either
 * method become an exception event.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.data.taxrate.TaxRateListItem;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.util.KeyConst;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.util.annotation.ClientCalled;

import java.util.ArrayList;

/**
 * The tax rate module.
 */
public class TaxRateModule extends EVEModule
{
    public static final String MODULE_NAME = "Tax Rate";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    public static final String KEY_TAX_RATE = "taxRate";

    private LogicTaxRate taxRateLogic;

    public TaxRateModule(LogicTaxRate taxRateLogic)
    {
        this.taxRateLogic = taxRateLogic;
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
     * The tax rate KeyConst.RecordID, as a TaxRate object in KEY_TAX_RATE.
     */
    @ClientCalled
    public EVEvent getTaxRateDetails(EVEvent request)
    {
        EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        try {
            // The ID comes from the shared KeyConst.RecordID field rather than from a key of this
            // module.
            int taxRateID = request.getInt(KeyConst.RecordID);
            response.addObject(KEY_TAX_RATE, SapiFactory.createSapiCreator(this).createObjectManager().getTaxRate(taxRateID));
        }
        catch (Exception e) {
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }

    /**
     * The tax rate list clients keep (LogicTaxRate.SOURCE_ITEM_LIST), the default rate first, as
     * the sales order reads it.
     */
    @ClientCalled
    public EVEvent getTaxRateItemList(EVEvent request)
    {
        // List answers are typed MESG_LIST_DATA, not MESG_RESPONSE like the detail request.
        EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_LIST_DATA);
        // Any other objectID gets this empty list answer back, with no repositoryData and no
        // objectID, instead of an error.
        if (request.getInt("objectID") != LogicTaxRate.SOURCE_ITEM_LIST) {
            return response;
        }
        try {
            ArrayList<TaxRateListItem> list = new ArrayList<TaxRateListItem>();
            // findAllDefaultFirst fixes the order, so the default rate sits at index 0; each row
            // is cut down to its ID, name and default flag.
            for (TaxRateRecord record : TaxRateManager.getInstance(getDBManager()).findAllDefaultFirst()) {
                list.add(new TaxRateListItem(record.getID(), record.getName(), record.isDefaultFlag()));
            }
            response.addObject("repositoryData", list);
            // objectID is echoed back beside the data, so the answer names the list it fills.
            response.add("objectID", LogicTaxRate.SOURCE_ITEM_LIST);
        }
        catch (Exception e) {
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }
}

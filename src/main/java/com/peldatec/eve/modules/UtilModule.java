/*
 * Runs CSV imports and exports for client requests. Each call maps the request's type name through
 * TYPES to a fresh importer or exporter, reads the optional arguments, and passes along the
 * location groups of the session's user. An import may also be asked to commit row by row. Every
 * failure becomes an exception event, and an FBException during import gets its own event form.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.TransportUtil;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.payments.IEPaymentTermsImpl;
import com.dortevia.importexport.impl.pick.IEPickImpl;
import com.dortevia.util.annotation.ClientCalled;
import com.peldatec.fb.util.FBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The utility module: the CSV imports and exports. A request names the type (KEY_TYPE, a key of
 * TYPES) and carries or receives the rows (KEY_DATA: a list of StringRowData, the first the
 * header).
 */
public class UtilModule extends EVEModule
{
    public static final String MODULE_NAME = "Util";

    public static final String ACCESS_IMPORT = MODULE_NAME + "-Import";
    public static final String ACCESS_EXPORT = MODULE_NAME + "-Export";
    /**
     * Import and export are separate access keys, so a user can be granted one without the other.
     */
    public static final String[] ACCESS_KEY_LIST = {ACCESS_IMPORT, ACCESS_EXPORT};

    public static final String KEY_TYPE = "type";
    public static final String KEY_DATA = "data";
    public static final String KEY_ARGS = "args";
    /**
     * KEY_ARGS and KEY_COMMIT_EACH_LINE are optional: a missing args map becomes an empty HashMap,
     * and a missing flag means false.
     */
    public static final String KEY_COMMIT_EACH_LINE = "commitEachLine";

    /** The import/export of each type, by name. */
    public static final Map<String, Supplier<Object>> TYPES = Map.of(
            "Pick", IEPickImpl::new,
            "PaymentTerms", IEPaymentTermsImpl::new);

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
     * Imports the rows KEY_DATA as the type KEY_TYPE, with the options KEY_ARGS, committing each
     * row on its own when KEY_COMMIT_EACH_LINE; the import commits.
     */
    @ClientCalled
    public EVEvent importData(EVEvent request)
    {
        try {
            // The cast assumes the type's class implements IImport; if it does not, a
            // ClassCastException follows and the general catch below turns it into an exception
            // event.
            IImport importer = (IImport) newImportExport(request);
            // The flag is read only when the key is present, so a request without
            // KEY_COMMIT_EACH_LINE runs with false and never calls getBoolean on a missing key.
            importer.importData(this, request.getObject(KEY_DATA), getArgs(request), getLocationGroupIDs(),
                    request.contains(KEY_COMMIT_EACH_LINE) && request.getBoolean(KEY_COMMIT_EACH_LINE));
            return EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        }
        catch (FBException e) {
            // FBException must be caught before Exception, which would otherwise take it; it is
            // turned into its own event through TransportUtil.
            return TransportUtil.createFBExceptionEvent(request, e);
        }
        catch (Exception e) {
            return EVEventUtil.exceptionEvent(request, e);
        }
    }

    /**
     * The rows of the export of the type KEY_TYPE, with the options KEY_ARGS, in KEY_DATA.
     */
    @ClientCalled
    public EVEvent exportData(EVEvent request)
    {
        try {
            IExport exporter = (IExport) newImportExport(request);
            EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
            // The export's rows are copied into a new ArrayList, so KEY_DATA always holds an
            // ArrayList whatever collection type the exporter returns.
            response.addObject(KEY_DATA, new ArrayList<Object>(exporter.exportData(this, getArgs(request),
                    getLocationGroupIDs())));
            return response;
        }
        catch (Exception e) {
            return EVEventUtil.exceptionEvent(request, e);
        }
    }

    /**
     * Each call gets a new instance from the supplier, so no importer or exporter state carries
     * over between requests; an unknown name such as "Picks" fails with IllegalArgumentException.
     */
    private static Object newImportExport(EVEvent request)
    {
        Supplier<Object> type = TYPES.get(request.getString(KEY_TYPE));
        if (type == null) {
            throw new IllegalArgumentException("There is no import or export of type " + request.getString(KEY_TYPE));
        }
        return type.get();
    }

    private static HashMap getArgs(EVEvent request)
    {
        // The args value is cast to HashMap, so a client has to send a HashMap and not another Map
        // type.
        return request.contains(KEY_ARGS) ? (HashMap) request.getObject(KEY_ARGS) : new HashMap();
    }

    /**
     * The location groups of the request's user; null when no user's request runs.
     */
    private Object[] getLocationGroupIDs()
    {
        // getVariable is consulted only while a session exists; its "userLocationGroups" value is
        // cast to Object[].
        return getSession() == null ? null : (Object[]) getVariable("userLocationGroups");
    }
}

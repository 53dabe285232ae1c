/*
 * Handles client requests on the system property table. setProperty finds or creates the row for
 * the request's key through SysPropertiesManager, then saves and commits the value. When the
 * sysPropertyNames map names a JVM System property for that key, it copies the value there too. On
 * any failure it rolls back and answers with an exception event. getIncProperty passes the key,
 * with this module, to the static LogicSysPropertiesImpl.getIncProperty and returns what that
 * gives.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.dortevia.util.annotation.ClientCalled;

/**
 * The system properties module: the SysProperties rows, by key.
 */
public class SysPropertiesModule extends EVEModule
{
    public static final String MODULE_NAME = "Property";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    public static final String KEY_KEY = "key";
    public static final String KEY_VALUE = "value";

    private LogicSysProperties sysPropertiesLogic;

    public SysPropertiesModule(LogicSysProperties sysPropertiesLogic)
    {
        this.sysPropertiesLogic = sysPropertiesLogic;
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
     * Stores KEY_VALUE as the property KEY_KEY (creating its row when there is none) and commits;
     * a property the modules read as a System property is set there too.
     */
    @ClientCalled
    public EVEvent setProperty(EVEvent request)
    {
        EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        try {
            String key = request.getString(KEY_KEY);
            String value = request.getString(KEY_VALUE);
            // A new manager is built for each call, on this module's DB manager.
            SysPropertiesManager manager = new SysPropertiesManager(getDBManager());
            SysPropertiesRecord property = manager.findByKey(key);
            if (property == null) {
                property = manager.getNewRecord();
                property.setSYSKey(key);
            }
            // An existing row keeps its key and only its value is replaced; a new row gets both.
            property.setSYSValue(value);
            save(property);
            commit();
            // The System property is set only after the commit succeeds, so a failed save or
            // commit leaves the JVM setting untouched; a null value is skipped because
            // System.setProperty rejects null.
            String systemName = sysPropertyNames.get(key);
            if (systemName != null && value != null) {
                System.setProperty(systemName, value);
            }
        }
        catch (Exception e) {
            // Undoes a save that was not committed, then turns the exception into the response.
            rollback();
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }

    /**
     * Hands out the next number of the numbered setting KEY_KEY under KEY_VALUE (null when the
     * numbering is off) and advances the setting.
     */
    @ClientCalled
    public EVEvent getIncProperty(EVEvent request)
    {
        EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        try {
            // Unlike setProperty, this makes no rollback on failure; the static helper receives
            // this module as its context.
            response.add(KEY_VALUE, LogicSysPropertiesImpl.getIncProperty(this, request.getString(KEY_KEY)));
        }
        catch (Exception e) {
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }
}

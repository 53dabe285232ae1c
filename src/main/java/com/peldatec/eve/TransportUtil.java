package com.peldatec.eve;

import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.EncoderDecoder;
import com.peldatec.util.EncoderDecoderBase;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
* The <code>TransportUtil</code> has static methods which can be used for
* generated certain types of generic data within an event, or restoring this data.
 *
 */

public class TransportUtil
{

	private TransportUtil()
	{
	}

    /**
     * Builds an exception reply to the given request from the code and params. exceptionClass is
     * added only for throwable exceptions. Any non-empty message sets isThrowable to true and
     * overwrites the earlier value.
     */
    public static EVEvent createFBExceptionEvent(EVEvent event, FBException e)
    {   EVEvent result = EVEventUtil.exceptionEvent(event, e.getCode(), e.getParams());
        result.add("isThrowable", e.isThrowable());
        if (e.isThrowable())
        {   result.add("exceptionClass", e.getClassName());
        }
        if (e.getMessage() != null && e.getMessage().length() > 0)
        {   result.add("isThrowable", true);
            result.add("errorMessage", e.getMessage());
        }
        return result;
    }


    /**
     * Uses the module's userLocationGroups variable. If reading or casting it throws, this falls
     * back to the IDs of all active location groups, and a SQL error there gives an empty array. A
     * null variable is returned as null.
     */
    public static Object[] getUserLocGrpIDs(EVEModule eveModule)
    {
        Object[] locGrpIDs;
        //quick and dirty way to get the locations groups for the current user.
        //attempt to retrieve the locations groups list from the module variable.
        //If that fails, request them from the locations table.
        try
        {   locGrpIDs = (Object[])eveModule.getVariable("userLocationGroups");
        }//try to get user location groups
        catch(Exception e)
        {   //fallback: get all active location groups
            try
            {   LocationGroupManager lgMan = LocationGroupManager.getInstance(eveModule.getDBManager());
                Collection<LocationGroupRecord> lgroups = lgMan.findAllByActiveFlag(true, null);
                locGrpIDs = new Object[lgroups.size()];
                int count = 0;
                for(LocationGroupRecord group : lgroups)
                {   locGrpIDs[count++] = group.getID();
                }
            }//try
            catch(SQLException sqle)
            {   locGrpIDs = new Object[]{};
            }//catch
        }//catch locgrps are not set
        return locGrpIDs;
    }//getUserLocGrpIDs();
	
    /*************************************************
     * Methods for retrieving encoded data
     ************************************************
    **/

    private static EncoderDecoderBase encoder = null;

    public static void setEncoder(EncoderDecoderBase encdec)
    {    encoder = encdec;
    }

    /**
     * Builds the default EncoderDecoder on first use unless setEncoder has supplied one.
     */
    public static EncoderDecoderBase getEncoder()
    {
	    if (encoder == null)
	    {
		    encoder = new EncoderDecoder();
	    }
	    return encoder;
    }

    /**
     * Returns null both when the key is absent and when the value is not an instance of
     * expectedClass. Callers cannot tell these two cases apart.
     */
    public static Object get(HashMap data, Object key, Class expectedClass)
    {
        Object value = data.get(key);
        if (value == null) return value;
        if (expectedClass.isAssignableFrom((value.getClass())))
        {
            return value;
        }
        return null;
    }

    public static ArrayList getTable(HashMap data, Object key)
    {
        return (ArrayList)get(data, key, ArrayList.class);
    }

    public static Serializable getObject(HashMap data, Object key)
    {
        try
        {
            // A missing or non-byte-array value is passed to decodeObject as null. Any failure is
            // printed and null is returned.
            return (Serializable)getEncoder().decodeObject((byte[]) get(data, key, byte[].class));
        }
        catch (Exception e){
            e.printStackTrace();}
        return null;
    }

}//class TransportUtil

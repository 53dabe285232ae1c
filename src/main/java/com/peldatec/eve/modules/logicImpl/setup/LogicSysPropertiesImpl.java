/*
 * Hands out sequential numbers kept as text in the system properties table. The three public
 * static entry points all go through nextNumber, which reads the row for the key, returns its
 * current value and saves the incremented value, committing only when asked. increment picks
 * between Util's digit-group increment and appending "1". The numbering methods are static and
 * work only from the module passed in, so the instance fields set by the constructor and
 * setModuleForSAPI play no part in them.
 */
package com.peldatec.eve.modules.logicImpl.setup;

import com.peldatec.util.Util;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.sql.SQLException;

public class LogicSysPropertiesImpl implements LogicSysProperties {

    private static final Log log = LogFactory.getLog(LogicSysPropertiesImpl.class);

    /** Where a numbered setting without a value starts when the caller needs a number. */
    private static final String FIRST_NUMBER = "1";

    private EVETransactionManager etm;

    private EVEModule moduleForSAPI;

    public LogicSysPropertiesImpl(EVETransactionManager etm) {
        this.etm = etm;
    }

    @Override
    public void setModuleForSAPI(EVEModule module) {
        this.moduleForSAPI = module;
    }

    /**
     * Hands out the next number of a numbered setting (such as "Auto SO Number"): returns the value
     * stored under the key and stores it incremented ("10001" gives "10001" and leaves "10002",
     * "SO-0099" leaves "SO-0100"), committed at once so that no two callers get the same number.
     * A key with no row or a blank value means the numbering is off: null is returned and nothing
     * is written.
     */
    public static String getIncProperty(EVEModule module, String key) {
        return nextNumber(module, key, false, true);
    }

    /**
     * As {@link #getIncProperty}, but never null: a setting with no value starts at "1".
     */
    public static String getIncPropertyNotNull(EVEModule module, String key) {
        return getIncPropertyNotNull(module, key, true);
    }

    /**
     * As {@link #getIncPropertyNotNull(EVEModule, String)}; with commit false the incremented
     * setting is only saved in the module's transaction, so the caller's rollback hands the number
     * out again.
     */
    public static String getIncPropertyNotNull(EVEModule module, String key, boolean commit) {
        return nextNumber(module, key, true, commit);
    }

    private static String nextNumber(EVEModule module, String key, boolean notNull, boolean commit) {
        // The manager is obtained from the passed module's database manager on every call, so the
        // number is read and written through that module's connection.
        SysPropertiesManager manager = SysPropertiesManager.getInstance(module.getDBManager());
        try {
            SysPropertiesRecord property = manager.findByKey(key);
            String number = property == null ? null : property.getSYSValue();
            // A value made only of spaces counts as empty, so "  " is treated like a missing row.
            if (number == null || number.trim().length() == 0) {
                if (!notNull) {
                    return null;
                }
                // Only the never-null callers get here, so an empty setting starts at "1" and
                // stores its increment as the next value.
                number = FIRST_NUMBER;
            }
            // Trimming keeps surrounding spaces out of both the returned number and the stored
            // next value, so " 42 " is returned as "42".
            number = number.trim();
            // A null record can only reach this point on the never-null path, because otherwise
            // the method already returned null; the new row is created under the requested key.
            if (property == null) {
                property = manager.getNewRecord();
                property.setSYSKey(key);
            }
            // The caller receives the value read, not the incremented one, so the first caller of
            // an empty setting gets "1" and the row then holds the increment of "1".
            String next = increment(number);
            property.setSYSValue(next);
            module.save(property);
            if (commit) {
                module.getDBManager().commit();
            }
            // The modules read the settings as System properties (EVEModule.onInit copies them).
            System.setProperty(key, next);
            return number;
        } catch (SQLException e) {
            log.error("Cannot hand out the next number of " + key, e);
            throw new IllegalStateException("Cannot hand out the next number of " + key, e);
        }
    }

    /**
     * The text with its last group of digits counted up by one, keeping its width when it has
     * leading zeros ("A009" gives "A010", "99" gives "100"); a text without digits gets "1"
     * appended.
     */
    static String increment(String text) {
        // A text with no digits has "1" appended, so "SO" gives "SO1" and the next call increments
        // that trailing "1".
        return Util.hasDigitGroup(text) ? Util.incrementStr(text) : text + FIRST_NUMBER;
    }
}

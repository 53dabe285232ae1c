/*
 * Memoizes lookups per instance, so a job that asks for the same record repeatedly reads the
 * database once. Records are found by ID, users by name and integer system properties by key. Each
 * kind gets its own inner map, created lazily by cache(name). get(...) fills a miss from the
 * manager's findByID and casts the stored Object back to the record type. Entries are never
 * evicted or refreshed. The maps are plain HashMaps with no synchronization, so share an instance
 * only within one thread.
 */
package com.peldatec.common.data.util;

import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.receipt.ReceiptManager;
import com.peldatec.common.tables.receipt.ReceiptRecord;
import com.peldatec.common.tables.receiptitem.ReceiptItemManager;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.common.tables.ship.ShipManager;
import com.peldatec.common.tables.ship.ShipRecord;
import com.peldatec.common.tables.shipitem.ShipItemManager;
import com.peldatec.common.tables.shipitem.ShipItemRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Records and settings read once and then kept, for work (such as an accounting export) that asks
 * for the same ones many times. Each getter answers null when there is no such record. Make a new
 * one to see later changes.
 */
public class CachedLookup
{
    private final DBManager dbManager;
    /**
     * Maps a kind name such as "Part" to that kind's own key-to-value map. The names keep IDs of
     * different tables apart, so two getters must never share a name.
     */
    private final HashMap<String, HashMap<Object, Object>> caches = new HashMap<String, HashMap<Object, Object>>();

    public CachedLookup(DBManager dbManager)
    {
        this.dbManager = dbManager;
    }

    /**
     * Returns the named inner map, creating and registering an empty one on first use so later
     * calls see the same map.
     */
    private HashMap<Object, Object> cache(String name)
    {
        HashMap<Object, Object> cache = caches.get(name);
        if (cache == null) {
            cache = new HashMap<Object, Object>();
            caches.put(name, cache);
        }
        return cache;
    }

    /**
     * Looks up id in the named map and asks the manager only on a miss. The unchecked cast holds
     * as long as each name is used with only one manager's record type.
     */
    @SuppressWarnings("unchecked")
    private <R extends BaseRecord> R get(BaseManager<R> manager, String name, int id) throws SQLException
    {
        HashMap<Object, Object> cache = cache(name);
        Integer key = Integer.valueOf(id);
        // Uses containsKey rather than a null check on get, so an ID with no row is cached as null
        // and not read again. For example, getPart(7) for a missing part queries once, and a
        // second getPart(7) returns null straight from the map.
        if (!cache.containsKey(key)) {
            cache.put(key, manager.findByID(id));
        }
        return (R) cache.get(key);
    }

    public ASAccountRecord getASAccount(int id) throws SQLException
    {
        // A manager is obtained on every call, even a hit; only a miss uses it.
        return get(ASAccountManager.getInstance(dbManager), "ASAccount", id);
    }

    public PORecord getPO(int id) throws SQLException
    {
        return get(POManager.getInstance(dbManager), "PO", id);
    }

    public PartRecord getPart(int id) throws SQLException
    {
        return get(PartManager.getInstance(dbManager), "Part", id);
    }

    public ProductRecord getProduct(int id) throws SQLException
    {
        return get(ProductManager.getInstance(dbManager), "Product", id);
    }

    public ReceiptRecord getReceipt(int id) throws SQLException
    {
        return get(ReceiptManager.getInstance(dbManager), "Receipt", id);
    }

    public ReceiptItemRecord getReceiptItem(int id) throws SQLException
    {
        return get(ReceiptItemManager.getInstance(dbManager), "ReceiptItem", id);
    }

    public SORecord getSO(int id) throws SQLException
    {
        return get(SOManager.getInstance(dbManager), "SO", id);
    }

    public SOItemRecord getSOItem(int id) throws SQLException
    {
        return get(SOItemManager.getInstance(dbManager), "SOItem", id);
    }

    public ShipRecord getShip(int id) throws SQLException
    {
        return get(ShipManager.getInstance(dbManager), "Ship", id);
    }

    public ShipItemRecord getShipItem(int id) throws SQLException
    {
        return get(ShipItemManager.getInstance(dbManager), "ShipItem", id);
    }

    public TaxRateRecord getTaxRate(int id) throws SQLException
    {
        return get(TaxRateManager.getInstance(dbManager), "TaxRate", id);
    }

    public VendorRecord getVendor(int id) throws SQLException
    {
        return get(VendorManager.getInstance(dbManager), "Vendor", id);
    }

    /**
     * The user with that user name, or null.
     */
    public SysUserRecord getSysUser(String userName) throws SQLException
    {
        // Users have their own map keyed by the user name String, apart from the ID-keyed maps.
        // Keys are compared exactly as given, so names differing only in case are cached
        // separately.
        HashMap<Object, Object> cache = cache("SysUser");
        if (!cache.containsKey(userName)) {
            cache.put(userName, SysUserManager.getInstance(dbManager).findByUsername(userName));
        }
        return (SysUserRecord) cache.get(userName);
    }

    /**
     * The SysProperties value under the key as a number; 0 when the key is missing or blank.
     */
    public int getIntSysProperties(String key)
    {
        HashMap<Object, Object> cache = cache("SysProperties");
        if (!cache.containsKey(key)) {
            cache.put(key, Integer.valueOf(SysPropertiesManager.getInstance(dbManager).getIntSysProperties(key)));
        }
        // Cannot fail to unbox: only Integer values are ever put into this map.
        return ((Integer) cache.get(key)).intValue();
    }
}

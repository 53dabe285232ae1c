package com.dortevia.fbdata;

import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchases.VendorSearchImpl;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Money;

import org.junit.jupiter.api.Test;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The vendor search as VendorModule runs it: a name filter and an active filter, ordered by name,
 * one page of rows read into VendorSearch rows, and the full count.
 */
public class SearchTest
{
    @Test
    void vendorSearchFiltersAndPages() throws Exception
    {
        DBManager dbm = new DBManager("jdbc:h2:mem:fbdatasearch;DB_CLOSE_DELAY=-1", "sa", "");
        try {
            String[][] vendors = {{"Acme Bolts", "1"}, {"Acme Nuts", "1"}, {"Acme Old", "0"},
                    {"Acme Washers", "1"}, {"Other Co", "1"}};
            for (String[] vendor : vendors) {
                dbm.execute("INSERT INTO Vendor (name, accountNum, activeFlag, minOrderAmount) VALUES (?, ?, ?, ?)",
                        vendor[0], "N-" + vendor[0], Integer.valueOf(vendor[1]), new java.math.BigDecimal("25"));
            }

            SelectHelper helper = new SelectHelper(dbm, "Vendor",
                    new String[]{"Vendor.ID", "Vendor.name", "Vendor.minOrderAmount", "Vendor.accountNum", "Vendor.activeFlag"});
            helper.likeClause("Vendor.name", "acme");
            helper.andFilter("Vendor.activeFlag", Boolean.TRUE, " = ");
            helper.orderBy("Vendor.name");

            List<VendorSearch> page = new ArrayList<VendorSearch>();
            ResultSet rs = helper.runSelect(1, 2);
            while (rs.next()) {
                VendorSearch vendor = new VendorSearchImpl();
                vendor.setId(rs.getInt("ID"));
                vendor.setName(rs.getString("name"));
                vendor.setMinOrderAmount(new Money(rs.getDouble("minOrderAmount")));
                vendor.setNumber(rs.getString("accountNum"));
                vendor.setActive(rs.getBoolean("activeFlag"));
                page.add(vendor);
            }
            rs.getStatement().close();

            assertEquals(2, page.size());
            assertEquals("Acme Nuts", page.get(0).getName());
            assertEquals("N-Acme Nuts", page.get(0).getNumber());
            assertEquals("Acme Washers", page.get(1).getName());
            assertEquals(new Money(25), page.get(1).getMinOrderAmount());
            assertEquals(3, helper.getSelectCount());
        }
        finally {
            dbm.rollback();
            dbm.close();
        }
    }
}

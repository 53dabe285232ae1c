-- Seed rows of a new database: lookup tables, settings and the administrator.

-- Inventory seed rows (helper tablesD)

-- Units of measure: 1 = each (UOMConst.EACH), 3 = pound (ShipModule.POUNDS_UOM_ID)
INSERT INTO UOM (id, name, code) VALUES (1, 'Each', 'ea');
INSERT INTO UOM (id, name, code) VALUES (2, 'Foot', 'ft');
INSERT INTO UOM (id, name, code) VALUES (3, 'Pound', 'lbs');
INSERT INTO UOM (id, name, code) VALUES (4, 'Kilogram', 'kg');
INSERT INTO UOM (id, name, code) VALUES (5, 'Ounce', 'oz');
INSERT INTO UOM (id, name, code) VALUES (6, 'Inch', 'in');
ALTER TABLE UOM ALTER COLUMN id RESTART WITH 7;

-- qty in toUomID = qty in fromUomID * multiply / factor
INSERT INTO UOMConversion (id, fromUomID, toUomID, multiply, factor) VALUES (1, 4, 3, 1, 0.45359237);
INSERT INTO UOMConversion (id, fromUomID, toUomID, multiply, factor) VALUES (2, 3, 4, 0.45359237, 1);
INSERT INTO UOMConversion (id, fromUomID, toUomID, multiply, factor) VALUES (3, 3, 5, 16, 1);
INSERT INTO UOMConversion (id, fromUomID, toUomID, multiply, factor) VALUES (4, 5, 3, 1, 16);
INSERT INTO UOMConversion (id, fromUomID, toUomID, multiply, factor) VALUES (5, 2, 6, 12, 1);
INSERT INTO UOMConversion (id, fromUomID, toUomID, multiply, factor) VALUES (6, 6, 2, 1, 12);
ALTER TABLE UOMConversion ALTER COLUMN id RESTART WITH 7;

-- One location group with its locations; location types: 10 stock, 20 shipping, 30 picking,
-- 40 receiving, 100 transit (ShipModule makes the transit location when it needs one)
INSERT INTO LocationGroup (id, name, qbClassID, activeFlag) VALUES (1, 'Main Warehouse', 0, 1);
ALTER TABLE LocationGroup ALTER COLUMN id RESTART WITH 2;

INSERT INTO Location (id, name, description, typeID, locationGroupID, parentID, activeFlag, countedAsAvailable, defaultFlag, pickable, receivable, sortOrder)
    VALUES (1, 'Stock', 'Stock shelves of the main warehouse', 10, 1, 0, 1, 1, 1, 1, 1, 1);
INSERT INTO Location (id, name, description, typeID, locationGroupID, parentID, activeFlag, countedAsAvailable, defaultFlag, pickable, receivable, sortOrder)
    VALUES (2, 'Shipping', 'Picked goods waiting to be shipped', 20, 1, 0, 1, 0, 1, 0, 0, 2);
INSERT INTO Location (id, name, description, typeID, locationGroupID, parentID, activeFlag, countedAsAvailable, defaultFlag, pickable, receivable, sortOrder)
    VALUES (3, 'Receiving', 'Goods received, not yet put away', 40, 1, 0, 1, 0, 1, 0, 1, 3);
ALTER TABLE Location ALTER COLUMN id RESTART WITH 4;

-- Each location has its location tag (Tag.typeID = 10)
INSERT INTO Tag (id, num, partID, locationID, typeID, qty, qtyCommitted, dateCreated) VALUES (1, 1, 0, 1, 10, 0, 0, CURRENT_TIMESTAMP);
INSERT INTO Tag (id, num, partID, locationID, typeID, qty, qtyCommitted, dateCreated) VALUES (2, 2, 0, 2, 10, 0, 0, CURRENT_TIMESTAMP);
INSERT INTO Tag (id, num, partID, locationID, typeID, qty, qtyCommitted, dateCreated) VALUES (3, 3, 0, 3, 10, 0, 0, CURRENT_TIMESTAMP);
ALTER TABLE Tag ALTER COLUMN id RESTART WITH 4;

-- tablesB seed rows.

-- The tables that carry custom fields: tableID = the record's RECORD_TYPE, tableRefName = the
-- table name the searches pass (CustomFieldModule.addCustomFieldFilters).
INSERT INTO TableReference (tableID, tableRefName) VALUES (100, 'Company');
INSERT INTO TableReference (tableID, tableRefName) VALUES (220, 'Customer');
INSERT INTO TableReference (tableID, tableRefName) VALUES (390, 'Part');
INSERT INTO TableReference (tableID, tableRefName) VALUES (550, 'Product');
INSERT INTO TableReference (tableID, tableRefName) VALUES (650, 'SO');
INSERT INTO TableReference (tableID, tableRefName) VALUES (680, 'Ship');
INSERT INTO TableReference (tableID, tableRefName) VALUES (800, 'Vendor');

-- Payment methods: cash and check come before the cards (the code treats an id above Check
-- as a card).
INSERT INTO PaymentMethod (id, name) VALUES (10, 'Cash');
INSERT INTO PaymentMethod (id, name) VALUES (20, 'Check');
INSERT INTO PaymentMethod (id, name) VALUES (30, 'Visa');
INSERT INTO PaymentMethod (id, name) VALUES (40, 'MasterCard');
INSERT INTO PaymentMethod (id, name) VALUES (50, 'Discover');
INSERT INTO PaymentMethod (id, name) VALUES (60, 'American Express');
INSERT INTO PaymentMethod (id, name) VALUES (70, 'Other Card');

-- Posting statuses, the ids the accounting code compares with: each waiting status x has its
-- posted status x + 10, and 1000 + x is the voided form of x.
INSERT INTO PostStatus (id, name) VALUES (10, 'Not Posted');
INSERT INTO PostStatus (id, name) VALUES (20, 'Posted');
INSERT INTO PostStatus (id, name) VALUES (30, 'Reconciled');
INSERT INTO PostStatus (id, name) VALUES (40, 'Reconciled Posted');
INSERT INTO PostStatus (id, name) VALUES (50, 'Fulfilled');
INSERT INTO PostStatus (id, name) VALUES (60, 'Fulfilled Posted');
INSERT INTO PostStatus (id, name) VALUES (70, 'Journal');
INSERT INTO PostStatus (id, name) VALUES (80, 'Journal Posted');
INSERT INTO PostStatus (id, name) VALUES (1010, 'Voided Receipt');
INSERT INTO PostStatus (id, name) VALUES (1020, 'Voided Receipt Posted');
INSERT INTO PostStatus (id, name) VALUES (1030, 'Voided Bill');
INSERT INTO PostStatus (id, name) VALUES (1040, 'Voided Bill Posted');
INSERT INTO PostStatus (id, name) VALUES (1050, 'Voided Fulfilled');
INSERT INTO PostStatus (id, name) VALUES (1060, 'Voided Fulfilled Posted');
INSERT INTO PostStatus (id, name) VALUES (1070, 'Voided Journal');

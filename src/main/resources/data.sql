-- Seed rows of a new database: lookup tables, settings and the administrator.

-- Seed rows.

-- The administrator, password 'admin', stored as the code stores passwords:
-- new String(Password.encode(plain)) (AccountingModule.saveUsers).
INSERT INTO SysUser (id, userName, userPwd, initials) VALUES (1, 'admin', 'jGl25bVBBBW96Qi9Te4V37Fnqchz/Eu4qB9vKrRIqRg=', 'ADM');
-- ... who works in the main warehouse's location group.
INSERT INTO UserToLG (userID, locationGroupID, defaultFlag) VALUES (1, 1, 1);

-- The default company's account (typeID 10, as the code gives customer and vendor accounts).
INSERT INTO Account (id, typeID) VALUES (1, 10);

-- The one company, flagged default (CompanyManager.getDefaultCompany); its account is 1, as
-- AccountingModule's company import assumes (contactRecord.setAccountID(1)).
INSERT INTO Company (id, name, accountID, defaultCarrierID, EANUCCPrefix, defaultFlag)
    VALUES (1, 'My Company', 1, 1, '', 1);
-- Its main office (typeID 50, AddressTypeConst.MAIN_OFFICE), the default address of account 1: the
-- company import fills address 1 of the company (AccountingModule.importCompany).
INSERT INTO Address (id, accountID, name, addressName, address, city, zip, typeID, defaultFlag)
    VALUES (1, 1, 'My Company', 'Main Office', '', '', '', 50, 1);

-- Carrier 1 is the default carrier (Company.defaultCarrierID; AccountingModule gives imported
-- vendors carrier 1).
INSERT INTO Carrier (id, name) VALUES (1, 'Will Call');

-- Payment terms 1 is the default the code falls back to (SO.getDefaultPaymentTermsID).
INSERT INTO PaymentTerms (id, name, activeFlag, defaultTerm) VALUES (1, 'COD', 1, 1);

-- Shipping terms; 10 = ShippingTermsConst.PREPAID_BILLED.
INSERT INTO ShipTerms (id, name) VALUES (10, 'Prepaid & Billed');
INSERT INTO ShipTerms (id, name) VALUES (20, 'Prepaid');
INSERT INTO ShipTerms (id, name) VALUES (30, 'Freight Collect');

-- QBClass 1 is the root class (QBClassModule); top-level classes have parentID 1.
INSERT INTO QBClass (id, name, parentID, activeFlag) VALUES (1, 'None', 0, 1);

-- The system properties the modules read, each with the value the code assumes when it is missing.
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('How Pick Creation is Handled', '1');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Pick Tag Selection', '2');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Pick Multi Locaiton Groups', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Pick:TableSortOrder', '5|2|1|6|0');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('KeepPickHistory', 'true');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Vendor And Cust Name Share', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Update Vendor Pricing', 'true');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Vendor Cost Rule Tolerance', '0');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('SSCCExtensionDigit', '1');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('SSCCStartDigit', '1');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('BOLStartDigit', '1');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('AutoPackShipments', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Default Weight UomId', '3');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Dont Fulfill Shipping Item', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('TransitLG', '1');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Shipping Cost', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Acct Type', 'None');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Acct Filename', '');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Acct UseCurrent', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Acct TrackingSalesTax', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Acct TrackingClasses', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Acct Map Parts', 'true');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Acct Map Customers', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Acct Update CV on fly', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('exportTracking', 'true');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Export Order Item Note', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('AcctPrefixDescWNumber', 'true');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('AcctAppendDescWUOM', 'true');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('AcctOther1Value', '0');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('AcctOther2Value', '0');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('MerchantServiceType', '0');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Create Bill on Reconcile', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Auto SO Number', '10001');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Auto PO Number', '1001');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('AutoMONumber', '1001');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('AutoTONumber', '1001');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Auto RMA Number', '1001');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('SO LG From', '10');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('SO Details From Default', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('IssueMOOnSOIssue', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('SO Duplication Rule', '2');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('DefaultShipping', '0');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('changeTaxExemptTaxRate', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('showDifferenceInPriceAfterSave', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Print Co Phone', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Print Co FAX', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('Print Co Email', 'false');
INSERT INTO SysProperties (SYSKey, SYSValue) VALUES ('PCI DSS Compliant', 'false');

-- H2 does not move an identity past ids inserted explicitly: start the new rows after the seed.
ALTER TABLE SysUser ALTER COLUMN id RESTART WITH 2;
ALTER TABLE Account ALTER COLUMN id RESTART WITH 2;
ALTER TABLE Company ALTER COLUMN id RESTART WITH 2;
ALTER TABLE Address ALTER COLUMN id RESTART WITH 2;
ALTER TABLE Carrier ALTER COLUMN id RESTART WITH 2;
ALTER TABLE PaymentTerms ALTER COLUMN id RESTART WITH 2;
ALTER TABLE ShipTerms ALTER COLUMN id RESTART WITH 31;
ALTER TABLE QBClass ALTER COLUMN id RESTART WITH 2;

-- Lookup rows; the ids are the values the code compares with.
INSERT INTO OrderType (id, name) VALUES (10, 'PO');
INSERT INTO OrderType (id, name) VALUES (20, 'SO');
INSERT INTO OrderType (id, name) VALUES (30, 'WO');
INSERT INTO OrderType (id, name) VALUES (40, 'TO');

INSERT INTO PickStatus (id, name) VALUES (10, 'Entered');
INSERT INTO PickStatus (id, name) VALUES (20, 'Started');
INSERT INTO PickStatus (id, name) VALUES (30, 'Committed');
INSERT INTO PickStatus (id, name) VALUES (40, 'Finished');

INSERT INTO PickType (id, name) VALUES (10, 'Pick');
INSERT INTO PickType (id, name) VALUES (20, 'Stock');

INSERT INTO Priority (id, name) VALUES (10, 'Highest');
INSERT INTO Priority (id, name) VALUES (20, 'High');
INSERT INTO Priority (id, name) VALUES (30, 'Normal');
INSERT INTO Priority (id, name) VALUES (40, 'Low');
INSERT INTO Priority (id, name) VALUES (50, 'Lowest');

INSERT INTO SOStatus (id, name) VALUES (10, 'Estimate');
INSERT INTO SOStatus (id, name) VALUES (20, 'Issued');
INSERT INTO SOStatus (id, name) VALUES (25, 'In Progress');
INSERT INTO SOStatus (id, name) VALUES (60, 'Fulfilled');
INSERT INTO SOStatus (id, name) VALUES (70, 'Closed Short');
INSERT INTO SOStatus (id, name) VALUES (80, 'Void');

INSERT INTO SOType (id, name) VALUES (10, 'Standard');
INSERT INTO SOType (id, name) VALUES (20, 'Point of Sale');

INSERT INTO ShipStatus (id, name) VALUES (10, 'Entered');
INSERT INTO ShipStatus (id, name) VALUES (20, 'Packed');
INSERT INTO ShipStatus (id, name) VALUES (30, 'Shipped');
INSERT INTO ShipStatus (id, name) VALUES (40, 'Invoiced');

-- Inventory seed rows

-- Units of measure: 1 = each (UOMConst.EACH), 3 = pound (ShipModule.POUNDS_UOM_ID)
INSERT INTO UOM (id, name, code, integral) VALUES (1, 'Each', 'ea', 1);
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
-- 40 receiving, 100 transit (ShipModule makes the transit location when it needs one); its
-- class is the root class "None" (SOModule.setSODetails reads the group's class name)
INSERT INTO LocationGroup (id, name, qbClassID, activeFlag) VALUES (1, 'Main Warehouse', 1, 1);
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

-- Seed rows.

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

INSERT INTO Country (id, name, abbreviation) VALUES (1, 'UNITED STATES', 'US');
INSERT INTO Country (id, name, abbreviation) VALUES (2, 'CANADA', 'CA');
ALTER TABLE Country ALTER COLUMN id RESTART WITH 3;

INSERT INTO State (id, code, name, countryID) VALUES (1, 'AL', 'Alabama', 1);
INSERT INTO State (id, code, name, countryID) VALUES (2, 'AK', 'Alaska', 1);
INSERT INTO State (id, code, name, countryID) VALUES (3, 'AZ', 'Arizona', 1);
INSERT INTO State (id, code, name, countryID) VALUES (4, 'AR', 'Arkansas', 1);
INSERT INTO State (id, code, name, countryID) VALUES (5, 'CA', 'California', 1);
INSERT INTO State (id, code, name, countryID) VALUES (6, 'CO', 'Colorado', 1);
INSERT INTO State (id, code, name, countryID) VALUES (7, 'CT', 'Connecticut', 1);
INSERT INTO State (id, code, name, countryID) VALUES (8, 'DE', 'Delaware', 1);
INSERT INTO State (id, code, name, countryID) VALUES (9, 'DC', 'District of Columbia', 1);
INSERT INTO State (id, code, name, countryID) VALUES (10, 'FL', 'Florida', 1);
INSERT INTO State (id, code, name, countryID) VALUES (11, 'GA', 'Georgia', 1);
INSERT INTO State (id, code, name, countryID) VALUES (12, 'HI', 'Hawaii', 1);
INSERT INTO State (id, code, name, countryID) VALUES (13, 'ID', 'Idaho', 1);
INSERT INTO State (id, code, name, countryID) VALUES (14, 'IL', 'Illinois', 1);
INSERT INTO State (id, code, name, countryID) VALUES (15, 'IN', 'Indiana', 1);
INSERT INTO State (id, code, name, countryID) VALUES (16, 'IA', 'Iowa', 1);
INSERT INTO State (id, code, name, countryID) VALUES (17, 'KS', 'Kansas', 1);
INSERT INTO State (id, code, name, countryID) VALUES (18, 'KY', 'Kentucky', 1);
INSERT INTO State (id, code, name, countryID) VALUES (19, 'LA', 'Louisiana', 1);
INSERT INTO State (id, code, name, countryID) VALUES (20, 'ME', 'Maine', 1);
INSERT INTO State (id, code, name, countryID) VALUES (21, 'MD', 'Maryland', 1);
INSERT INTO State (id, code, name, countryID) VALUES (22, 'MA', 'Massachusetts', 1);
INSERT INTO State (id, code, name, countryID) VALUES (23, 'MI', 'Michigan', 1);
INSERT INTO State (id, code, name, countryID) VALUES (24, 'MN', 'Minnesota', 1);
INSERT INTO State (id, code, name, countryID) VALUES (25, 'MS', 'Mississippi', 1);
INSERT INTO State (id, code, name, countryID) VALUES (26, 'MO', 'Missouri', 1);
INSERT INTO State (id, code, name, countryID) VALUES (27, 'MT', 'Montana', 1);
INSERT INTO State (id, code, name, countryID) VALUES (28, 'NE', 'Nebraska', 1);
INSERT INTO State (id, code, name, countryID) VALUES (29, 'NV', 'Nevada', 1);
INSERT INTO State (id, code, name, countryID) VALUES (30, 'NH', 'New Hampshire', 1);
INSERT INTO State (id, code, name, countryID) VALUES (31, 'NJ', 'New Jersey', 1);
INSERT INTO State (id, code, name, countryID) VALUES (32, 'NM', 'New Mexico', 1);
INSERT INTO State (id, code, name, countryID) VALUES (33, 'NY', 'New York', 1);
INSERT INTO State (id, code, name, countryID) VALUES (34, 'NC', 'North Carolina', 1);
INSERT INTO State (id, code, name, countryID) VALUES (35, 'ND', 'North Dakota', 1);
INSERT INTO State (id, code, name, countryID) VALUES (36, 'OH', 'Ohio', 1);
INSERT INTO State (id, code, name, countryID) VALUES (37, 'OK', 'Oklahoma', 1);
INSERT INTO State (id, code, name, countryID) VALUES (38, 'OR', 'Oregon', 1);
INSERT INTO State (id, code, name, countryID) VALUES (39, 'PA', 'Pennsylvania', 1);
INSERT INTO State (id, code, name, countryID) VALUES (40, 'RI', 'Rhode Island', 1);
INSERT INTO State (id, code, name, countryID) VALUES (41, 'SC', 'South Carolina', 1);
INSERT INTO State (id, code, name, countryID) VALUES (42, 'SD', 'South Dakota', 1);
INSERT INTO State (id, code, name, countryID) VALUES (43, 'TN', 'Tennessee', 1);
INSERT INTO State (id, code, name, countryID) VALUES (44, 'TX', 'Texas', 1);
INSERT INTO State (id, code, name, countryID) VALUES (45, 'UT', 'Utah', 1);
INSERT INTO State (id, code, name, countryID) VALUES (46, 'VT', 'Vermont', 1);
INSERT INTO State (id, code, name, countryID) VALUES (47, 'VA', 'Virginia', 1);
INSERT INTO State (id, code, name, countryID) VALUES (48, 'WA', 'Washington', 1);
INSERT INTO State (id, code, name, countryID) VALUES (49, 'WV', 'West Virginia', 1);
INSERT INTO State (id, code, name, countryID) VALUES (50, 'WI', 'Wisconsin', 1);
INSERT INTO State (id, code, name, countryID) VALUES (51, 'WY', 'Wyoming', 1);
INSERT INTO State (id, code, name, countryID) VALUES (52, 'AB', 'Alberta', 2);
INSERT INTO State (id, code, name, countryID) VALUES (53, 'BC', 'British Columbia', 2);
INSERT INTO State (id, code, name, countryID) VALUES (54, 'MB', 'Manitoba', 2);
INSERT INTO State (id, code, name, countryID) VALUES (55, 'NB', 'New Brunswick', 2);
INSERT INTO State (id, code, name, countryID) VALUES (56, 'NL', 'Newfoundland and Labrador', 2);
INSERT INTO State (id, code, name, countryID) VALUES (57, 'NS', 'Nova Scotia', 2);
INSERT INTO State (id, code, name, countryID) VALUES (58, 'ON', 'Ontario', 2);
INSERT INTO State (id, code, name, countryID) VALUES (59, 'PE', 'Prince Edward Island', 2);
INSERT INTO State (id, code, name, countryID) VALUES (60, 'QC', 'Quebec', 2);
INSERT INTO State (id, code, name, countryID) VALUES (61, 'SK', 'Saskatchewan', 2);
ALTER TABLE State ALTER COLUMN id RESTART WITH 62;

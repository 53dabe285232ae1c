-- The tables of the server's database (H2). Unquoted identifiers, so names match whatever their case.

-- Tables: system, users, accounts, customers, vendors, terms and lookups.

CREATE TABLE SysProperties (
    id INT AUTO_INCREMENT PRIMARY KEY,
    SYSKey VARCHAR(256) NOT NULL,
    SYSValue VARCHAR(4000),
    readAllowed INT DEFAULT 1,
    writeAllowed INT DEFAULT 1,
    UNIQUE (SYSKey)
);

CREATE TABLE SysUser (
    id INT AUTO_INCREMENT PRIMARY KEY,
    userName VARCHAR(256) NOT NULL,
    userPwd VARCHAR(256) DEFAULT '',
    initials VARCHAR(30) DEFAULT '',
    UNIQUE (userName)
);

CREATE TABLE UserGroup (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256) NOT NULL
);

CREATE TABLE UserGroupRel (
    id INT AUTO_INCREMENT PRIMARY KEY,
    groupID INT DEFAULT 0,
    userID INT DEFAULT 0
);

CREATE TABLE UserToLG (
    id INT AUTO_INCREMENT PRIMARY KEY,
    userID INT DEFAULT 0,
    locationGroupID INT DEFAULT 0,
    defaultFlag INT DEFAULT 0
);

CREATE TABLE Memo (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tableID INT DEFAULT 0,
    recordID INT DEFAULT 0,
    memo VARCHAR(4000),
    userName VARCHAR(256),
    dateCreated TIMESTAMP
);

CREATE TABLE Register (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256)
);

CREATE TABLE QuickList (
    id INT AUTO_INCREMENT PRIMARY KEY,
    customerID INT DEFAULT 0,
    name VARCHAR(256)
);

CREATE TABLE QuickListItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    qlistID INT DEFAULT 0,
    productID INT DEFAULT 0,
    quantity DECIMAL(28,9) DEFAULT 0,
    customerPartNum VARCHAR(256)
);

-- typeID: 10 SO item -> PO item (drop ship), 20 RMA item -> SO item, 30 kit item -> kit parent SO item
CREATE TABLE ObjectToObject (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tableID1 INT DEFAULT 0,
    recordID1 INT DEFAULT 0,
    tableID2 INT DEFAULT 0,
    recordID2 INT DEFAULT 0,
    typeID INT DEFAULT 0
);

CREATE TABLE IntegratedApp (
    id INT AUTO_INCREMENT PRIMARY KEY
);

CREATE TABLE IntegratedAppStatus (
    id INT AUTO_INCREMENT PRIMARY KEY
);

CREATE TABLE Account (
    id INT AUTO_INCREMENT PRIMARY KEY,
    typeID INT DEFAULT 0
);

CREATE TABLE AccountGroup (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256)
);

CREATE TABLE AccountGroupRelation (
    id INT AUTO_INCREMENT PRIMARY KEY,
    accountID INT DEFAULT 0,
    groupID INT DEFAULT 0
);

CREATE TABLE Address (
    id INT AUTO_INCREMENT PRIMARY KEY,
    accountID INT DEFAULT 0,
    name VARCHAR(256),
    addressName VARCHAR(256),
    address VARCHAR(4000),
    city VARCHAR(256),
    stateID INT DEFAULT 0,
    countryID INT DEFAULT 0,
    zip VARCHAR(30),
    typeID INT DEFAULT 0,
    defaultFlag INT DEFAULT 0,
    locationGroupID INT DEFAULT 0,
    residentialFlag INT DEFAULT 0
);

CREATE TABLE Contact (
    id INT AUTO_INCREMENT PRIMARY KEY,
    accountID INT DEFAULT 0,
    addressID INT DEFAULT 0,
    typeID INT DEFAULT 0,
    contactName VARCHAR(256) DEFAULT '',
    datus VARCHAR(256),
    defaultFlag INT DEFAULT 0
);

CREATE TABLE Company (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256) DEFAULT '',
    accountID INT DEFAULT 0,
    defaultCarrierID INT DEFAULT 1,
    EANUCCPrefix VARCHAR(30) DEFAULT '',
    defaultFlag INT DEFAULT 0
);

CREATE TABLE Customer (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256) DEFAULT '',
    number VARCHAR(30) DEFAULT '',
    accountID INT DEFAULT 0,
    accountingHash VARCHAR(256),
    accountingID VARCHAR(256),
    activeFlag INT DEFAULT 1,
    creditLimit DECIMAL(28,9),
    dateCreated TIMESTAMP,
    dateLastModified TIMESTAMP,
    defaultCarrierID INT DEFAULT 0,
    defaultPaymentTermsID INT DEFAULT 0,
    defaultSalesmanID INT DEFAULT 0,
    defaultShipTermsID INT DEFAULT 0,
    jobDepth INT DEFAULT 1,
    note VARCHAR(4000),
    parentID INT DEFAULT 0,
    statusID INT DEFAULT 10,
    taxExempt INT DEFAULT 0,
    taxExemptNumber VARCHAR(30),
    taxRateID INT DEFAULT 0,
    lastChangedUser VARCHAR(256)
);

CREATE TABLE Vendor (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256) DEFAULT '',
    accountNum VARCHAR(30),
    accountID INT DEFAULT 0,
    accountingHash VARCHAR(256),
    accountingID VARCHAR(256),
    activeFlag INT DEFAULT 1,
    minOrderAmount DECIMAL(28,9) DEFAULT 0,
    dateEntered TIMESTAMP,
    dateLastModified TIMESTAMP,
    defaultCarrierID INT DEFAULT 0,
    defaultPaymentTermsID INT DEFAULT 0,
    defaultShipTermsID INT DEFAULT 0,
    note VARCHAR(4000),
    statusID INT DEFAULT 10,
    lastChangedUser VARCHAR(256)
);

CREATE TABLE VendorParts (
    id INT AUTO_INCREMENT PRIMARY KEY,
    partID INT DEFAULT 0,
    vendorID INT DEFAULT 0,
    vendorPartNumber VARCHAR(256),
    lastCost DECIMAL(28,9) DEFAULT 0,
    lastDate TIMESTAMP,
    UOMID INT DEFAULT 0,
    leadTime INT DEFAULT 0,
    defaultFlag INT DEFAULT 0
);

CREATE TABLE VendorCostRule (
    id INT AUTO_INCREMENT PRIMARY KEY,
    vendorID INT DEFAULT 0,
    partID INT DEFAULT 0,
    name VARCHAR(256),
    description VARCHAR(4000),
    qty DECIMAL(28,9) DEFAULT 0,
    unitCost DECIMAL(28,9) DEFAULT 0,
    userID INT DEFAULT 0,
    dateCreated TIMESTAMP,
    UNIQUE (vendorID, partID, name)
);

CREATE TABLE ASAccount (
    id INT AUTO_INCREMENT PRIMARY KEY,
    accountNumber VARCHAR(30),
    name VARCHAR(256),
    typeID INT DEFAULT 0,
    activeFlag INT DEFAULT 1,
    accountingHash VARCHAR(256),
    accountingID VARCHAR(256),
    dateCreated TIMESTAMP,
    dateLastModified TIMESTAMP
);

-- ID 1 is the root class; top-level classes have parentID 1.
CREATE TABLE QBClass (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256),
    parentID INT DEFAULT 1,
    activeFlag INT DEFAULT 1
);

CREATE TABLE TaxRate (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256),
    description VARCHAR(4000),
    code VARCHAR(30),
    vendorID INT DEFAULT 0,
    defaultFlag INT DEFAULT 0,
    typeID INT DEFAULT 10,
    rate DECIMAL(28,9) DEFAULT 0,
    unitCost DECIMAL(28,9) DEFAULT 0
);

CREATE TABLE PaymentTerms (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256),
    activeFlag INT DEFAULT 1,
    defaultTerm INT DEFAULT 0,
    typeID INT DEFAULT 10,
    netDays INT DEFAULT 0,
    discountDays INT DEFAULT 0,
    discount DECIMAL(28,9) DEFAULT 0,
    nextMonth INT DEFAULT 0,
    readOnly INT DEFAULT 0
);

CREATE TABLE ShipTerms (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256)
);

CREATE TABLE Carrier (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256)
);

CREATE TABLE PricingRule (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256),
    productID INT DEFAULT 0,
    customerID INT DEFAULT 0,
    activeFlag INT DEFAULT 1,
    minQty DECIMAL(28,9) DEFAULT 0,
    dateBegin TIMESTAMP,
    dateEnd TIMESTAMP,
    typeID INT DEFAULT 10,
    costBasisID INT DEFAULT 0,
    percentage DECIMAL(28,9) DEFAULT 0,
    amount DECIMAL(28,9) DEFAULT 0
);

CREATE TABLE AssocPrice (
    id INT AUTO_INCREMENT PRIMARY KEY,
    productID INT DEFAULT 0,
    assocPriceTypeID INT DEFAULT 0,
    price DECIMAL(28,9) DEFAULT 0
);

CREATE TABLE AssocPriceType (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256),
    accountID INT DEFAULT 0,
    taxableFlag INT DEFAULT 1
);

-- Tables: orders, picking, shipping, receiving, and their lookup tables.

CREATE TABLE SO (
    id INT AUTO_INCREMENT PRIMARY KEY,
    billToAddress VARCHAR(256),
    billToCity VARCHAR(256),
    billToCountryID INT,
    billToName VARCHAR(256),
    billToStateID INT,
    billToZip VARCHAR(30),
    carrierID INT,
    customerContact VARCHAR(256),
    customerID INT,
    customerPO VARCHAR(30),
    dateCreated TIMESTAMP,
    dateFirstShip TIMESTAMP,
    dateLastModified TIMESTAMP,
    FOBPointID INT,
    locationGroupID INT,
    note VARCHAR(4000) DEFAULT '',
    num VARCHAR(30),
    paymentTermsID INT,
    qbClassID INT,
    residentialFlag INT DEFAULT 0,
    revisionNum INT DEFAULT 0,
    salesman VARCHAR(256),
    salesmanInitials VARCHAR(256),
    shipTermsID INT,
    shipToAddress VARCHAR(256),
    shipToCity VARCHAR(256),
    shipToCountryID INT,
    shipToName VARCHAR(256),
    shipToStateID INT,
    shipToZip VARCHAR(30),
    statusID INT,
    taxRate DOUBLE,
    taxRateID INT,
    taxRateName VARCHAR(256),
    totalTax DECIMAL(28,9) DEFAULT 0,
    typeID INT,
    username VARCHAR(256),
    vendorPO VARCHAR(30),
    cost DECIMAL(28,9) DEFAULT 0,
    dateCompleted TIMESTAMP,
    dateIssued TIMESTAMP,
    dateRevision TIMESTAMP
);

CREATE TABLE SOItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    adjustAmount DECIMAL(28,9) DEFAULT 0,
    adjustPercentage DECIMAL(28,9) DEFAULT 0,
    customerPartNum VARCHAR(30) DEFAULT '',
    dateLastFulfillment TIMESTAMP,
    dateScheduledFulfillment TIMESTAMP,
    description VARCHAR(4000),
    exchangeSOLineItem INT,
    itemAdjustID INT,
    note VARCHAR(4000),
    productID INT,
    productNum VARCHAR(30),
    qbClassID INT,
    qtyFulfilled DECIMAL(28,9) DEFAULT 0,
    qtyPicked DECIMAL(28,9) DEFAULT 0,
    qtyToFulfill DECIMAL(28,9) DEFAULT 0,
    SOID INT,
    SOLineItem INT,
    statusID INT,
    taxID INT,
    taxRate DOUBLE DEFAULT 0,
    taxableFlag INT DEFAULT 1,
    totalCost DECIMAL(28,9) DEFAULT 0,
    totalPrice DECIMAL(28,9) DEFAULT 0,
    typeID INT,
    UOMID INT,
    unitCost DECIMAL(28,9) DEFAULT 0,
    unitPrice DECIMAL(28,9) DEFAULT 0,
    showItemFlag INT DEFAULT 1,
    revLevel VARCHAR(30)
);

CREATE TABLE PO (
    id INT AUTO_INCREMENT PRIMARY KEY,
    carrierID INT,
    dateFirstShip TIMESTAMP,
    dateIssued TIMESTAMP,
    FOBPointID INT,
    locationGroupID INT,
    note VARCHAR(4000),
    num VARCHAR(30),
    paymentTermsID INT,
    qbClassID INT,
    remitAddress VARCHAR(256),
    remitCity VARCHAR(256),
    remitCountryID INT,
    remitStateID INT,
    remitToName VARCHAR(256),
    remitZip VARCHAR(30),
    shipToAddress VARCHAR(256),
    shipToCity VARCHAR(256),
    shipToCountryID INT,
    shipToName VARCHAR(256),
    shipToStateID INT,
    shipToZip VARCHAR(30),
    statusID INT,
    typeID INT,
    vendorID INT,
    buyer VARCHAR(256),
    customerSO VARCHAR(30),
    dateCreated TIMESTAMP,
    dateRevision TIMESTAMP,
    deliverTo VARCHAR(256),
    shipTermsID INT,
    username VARCHAR(256),
    vendorContact VARCHAR(256),
    vendorSO VARCHAR(30)
);

CREATE TABLE POItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    dateLastFulfillment TIMESTAMP,
    dateScheduledFulfillment TIMESTAMP,
    description VARCHAR(4000),
    note VARCHAR(4000),
    POID INT,
    POLineItem INT,
    partID INT,
    partNum VARCHAR(30),
    qbClassID INT,
    qtyFulfilled DECIMAL(28,9) DEFAULT 0,
    qtyPicked DECIMAL(28,9) DEFAULT 0,
    qtyToFulfill DECIMAL(28,9) DEFAULT 0,
    statusID INT,
    totalCost DECIMAL(28,9) DEFAULT 0,
    typeID INT,
    UOMID INT,
    unitCost DECIMAL(28,9) DEFAULT 0,
    vendorPartNum VARCHAR(30),
    customerID INT
);

CREATE TABLE XO (
    id INT AUTO_INCREMENT PRIMARY KEY,
    carrierID INT,
    dateScheduled TIMESTAMP,
    fromLGID INT,
    note VARCHAR(4000),
    num VARCHAR(30),
    shipToAddress VARCHAR(256),
    shipToAttn VARCHAR(256),
    shipToCity VARCHAR(256),
    shipToCountryID INT,
    shipToLGID INT,
    shipToStateID INT,
    shipToZip VARCHAR(30),
    statusID INT,
    typeID INT,
    ownerIsFrom INT DEFAULT 0,
    shipToName VARCHAR(256)
);

CREATE TABLE XOItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    dateScheduledFulfillment TIMESTAMP,
    lineItem INT,
    partID INT,
    partNum VARCHAR(30),
    qtyFulfilled DECIMAL(28,9) DEFAULT 0,
    qtyPicked DECIMAL(28,9) DEFAULT 0,
    qtyToFulfill DECIMAL(28,9) DEFAULT 0,
    statusID INT,
    typeID INT,
    UOMID INT,
    dateLastFulfillment TIMESTAMP,
    XOID INT
);

CREATE TABLE MO (
    id INT AUTO_INCREMENT PRIMARY KEY,
    statusID INT,
    typeID INT,
    num VARCHAR(30),
    dateCreated TIMESTAMP,
    dateScheduled TIMESTAMP,
    revisionNum INT DEFAULT 0,
    qbClassID INT DEFAULT 0,
    locationGroupID INT,
    soID INT DEFAULT 0
);

CREATE TABLE MOItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    bomID INT,
    bomItemID INT,
    dateScheduled TIMESTAMP,
    description VARCHAR(4000),
    instructionNote VARCHAR(4000),
    moID INT,
    oneTimeItem INT DEFAULT 0,
    parentID INT,
    partID INT,
    priceAdjustment DECIMAL(28,9) DEFAULT 0,
    qtyFulfilled DECIMAL(28,9) DEFAULT 0,
    qtyPicked DECIMAL(28,9) DEFAULT 0,
    qtyToFulfill DECIMAL(28,9) DEFAULT 0,
    sortIDInstruct INT,
    stage INT,
    stageLevel INT,
    totalCost DECIMAL(28,9) DEFAULT 0,
    typeID INT,
    uomID INT,
    qbClassID INT,
    statusID INT
);

CREATE TABLE WO (
    id INT AUTO_INCREMENT PRIMARY KEY,
    cost DECIMAL(28,9) DEFAULT 0,
    customerID INT,
    dateFinished TIMESTAMP,
    dateScheduled TIMESTAMP,
    locationGroupID INT,
    moItemID INT,
    num VARCHAR(30),
    qbClassID INT,
    statusID INT,
    typeID INT
);

CREATE TABLE WOItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    cost DECIMAL(28,9) DEFAULT 0,
    partID INT,
    qtyUsed DECIMAL(28,9) DEFAULT 0,
    typeID INT,
    uomID INT,
    WOID INT
);

CREATE TABLE RMAItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    productID INT,
    UOMID INT,
    reasonID INT
);

CREATE TABLE SOItemToMOItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    MOItemID INT,
    SOItemID INT
);

CREATE TABLE Pick (
    id INT AUTO_INCREMENT PRIMARY KEY,
    dateFinished TIMESTAMP,
    dateLastModified TIMESTAMP,
    dateScheduled TIMESTAMP,
    dateStarted TIMESTAMP,
    locationGroupID INT,
    num VARCHAR(30),
    priority INT,
    statusID INT,
    typeID INT,
    userID INT,
    dateCreated TIMESTAMP
);

CREATE TABLE PickItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    destTagID INT,
    orderID INT,
    orderItemID INT,
    orderTypeID INT,
    partID INT,
    pickID INT,
    qty DECIMAL(28,9) DEFAULT 0,
    srcLocationID INT,
    srcTagID INT,
    statusID INT,
    tagID INT,
    typeID INT,
    UOMID INT,
    slotNum INT
);

CREATE TABLE Ship (
    id INT AUTO_INCREMENT PRIMARY KEY,
    billofLading VARCHAR(30) DEFAULT '',
    carrierID INT,
    dateCreated TIMESTAMP,
    dateLastModified TIMESTAMP,
    dateShipped TIMESTAMP,
    FOBPointID INT,
    locationGroupID INT,
    note VARCHAR(4000),
    orderID INT,
    orderTypeID INT,
    shipToID INT,
    statusID INT,
    cartonCount INT,
    ownerIsFrom INT DEFAULT 0
);

CREATE TABLE ShipCarton (
    id INT AUTO_INCREMENT PRIMARY KEY,
    cartonNum INT,
    dateCreated TIMESTAMP,
    freightAmount DECIMAL(28,9) DEFAULT 0,
    freightWeight DECIMAL(28,9) DEFAULT 0,
    shipID INT,
    sscc VARCHAR(30) DEFAULT '',
    trackingNum VARCHAR(30) DEFAULT '',
    carrierID INT,
    orderID INT,
    orderTypeID INT
);

CREATE TABLE ShipItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    itemID INT,
    orderItemID INT,
    qtyShipped DECIMAL(28,9) DEFAULT 0,
    shipCartonID INT,
    shipID INT,
    tagID INT,
    totalCost DECIMAL(28,9) DEFAULT 0,
    UOMID INT,
    orderID INT,
    orderTypeID INT
);

CREATE TABLE Receipt (
    id INT AUTO_INCREMENT PRIMARY KEY,
    dateBilled TIMESTAMP,
    orderID INT,
    refNo VARCHAR(30),
    statusID INT,
    orderTypeID INT,
    locationGroupID INT
);

CREATE TABLE ReceiptItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    billedTotalCost DECIMAL(28,9) DEFAULT 0,
    customerID INT,
    dateReceived TIMESTAMP,
    dateReconciled TIMESTAMP,
    landedTotalCost DECIMAL(28,9) DEFAULT 0,
    orderItemID INT,
    partID INT,
    qty DECIMAL(28,9) DEFAULT 0,
    receiptID INT,
    statusID INT,
    billVendorFlag INT DEFAULT 0,
    reconciled INT DEFAULT 0,
    shipItemID INT,
    orderTypeID INT,
    uomID INT,
    carrierID INT
);

CREATE TABLE OrderType (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256)
);

CREATE TABLE PickStatus (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256)
);

CREATE TABLE PickType (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256)
);

CREATE TABLE Priority (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256)
);

CREATE TABLE SOStatus (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256)
);

CREATE TABLE SOType (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256)
);

CREATE TABLE ShipStatus (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256)
);

CREATE TABLE OrderHistory (
    id INT AUTO_INCREMENT PRIMARY KEY,
    orderTypeID INT DEFAULT 0,
    orderID INT DEFAULT 0,
    comment VARCHAR(4000),
    tableID INT DEFAULT 0,
    recordID INT DEFAULT 0,
    userID INT DEFAULT 0,
    dateCreated TIMESTAMP
);

-- Inventory tables

CREATE TABLE Part (
    id INT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(70),
    description VARCHAR(256),
    typeID INT,
    uomID INT,
    stdCost DECIMAL(28,9) DEFAULT 0,
    defaultProductID INT DEFAULT 0,
    defaultBOMID INT DEFAULT 0,
    cycleCountTol DECIMAL(28,9) DEFAULT 0,
    weight DECIMAL(28,9) DEFAULT 0,
    weightUOMID INT DEFAULT 3,
    UPC VARCHAR(30),
    configureable INT DEFAULT 0,
    pickInUOMofPart INT DEFAULT 0,
    inventoryAccountID INT DEFAULT 0,
    cogsAccountID INT DEFAULT 0,
    adjustmentAccountID INT DEFAULT 0,
    scrapAccountID INT DEFAULT 0,
    varianceAccountID INT DEFAULT 0
);

CREATE TABLE PartCost (
    id INT AUTO_INCREMENT PRIMARY KEY,
    partID INT,
    qty DECIMAL(28,9) DEFAULT 0,
    avgCost DECIMAL(28,9) DEFAULT 0,
    totalCost DECIMAL(28,9) DEFAULT 0
);

CREATE TABLE PartReorder (
    id INT AUTO_INCREMENT PRIMARY KEY,
    partID INT
);

CREATE TABLE CostLayer (
    id INT AUTO_INCREMENT PRIMARY KEY,
    partID INT,
    qty DECIMAL(28,9) DEFAULT 0,
    unitCost DECIMAL(28,9) DEFAULT 0,
    totalCost DECIMAL(28,9) DEFAULT 0,
    orgQty DECIMAL(28,9) DEFAULT 0,
    orgTotalCost DECIMAL(28,9) DEFAULT 0,
    tableID INT DEFAULT 0,
    recordID INT DEFAULT 0,
    dateCreated TIMESTAMP
);

CREATE TABLE Product (
    id INT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(70),
    description VARCHAR(256),
    partID INT,
    UOMID INT,
    SKU VARCHAR(30),
    UPC VARCHAR(30),
    weight DECIMAL(28,9) DEFAULT 0,
    weightUOMID INT DEFAULT 3,
    defaultSOItemType INT,
    incomeAccountID INT DEFAULT 0,
    activeFlag INT DEFAULT 1,
    kitFlag INT DEFAULT 0,
    taxableFlag INT DEFAULT 1,
    usePriceFlag INT DEFAULT 0,
    price DECIMAL(28,9) DEFAULT 0,
    accountingHash VARCHAR(30),
    accountingID VARCHAR(36),
    dateCreated TIMESTAMP,
    dateLastModified TIMESTAMP
);

CREATE TABLE ProductTree (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256),
    description VARCHAR(256),
    parentID INT DEFAULT 0
);

CREATE TABLE ProductToTree (
    id INT AUTO_INCREMENT PRIMARY KEY,
    productID INT,
    productTreeID INT
);

CREATE TABLE KitItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    kitProductID INT,
    productID INT DEFAULT 0,
    kitTypeID INT,
    description VARCHAR(256),
    discountID INT DEFAULT 0,
    taxRateID INT DEFAULT 0,
    soItemTypeID INT,
    kitItemTypeID INT DEFAULT 10
);

CREATE TABLE KitOption (
    id INT AUTO_INCREMENT PRIMARY KEY,
    kitItemID INT,
    productID INT,
    defaultFlag INT DEFAULT 0,
    priceAdjustment DECIMAL(28,9) DEFAULT 0
);

CREATE TABLE BOM (
    id INT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(70),
    typeID INT DEFAULT 0,
    description VARCHAR(256),
    note VARCHAR(4000),
    autoCreateType VARCHAR(30),
    pickFromLocation INT DEFAULT 0
);

CREATE TABLE BOMItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    bomID INT,
    partID INT DEFAULT 0,
    uomID INT DEFAULT 0,
    qty DECIMAL(28,9) DEFAULT 0,
    typeID INT,
    description VARCHAR(4000),
    sortIDConfig INT DEFAULT 0,
    sortIDInstruct INT DEFAULT 0
);

CREATE TABLE Tag (
    id INT AUTO_INCREMENT PRIMARY KEY,
    num INT,
    partID INT DEFAULT 0,
    locationID INT,
    typeID INT,
    qty DECIMAL(28,9) DEFAULT 0,
    qtyCommitted DECIMAL(28,9) DEFAULT 0,
    dateCreated TIMESTAMP,
    woItemID INT DEFAULT 0
);

CREATE TABLE Location (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256),
    description VARCHAR(4000),
    typeID INT,
    locationGroupID INT,
    parentID INT DEFAULT 0,
    activeFlag INT DEFAULT 1,
    countedAsAvailable INT DEFAULT 1,
    defaultFlag INT DEFAULT 0,
    pickable INT DEFAULT 1,
    receivable INT DEFAULT 1,
    sortOrder INT DEFAULT 0
);

CREATE TABLE LocationGroup (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256),
    qbClassID INT DEFAULT 0,
    activeFlag INT DEFAULT 1
);

CREATE TABLE DefaultLocation (
    id INT AUTO_INCREMENT PRIMARY KEY,
    partID INT,
    locationGroupID INT,
    locationID INT
);

CREATE TABLE InventoryLog (
    id INT AUTO_INCREMENT PRIMARY KEY,
    eventDate TIMESTAMP,
    tableID INT DEFAULT 0,
    recordID INT DEFAULT 0,
    typeID INT DEFAULT 0,
    partID INT DEFAULT 0,
    changeQty DECIMAL(28,9) DEFAULT 0,
    cost DECIMAL(28,9) DEFAULT 0,
    begLocationID INT DEFAULT 0,
    endLocationID INT DEFAULT 0,
    begTagNum INT DEFAULT 0,
    endTagNum INT DEFAULT 0,
    userID INT DEFAULT 0,
    info VARCHAR(4000),
    dateCreated TIMESTAMP
);

CREATE TABLE ItemAdjust (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256),
    description VARCHAR(256),
    typeID INT,
    amount DECIMAL(28,9) DEFAULT 0,
    percentage DECIMAL(28,9) DEFAULT 0,
    taxableFlag INT DEFAULT 0,
    incomeAsAccountID INT DEFAULT 0,
    expenseAsAccountID INT DEFAULT 0
);

CREATE TABLE UOM (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256),
    code VARCHAR(30),
    integral INT DEFAULT 0
);

CREATE TABLE UOMConversion (
    id INT AUTO_INCREMENT PRIMARY KEY,
    fromUomID INT,
    toUomID INT,
    multiply DECIMAL(28,9) DEFAULT 1,
    factor DECIMAL(28,9) DEFAULT 1
);

-- The trackings a part carries. typeID: 10 lot number, 20 revision level,
-- 30 expiration date, 40 serial number, 50 date, 60 text, 70 money, 80 quantity, 90 count,
-- 100 checkbox.
CREATE TABLE PartTracking (
    id INT AUTO_INCREMENT PRIMARY KEY,
    partID INT,
    name VARCHAR(256),
    abbr VARCHAR(30),
    typeID INT,
    sortOrder INT DEFAULT 0
);

-- The tracking values of a record (recordType = the table's RECORD_TYPE, e.g. a tag, a pick
-- item, a ship item): one row per tracking, in its text form; serial numbers one row per unit
-- and serial tracking, the unit numbered by serialIndex (from 1; 0 on the other rows).
CREATE TABLE TrackingInfo (
    id INT AUTO_INCREMENT PRIMARY KEY,
    recordType INT,
    recordID INT,
    partTrackingID INT,
    info VARCHAR(256),
    serialIndex INT DEFAULT 0
);

-- Custom fields. The view CustomFieldView is created last: it reads the tables below.

CREATE TABLE CustomField (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256),
    description VARCHAR(4000),
    tableID INT DEFAULT 0,
    customFieldTypeID INT DEFAULT 0,
    sortOrder INT DEFAULT 0,
    required INT DEFAULT 0,
    activeFlag INT DEFAULT 1,
    listID INT DEFAULT 0
);

CREATE TABLE CustomList (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256),
    description VARCHAR(4000)
);

CREATE TABLE CustomListItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    listID INT DEFAULT 0,
    name VARCHAR(256),
    description VARCHAR(4000)
);

CREATE TABLE CustomSet (
    id INT AUTO_INCREMENT PRIMARY KEY,
    customFieldID INT DEFAULT 0,
    recordID INT DEFAULT 0,
    info VARCHAR(256) DEFAULT ''
);

CREATE TABLE CustomVarChar (
    id INT AUTO_INCREMENT PRIMARY KEY,
    customFieldID INT DEFAULT 0,
    recordID INT DEFAULT 0,
    info VARCHAR(256)
);

CREATE TABLE CustomVarCharLong (
    id INT AUTO_INCREMENT PRIMARY KEY,
    customFieldID INT DEFAULT 0,
    recordID INT DEFAULT 0,
    info VARCHAR(4000)
);

CREATE TABLE CustomInteger (
    id INT AUTO_INCREMENT PRIMARY KEY,
    customFieldID INT DEFAULT 0,
    recordID INT DEFAULT 0,
    info INT DEFAULT 0
);

CREATE TABLE CustomDecimal (
    id INT AUTO_INCREMENT PRIMARY KEY,
    customFieldID INT DEFAULT 0,
    recordID INT DEFAULT 0,
    info DOUBLE DEFAULT 0
);

CREATE TABLE CustomTimestamp (
    id INT AUTO_INCREMENT PRIMARY KEY,
    customFieldID INT DEFAULT 0,
    recordID INT DEFAULT 0,
    info TIMESTAMP
);

-- The tables that carry custom fields: CustomField.tableID (the record's RECORD_TYPE) and the
-- table name the searches join on.
CREATE TABLE TableReference (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tableID INT DEFAULT 0,
    tableRefName VARCHAR(256)
);

-- Posting: what is waiting for, or has gone to, the accounting package.

CREATE TABLE Post (
    id INT AUTO_INCREMENT PRIMARY KEY,
    statusID INT DEFAULT 10,
    typeID INT DEFAULT 0,
    orderTypeID INT DEFAULT 0,
    orderID INT DEFAULT 0,
    refID INT DEFAULT 0,
    refItemID INT DEFAULT 0,
    customerID INT DEFAULT 0,
    quantity DECIMAL(28,9) DEFAULT 0,
    amount DECIMAL(28,9) DEFAULT 0,
    serialNum VARCHAR(256) DEFAULT '',
    dateCreated TIMESTAMP,
    datePosted TIMESTAMP,
    txnID VARCHAR(256) DEFAULT '',
    txnLineID VARCHAR(256) DEFAULT '',
    editSequence VARCHAR(256) DEFAULT '',
    refNumber VARCHAR(256) DEFAULT ''
);

CREATE TABLE PostSO (
    id INT AUTO_INCREMENT PRIMARY KEY,
    SOID INT DEFAULT 0,
    statusID INT DEFAULT 50,
    postDate TIMESTAMP,
    datePosted TIMESTAMP,
    extTxnID VARCHAR(256) DEFAULT '',
    extTxnNumber INT DEFAULT 0,
    extTxnHash VARCHAR(256) DEFAULT '',
    extRefNumber VARCHAR(256) DEFAULT ''
);

CREATE TABLE PostSOItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    postSOID INT DEFAULT 0,
    SOItemID INT DEFAULT 0,
    recordID INT DEFAULT 0,
    qty DECIMAL(28,9) DEFAULT 0,
    postedTotalCost DECIMAL(28,9) DEFAULT 0,
    dateLastModified TIMESTAMP,
    extTxnID VARCHAR(256) DEFAULT '',
    extTxnLineID VARCHAR(256) DEFAULT '',
    extTxnHash VARCHAR(256) DEFAULT '',
    extRefNumber VARCHAR(256) DEFAULT ''
);

CREATE TABLE PostPO (
    id INT AUTO_INCREMENT PRIMARY KEY,
    POID INT DEFAULT 0,
    statusID INT DEFAULT 10,
    postDate TIMESTAMP,
    datePosted TIMESTAMP,
    dateLastModified TIMESTAMP,
    extTxnID VARCHAR(256) DEFAULT '',
    extTxnNumber INT DEFAULT 0,
    extTxnHash VARCHAR(256) DEFAULT '',
    extRefNumber VARCHAR(256) DEFAULT ''
);

CREATE TABLE PostPOItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    postPOID INT DEFAULT 0,
    POItemID INT DEFAULT 0,
    recordID INT DEFAULT 0,
    qty DECIMAL(28,9) DEFAULT 0,
    postedTotalCost DECIMAL(28,9) DEFAULT 0,
    stdCost DECIMAL(28,9) DEFAULT 0,
    extTxnID VARCHAR(256) DEFAULT '',
    extTxnLineID VARCHAR(256) DEFAULT '',
    extTxnHash VARCHAR(256) DEFAULT '',
    extRefNumber VARCHAR(256) DEFAULT ''
);

CREATE TABLE PostWO (
    id INT AUTO_INCREMENT PRIMARY KEY,
    WOID INT DEFAULT 0,
    statusID INT DEFAULT 70,
    dateCreated TIMESTAMP,
    postDate TIMESTAMP,
    datePosted TIMESTAMP,
    extTxnID VARCHAR(256) DEFAULT '',
    extTxnNumber INT DEFAULT 0,
    extTxnHash VARCHAR(256) DEFAULT '',
    extRefNumber VARCHAR(256) DEFAULT ''
);

CREATE TABLE PostWOItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    postWOID INT DEFAULT 0,
    WOItemID INT DEFAULT 0,
    dateCreated TIMESTAMP,
    extTxnID VARCHAR(256) DEFAULT '',
    extTxnLineID VARCHAR(256) DEFAULT '',
    extTxnHash VARCHAR(256) DEFAULT '',
    extRefNumber VARCHAR(256) DEFAULT ''
);

CREATE TABLE PostXO (
    id INT AUTO_INCREMENT PRIMARY KEY,
    XOID INT DEFAULT 0,
    statusID INT DEFAULT 70,
    postDate TIMESTAMP,
    datePosted TIMESTAMP,
    extTxnID VARCHAR(256) DEFAULT '',
    extTxnNumber INT DEFAULT 0,
    extTxnHash VARCHAR(256) DEFAULT '',
    extRefNumber VARCHAR(256) DEFAULT ''
);

CREATE TABLE PostXOItem (
    id INT AUTO_INCREMENT PRIMARY KEY,
    postXOID INT DEFAULT 0,
    recordID INT DEFAULT 0,
    postedTotalCost DECIMAL(28,9) DEFAULT 0,
    extTxnLineID VARCHAR(256) DEFAULT ''
);

CREATE TABLE POSTransaction (
    id INT AUTO_INCREMENT PRIMARY KEY,
    soID INT DEFAULT 0,
    paymentMethodID INT DEFAULT 0,
    amount DECIMAL(28,9) DEFAULT 0,
    dateTime TIMESTAMP,
    depositToAccountID INT DEFAULT 0,
    reference VARCHAR(256),
    expDate TIMESTAMP,
    confirmation VARCHAR(256),
    transactionID VARCHAR(256),
    userID INT DEFAULT 0
);

CREATE TABLE PaymentMethod (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256)
);

CREATE TABLE PostStatus (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256)
);

-- Every stored custom value as text, with the table of its field: the searches compare info
-- with = or CONTAINING, and dates read as yyyy-MM-dd kk:mm:ss.SSSS. Keep this last.
CREATE VIEW CustomFieldView (cfID, cfTableID, recordID, info) AS
    SELECT v.customFieldID, f.tableID, v.recordID, CAST(v.info AS VARCHAR(4000))
        FROM CustomVarChar v INNER JOIN CustomField f ON f.id = v.customFieldID
    UNION ALL
    SELECT v.customFieldID, f.tableID, v.recordID, CAST(v.info AS VARCHAR(4000))
        FROM CustomVarCharLong v INNER JOIN CustomField f ON f.id = v.customFieldID
    UNION ALL
    SELECT v.customFieldID, f.tableID, v.recordID, CAST(v.info AS VARCHAR(4000))
        FROM CustomSet v INNER JOIN CustomField f ON f.id = v.customFieldID
    UNION ALL
    SELECT v.customFieldID, f.tableID, v.recordID, CAST(v.info AS VARCHAR(4000))
        FROM CustomInteger v INNER JOIN CustomField f ON f.id = v.customFieldID
    UNION ALL
    SELECT v.customFieldID, f.tableID, v.recordID, CAST(v.info AS VARCHAR(4000))
        FROM CustomDecimal v INNER JOIN CustomField f ON f.id = v.customFieldID
    UNION ALL
    SELECT v.customFieldID, f.tableID, v.recordID, FORMATDATETIME(v.info, 'yyyy-MM-dd kk:mm:ss.SSSS')
        FROM CustomTimestamp v INNER JOIN CustomField f ON f.id = v.customFieldID;

-- Tables: images of records, and the reports with their files, parameters, trees,
-- modules and the users' default parameter values.

CREATE TABLE Image (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tableName VARCHAR(64) NOT NULL,
    recordID INT DEFAULT 0,
    image VARBINARY,
    thumbnail VARBINARY,
    tWidth INT DEFAULT 0,
    tHeight INT DEFAULT 0,
    saveImage INT DEFAULT 0,
    UNIQUE (tableName, recordID)
);

CREATE TABLE Report (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(256) NOT NULL,
    description VARCHAR(4000) DEFAULT '',
    fileName VARCHAR(256),
    reportFile VARBINARY,
    activeFlag INT DEFAULT 1,
    dateLastModified TIMESTAMP
);

CREATE TABLE ReportParameter (
    id INT AUTO_INCREMENT PRIMARY KEY,
    reportID INT DEFAULT 0,
    name VARCHAR(256) NOT NULL,
    description VARCHAR(4000),
    className VARCHAR(256) DEFAULT 'java.lang.String',
    defaultValue VARCHAR(4000),
    requiredFlag INT DEFAULT 0,
    sortOrder INT DEFAULT 0
);

CREATE TABLE ReportTree (
    id INT AUTO_INCREMENT PRIMARY KEY,
    parentID INT DEFAULT 0,
    userGroupID INT DEFAULT 0,
    name VARCHAR(256),
    sortOrder INT DEFAULT 0
);

CREATE TABLE ReportToTree (
    id INT AUTO_INCREMENT PRIMARY KEY,
    reportTreeID INT DEFAULT 0,
    reportID INT DEFAULT 0,
    sortOrder INT DEFAULT 0
);

CREATE TABLE ReportToModule (
    id INT AUTO_INCREMENT PRIMARY KEY,
    moduleName VARCHAR(256) NOT NULL,
    reportID INT DEFAULT 0,
    defaultFlag INT DEFAULT 0
);

CREATE TABLE ReportUserDefault (
    id INT AUTO_INCREMENT PRIMARY KEY,
    userID INT DEFAULT 0,
    name VARCHAR(256) NOT NULL,
    paramValue VARCHAR(4000)
);

CREATE TABLE Country (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64),
    abbreviation VARCHAR(10)
);

CREATE TABLE State (
    id INT AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(21),
    name VARCHAR(64),
    countryID INT DEFAULT 0
);

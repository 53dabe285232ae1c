/*
 * Holds the string keys under which an EVEvent stores its values. Sender and receiver both look
 * values up by these exact strings, so changing a value changes what every module and client must
 * use.
 */
package com.peldatec.util;

/**
 * Keys of the values an EVEvent carries, shared by the modules and their clients.
 */
public class KeyConst
{
    /**
     * Only constants live here, so no instance is ever made.
     */
    private KeyConst()
    {
    }

    // Error replies: the text of the error, beside its "errorCode".
    public static final String MESSAGE = "errorMessage";

    // Paged searches
    public static final String START_INDEX = "startIndex";
    /**
     * RECORD_COUNT and RESULT_COUNT are separate keys with separate strings, so a value put under
     * one is not found under the other.
     */
    public static final String RECORD_COUNT = "recordCount";
    public static final String RESULT_COUNT = "resultCount";
    public static final String SEARCH_RESULTS = "searchResults";
    public static final String ORDER_BY = "orderBy";

    // Records and their parts
    public static final String RecordID = "recordID";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String TYPE = "type";
    public static final String ACTIVE_FLAG = "activeFlag";
    public static final String ADDRESS = "address";
    public static final String ADDRESS_LIST = "addressList";
    public static final String COMPANY = "company";
    public static final String COMPANY_ID = "companyID";
    public static final String CUSTOMER_ID = "customerID";
    public static final String LOCATION_GROUP_ID = "locationGroupID";
    public static final String MEMOS = "memos";
    public static final String MEMOS_DELETE = "memosDelete";
    public static final String MEMO_LIST = "memoList";

    // Parts, products and orders
    public static final String PART_ID = "partID";
    public static final String PART_NUM = "partNum";
    /**
     * The string value, not the constant's name, is what travels: PART_DESCRIPTION is carried as
     * "partDesc".
     */
    public static final String PART_DESCRIPTION = "partDesc";
    public static final String PRODUCT_NUM = "productNum";
    public static final String PRODUCT_DESCRIPTION = "productDesc";
    public static final String SO_NUM = "soNum";
    public static final String SO_EXACT = "soExact";
    public static final String VENDOR_PO = "vendorPO";

    // Payment searches
    public static final String LOWER_AMOUNT = "lowerAmount";
    public static final String UPPER_AMOUNT = "upperAmount";
    public static final String DATE_START = "dateStart";
    public static final String DATE_END = "dateEnd";
    public static final String POSTED = "posted";

    // Reports
    public static final String REPORT = "report";
    public static final String REPORT_NAME = "reportName";
    public static final String REPORT_FILE = "reportFile";
    public static final String REPORT_LIST = "reportList";
    public static final String REPORT_PARAMETERS = "reportParameters";
    public static final String REPORT_TREE = "reportTree";
    public static final String REPORT_TREE_LIST = "reportTreeList";
    public static final String REPORT_USER_DEFAULT_PARAMS = "reportUserDefaultParams";
    public static final String REMOVE_REQUIRED_PARAMETERS = "removeRequiredParameters";
    public static final String MODULE_NAME = "moduleName";
    public static final String MODULE_LIST = "moduleList";
    public static final String MODULE_ONLY = "moduleOnly";
}

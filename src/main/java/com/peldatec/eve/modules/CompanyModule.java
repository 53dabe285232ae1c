/*
 * Serves the company record, its addresses and company-level print and pricing settings to clients
 * through event handlers. Most handlers unpack an EVEvent, call a same-named worker method that
 * takes plain arguments, and pack the result, or an error built from the caught exception, into a
 * response event. Workers read and write through the company and account managers, the accounts
 * repository for Address objects, and direct SQL through SelectHelper for some address lookups.
 * Writes follow save, then commit, then resetCompany, and the handler rolls back when anything
 * throws. onInit must run first, since the manager and collaborator fields stay null until it
 * assigns them.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.tables.address.AddressManager;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.company.CompanyManager;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.core.common.tables.account.AccountManager;
import com.peldatec.core.common.tables.account.AccountRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.fblogic.accounts.LogicAddress;
import com.dortevia.fbo.FBOException;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jdc.components.DefaultListItem;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class CompanyModule extends EVEModule {

    /**
     * Also the prefix of both access keys below, so renaming the module changes those key strings
     * too.
     */
    public static final String MODULE_NAME = "Company";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";

    public static String[] ACCESS_KEY_LIST = {
            ACCESS_VIEW,
            ACCESS_EDIT,
    };

    /**
     * Each METHOD_ value is also the name of a public handler below, and getHandlerNames exposes
     * these strings, so a value and its method name must stay identical.
     */
    public static final String METHOD_GET_LIST = "getCompanyList";
    public static final String METHOD_GET_DETAILS = "getCompanyDetails";
    public static final String METHOD_GET_SETUP_DATA = "getSetupData";
    public static final String METHOD_SET_SETUP_DATA = "setSetupData";
    public static final String METHOD_UPDATE_ITEM = "updateCompany";
    public static final String METHOD_GET_ADDRESSES = "getCompanyAddresses";
    public static final String METHOD_GET_ADDRESSES_OBJECTS = "getCompanyAddressesObjects";
    public static final String METHOD_GET_LG_ADDRESSES = "getLGAddresses";
    public static final String METHOD_COMPANY_ADDRESSES = "getCompanyAddresses2";
    public static final String METHOD_COMPANY_LG_ADDRESS = "getCompanyLGAddress";

    /**
     * Property names that addExtendedCoInfo and other code look up through the system properties
     * manager; the static block registers each of them.
     */
    public static final String PROPERTY_PRINT_CO_PHONE = "Print Co Phone";
    public static final String PROPERTY_PRINT_CO_FAX = "Print Co FAX";
    public static final String PROPERTY_PRINT_CO_EMAIL = "Print Co Email";
    public static final String PROPERTY_BANNER_FILENAME = "bannerFilename";
    public static final String PROPERTY_BANNER_HEIGHT = "bannerHeight";
    public static final String PROPERTY_ALLOW_POS_PRICE_CHANGE = "Allow POS Price Change";
    public static final String PROPERTY_ALLOW_SO_PRICE_CHANGE = "Allow Price Change in SO";
    public static final String PROPERTY_ALLOW_SO_ITEM_DESCRIPTION_EDIT = "Allow SO Item Description Edit";
    public static final String PROPERTY_BARCODES_HAVE_DI = "Barcodes have DI";
    public static final String PROPERTY_IMPORTS_COMMIT_LINE = "Commit each import line";


    /**
     * Assigned in onInit from the module's database manager or instance lookups, and null before
     * that.
     */
    private CompanyManager companyManager = null;
    private AccountManager accountManager = null;
    private SysPropertiesManager sysPropertiesManager = null;
    private EveMemoModule eveMemoModule=null;
    private CustomFieldModule customFieldModule=null;
    private ImageModule imageModule=null;
    private LogicImage imageLogic=null;
    private RepositoryAccounts repositoryAccounts = null;

    private Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Derived from String.hashCode, which the Java spec defines from the characters alone, so the
     * same int results on every JVM; getCompanyAddresses compares a request's objectID against it.
     */
    public static final int SOURCE_ADDRESS_LIST = "companyAddressList".hashCode();
    /**
     * Trigger ID carried by the change broadcast that addressChanged sends after address edits.
     */
    public static final int TRIGGER_UPDATE_ADDRESSES = "triggerUpdateAddresses".hashCode();


    static {
        // Each property is put into the inherited sysPropertyNames map with its own name as both
        // key and value.
        sysPropertyNames.put(PROPERTY_PRINT_CO_PHONE, PROPERTY_PRINT_CO_PHONE);
        sysPropertyNames.put(PROPERTY_PRINT_CO_FAX, PROPERTY_PRINT_CO_FAX);
        sysPropertyNames.put(PROPERTY_PRINT_CO_EMAIL, PROPERTY_PRINT_CO_EMAIL);
        sysPropertyNames.put(PROPERTY_BANNER_FILENAME, PROPERTY_BANNER_FILENAME);
        sysPropertyNames.put(PROPERTY_BANNER_HEIGHT, PROPERTY_BANNER_HEIGHT);
        sysPropertyNames.put(PROPERTY_ALLOW_POS_PRICE_CHANGE, PROPERTY_ALLOW_POS_PRICE_CHANGE);
        sysPropertyNames.put(PROPERTY_ALLOW_SO_PRICE_CHANGE, PROPERTY_ALLOW_SO_PRICE_CHANGE);
        sysPropertyNames.put(PROPERTY_ALLOW_SO_ITEM_DESCRIPTION_EDIT, PROPERTY_ALLOW_SO_ITEM_DESCRIPTION_EDIT);
        sysPropertyNames.put(PROPERTY_BARCODES_HAVE_DI, PROPERTY_BARCODES_HAVE_DI);
        sysPropertyNames.put(PROPERTY_IMPORTS_COMMIT_LINE, PROPERTY_IMPORTS_COMMIT_LINE);
    }

    /**
     * Ten names, each matching a public method in this class that takes and returns an EVEvent;
     * storeCompanyLogo and addDefaultCompany also take an event but return void and are not
     * listed.
     */
    protected String[] getHandlerNames() {
        return new String[] {
                METHOD_GET_LIST,
                METHOD_GET_DETAILS,
                METHOD_GET_SETUP_DATA,
                METHOD_SET_SETUP_DATA,
                METHOD_UPDATE_ITEM,
                METHOD_GET_ADDRESSES,
                METHOD_GET_ADDRESSES_OBJECTS,
                METHOD_COMPANY_ADDRESSES,
                METHOD_COMPANY_LG_ADDRESS,
                METHOD_GET_LG_ADDRESSES,
        };
    }

    /**
     * Replies with the location-group address map from the worker below; on failure the reply
     * becomes an error event carrying the message.
     */
    public EVEvent getLGAddresses (EVEvent event){
        EVEvent result = EVEventUtil.createResponse(event,MesgConst.MESG_RESPONSE);
        try {
            HashMap<Integer, ArrayList<Address>> rtn = getLGAddresses();
            result.addObject(KeyConst.ADDRESS, rtn);
        } catch (FBOException e) {
            result = EVEventUtil.createResponse(event,MesgConst.MESG_ERROR);
            result.add("errorCode", e.getStatusCode());
            result.add(KeyConst.MESSAGE, e.getMessage());
            e.printStackTrace();
        }
        catch (ExceptionMainFree e) {
            result = EVEventUtil.createResponse(event,MesgConst.MESG_ERROR);
            result.add(KeyConst.MESSAGE, e.getMessage());
            e.printStackTrace();
        }
        return result;
    }


    /**
     * super.onInit runs first, so the inherited database manager and broadcaster are ready before
     * the managers and collaborators are built on them.
     */
    public void onInit() {
        super.onInit();
        companyManager = new CompanyManager(getDBManager());
        accountManager = new AccountManager(getDBManager());
        sysPropertiesManager = new SysPropertiesManager(getDBManager());
        imageLogic=getInstance(LogicImage.class);
        imageModule=getInstance(ImageModule.class);
        eveMemoModule=getInstance(EveMemoModule.class);
        customFieldModule=getInstance(CustomFieldModule.class);

        // The hook names its callback as a string, so renaming checkCarrierDepenencies would stop
        // carrier-delete checks from reaching this module.
        getBroadcaster().registerHook(CarrierModule.TRIGGER_DELETE_PRE, this, "checkCarrierDepenencies");
        repositoryAccounts = this.threadContext.getBean(RepositoryAccounts.class);
    }

    public EVEvent getCompanyAddressesObjects(EVEvent event) {
        EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try {
            // The cast to ArrayList assumes the repository returns that list type; the list then
            // goes into the reply under ADDRESS_LIST.
            ArrayList<Address> retList = (ArrayList<Address>)getCompanyAddressesObjects();
            result.addObject(KeyConst.ADDRESS_LIST, retList);
        } catch (Exception e) {
            result = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
        }
        return result;
    }
  
    public  EVEvent getCompanyLGAddress (EVEvent event){
        EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        // The client sends the wanted address type as "addressType" and the location group ID as
        // "id".
        int addressTypeID = event.getInt("addressType");
        int lgID = event.getInt("id");
        try {
            Address address = getCompanyLGAddress(addressTypeID, lgID);
            // If the lookup yields no address, the reply goes out with no ADDRESS entry rather
            // than as an error.
            if (address != null) {
                result.addObject(KeyConst.ADDRESS, address);
            }
        } catch (Exception e) {
            result = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Provides the company addresses as list items for the address list source.
     */
    public EVEvent getCompanyAddresses(EVEvent event) {
        // Answers list-data requests for any source, but fills in data only when the request's
        // objectID equals SOURCE_ADDRESS_LIST; any other ID gets back an empty MESG_LIST_DATA
        // response.
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_LIST_DATA);
        int objectID = event.getInt("objectID");
        if(objectID!=SOURCE_ADDRESS_LIST)
            return response;
        try {
            ArrayList<DefaultListItem> result = getCompanyAddresses();
            response.addObject("repositoryData", result);
            response.add("objectID", SOURCE_ADDRESS_LIST);
        } catch (SQLException e) {
            logger.severe(e.getMessage());
            response.setMessageType(MesgConst.MESG_ERROR);
        }
        return response;
    }
    
    
    public EVEvent getCompanyAddresses2 (EVEvent event){
        EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try {
            result.addObject(KeyConst.ADDRESS, getCompanyAddresses2());
        } catch (Exception e) {
            result = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The client sends one Address plus the company core; the change broadcast runs only after the
     * worker has committed without throwing.
     */
    public EVEvent setSetupData(EVEvent event) {
        EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        Address address = (Address)event.getObject(KeyConst.ADDRESS);
        RecordCore companyCore = (RecordCore)event.getObject(KeyConst.COMPANY);
        try {
            setSetupData(address, companyCore);
            addressChanged(event);
        } catch (Exception e) {
            // Any failure, including one from the broadcast after the commit, rolls back and
            // returns an error event logged through this module's logger.
            rollback();
            result = EVEventUtil.exceptionEvent(logger, event, e);
        }
        return result;
    }

    /**
     * Veto callback for carrier deletion: when the carrier is the company's default carrier it
     * tags the event with this module's name and returns 1, otherwise 0. For example, with default
     * carrier 5, deleting carrier 5 returns 1 and deleting 6 returns 0.
     */
    public int checkCarrierDepenencies(EVEvent event) {
        int carrierID = event.getInt("ID");
        if (checkCarrierDependencies(carrierID)) {
            event.add("Module Name", MODULE_NAME);
            return 1;
        }

        return 0;
    }

    @ClientCalled
    public EVEvent updateCompany(EVEvent event) {
        try {
            CompanyRecord company = companyManager.getRecord((RecordCore)event.getObject(KeyConst.COMPANY));
            ArrayList<CustomFieldDTO> customFields = (ArrayList<CustomFieldDTO>) event.getObject("customFields");
            RecordCore[] memos = (RecordCore[])event.getObject(KeyConst.MEMOS);
            RecordCore[] deletes = (RecordCore[])event.getObject(KeyConst.MEMOS_DELETE);
            EventLocation destination = event.getDestination();
            boolean imageFlag = event.getBoolean("imageFlag");
            boolean upToDate = event.getBoolean("imageUpToDate");
            boolean saveImage = event.getBoolean("saveImage");
            byte[] myImage = event.getBytes("image");
            byte[] imagethumb = event.getBytes("thumbnail");
            int tWidth = event.getInt("tWidth");
            int tHeight = event.getInt("tHeight");
            ArrayList<Address> addressList = (ArrayList<Address>) event.getObject(KeyConst.ADDRESS);
            HashMap<Object, Object> results = updateCompany(company, customFields, memos,
                    deletes, destination, imageFlag, upToDate, saveImage, myImage,
                    imagethumb, tWidth, tHeight, addressList);
            return getResult(event, results);
        } catch (Exception e) {
            // A failure anywhere in the worker, including a validation exception, rolls back its
            // unsaved work before the error reply is built.
            rollback();
            EVEvent result = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
            return result;
        }
    }
    
    /**
     * Writes the company logo bytes into the incoming event under "image" instead of building a
     * reply.
     */
    public void storeCompanyLogo (EVEvent event){
        byte[] bytes = storeCompanyLogo();
        event.addEncodedBytes("image", bytes);
    }

    /**
     * Fills the incoming event in place with the default company, its addresses, memos, custom
     * fields and image data. Errors are rolled back and printed, leaving the event partly filled.
     */
    public void addDefaultCompany (EVEvent event){
        try {
            HashMap<Object, Object> returnVal = addDefaultCompany();
            logger.info(returnVal.toString());
            // The worker files image data under "imageMap", not the "ImageStuff" key that
            // getResult reads, so its map is unpacked here rather than through getResult.
            HashMap imageMap=(HashMap)returnVal.get("imageMap");
            event.add("tHeight", imageMap.get("tHeight"));
            event.add("tWidth", imageMap.get("tWidth"));
            event.add("saveImage", imageMap.get("saveImage"));
            // Image, thumbnail and the loadImage flag are added only when a thumbnail exists; the
            // size and saveImage entries are always copied.
            if (imageMap.get("thumbnail")!=null) {
                event.addEncodedBytes("thumbnail", (byte [])imageMap.get("thumbnail"));
                event.addEncodedBytes("image", (byte [])imageMap.get("image"));
                event.add("loadImage", true);
            }
            event.addObject("customFields", returnVal.get("customFields"));
            event.addTable(KeyConst.MEMO_LIST, (ArrayList<RecordCore>) returnVal.get(KeyConst.MEMO_LIST));
            event.addObject(KeyConst.COMPANY, ((BaseRecord) returnVal.get(KeyConst.COMPANY)).getCore());
            event.addObject(KeyConst.ADDRESS, returnVal.get(KeyConst.ADDRESS));
        } catch (Exception e) {
            rollback();
            e.printStackTrace();
        }
    }

    private void addressChanged(EVEvent event) {
        EventLocation destination = event.getDestination();
        addressChanged(destination);
    }

    /**
     * The company and address entries are each added only when present, so the client must cope
     * with a reply missing either one.
     */
    public EVEvent getSetupData(EVEvent event) {
        EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try {
            HashMap<String, Object> records = getSetupData();
            if (records.get(KeyConst.COMPANY) != null) {
                result.addObject(KeyConst.COMPANY, ((BaseRecord) records.get(KeyConst.COMPANY)).getCore());
            }

            if (records.get(KeyConst.ADDRESS) != null) {
                result.addObject(KeyConst.ADDRESS,records.get(KeyConst.ADDRESS));
            }
        } catch (Exception e) {
            result = EVEventUtil.exceptionEvent(logger, event, e);
        }
        return result;
    }


    public EVEvent getCompanyList(EVEvent event) {
        EVEvent result;
        try {
            // A request naming a COMPANY_ID is served as a details request for that ID; otherwise
            // it returns the default company, creating one on first use.
            if (event.contains(KeyConst.COMPANY_ID)) {
                result = getCompanyDetails(event);
            } else {
                result = getResult(event, getCompanyList());
            }
        } catch (Exception e) {
            e.printStackTrace();
            rollback();
            result = EVEventUtil.exceptionEvent(event, e);
        }
        return result;
    }

    /**
     * Expects a map built by getReturnVal: a CompanyRecord under COMPANY and an image map under
     * "ImageStuff"; a map lacking either cannot be unpacked here.
     */
    private EVEvent getResult(EVEvent event, HashMap<Object, Object> returnVal) throws IOException, InvalidTypeException {
        EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        result.addObject("customFields", returnVal.get("customFields"));
        result.addTable(KeyConst.MEMO_LIST, (ArrayList<RecordCore>) returnVal.get(KeyConst.MEMO_LIST));
        result.addObject(KeyConst.COMPANY, ((CompanyRecord) returnVal.get(KeyConst.COMPANY)).getCore());
        result.addObject(KeyConst.ADDRESS, returnVal.get(KeyConst.ADDRESS));
        HashMap imageStuff = (HashMap)returnVal.get("ImageStuff");
        result.add("tHeight", imageStuff.get("tHeight"));
        result.add("tWidth", imageStuff.get("tWidth"));
        result.add("saveImage", imageStuff.get("saveImage"));
        // Image bytes and the loadImage flag are sent only when a thumbnail exists, so the client
        // loads an image just in that case.
        if (imageStuff.get("thumbnail")!=null) {
            result.addEncodedBytes("thumbnail", (byte[])imageStuff.get("thumbnail"));
            result.addEncodedBytes("image", (byte[])imageStuff.get("image"));
            result.add("loadImage", true);

        }
        return result;
    }

    public EVEvent getCompanyDetails(EVEvent event) {
        try {
            int companyID = event.getInt(KeyConst.COMPANY_ID);
            HashMap<Object, Object> returnVal =  getCompanyDetails(companyID);
            return getResult(event, returnVal);
        } catch (Exception e) {
            EVEvent result = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
            return result;
        }
    }

    public String getModuleName() {
        return MODULE_NAME; }

    public String[] getAccessList() {
        return new String[0];
    }

    /**
     * Provides a HashMap of ArrayLists of Address objects, keyed by location group ID.
     */
    public HashMap<Integer, ArrayList<Address>> getLGAddresses () throws FBOException {
        // Groups every address that has a location group by that group's ID, fetching each Address
        // through the repository by record ID, one lookup per record. For example, records in
        // groups 2, 2 and 5 give {2: [a, b], 5: [c]}.
        HashMap<Integer, ArrayList<Address>> rtn = new HashMap<Integer, ArrayList<Address>>();
        AddressManager manager = AddressManager.getInstance(getDBManager());
        ArrayList<AddressRecord> records = manager.findAllWithLocationGroups();
        for (AddressRecord record : records) {
            Address address = repositoryAccounts.getAddress(record.getID());
            int lgID = record.getLocationGroupID();
            // The first address seen for a group creates its list; later ones are appended, so
            // each list keeps the order of findAllWithLocationGroups.
            if (rtn.containsKey(lgID)) {
                rtn.get(lgID).add(address);
            }
            else {
                ArrayList<Address> aList = new ArrayList<>();
                aList.add(address);
                rtn.put(lgID, aList);
            }
        }
        return rtn;
    }


    /**
     * Builds a printable address from the default company's default Main Office address for the
     * given location group, using group 0 when none is given. Any exception is printed and yields
     * an empty string.
     */
    public String getCompanyReportAddress (Integer locGroupID, Boolean showCountry){
        try {
            Address address;
            if(locGroupID!=null)      
               address=LogicAddress.getDefaultAddressByTypeAndLGID(
            		   repositoryAccounts.getAddressesByAccountID(
            				   companyManager.getDefaultCompany().getAccountID()), 
                       AddressTypeConst.MAIN_OFFICE, locGroupID);
            else
               address=LogicAddress.getDefaultAddressByTypeAndLGID(
            		   repositoryAccounts.getAddressesByAccountID(
            				   companyManager.getDefaultCompany().getAccountID()), 
                       AddressTypeConst.MAIN_OFFICE, 0);
                
            // showCountry picks the full format or the one without the country; either result then
            // gets the optional contact lines.
            if (showCountry){
                 return addExtendedCoInfo(address.toStringAddressFull(),address);
            }
            else {
                return addExtendedCoInfo(address.toStringAddressNoCountry(),address);
            }            
        } 
        catch (Exception e) {
           e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Report shorthand that always leaves the country out.
     */
    public String getCompanyReportAddress (Integer locGroupID){
        return getCompanyReportAddress (locGroupID, false);
    }
    

    public String addExtendedCoInfo(String addressString, Address address){
        // Three system property switches decide which contact lines follow the address text.
        boolean printPhone = sysPropertiesManager.getBooleanSysProperty(PROPERTY_PRINT_CO_PHONE);
        boolean printFAX = sysPropertiesManager.getBooleanSysProperty(PROPERTY_PRINT_CO_FAX);
        boolean printEmail = sysPropertiesManager.getBooleanSysProperty(PROPERTY_PRINT_CO_EMAIL);
        StringBuilder addr = new StringBuilder(addressString);
        // Each line is appended only when its switch is on and the address has a default entry of
        // that type. For example, with phone and email on, a main phone entry and no email entry,
        // the result is the address followed by "\nPhone: " and the phone data.
        if (printPhone) {
           AddressInformation contactRecord = LogicAddress.getDefaultAddressInformationByType(address.getAddressInformationList(), AddressInformationTypeConst.MAIN);
            if (contactRecord!=null)
              addr.append("\nPhone: ").append(contactRecord.getData());
        }
        if (printFAX) {
            AddressInformation contactRecord = LogicAddress.getDefaultAddressInformationByType(address.getAddressInformationList(), AddressInformationTypeConst.FAX);
             if (contactRecord!=null)
               addr.append("\nFAX: ").append( contactRecord.getData());
        }
        if (printEmail) {
            AddressInformation contactRecord = LogicAddress.getDefaultAddressInformationByType(address.getAddressInformationList(), AddressInformationTypeConst.EMAIL);
            if (contactRecord!=null)
              addr.append("\nEmail: ").append( contactRecord.getData());
        }            
        return addr.toString();      
    }
    
    /**
     * Provides the Address List of the default company.
     */
    public List<Address> getCompanyAddressesObjects() throws SQLException, SapiException {
        // Same lookup as getCompanyAddresses2: all addresses on the default company's account,
        // fetched through the repository.
        CompanyRecord company = companyManager.getDefaultCompany();
        return repositoryAccounts.getAddressesByAccountID(company.getAccountID());
    }

    /**
     * Given an address type and a locationGroupID, provides the company Address
     * of that type or Main Office, default first; falls back to the Main Office address.
     */
    public Address getCompanyLGAddress(int addressTypeID, int lgID) throws SQLException {
        // Looks up by SQL, picking the first row among addresses on the company account in the
        // given location group whose type is either the requested type or Main Office.
        CompanyRecord company = companyManager.getDefaultCompany();
        SelectHelper helper = new SelectHelper(getDBManager(), "Address");
        helper.addColumn("Address.ID");
        helper.andFilter("Address.accountID", company.getAccountID() + "");
        helper.orFilter("Address.typeID", new String[]{(addressTypeID + ""), (AddressTypeConst.MAIN_OFFICE.getId() + "")});
        helper.andFilter("Address.locationGroupID", lgID + "");
        // Rows sort by type ID ascending, so of the two types the one with the lower numeric ID
        // wins, and within it a default-flagged address comes first.
        helper.orderBy(new String[]{"Address.typeID", "Address.defaultFlag DESC"});
        ResultSet results = helper.runSelect();
        // -1 marks "nothing found" for the fallback check below.
        int addressID = -1;
        if (results.next()) {
            addressID = results.getInt(1);
        }
        // The statement is closed right after reading one row so it does not stay open across the
        // second query.
        results.getStatement().close();


        // The fallback drops the location group filter and the requested type, taking the
        // account's Main Office address with the default one first.
        if (addressID == -1) {
            //no address found - get company default (Main_office).
            SelectHelper helper2 = new SelectHelper(getDBManager(), "Address");
            helper2.addColumn("Address.ID");
            helper2.andFilter("Address.accountID", company.getAccountID() + "");
            helper2.andFilter("Address.typeID", AddressTypeConst.MAIN_OFFICE + "");
            helper2.orderBy( "Address.defaultFlag DESC");
            ResultSet results2 = helper2.runSelect();
            if (results2.next()) {
                addressID = results2.getInt(1);
            }
            results2.getStatement().close();
        }

        // If neither query found a row, the repository is asked for ID -1; the event handler skips
        // the ADDRESS entry when this yields null.
        return repositoryAccounts.getAddress(addressID);
    }


    /**
     * Provides a DefaultListItem ArrayList of the company addresses.
     */
    public ArrayList<DefaultListItem> getCompanyAddresses() throws SQLException {
        // Lists addresses whose account belongs to a company row, joined on accountID, and turns
        // each into a list item holding its ID and name.
        SelectHelper helper = new SelectHelper(getDBManager(), "Address");
        helper.addColumn("Address.ID");
        helper.addColumn("Address.name");
        helper.addTable("Company", "accountID", "Address.accountID");
        // Ascending defaultFlag then name, so within each flag value names are alphabetical.
        helper.orderBy(new String[]{"Address.defaultFlag", "Address.name"});

        ResultSet r = helper.runSelect();
        ArrayList<DefaultListItem> result = new ArrayList();
        while (r.next()) {
            String name = r.getString("name");
            int id = r.getInt("ID");
            result.add(new DefaultListItem(id, name));
        }

        // Closing the statement after the loop releases the result set's resources once all rows
        // are read.
        r.getStatement().close();
        return result;
    }
    
    /**
     * Provides the Address List of the default company.
     */
    public List<Address> getCompanyAddresses2() throws SQLException {
        // Returns the same list as getCompanyAddressesObjects but declares only SQLException,
        // which suits callers that do not handle SapiException.
        CompanyRecord company = companyManager.getDefaultCompany();        
        return repositoryAccounts.getAddressesByAccountID(company.getAccountID());
    }    

    /**
     * Saves the address under the company's account and then the company, commits both together,
     * and only then calls resetCompany.
     */
    public void setSetupData(Address address, RecordCore companyCore) throws SQLException, InvalidTypeException {
        CompanyRecord companyRec = companyManager.getRecord(companyCore);
        repositoryAccounts.saveAddress(address,companyRec.getAccountID());;
        save(companyRec);
        commit();
        companyManager.resetCompany();
    }

    public boolean checkCarrierDependencies(int carrierID){
        CompanyRecord company;
        try {
            company = companyManager.getDefaultCompany();
            // True only when the given carrier is the default company's default carrier.
            if (company.getDefaultCarrierID() != carrierID)             return false ;
            else return true;
        } catch (SQLException e) {
            // A failed lookup is treated as "no dependency", so carrier deletion is not blocked by
            // this module.
            logger.warning("Could not get the default company.");
            return false;
        }
    }

    public HashMap<Object, Object> updateCompany(CompanyRecord company,
                                                 ArrayList<CustomFieldDTO> customFields,
                                                 RecordCore[] memos,
                                                 RecordCore[] deletes,
                                                 EventLocation destination,
                                                 boolean imageFlag,
                                                 boolean upToDate,
                                                 boolean saveImage,
                                                 byte[] myImage,
                                                 byte[] imagethumb,
                                                 int tWidth,
                                                 int tHeight,
                                                 ArrayList<Address> addressList) throws Exception  {

        // Rejects an empty name before any write, so nothing needs rolling back for this case.
        if (company.getName().length() == 0) {
            throw new Exception("Name cannot be blank");
        }
        // A new company is refused when one already exists; otherwise a new account is saved first
        // so its generated ID can be set on the company, which is marked default and saved.
        if (company.isNew()) {
            if (companyManager.alreadyExists()) {
                throw new Exception("A Company Already Exists");
            } else {
                AccountRecord aRec = this.accountManager.getNewRecord();
                save(aRec);
                companyManager.connect(company);
                company.setDefaultFlag(true);
                company.setAccountID(aRec.getID());
                save(company);
            }
        }
        // The account ID is read after the creation step, so a new company's addresses go to its
        // freshly saved account.
        int accountID = company.getAccountID();
        repositoryAccounts.saveAddressList(addressList,accountID);
        save(company);
        // Memos and custom fields are keyed by the company ID, so they follow the company save
        // that gives a new company its ID.
        eveMemoModule.updateMemos(memos, deletes, CompanyRecord.RECORD_TYPE, company.getID());
        customFieldModule.saveCustomFields(customFields, company.getID());
        // The address-change broadcast is sent before the commit, so it goes out while the
        // transaction is still open.
        addressChanged(destination);
        imageLogic.update("Company", company.getID(), saveImage, myImage, imagethumb,
                tWidth, tHeight, imageFlag, upToDate);
        // One commit covers the account, company, addresses, memos, custom fields and image; a
        // throw before it leaves all of them for the caller's rollback.
        commit();
        companyManager.resetCompany();

        // The reply is rebuilt from the default company fetched after resetCompany, not from the
        // record passed in.
        return getReturnVal(companyManager.getDefaultCompany());
    }
    
    public byte [] storeCompanyLogo (){    
         return imageLogic.getImageData("Company" , 1, true);
    }
    
       
    /**
     * Creates a default company on an account of its own when none exists, committing at once,
     * then gathers its addresses, memos, image map and custom fields into a map keyed as
     * addDefaultCompany(EVEvent) expects.
     */
    public HashMap<Object, Object> addDefaultCompany() throws SQLException, InvalidTypeException {
       CompanyRecord company = companyManager.getDefaultCompany();
       if (company==null) {
          company = companyManager.getNewRecord();
          AccountRecord rec = accountManager.getNewRecord();
          save(rec);
          company.setAccountID(rec.getID());
          company.setDefaultFlag(true);
          // The company is saved after its account so the account ID is set before the row is
          // written.
          save(company);        
          commit();
       } 
       HashMap<Object, Object> returnVal = new HashMap<Object, Object>();
       returnVal.put(KeyConst.COMPANY,  company);            
       int companyID = company.getID();
       returnVal.put(KeyConst.ADDRESS, repositoryAccounts.getAddressesByAccountID(company.getAccountID()));
       returnVal.put(KeyConst.MEMO_LIST, eveMemoModule.putMemos(CompanyRecord.RECORD_TYPE, companyID));
       returnVal.put("imageMap", imageLogic.putImage("Company",companyID));
       returnVal.put("customFields", customFieldModule.getCustomFields(CompanyRecord.RECORD_TYPE, companyID, true));
       return returnVal;      
    }

    private void addressChanged(EventLocation destination) {
        // Broadcasts a changed-record event for TRIGGER_UPDATE_ADDRESSES to the given destination
        // with no record payload.
        getBroadcaster().broadcastEvent(RepositoryUtil.changedRecordBroadcast(destination,
                TRIGGER_UPDATE_ADDRESSES, null));
    }

    public HashMap<String, Object> getSetupData()  throws SQLException{
        CompanyRecord companyRec = companyManager.getDefaultCompany();
        List<Address> addressList = repositoryAccounts.getAddressesByAccountID(companyRec.getAccountID());
        // Grab the Main Office address unless it's null, then Remit, then Shipping
        Address address = LogicAddress.getDefaultAddressesByType(addressList, AddressTypeConst.MAIN_OFFICE, AddressTypeConst.HOME);
        // Each fallback step runs only when the one before found nothing, and the final result may
        // still be null.
        if (address == null) {
            address = LogicAddress.getDefaultAddressesByType(addressList, AddressTypeConst.REMIT, AddressTypeConst.BILLING);
        }
        if (address == null) {
            address = LogicAddress.getDefaultAddressesByType(addressList, AddressTypeConst.SHIPPING, AddressTypeConst.SHIPPING);
        }
        HashMap<String, Object> records = new HashMap<String, Object>();
        records.put(KeyConst.COMPANY, companyRec);
        records.put(KeyConst.ADDRESS, address);
        return records;
    }

    /**
     * Same create-on-first-use as addDefaultCompany, but after committing it fetches the default
     * company again, so the returned record is the one the manager now reports as default.
     */
    public HashMap<Object, Object> getCompanyList() throws SQLException, InvalidTypeException {
        CompanyRecord company = companyManager.getDefaultCompany();
        if (company == null) {
            company = companyManager.getNewRecord();
            AccountRecord rec = accountManager.getNewRecord();
            save(rec);
            int accountID = rec.getID();
            company.setAccountID(accountID);
            company.setDefaultFlag(true);
            save(company);
            commit();
            company = companyManager.getDefaultCompany();
        }
        return getReturnVal(company);
    }

    /**
     * Loads a company by ID and packs it like the default company; it creates nothing.
     */
    public HashMap<Object,Object> getCompanyDetails(int companyID) throws SQLException {
        CompanyRecord company = companyManager.findByID(companyID);
        return getReturnVal(company);
    }

    /**
     * Builds the map getResult reads: company, its account's addresses, memos, custom fields, and
     * image data under "ImageStuff".
     */
    private HashMap<Object, Object> getReturnVal(CompanyRecord company) throws SQLException {
        HashMap<Object, Object> returnVal = new HashMap<Object, Object>();
        returnVal.put(KeyConst.COMPANY, company);
        List<Address> addressList = repositoryAccounts.getAddressesByAccountID(company.getAccountID());
        returnVal.put(KeyConst.ADDRESS,  addressList);
        returnVal.put(KeyConst.MEMO_LIST, eveMemoModule.putMemos(CompanyRecord.RECORD_TYPE, company.getID()));
        returnVal.put("ImageStuff", imageLogic.putImage("Company", company.getID()));
        returnVal.put("customFields", customFieldModule.getCustomFields(CompanyRecord.RECORD_TYPE, company.getID(), true));
        return returnVal;
    }


}

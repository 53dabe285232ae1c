/*
 * Manages custom field definitions for tables, the per-record values of those fields, and the
 * custom lists that list-type fields draw their choices from. Request handlers named in
 * getHandlerNames read keys from an EVEvent, call a worker method, and return a response event or
 * an exception event. Values are routed by field type to one of six value tables, whose managers
 * onInit fetches from the shared DBManager. The definition and list workers commit their own
 * changes, while saveCustomFields and cloneCustomFields leave commit to their caller. Static
 * helpers turn custom field filters into an SQL join for record searches and turn custom lists
 * into UI rows.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.data.util.CustomList;
import com.peldatec.common.data.util.DTOProxyFactory;
import com.peldatec.common.tables.bom.BOMManager;
import com.peldatec.common.tables.customdecimal.CustomDecimalManager;
import com.peldatec.common.tables.customdecimal.CustomDecimalRecord;
import com.peldatec.common.tables.customfield.CustomFieldManager;
import com.peldatec.common.tables.customfield.CustomFieldRecord;
import com.peldatec.common.tables.custominteger.CustomIntegerManager;
import com.peldatec.common.tables.custominteger.CustomIntegerRecord;
import com.peldatec.common.tables.customlist.CustomListManager;
import com.peldatec.common.tables.customlist.CustomListRecord;
import com.peldatec.common.tables.customlistitem.CustomListItemManager;
import com.peldatec.common.tables.customlistitem.CustomListItemRecord;
import com.peldatec.common.tables.customset.CustomSetManager;
import com.peldatec.common.tables.customset.CustomSetRecord;
import com.peldatec.common.tables.customtimestamp.CustomTimestampManager;
import com.peldatec.common.tables.customtimestamp.CustomTimestampRecord;
import com.peldatec.common.tables.customvarchar.CustomVarCharManager;
import com.peldatec.common.tables.customvarchar.CustomVarCharRecord;
import com.peldatec.common.tables.customvarcharlong.CustomVarCharLongManager;
import com.peldatec.common.tables.customvarcharlong.CustomVarCharLongRecord;
import com.peldatec.common.tables.mo.MOManager;
import com.peldatec.common.tables.rmaitem.RMAItemManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.fb.util.FBException;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.manufactures.BOMType;
import com.dortevia.fbdata.manufactures.BOMTypeImpl;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.CustomFields;
import com.dortevia.fbo.CustomListItem;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jdc.components.DefaultListItem;
import com.jdc.components.DefaultTableRowArray;
import com.jdc.components.ListItem;
import com.jdc.components.TableRowData;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acts as an EVEModule: the handler names, module name and access list below are what the module
 * exposes, and the manager fields hold its database state.
 */
public class CustomFieldModule extends EVEModule implements ErrorCodes, MesgConst {
   private static Log log = LogFactory.getLog(CustomFieldModule.class);

   public final static String MODULE_NAME = "Custom Field";

   
   /**
    * Access keys are returned in this order (view, edit, delete, options) by getAccessList through
    * ACCESS_KEY_LIST.
    */
   public static final String ACCESS_VIEW = "Custom Field-View";
   public static final String ACCESS_EDIT = "Custom Field-Edit";
   public static final String ACCESS_DELETE = "Custom Field-Delete";
   public static final String ACCESS_OPTIONS = "Custom Field-Options";
   public static String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE, ACCESS_OPTIONS};
   
   /**
    * Event keys shared by the handlers. KEY_CUSTOM_FIELD_DEFS carries definition records or DTOs
    * depending on the handler, and KEY_CUSTOM_FIELDS carries per-record values or API field
    * objects.
    */
   public static final String KEY_TABLE_ID = "tableID";
   public static final String KEY_CUSTOM_FIELD_DEFS = "customFieldDefs";
   public static final String KEY_RECORD = "customFieldRecord";
   public static final String KEY_ADJUST_AMOUNT = "adjustAmount";
   public static final String KEY_CUSTOM_FIELDS = "customFields";
   public static final String KEY_CUSTOM_FIELD_NAME = "customFieldName";
   public static final String KEY_CUSTOM_LIST_ID = "customListID";
   public static final String KEY_CUSTOM_LIST = "customList";
   public static final String KEY_CUSTOM_LIST_NAME = "customListName";
   public static final String KEY_CUSTOM_LISTS = "customLists";
   public static final String KEY_ACTIVE_ONLY_FLAG = "activeOnlyFlag";

   /**
    * Each name matches a public EVEvent handler method of this class, and all eleven are listed by
    * getHandlerNames.
    */
   public static final String METHOD_GET_CUSTOM_FIELDS = "getCustomFields";
   public static final String METHOD_GET_CUSTOM_FIELDS_DTO = "getCustomFieldsDTO";
   public static final String METHOD_GET_CUSTOM_FIELD = "getCustomField";
   public static final String METHOD_GET_CUSTOM_FIELD_DTOS = "getCustomFieldDTOs";
   public static final String METHOD_UPDATE = "update";
   public static final String METHOD_DELETE = "delete";
   public static final String METHOD_ADJUST_SORTORDER = "adjustSortOrder";
   public static final String METHOD_GET_CUSTOM_LIST = "getCustomList";
   public static final String METHOD_GET_CUSTOM_LISTS = "getCustomLists";
   public static final String METHOD_SAVE_CUSTOM_LIST = "saveCustomList";
   public static final String METHOD_DELETE_CUSTOM_LIST = "deleteCustomList";

   /**
    * System property name, registered in the static block below.
    */
   public static final String PROPERTY_REQUIRED_ONLY = "ShowRequiredCFOnly";

   public static final String ERROR_REQUIRED_FIELDS = "Please specify a value for all required custom field(s).";
   public static final String ERROR_RF_TITLE = "Empty custom field(s)";
   
   static{
      // Registers the property in the inherited sysPropertyNames map, using the same string as
      // both key and value, when the class is loaded.
      sysPropertyNames.put(PROPERTY_REQUIRED_ONLY, PROPERTY_REQUIRED_ONLY);   
   }

	/**
	 * The manager fields below stay null until onInit runs, so the save, clone, in-use and
	 * list-save helpers that use them need initialisation first.
	 */
	private CustomVarCharManager customVarCharManager;
	private CustomVarCharLongManager customVarCharLongManager;
	private CustomIntegerManager customIntegerManager;
	private CustomDecimalManager customDecimalManager;
	private CustomTimestampManager customTimestampManager;
	private CustomSetManager customSetManager;
	private CustomListManager customListManager;
	private CustomListItemManager customListItemManager;
	private RMAItemManager rmaItemManager;
	private BOMManager bomManager;
	private MOManager moManager;
	private WOManager woManager;
	private SysPropertiesManager  sysPropertiesManager;
	
	/**
	 * Returns a new array on each call with the eleven handler method names, including both
	 * getCustomFields and getCustomField.
	 */
	protected String[] getHandlerNames() {
	   return new String[] {METHOD_GET_CUSTOM_FIELDS, 
	         METHOD_GET_CUSTOM_FIELDS_DTO,
	         METHOD_GET_CUSTOM_FIELD_DTOS,
	         METHOD_UPDATE,
	         METHOD_DELETE,
	         METHOD_ADJUST_SORTORDER,
	         METHOD_GET_CUSTOM_LIST,
	         METHOD_GET_CUSTOM_LISTS,
	         METHOD_SAVE_CUSTOM_LIST,
	         METHOD_DELETE_CUSTOM_LIST,
	         METHOD_GET_CUSTOM_FIELD};
	}



	@Override
	public void onInit() {
		// The parent initialisation runs first, and then every manager is bound to the same
		// DBManager returned by getDBManager.
		super.onInit();
		DBManager dbManager = getDBManager();
		customVarCharManager = CustomVarCharManager.getInstance(dbManager);
		customVarCharLongManager = CustomVarCharLongManager.getInstance(dbManager);
		customIntegerManager = CustomIntegerManager.getInstance(dbManager);
		customDecimalManager = CustomDecimalManager.getInstance(dbManager);
		customTimestampManager = CustomTimestampManager.getInstance(dbManager);
		customSetManager = CustomSetManager.getInstance(dbManager);
		customListManager = CustomListManager.getInstance(dbManager);
		customListItemManager = CustomListItemManager.getInstance(dbManager);
		rmaItemManager = RMAItemManager.getInstance(dbManager);
		bomManager = BOMManager.getInstance(dbManager);
		moManager = MOManager.getInstance(dbManager);
		woManager = WOManager.getInstance(dbManager);
		sysPropertiesManager = SysPropertiesManager.getInstance(dbManager);
	}

	/**
	 * Despite the DTO in its name, this handler returns the CustomFieldRecord list from
	 * getCustomFields(int). A database error there yields an empty list, so the client gets an
	 * empty list rather than an error event.
	 */
	public EVEvent getCustomFieldsDTO(EVEvent request) {
		EVEvent response;
		int tableID = request.getInt(KEY_TABLE_ID);
		
		ArrayList<CustomFieldRecord> customFieldTypes = getCustomFields(tableID);

		try {
			response = EVEventUtil.createResponse(request, MESG_LIST_DATA);
			response.addObject(KEY_CUSTOM_FIELD_DEFS, customFieldTypes);
		} catch (ExceptionMainFree e) {
			log.error(e.getMessage(), e);
			response = EVEventUtil.exceptionEvent(request, (ExceptionMain)e);
		}
		return response;
	}
	
	/**
	 * Looks up one definition by name within a table. The response is built first and then
	 * replaced by an exception event if the lookup finds nothing or any step throws.
	 */
	public EVEvent getCustomField(EVEvent request) {
	   EVEvent response = null;
	   try {
         String customFieldName = request.getString(KEY_CUSTOM_FIELD_NAME);
         int tableID = request.getInt(KEY_TABLE_ID);
         CustomFieldRecord customRecord = getCustomField(customFieldName, tableID);
         response = EVEventUtil.createResponse(request, MESG_LIST_DATA);
         // A null record is turned into an exception so the client never receives a data response
         // without the definition.
         if(customRecord == null) {
            throw new Exception("test");
         }
         response.addObject(KEY_CUSTOM_FIELD_DEFS, customRecord);
      } catch (Exception e){
         response = EVEventUtil.exceptionEvent(request, e);
      }
	   return response;
	}

	/**
	 * The active-only flag is optional here. When it is absent, all definitions for the table are
	 * returned, including inactive ones.
	 */
	public EVEvent getCustomFieldDTOs(EVEvent request) {
		EVEvent response;
		int tableID = request.getInt(KEY_TABLE_ID);
		boolean includeActiveOnly = false;
		if (request.contains(KEY_ACTIVE_ONLY_FLAG)) {
			includeActiveOnly = request.getBoolean(KEY_ACTIVE_ONLY_FLAG);
		}
		ArrayList<CustomFieldDTO> customFieldDTOs = getCustomFieldDTOs(tableID, includeActiveOnly);
		try {
			response = EVEventUtil.createResponse(request, MESG_LIST_DATA);
			response.addObject(KEY_CUSTOM_FIELD_DEFS, customFieldDTOs);
		} catch (ExceptionMainFree e) {
			log.error(e.getMessage(), e);
			response = EVEventUtil.exceptionEvent(request, (ExceptionMain)e);
		}
		return response;
	}
	
	/**
	 * Puts only the active fields, with values for one record, into an existing event under
	 * KEY_CUSTOM_FIELDS, and returns nothing.
	 */
	@Deprecated
	public void putCustomFields(EVEvent event, int tableID, int recordID) {
		ArrayList<CustomFieldDTO> customFields = getCustomFields(tableID, recordID, true);
		event.addObject(KEY_CUSTOM_FIELDS, customFields);
	}

	/**
	 * Pulls the client's value list out of the event without checking element types and saves it
	 * against partID. This does not commit, and a missing list makes the callee return without
	 * doing anything.
	 */
	public void saveCustomFields(EVEvent request, int partID) throws SQLException, InvalidTypeException {
		ArrayList customFields = (ArrayList)request.getObject(KEY_CUSTOM_FIELDS);
		saveCustomFields(customFields, partID);
	}
	
	/**
	 * Update the custom field.  The custom field type can only be changed while no data
	 * is stored using the original type.
	 * @param request
	 * @return
	 */
	public EVEvent update(EVEvent request) {
		// The worker update(CustomFieldRecord) commits on success. Any failure here, including the
		// type-change refusal thrown as a plain Exception, rolls back and becomes an exception
		// event.
		EVEvent response;
		try {
			CustomFieldManager customFieldManager = CustomFieldManager.getInstance(getDBManager());
			// Builds a CustomFieldRecord from the RecordCore the client sent under KEY_RECORD.
			CustomFieldRecord customFieldRecord = customFieldManager.getRecord((RecordCore)request.getObject(KEY_RECORD));
			update(customFieldRecord);
			response = EVEventUtil.createResponse(request, MESG_LIST_DATA);
			// The refreshed list comes from the table ID in the request, not from the saved
			// record.
			int tableID = request.getInt(KEY_TABLE_ID);
			addCustomFields(response, tableID);
		} catch (SQLException e) {
			rollback();
			response = EVEventUtil.exceptionEvent(request, e);
			e.printStackTrace();
		} catch (IOException e) {
			rollback();
			response = EVEventUtil.exceptionEvent(request, e);
			e.printStackTrace();
		} catch (Exception e) {
		   rollback();
         response = EVEventUtil.exceptionEvent(request, e);
         e.printStackTrace();
      }
		return response;
	}

	/**
	 * Deletes one definition, closes the sort-order gap it leaves, and returns the table's
	 * remaining definitions. Each failure is rolled back.
	 */
	public EVEvent delete(EVEvent request) {
		EVEvent response;
		try {
			CustomFieldManager customFieldManager = CustomFieldManager.getInstance(getDBManager());
			CustomFieldRecord customFieldRecord = customFieldManager.getRecord((RecordCore)request.getObject(KEY_RECORD));
			// The table ID is read from the request before deletion, because the response needs it
			// afterwards.
			int tableID = request.getInt(KEY_TABLE_ID);
			deleteCustomField(customFieldRecord);
			response = EVEventUtil.createResponse(request, MESG_LIST_DATA);
			addCustomFields(response, tableID);
		} catch (InvalidTypeException e) {
			rollback();
			log.error(e.getMessage(), e);
			response = EVEventUtil.exceptionEvent(request, e);
		} catch (SQLException e) {
			rollback();
			response = EVEventUtil.exceptionEvent(request, e);
		} catch (IOException e) {
			rollback();
			log.error(e.getMessage(), e);
			response = EVEventUtil.exceptionEvent(request, e);
		}
		return response;
	}

	/**
	 * Moves a definition up or down by KEY_ADJUST_AMOUNT. Here the refreshed list uses the
	 * record's own table ID, not a request key.
	 */
	public EVEvent adjustSortOrder(EVEvent request) {
		EVEvent response;
		try {
			CustomFieldManager customFieldManager = CustomFieldManager.getInstance(getDBManager());
			CustomFieldRecord customFieldRecord = customFieldManager.getRecord((RecordCore)request.getObject(KEY_RECORD));
			int adjustAmount = request.getInt(KEY_ADJUST_AMOUNT);
			adjustSortOrder(customFieldRecord, adjustAmount);
			response = EVEventUtil.createResponse(request, MESG_LIST_DATA);
			addCustomFields(response, customFieldRecord.getTableID());
		} catch (InvalidTypeException e) {
			rollback();
			log.error(e.getMessage(), e);
			response = EVEventUtil.exceptionEvent(request, e);
		} catch (SQLException e) {
	        rollback();
	        log.error(e.getMessage(), e);
			response = EVEventUtil.exceptionEvent(request, e);
		} catch (IOException e) {
		   rollback();
		   log.error(e.getMessage(), e);
			response = EVEventUtil.exceptionEvent(request, e);
		}
		return response;
	}

	/**
	 * Refreshes definitions for the response. Database errors are already swallowed by
	 * getCustomFields(int), so the declared IOException does not come from that call.
	 */
	private void addCustomFields(EVEvent response, int tableID) throws IOException {
		ArrayList<CustomFieldRecord> customFields =  getCustomFields(tableID);
		response.addObject(KEY_CUSTOM_FIELD_DEFS, customFields);
	}

	/**
	 * A list ID in the request takes precedence, and only without one is the list looked up by
	 * KEY_CUSTOM_LIST_NAME. Any failure, including an unknown ID, becomes an exception event.
	 */
	public EVEvent getCustomList(EVEvent request) {
		EVEvent response;

		try {
			int listID;
			if (request.contains(KEY_CUSTOM_LIST_ID)) {
				listID = request.getInt(KEY_CUSTOM_LIST_ID);
			} else {
				CustomListManager listManager = CustomListManager.getInstance(getDBManager());
				CustomListRecord customListRecord = listManager.findByName(request.getString(KEY_CUSTOM_LIST_NAME));
				listID = customListRecord.getID();
			}
			CustomList customList = getCustomList(listID);
			response = EVEventUtil.createResponse(request, MESG_RESPONSE);
			response.addObject(KEY_CUSTOM_LIST, customList);
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(request, e);
		}
		return response;
	}
	
	/**
	 * Returns every custom list with its items, and one item query is made per list.
	 */
	public EVEvent getCustomLists(EVEvent request) {
		EVEvent response;
		try {
			List<CustomList> customLists = getCustomLists();
			response = EVEventUtil.createResponse(request, MESG_RESPONSE);
			response.addObject(KEY_CUSTOM_LISTS, customLists);
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(request, e);
		}
		return response;
	}
	
	/**
	 * saveCustomList already rolls back on SQL and InvalidType errors. This rollback also covers
	 * the FBException thrown when a removed item is still in use, which the worker does not catch.
	 */
	public EVEvent saveCustomList(EVEvent request) {
		EVEvent response;

		try {
			CustomList customList = (CustomList)request.getObject(KEY_CUSTOM_LIST);
			customList = saveCustomList(customList);
			response = EVEventUtil.createResponse(request, MESG_RESPONSE);
			response.addObject(KEY_CUSTOM_LIST, customList);
		} catch (Exception e) {
			rollback();
			response = EVEventUtil.exceptionEvent(request, e);
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * All exceptions are caught here despite the throws clause. The name checks in the worker
	 * throw before anything is deleted, so that path needs no rollback.
	 */
	public EVEvent deleteCustomList(EVEvent request) throws SQLException {
		EVEvent response;

		try {
			int listID = request.getInt(KEY_CUSTOM_LIST_ID);
			deleteCustomList(listID);
			response = EVEventUtil.createResponse(request, MESG_RESPONSE);
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(request, e);
		}
		return response;
	}
	
	/**
	 * Unlike getCustomFieldDTOs, this handler reads the active-only flag without first checking
	 * that it is present. It fetches fields through the ObjectManager API.
	 */
	public EVEvent getCustomFields(EVEvent request) {
		EVEvent response = EVEventUtil.createResponse(request, MESG_RESPONSE);
		int tableID = request.getInt(KEY_TABLE_ID);
		boolean activeOnly = request.getBoolean(KEY_ACTIVE_ONLY_FLAG);
		
		try {
			ArrayList<CustomField> customFields = getCustomFields(activeOnly, tableID);
			
			response.addObject(CustomFieldModule.KEY_CUSTOM_FIELDS, customFields);
		} catch (SapiException e) {
			EVEvent error = EVEventUtil.createResponse(request, MESG_ERROR);
			error.add("errorCode", e.getStatusCode());
			error.add(KeyConst.MESSAGE, e.getMessage());
			e.printStackTrace();
			return error;
		}
		
		return response;
	}

	@Override
	public String getModuleName() {
		return MODULE_NAME;
	}


	@Override
	public String[] getAccessList() {
		return ACCESS_KEY_LIST;
	}
	
	
	/** Get all of the custom field definitions for a given table
	 * @param tableID
	 * @return
	 */
	public ArrayList<CustomFieldRecord> getCustomFields(int tableID) {
		CustomFieldManager customFieldManager = CustomFieldManager.getInstance(getDBManager());
		ArrayList<CustomFieldRecord> customFieldTypes;
		try {
			Collection<CustomFieldRecord> colCustomFields = customFieldManager.findByTableID(tableID);
			 
			customFieldTypes = new ArrayList<CustomFieldRecord>(colCustomFields);
		} catch (SQLException ex) {
	         ex.printStackTrace();
	         log.error(ex.getMessage());
			customFieldTypes = new ArrayList<CustomFieldRecord>();
		}
		return customFieldTypes;
	}

	/** Gets the Custom Field represented by a name in a given Table
	 * @param customFieldName
	 * @param tableID
	 * @return
	 * @throws SQLException
	 */
	public CustomFieldRecord getCustomField(String customFieldName, int tableID) throws SQLException {
	   CustomFieldManager customFieldManager = CustomFieldManager.getInstance(getDBManager());
	   return customFieldManager.findByNameTableID(customFieldName, tableID);
	}
	
	/** Get just the definition of the available Custom Fields for a given tableID.
	 * @param tableID
	 * @param includeActiveOnly
	 * @return
	 */
	public ArrayList<CustomFieldDTO> getCustomFieldDTOs(int tableID, boolean includeActiveOnly) {
		ArrayList<CustomFieldDTO> customFields = new ArrayList<CustomFieldDTO>();
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT CustomField.*\n");
			sql.append("FROM CustomField\n");
			// tableID is an int, so only a number can be appended into the WHERE clause.
			sql.append("WHERE tableID = ").append(tableID).append("\n");
			if (includeActiveOnly) {
				sql.append("AND activeFlag = 1\n");
			}
			sql.append("ORDER BY sortOrder\n");
			ResultSet rs = getDBManager().select(sql.toString());
			CustomFieldDTO customFieldDTO;
			while(rs.next()) {
				customFieldDTO = (CustomFieldDTO)DTOProxyFactory.createValueObject(CustomFieldDTO.class);
				customFieldDTO.setID(rs.getInt("ID"));
				customFieldDTO.setName(rs.getString("name"));
				customFieldDTO.setDescription(rs.getString("description"));
				customFieldDTO.setSortOrder(rs.getInt("sortOrder"));
				customFieldDTO.setTableID(rs.getInt("tableID"));
				customFieldDTO.setTypeID(rs.getInt("customFieldTypeID"));
				customFieldDTO.setRequired(rs.getBoolean("required"));
				int listID = rs.getInt("listID");
				customFieldDTO.setListID(listID);
				if (listID > 0) {
					CustomList customList = getCustomList(listID);
					customFieldDTO.setCustomList(customList);
				}
				customFields.add(customFieldDTO);
			}
			rs.close();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
		return customFields;
	}
	
	/** Get custom fields for a table for a specific record.
	 * @param tableID The table the custom field is in
	 * @param recordID The Primary ID of the record for which you want the custom field data 
	 * @param includeActiveOnly Only include the active custom fields.
	 * @return
	 */
	public ArrayList<CustomFieldDTO> getCustomFields(int tableID, int recordID, boolean includeActiveOnly) {
		ArrayList<CustomFieldDTO> customFields = new ArrayList<CustomFieldDTO>();
		// df renders dates in the locale's short style. dateFormatter reads the timestamp text the
		// view returns, in the form year-month-day hour:minute:second.fraction.
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSSS");

		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT CustomField.*, a.recordID, a.info\n");
			sql.append("FROM CustomField\n");
			// The recordID test is part of the join condition, not the WHERE clause, so
			// definitions without a value for this record still appear, with null info.
			sql.append(" LEFT JOIN CustomFieldView a ON CustomField.ID = a.cfID AND ");
			sql.append("recordID = ").append(recordID).append("\n");
			sql.append("WHERE tableID = ").append(tableID).append("\n");
			if (includeActiveOnly) {
				sql.append("AND activeFlag = 1\n");
			}
			sql.append("ORDER BY sortOrder\n");
			ResultSet rs = getDBManager().select(sql.toString());
			CustomFieldDTO customFieldDTO;
			while(rs.next()) {
				customFieldDTO = (CustomFieldDTO)DTOProxyFactory.createValueObject(CustomFieldDTO.class);
				customFieldDTO.setID(rs.getInt("ID"));
				customFieldDTO.setName(rs.getString("name"));
				customFieldDTO.setDescription(rs.getString("description"));
				customFieldDTO.setSortOrder(rs.getInt("sortOrder"));
				customFieldDTO.setTableID(rs.getInt("tableID"));
				customFieldDTO.setRecordID(rs.getInt("recordID"));
				customFieldDTO.setTypeID(rs.getInt("customFieldTypeID"));
		    // Date values are shown as short locale dates. If the stored text is null or does not
		    // match dateFormatter, parse throws and the raw text is kept instead.
		    if (customFieldDTO.getTypeID() == CustomFieldTypeConst.CFT_DATE.getId()) {
		          try {
			          customFieldDTO.setInfo(df.format(dateFormatter.parse(rs.getString("info"))));
		          } catch(Exception e) {
		        	  customFieldDTO.setInfo(rs.getString("info"));
		          }
		    } else {
		    	customFieldDTO.setInfo(rs.getString("info"));
		    }
				customFieldDTO.setRequired(rs.getBoolean("required"));
				int listID = rs.getInt("listID");
				customFieldDTO.setListID(listID);
				if (listID > 0) {
					CustomList customList = getCustomList(listID);
					customFieldDTO.setCustomList(customList);
				}
				customFields.add(customFieldDTO);
			}
			// Closes the statement that produced the result set, then the result set itself.
			rs.getStatement().close();
			rs.close();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
		return customFields;
	}

	/** Get custom fields for a table for all records.
	 * @param tableID The table the custom field is in
	 * @param includeActiveOnly Only include the active custom fields.
	 * @return HashMap<recordID, ArrayList<CustomFieldDTO>>
	 */
	public HashMap<Integer, ArrayList<CustomFieldDTO>> getCustomFields(int tableID, boolean includeActiveOnly) {
		HashMap<Integer, ArrayList<CustomFieldDTO>> hashMap = new HashMap<Integer, ArrayList<CustomFieldDTO>>();
		ArrayList<CustomFieldDTO> customFields = new ArrayList<CustomFieldDTO>();
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSSS");

		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT CustomField.*, a.recordID, a.info\n");
			sql.append("FROM CustomField\n");
			sql.append(" LEFT JOIN CustomFieldView a ON CustomField.ID = a.cfID");
			sql.append(" WHERE tableID = ").append(tableID).append("\n");
			if (includeActiveOnly) {
				sql.append("AND activeFlag = 1\n");
			}
			// Sorting by recordID first makes each record's rows contiguous, so the grouping loop
			// below only looks up the map when the ID changes.
			sql.append("ORDER BY recordID, sortOrder\n");
			// -1 is a sentinel that no real or null-derived record ID (0 or more) matches, which
			// forces a lookup on the first row.
			int curRecordID = -1;
			ResultSet rs = getDBManager().select(sql.toString());
			CustomFieldDTO customFieldDTO;
			while(rs.next()) {
				customFieldDTO = (CustomFieldDTO)DTOProxyFactory.createValueObject(CustomFieldDTO.class);
				customFieldDTO.setID(rs.getInt("ID"));
				customFieldDTO.setName(rs.getString("name"));
				customFieldDTO.setDescription(rs.getString("description"));
				customFieldDTO.setSortOrder(rs.getInt("sortOrder"));
				customFieldDTO.setTableID(rs.getInt("tableID"));
				customFieldDTO.setRecordID(rs.getInt("recordID"));
				customFieldDTO.setTypeID(rs.getInt("customFieldTypeID"));
		    if (customFieldDTO.getTypeID() == CustomFieldTypeConst.CFT_DATE.getId()) {
		          try {
			          customFieldDTO.setInfo(df.format(dateFormatter.parse(rs.getString("info"))));
		          } catch(Exception e) {
		        	  customFieldDTO.setInfo(rs.getString("info"));
		          }
		    } else {
		    	customFieldDTO.setInfo(rs.getString("info"));
		    }
				customFieldDTO.setRequired(rs.getBoolean("required"));

				// For example, rows with record IDs 5, 5, 7 produce {5: [first, second], 7:
				// [third]}. The map get also handles an ID seen again, by appending to the
				// existing list.
				if (curRecordID != customFieldDTO.getRecordID()) {
					curRecordID = customFieldDTO.getRecordID(); 
					customFields = hashMap.get(curRecordID);
					if (customFields == null) {
						customFields = new ArrayList<CustomFieldDTO>();
						hashMap.put(curRecordID, customFields);
					}
				}
				
				int listID = rs.getInt("listID");
				customFieldDTO.setListID(listID);
				if (listID > 0) {
					CustomList customList = getCustomList(listID);
					customFieldDTO.setCustomList(customList);
				}
				customFields.add(customFieldDTO);
			}
			rs.getStatement().close();
			rs.close();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
		return hashMap;
	}


	/**
	 * Routes each DTO to the saver for its value table by type ID, with checkbox and count going
	 * to integers, money and quantity to decimals, and list and radio group to sets. A null list
	 * is ignored, other types are skipped, and nothing is committed here.
	 */
	public void saveCustomFields(ArrayList<CustomFieldDTO> customFields, int partID) throws SQLException, InvalidTypeException {
		if(customFields == null){
		   return;
		}
		for (CustomFieldDTO customField : customFields) {
			switch(CustomFieldTypeConst.getConstant(customField.getTypeID())) {
			case CFT_CHECKBOX:
				saveCustomFieldBoolean(customField, partID);
				break;
			case CFT_COUNT:
				saveCustomFieldInteger(customField, partID);
				break;
			case CFT_DATE:
				saveCustomFieldTimestamp(customField, partID);
				break;
			case CFT_MONEY: {
				// Money and Quantity parse the text before the saver runs. The saver compares the
				// parsed double with the stored value, while the raw text still decides the
				// empty-means-delete case.
				Money money = new Money(customField.getInfo());
				saveCustomFieldDecimal(customField, partID, money.doubleValue());
				break;
			}
			case CFT_QUANTITY: {
				Quantity quantity = new Quantity(customField.getInfo());
				saveCustomFieldDecimal(customField, partID, quantity.doubleValue());
				break;
			}
			case CFT_LIST:
				saveCustomFieldSet(customField, partID);
				break;
			case CFT_RADIO_GROUP:
				saveCustomFieldSet(customField, partID);
				break;
			case CFT_TEXT:
				saveCustomFieldText(customField, partID);
				break;
         case CFT_LONG_TEXT:
            saveCustomFieldLongText(customField, partID);
            break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Rules: with no stored row, empty text does nothing; with a stored row, empty text deletes
	 * it. Otherwise the text is parsed as an int, and a changed value of 0 means unchecked and
	 * deletes the row, or skips saving a new one. Non-numeric text throws NumberFormatException.
	 * For example, a stored 1 with text "0" is deleted, and a stored 1 with text "1" is left
	 * untouched.
	 */
	private void saveCustomFieldBoolean(CustomFieldDTO customField, int partID) throws SQLException, InvalidTypeException {
		CustomIntegerRecord customRecord = customIntegerManager.findByCustomFieldIDAndRecordID(customField.getID(), partID);
		if (customRecord == null) {
			if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
				return;
			}
			customRecord = customIntegerManager.getNewRecord();
			customRecord.setCustomFieldID(customField.getID());
			customRecord.setRecordID(partID);
		} else if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
			delete(customRecord);
		  return;
		}
		if (customRecord.getInfo() != Integer.parseInt(customField.getInfo())) {
			int value = Integer.parseInt(customField.getInfo());
			customRecord.setInfo(value);
			// Zero is never written for checkboxes, so an unchecked box has no row, and reading it
			// back gives null info through the left join.
			if(value == 0){
				if (customRecord.isNew()) {
					return;
				}
				delete(customRecord);
			}else{
				save(customRecord);
			}
		}
	}
	
	/**
	 * Same rules as the DTO overload, applied to an API CustomField and its record ID.
	 */
	private void saveCustomFieldBoolean(CustomField customField, int recordID) throws SQLException, InvalidTypeException {
		CustomIntegerRecord customRecord = customIntegerManager.findByCustomFieldIDAndRecordID(customField.getID(), recordID);
		if (customRecord == null) {
			if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
				return;
			}
			customRecord = customIntegerManager.getNewRecord();
			customRecord.setCustomFieldID(customField.getID());
			customRecord.setRecordID(recordID);
		} else if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
			delete(customRecord);
		  return;
		}
		if (customRecord.getInfo() != Integer.parseInt(customField.getInfo())) {
			int value = Integer.parseInt(customField.getInfo());
			customRecord.setInfo(value);
			if(value == 0){
				if (customRecord.isNew()) {
					return;
				}
				delete(customRecord);
			}else{
				save(customRecord);
			}
		}
	}


	/**
	 * Same find, create and delete rules as the checkbox saver, except that 0 is a real count and
	 * is saved. Text must parse as an int, and an unchanged value is not written again.
	 */
	private void saveCustomFieldInteger(CustomFieldDTO customField, int partID) throws SQLException, InvalidTypeException {
		CustomIntegerRecord customRecord = customIntegerManager.findByCustomFieldIDAndRecordID(customField.getID(), partID);
		if (customRecord == null) {
			if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
				return;
			}
			customRecord = customIntegerManager.getNewRecord();
			customRecord.setCustomFieldID(customField.getID());
			customRecord.setRecordID(partID);
		} else if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
			delete(customRecord);
		  return;
		}
		if (customRecord.getInfo() != Integer.parseInt(customField.getInfo())) {
			customRecord.setInfo(Integer.parseInt(customField.getInfo()));
			save(customRecord);
		}
	}

	/**
	 * API CustomField version of the count saver, with identical rules.
	 */
	private void saveCustomFieldInteger(CustomField customField, int recordID) throws SQLException, InvalidTypeException {
		CustomIntegerRecord customRecord = customIntegerManager.findByCustomFieldIDAndRecordID(customField.getID(), recordID);
		if (customRecord == null) {
			if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
				return;
			}
			customRecord = customIntegerManager.getNewRecord();
			customRecord.setCustomFieldID(customField.getID());
			customRecord.setRecordID(recordID);
		} else if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
			delete(customRecord);
		  return;
		}
		if (customRecord.getInfo() != Integer.parseInt(customField.getInfo())) {
			customRecord.setInfo(Integer.parseInt(customField.getInfo()));
			save(customRecord);
		}
	}

	/**
	 * Text containing "-" is read with java.sql.Date.valueOf, which takes year-month-day. Other
	 * text is read in the locale's short date style. Text that fails both becomes a null date,
	 * which is saved, so the row stays but its date is cleared.
	 */
	private void saveCustomFieldTimestamp(CustomFieldDTO customField, int partID) throws SQLException, InvalidTypeException {
		CustomTimestampRecord customRecord = customTimestampManager.findByCustomFieldIDAndRecordID(customField.getID(), partID);
		if (customRecord == null) {
			if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
				return;
			}
			customRecord = customTimestampManager.getNewRecord();
			customRecord.setCustomFieldID(customField.getID());
			customRecord.setRecordID(partID);
		}  else if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
			delete(customRecord);
		  return;
		}
		Date newDate;
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		try {
			if(customField.getInfo().contains("-")){
				newDate = java.sql.Date.valueOf(customField.getInfo());
			} else {
                newDate = df.parse(customField.getInfo());
            }
		} catch(Exception e) {
			newDate = null; // set the date as missing.
		}
		// A stored null date always triggers a save, even when the new date is also null.
		if (customRecord.getInfo() == null || !customRecord.getInfo().equals(newDate)) {
			customRecord.setInfo(newDate);
			save(customRecord);
		}
	}

	/**
	 * API CustomField version of the timestamp saver, using the same two parse paths and null
	 * fallback.
	 */
	private void saveCustomFieldTimestamp(CustomField customField, int recordID) throws SQLException, InvalidTypeException {
		CustomTimestampRecord customRecord = customTimestampManager.findByCustomFieldIDAndRecordID(customField.getID(), recordID);
		if (customRecord == null) {
			if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
				return;
			}
			customRecord = customTimestampManager.getNewRecord();
			customRecord.setCustomFieldID(customField.getID());
			customRecord.setRecordID(recordID);
		}  else if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
			delete(customRecord);
		  return;
		}
		Date newDate;
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		try {
			if(customField.getInfo().contains("-")){
				newDate = java.sql.Date.valueOf(customField.getInfo());
			} else {
                newDate = df.parse(customField.getInfo());
            }
		} catch(Exception e) {
			newDate = null; // set the date as missing.
		}
		if (customRecord.getInfo() == null || !customRecord.getInfo().equals(newDate)) {
			customRecord.setInfo(newDate);
			save(customRecord);
		}
	}

	/**
	 * infoValue is already converted by the caller. It is compared with the stored double using
	 * exact !=, so only a bitwise-different value causes a save.
	 */
	private void saveCustomFieldDecimal(CustomFieldDTO customField, int partID, double infoValue) throws SQLException, InvalidTypeException {
		CustomDecimalRecord customRecord = customDecimalManager.findByCustomFieldIDAndRecordID(customField.getID(), partID);
		if (customRecord == null) {
			if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
				return;
			}
			customRecord = customDecimalManager.getNewRecord();
			customRecord.setCustomFieldID(customField.getID());
			customRecord.setRecordID(partID);
		} else if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
			delete(customRecord);
		  return;
		}
		if (customRecord.getInfo() != infoValue) {
			customRecord.setInfo(infoValue);
			save(customRecord);
		}
	}

	/**
	 * API CustomField version of the decimal saver, with identical compare-and-save rules.
	 */
	private void saveCustomFieldDecimal(CustomField customField, int recordID, double infoValue) throws SQLException, InvalidTypeException {
		CustomDecimalRecord customRecord = customDecimalManager.findByCustomFieldIDAndRecordID(customField.getID(), recordID);
		if (customRecord == null) {
			if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
				return;
			}
			customRecord = customDecimalManager.getNewRecord();
			customRecord.setCustomFieldID(customField.getID());
			customRecord.setRecordID(recordID);
		} else if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
			delete(customRecord);
		  return;
		}
		if (customRecord.getInfo() != infoValue) {
			customRecord.setInfo(infoValue);
			save(customRecord);
		}
	}

/**
 * Unlike the other savers, a stored row is deleted only when the info is null: an empty string is
 * written as the new value. With no stored row, null or empty text still does nothing.
 */
private void saveCustomFieldSet(CustomFieldDTO customField, int partID) throws SQLException, InvalidTypeException {
	CustomSetRecord customRecord = customSetManager.findByCustomFieldIDAndRecordID(customField.getID(), partID);
	if (customRecord == null) {
		if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
			return;
		}
		customRecord = customSetManager.getNewRecord();
		customRecord.setCustomFieldID(customField.getID());
		customRecord.setRecordID(partID);
	}
    if (!customRecord.getInfo().equals(customField.getInfo())) {
		customRecord.setInfo(customField.getInfo());
    	if(customField.getInfo() == null){
            delete(customRecord);
    	} else { 
    		save(customRecord);
    	}
	}
}

/**
 * API CustomField version of the set saver, with the same null-only delete rule.
 */
private void saveCustomFieldSet(CustomField customField, int recordID) throws SQLException, InvalidTypeException {
	CustomSetRecord customRecord = customSetManager.findByCustomFieldIDAndRecordID(customField.getID(), recordID);
	if (customRecord == null) {
		if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
			return;
		}
		customRecord = customSetManager.getNewRecord();
		customRecord.setCustomFieldID(customField.getID());
		customRecord.setRecordID(recordID);
	}
  if (!customRecord.getInfo().equals(customField.getInfo())) {
		customRecord.setInfo(customField.getInfo());
  	if(customField.getInfo() == null){
          delete(customRecord);
  	} else { 
  		save(customRecord);
  	}
	}
}

	/**
	 * Plain text values: empty text deletes an existing row. Otherwise the row is saved only when
	 * the stored text is null or differs under String.equals, so case changes count as changes.
	 */
	private void saveCustomFieldText(CustomFieldDTO customField, int partID) throws SQLException, InvalidTypeException {
		CustomVarCharRecord customRecord = customVarCharManager.findByCustomFieldIDAndRecordID(customField.getID(), partID);
		if (customRecord == null) {
			if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
				return;
			}
			customRecord = customVarCharManager.getNewRecord();
			customRecord.setCustomFieldID(customField.getID());
			customRecord.setRecordID(partID);
		}  else if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
			delete(customRecord);
		  return;
		}
		if (customRecord.getInfo() == null || !customRecord.getInfo().equals(customField.getInfo())) {
			customRecord.setInfo(customField.getInfo());
			save(customRecord);
		}
	}

	/**
	 * API CustomField version of the text saver.
	 */
	private void saveCustomFieldText(CustomField customField, int recordID) throws SQLException, InvalidTypeException {
		CustomVarCharRecord customRecord = customVarCharManager.findByCustomFieldIDAndRecordID(customField.getID(), recordID);
		if (customRecord == null) {
			if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
				return;
			}
			customRecord = customVarCharManager.getNewRecord();
			customRecord.setCustomFieldID(customField.getID());
			customRecord.setRecordID(recordID);
		}  else if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
			delete(customRecord);
		  return;
		}
		if (customRecord.getInfo() == null || !customRecord.getInfo().equals(customField.getInfo())) {
			customRecord.setInfo(customField.getInfo());
			save(customRecord);
		}
	}

	/**
	 * Same rules as the text saver, but stored through the long varchar manager.
	 */
	private void saveCustomFieldLongText(CustomFieldDTO customField, int partID) throws SQLException, InvalidTypeException {
      CustomVarCharLongRecord customRecord = customVarCharLongManager.findByCustomFieldIDAndRecordID(customField.getID(), partID);
      if (customRecord == null) {
         if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
            return;
         }
         customRecord = customVarCharLongManager.getNewRecord();
         customRecord.setCustomFieldID(customField.getID());
         customRecord.setRecordID(partID);
      }  else if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
         delete(customRecord);
        return;
      }
      if (customRecord.getInfo() == null || !customRecord.getInfo().equals(customField.getInfo())) {
         customRecord.setInfo(customField.getInfo());
         save(customRecord);
      }
   }

	/**
	 * API CustomField version of the long text saver.
	 */
	private void saveCustomFieldLongText(CustomField customField, int recordID) throws SQLException, InvalidTypeException {
      CustomVarCharLongRecord customRecord = customVarCharLongManager.findByCustomFieldIDAndRecordID(customField.getID(), recordID);
      if (customRecord == null) {
         if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
            return;
         }
         customRecord = customVarCharLongManager.getNewRecord();
         customRecord.setCustomFieldID(customField.getID());
         customRecord.setRecordID(recordID);
      }  else if ((customField.getInfo() == null) || (customField.getInfo().length() <= 0)) {
         delete(customRecord);
        return;
      }
      if (customRecord.getInfo() == null || !customRecord.getInfo().equals(customField.getInfo())) {
         customRecord.setInfo(customField.getInfo());
         save(customRecord);
      }
	}

	/**
	 * @param customFieldRecord
	 * @throws Exception 
	 */
	public void update(CustomFieldRecord customFieldRecord) throws Exception {
		CustomFieldManager customFieldManager = CustomFieldManager.getInstance(getDBManager());
		if (customFieldRecord.isNew()) {
			customFieldManager.connect(customFieldRecord);
			int maxSortOrder = customFieldManager.getMaxSortOrder(customFieldRecord.getTableID());
			customFieldRecord.setSortOrder(maxSortOrder);
		} else {
			CustomFieldRecord orgCustomFieldRecord = customFieldManager.findByID(customFieldRecord.getID());
			// Compares against the stored type, because the incoming record already carries the
			// requested one.
			if (customFieldRecord.getCustomFieldTypeID() != orgCustomFieldRecord.getCustomFieldTypeID()) {
			    if (isCustomFieldInUse(orgCustomFieldRecord)) {
			        throw new Exception("There are already records with data stored using the original type.  Try creating a new custom field and inactivate this one.");
			    }
			}
		}
		save(customFieldRecord);
		commit();
	}

	/**
	 * Checks the value table that belongs to the field's current type. Types with no case keep the
	 * default of true, so a type change away from them is always refused.
	 */
	private boolean isCustomFieldInUse(CustomFieldRecord customFieldRecord) throws SQLException {
		boolean rValue = true;
		switch(CustomFieldTypeConst.getConstant(customFieldRecord.getCustomFieldTypeID())) {
		case CFT_CHECKBOX:
			rValue = customIntegerManager.isCustomFieldInUse(customFieldRecord.getID());
			break;
		case CFT_COUNT:
			rValue = customIntegerManager.isCustomFieldInUse(customFieldRecord.getID());
			break;
		case CFT_DATE:
			rValue = customTimestampManager.isCustomFieldInUse(customFieldRecord.getID());
			break;
		case CFT_MONEY:
			rValue = customDecimalManager.isCustomFieldInUse(customFieldRecord.getID());
			break;
		case CFT_QUANTITY:
			rValue = customDecimalManager.isCustomFieldInUse(customFieldRecord.getID());
			break;
		case CFT_LIST:
			rValue = customSetManager.isCustomFieldInUse(customFieldRecord.getID());
			break;
		case CFT_RADIO_GROUP:
			rValue = customSetManager.isCustomFieldInUse(customFieldRecord.getID());
			break;
		case CFT_TEXT:
			rValue = customVarCharManager.isCustomFieldInUse(customFieldRecord.getID());
			break;
      case CFT_LONG_TEXT:
         rValue = customVarCharLongManager.isCustomFieldInUse(customFieldRecord.getID());
         break;
		default:
			break;
		}
		return rValue;
	}

	/**
	 * @param customFieldRecord
	 * @throws InvalidTypeException 
	 * @throws SQLException 
	 */
	public void deleteCustomField(CustomFieldRecord customFieldRecord) throws SQLException, InvalidTypeException {
		CustomFieldManager customFieldManager = CustomFieldManager.getInstance(getDBManager());
		if (customFieldRecord.isNew()) {
			customFieldManager.connect(customFieldRecord);
		}
		// The table and order are read before the delete, because the loop below needs them to
		// find the followers.
		int tableID = customFieldRecord.getTableID();
		int sortOrder = customFieldRecord.getSortOrder();
		delete(customFieldRecord);
		// Need to cleanup sort order after a delete
		while (customFieldRecord != null) {
			sortOrder++;
			customFieldRecord = customFieldManager.findByTableIDSortOrder(tableID, sortOrder);
			if (customFieldRecord != null) {
				customFieldRecord.setSortOrder(sortOrder - 1);
				save(customFieldRecord);
			}
		}
		commit();
	}

	/**
	 * Swaps the record with whichever field holds the target order, or, if none does, renumbers
	 * the table from 1 and tries the swap again. If the retry also finds no field, the record
	 * simply takes the target order. For example, orders 1 and 3 with 3 moved by -1: target 2 is
	 * missing, so they become 1 and 2, target 1 is found, and the records swap to 2 and 1.
	 */
	public void adjustSortOrder(CustomFieldRecord customFieldRecord, int adjustAmount) throws SQLException, InvalidTypeException {
		CustomFieldManager customFieldManager = CustomFieldManager.getInstance(getDBManager());
		if (customFieldRecord.isNew()) {
			customFieldManager.connect(customFieldRecord);
		}
		int curSortOrder = customFieldRecord.getSortOrder();
		int newSortOrder = curSortOrder + adjustAmount;
		// Only negative targets are rejected, so 0 is accepted as a position.
		if (newSortOrder < 0) {
			// Already at the top of the list
			return;
		}
		CustomFieldRecord otherCustomFieldRecord = customFieldManager.findByTableIDSortOrder(customFieldRecord.getTableID(), newSortOrder);
		if (otherCustomFieldRecord != null) {
			otherCustomFieldRecord.setSortOrder(curSortOrder);
			save(otherCustomFieldRecord);
		} else {
			// Get all records and sort them and then readjust the sortOrder since prior to this there might have been gaps.
			ArrayList<CustomFieldRecord> customFields = customFieldManager.findByTableID(customFieldRecord.getTableID());
			// Sorts the table's fields by sortOrder ascending, so the renumbering keeps their
			// relative order.
			Collections.sort(customFields, new Comparator() {

				public int compare(Object o1, Object o2) {
					CustomFieldRecord cf1 = (CustomFieldRecord)o1;
					CustomFieldRecord cf2 = (CustomFieldRecord)o2;
					int sortOrder1 = cf1.getSortOrder();
					int sortOrder2 = cf2.getSortOrder();
					if (sortOrder1 < sortOrder2) {
						return -1;
					} else if (sortOrder1 > sortOrder2) {
						return 1;
					} 
					return 0;
				}
			});
			// Renumbering starts at 1 and leaves no gaps, which is what the retry below relies on.
			int sortOrder = 1;
			for (CustomFieldRecord customField : customFields) {
				customField.setSortOrder(sortOrder++);
				save(customField);
			}
			if (customFieldRecord.isNew()) {
				customFieldManager.connect(customFieldRecord);
			} else {
				// Reloads the record, because the renumbering saved separate instances and this
				// one still holds its old order.
				customFieldRecord = customFieldManager.findByID(customFieldRecord.getID());
			}
			curSortOrder = customFieldRecord.getSortOrder();
			newSortOrder = curSortOrder + adjustAmount;
			otherCustomFieldRecord = customFieldManager.findByTableIDSortOrder(customFieldRecord.getTableID(), newSortOrder);
			if (otherCustomFieldRecord != null) {
				otherCustomFieldRecord.setSortOrder(curSortOrder);
				save(otherCustomFieldRecord);
			} 
		}
		customFieldRecord.setSortOrder(newSortOrder);
		save(customFieldRecord);

		commit();
	}

	/**
	 * @param listID
	 * @return
	 * @throws SQLException 
	 */
	public CustomList getCustomList(int listID) throws SQLException {
		CustomListManager customListManager = CustomListManager.getInstance(getDBManager());
		CustomListItemManager customListItemManager = CustomListItemManager.getInstance(getDBManager());
		CustomListRecord customListRecord = customListManager.findByID(listID);
		if (customListRecord == null) {
			throw new IllegalArgumentException("Invalid custom list id: " + listID);
		}
		ArrayList<CustomListItemRecord> customListItems = customListItemManager.findAllByListID(listID);
		return new CustomList(customListRecord, customListItems);
	}
	
	/**
	 * Builds every list with its items, in the order findAll returns them.
	 */
	public ArrayList<CustomList> getCustomLists() throws SQLException {
		CustomListManager customListManager = CustomListManager.getInstance(getDBManager());
		CustomListItemManager customListItemManager = CustomListItemManager.getInstance(getDBManager());
		ArrayList<CustomListRecord> customListRecords = customListManager.findAll();
		ArrayList<CustomList> customLists = new ArrayList<CustomList>(customListRecords.size());
		for (CustomListRecord customListRecord : customListRecords) {
			ArrayList<CustomListItemRecord> customListItems = customListItemManager.findAllByListID(customListRecord.getID());
			CustomList customList = new CustomList(customListRecord, customListItems);
			customLists.add(customList);
		}
		return customLists;
	}
	
	/**
	 * @param customList
	 * @return
	 * @throws SQLException
	 * @throws InvalidTypeException
	 * @throws FBException 
	 * @throws SapiException 
	 */
	public CustomList saveCustomList(CustomList customList) throws SQLException, InvalidTypeException, FBException, SapiException {
		CustomListRecord customListRecord = customList.getCustomListRecord();
		Collection<CustomListItemRecord> listItems = customList.getCustomListItems();
		try {
			if (customListRecord.isNew()) {
				customListRecord = customListManager.connect(customListRecord);
			} else {
				String name = customListRecord.getName();	
				String description = customListRecord.getDescription();
				customListRecord = customListManager.findByID(customListRecord.getID());
				customListRecord.setName(name);
				customListRecord.setDescription(description);
			}
			save(customListRecord);

			// orgItemsMap starts with every stored item of the list. Each item the client sends is
			// removed from it, so only dropped items remain.
			HashMap<Integer, CustomListItemRecord> orgItemsMap = new HashMap<Integer, CustomListItemRecord>();
			Collection<CustomListItemRecord> orgItems = customListItemManager.findAllByListID(customListRecord.getID());
			Iterator<CustomListItemRecord> iter = orgItems.iterator();
			while(iter.hasNext()){
				CustomListItemRecord customListItemRecord = iter.next();
				orgItemsMap.put(customListItemRecord.getID(), customListItemRecord);
			}
			iter = listItems.iterator();
			while(iter.hasNext()){
				CustomListItemRecord customListItemRecord = iter.next();
				if (customListItemRecord.isNew()) {
					customListItemRecord = customListItemManager.connect(customListItemRecord);
				} else {
					String name = customListItemRecord.getName(); 
					String description = customListItemRecord.getDescription();
					customListItemRecord = customListItemManager.findByID(customListItemRecord.getID());
					customListItemRecord.setName(name);
					customListItemRecord.setDescription(description);
				}
				// Every sent item is forced onto this list's ID, whatever list it carried.
				customListItemRecord.setListID(customListRecord.getID());
				save(customListItemRecord);
				// For example, stored items 10, 11 and 12 with the client sending 10, 12 and a new
				// item leave {11} to be checked and deleted.
				orgItemsMap.remove(Integer.valueOf(customListItemRecord.getID()));
			}
			iter = orgItemsMap.values().iterator();
			while(iter.hasNext()){
				CustomListItemRecord customListItemRecord = iter.next();
				// Check if removed item was in use
				if (rmaItemManager.isListItemUsed(customListItemRecord.getID())) {
					throw new FBException("The list item is in use by the RMA Module.");
				}
				if (bomManager.isListItemUsed(customListItemRecord.getID()) || sysPropertiesManager.isListItemUsed(customListItemRecord.getID())) {
                    throw new FBException("The list item is in use by the BOM Module.");
                }
				if (moManager.isListItemUsed(customListItemRecord.getID())) {
                    throw new FBException("The list item is in use by the MO Module.");
                }
				if (woManager.isListItemUsed(customListItemRecord.getID())) {
                    throw new FBException("The list item is in use by the WO Module.");
                }
				delete(customListItemRecord);
            }
			// An exact, case-sensitive name match decides whether the BOM module is told to
			// refresh its list of types.
			if(customListRecord.getName().equals("BOM Type")){
			    ArrayList<BOMType> newDataSet = new ArrayList<BOMType>();
			    for (CustomListItemRecord customListItemRecords : listItems) {
                    BOMType data = new BOMTypeImpl();
                    data.setId(customListItemRecords.getID());
                    data.setName(customListItemRecords.getName());
                    newDataSet.add(data); 
                }
              BOMModule temp = getInstance(BOMModule.class);
              temp.listBOMTypesUpdate();
            }
 			commit();
 			return customList;
		} catch (SQLException e) {
			rollback();
			e.printStackTrace();
			throw e;
		} catch (InvalidTypeException e) {
			rollback();
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Simple wrapper for the individual saves using a CustomFields object.
	 * 
	 * @param customFields
	 * @throws SQLException
	 * @throws InvalidTypeException
	 */
	public void saveCustomFields(CustomFields customFields) throws SQLException, InvalidTypeException {
	    ArrayList<CustomField> customFieldList = checkForIDs(customFields);
	    if(customFieldList.isEmpty()){
	        return;
	    }
	    int recordID = customFields.getID();
		for(CustomField customField : customFieldList){
			switch(customField.getType()) {
            case CFT_CHECKBOX:
               saveCustomFieldBoolean(customField, recordID);
               break;
            case CFT_COUNT:
               saveCustomFieldInteger(customField, recordID);
               break;
           case CFT_DATE:
              saveCustomFieldTimestamp(customField, recordID);
              break;
           case CFT_MONEY: {
              Money money = new Money(customField.getInfo());
              saveCustomFieldDecimal(customField, recordID, money.doubleValue());
              break;
           }
           case CFT_QUANTITY: {
              Quantity quantity = new Quantity(customField.getInfo());
              saveCustomFieldDecimal(customField, recordID, quantity.doubleValue());
              break;
           }
           case CFT_LIST:
              saveCustomFieldSet(customField, recordID);
              break;
           case CFT_RADIO_GROUP:
              saveCustomFieldSet(customField, recordID);
              break;
           case CFT_TEXT:
              saveCustomFieldText(customField, recordID);
              break;
           case CFT_LONG_TEXT:
              saveCustomFieldLongText(customField, recordID);
              break;
           default:
              break;
			}
		}
	}
	
	/**
	 * @param listID
	 * @throws SQLException 
	 * @throws InvalidTypeException 
	 * 
	 */
	public void deleteCustomList(int listID) throws SQLException, InvalidTypeException {
		try {
			CustomListRecord customListRecord = customListManager.findByID(listID);
			if (customListRecord == null) {
				throw new IllegalArgumentException("Unable to find custom list id: " + listID);
			}
			if (customListRecord.getName().equals("RMA Resolution") || customListRecord.getName().equals("RMA Issue")) {
				throw new IllegalArgumentException("Custom list (" + customListRecord.getName() + ") is used by the RMA Module.");
			}
			if (customListRecord.getName().equals("BOM Type")) {
                throw new IllegalArgumentException("Custom list (" + customListRecord.getName() + ") is used by the BOM Module.");
            }
			Collection<CustomListItemRecord> orgItems = customListItemManager.findAllByListID(customListRecord.getID());
			Iterator<CustomListItemRecord> iter = orgItems.iterator();
			while(iter.hasNext()){
				CustomListItemRecord customListItemRecord = iter.next();
				delete(customListItemRecord);
			}
			delete(customListRecord);
			commit();
		} catch (SQLException e) {
			rollback();
			throw (e);
		} catch (InvalidTypeException e) {
			e.printStackTrace();
			rollback();
			throw (e);
		}
	}

	/**
	 * @param customList
	 * @return
	 */
	public static ArrayList<TableRowData> getTableItemOfItems(
			com.dortevia.fbo.CustomList customList) {
		ArrayList<TableRowData> listItems = new ArrayList<TableRowData>();
		
		for (CustomListItem customListItem : customList.getCustomListItems()) {
			
			Object[] row = {customListItem.getName(), customListItem.getDescription(), 
					customList.getID(), customListItem.getID(), customListItem};
			DefaultTableRowArray dtrd = new DefaultTableRowArray(row);
			
			listItems.add(dtrd);
		}
		
		return listItems;
	}
	
	/**
	 * Builds one ListItem per item, keyed by item ID and labelled by item name, in the list's item
	 * order.
	 */
	public static ArrayList<ListItem> getItemsAsListItems(
			com.dortevia.fbo.CustomList customList) {
		
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		
		for (CustomListItem customListItem : customList.getCustomListItems()) {
			DefaultListItem dli = new DefaultListItem(customListItem.getID(), 
					customListItem.getName());
			items.add(dli);
		}
		
		return items;
	}

	/**
	 * For each definition of the table, copies the value row stored for recordID onto newRecordID
	 * in the same value table. Fields with no value are skipped. A SQLException is only printed,
	 * which can leave a partial copy, and nothing is committed here.
	 */
	public void cloneCustomFields(int tableID, int recordID, int newRecordID) {
		CustomFieldManager customFieldManager = CustomFieldManager.getInstance(getDBManager());
		try {
			Collection<CustomFieldRecord> customFields = customFieldManager.findByTableID(tableID);
			for (CustomFieldRecord customField : customFields) {
				CustomFieldRecord customFieldRecord = customField;
				switch(CustomFieldTypeConst.getConstant(customFieldRecord.getCustomFieldTypeID())) {
				case CFT_CHECKBOX:
				case CFT_COUNT:
					CustomIntegerRecord oldRecord = customIntegerManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), recordID);
					if (oldRecord != null) {
						// The clone is connected as a new row and then given the new record ID, so
						// the source row is left unchanged.
						CustomIntegerRecord newRecord = (CustomIntegerRecord)oldRecord.clone();
						customIntegerManager.connectRecord(newRecord);
						newRecord.setRecordID(newRecordID);
						save(newRecord);
					}
					break;
				case CFT_DATE:
					CustomTimestampRecord oldTSRecord = customTimestampManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), recordID);
					if (oldTSRecord != null) {
						CustomTimestampRecord newTSRecord = (CustomTimestampRecord)oldTSRecord.clone();
						customTimestampManager.connectRecord(newTSRecord);
						newTSRecord.setRecordID(newRecordID);
						save(newTSRecord);
					}
					break;
				case CFT_MONEY:
				case CFT_QUANTITY:
					CustomDecimalRecord oldDecRecord = customDecimalManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), recordID);
					if (oldDecRecord != null) {
						CustomDecimalRecord newDecRecord = (CustomDecimalRecord)oldDecRecord.clone();
						customDecimalManager.connectRecord(newDecRecord);
						newDecRecord.setRecordID(newRecordID);
						save(newDecRecord);
					}
					break;
				case CFT_LIST:
				case CFT_RADIO_GROUP:
					CustomSetRecord oldSRecord = customSetManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), recordID);
					if (oldSRecord != null) {
						CustomSetRecord newSRecord = (CustomSetRecord)oldSRecord.clone();
						customSetManager.connectRecord(newSRecord);
						newSRecord.setRecordID(newRecordID);
						save(newSRecord);
					}
					break;
				case CFT_TEXT:
					CustomVarCharRecord oldVCRecord = customVarCharManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), recordID);
					if (oldVCRecord != null) {
						CustomVarCharRecord newVCRecord = (CustomVarCharRecord)oldVCRecord.clone();
						customVarCharManager.connectRecord(newVCRecord);
						newVCRecord.setRecordID(newRecordID);
						save(newVCRecord);
					}
					break;
				case CFT_LONG_TEXT:
               CustomVarCharLongRecord oldVCLRecord = customVarCharLongManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), recordID);
               if (oldVCLRecord != null) {
                  CustomVarCharLongRecord newVCLRecord = (CustomVarCharLongRecord)oldVCLRecord.clone();
                  customVarCharLongManager.connectRecord(newVCLRecord);
                  newVCLRecord.setRecordID(newRecordID);
                  save(newVCLRecord);
               }
               break;
				default:
					break;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** This will add the Custom Field Search Filters to your sql
	 * @param outerSelect The SQL you want the Custom Field Search Filters added to.
	 * @param customFields The Custom Field Filters you wish to add to the sql
	 * @param tableName The table name for the SQL.
	 */
	public static void addCustomFieldSearchFilters(SelectHelper outerSelect, ArrayList<CustomField> customFields, String tableName) {
		if (customFields == null || customFields.size() < 1) {
			return;
		}
		SelectHelper helper;
		int filterCount = 0;
		StringBuilder whereClause = new StringBuilder();
		for (CustomField customField : customFields) {
			// Filters with null or empty info are skipped and do not count toward filterCount.
			if (customField.getInfo() == null || customField.getInfo().length() < 1) {
				continue;
			}	
			String expression = "";	  
			switch(customField.getType()) {
			case CFT_CHECKBOX:
				Integer chk = Integer.valueOf(customField.getInfo());
				// A zero checkbox or count, and a zero money or quantity amount below, adds no
				// condition.
				if (chk == 0) { // zero is not used as a filter
					continue;
				}
				expression = " = " + chk;
				break;
			case CFT_COUNT:
				Integer num = Integer.valueOf(customField.getInfo());
				if (num == 0) { // zero is not used as a filter
					continue;
				}
				expression = " = " + num;
				break;
			case CFT_DATE:
		        // Dates and text use the CONTAINING operator, so part of the value matches. Single
		        // quotes are doubled to keep the literal intact.
		        expression = " CONTAINING '" + customField.getInfo().replace("'", "''") + "'";
				break;
			case CFT_MONEY:{
				Money amount = new Money(customField.getInfo());
				if (amount.equals(0)) {
					continue;
				}
		   	    expression = " = " + amount.toStringNoSymbolNoGrouping();
			  	break;
			}
			case CFT_QUANTITY: {
				Quantity qty = new Quantity(customField.getInfo());
				if (qty.equals(0)) {
					continue;
				}
			    expression = " = " + qty.toStringNoGrouping();
				break;
			}
			case CFT_LIST:
			    expression = " = '" + customField.getInfo().replace("'", "''") + "'";
				break;
			case CFT_RADIO_GROUP:
			    expression = " = '" + customField.getInfo().replace("'", "''") + "'";
				break;
			case CFT_TEXT:
			case CFT_LONG_TEXT:
			    expression = " CONTAINING '" + customField.getInfo().replace("'", "''") + "'";
				break;
			default:
				break;
			}
			// The opening parenthesis is added before the first clause and the closing one after
			// the loop, so all clauses form a single OR group.
			if (filterCount == 0) {
				whereClause.append("(");
			} else {
				whereClause.append(" OR ");
			}
			whereClause.append("((CustomFieldView.cfID = ").append(customField.getID()).append(")");
			whereClause.append(" AND ");
			whereClause.append("(CustomFieldView.info").append(expression).append("))");
			filterCount ++;
		}
		// whereClause stays empty when every filter was skipped, and then the outer query is left
		// unchanged.
		if (whereClause.length() > 0) {
			helper = new SelectHelper(null, "CustomFieldView");
			helper.addInnerJoin("TableReference", 
					new String[]{"tableID", "tableRefName"}, 
					new String[]{"CustomFieldView.cfTableID", "'" + tableName + "'"});
			helper.addAlias("CustomFieldView.recordID", "recordID");
			whereClause.append(")");
			helper.andFilter(whereClause.toString(), false);
			helper.addGroupBy("CustomFieldView.recordID");
			// Comparing the count with filterCount turns the OR list into "all filters matched".
			// Each view row belongs to one field, so a record reaches the count only when every
			// filtered field matches.
			helper.andFilter("COUNT(CustomFieldView.info) = " + filterCount, true);
			outerSelect.addInnerJoinAlias("(" + helper.toString() + ")", "cf99", 
					new String[]{"recordID"}, 
					new String[]{tableName + ".id"});
		}		
	}

	/** This will add the Custom Field Search Filters to your sql
	 * @param outerSelect The SQL you want the Custom Field Search Filters added to.
	 * @param customFields The Custom Field Filters you wish to add to the sql
	 * @param tableName The table name for the SQL.
	 */
	public static void addCustomFieldFilters(SelectHelper outerSelect, List customFields, String tableName) {
		if (customFields == null || customFields.size() < 1) {
			return;
		}
		SelectHelper helper;
		int filterCount = 0;
		StringBuilder whereClause = new StringBuilder();
		for (Object customField : customFields) {
			
			CustomFieldDTO cf = (CustomFieldDTO) customField;
			if (cf.getInfo() == null || cf.getInfo().length() < 1) {
				continue;
			}	
			String expression = "";	  
			switch(CustomFieldTypeConst.getConstant(cf.getTypeID())) {
			case CFT_CHECKBOX:
				Integer chk = Integer.valueOf(cf.getInfo());
				if (chk == 0) { // zero is not used as a filter
					continue;
				}
				expression = " = " + chk;
				break;
			case CFT_COUNT:
				Integer num = Integer.valueOf(cf.getInfo());
				if (num == 0) { // zero is not used as a filter
					continue;
				}
				expression = " = " + num;
				break;
			case CFT_DATE:
		        expression = " CONTAINING '" + cf.getInfo().replace("'", "''") + "'";
				break;
			case CFT_MONEY:{
				Money amount = new Money(cf.getInfo());
				if (amount.equals(0)) {
					continue;
				}
		   	    expression = " = " + amount.toStringNoSymbolNoGrouping();
			  	break;
			}
			case CFT_QUANTITY: {
				Quantity qty = new Quantity(cf.getInfo());
				if (qty.equals(0)) {
					continue;
				}
			    expression = " = " + qty.toStringNoGrouping();
				break;
			}
			case CFT_LIST:
			    expression = " = '" + cf.getInfo().replace("'", "''") + "'";
				break;
			case CFT_RADIO_GROUP:
			    expression = " = '" + cf.getInfo().replace("'", "''") + "'";
				break;
			case CFT_TEXT:
			case CFT_LONG_TEXT:
			    expression = " CONTAINING '" + cf.getInfo().replace("'", "''") + "'";
				break;
			default:
				break;
			}
			if (filterCount == 0) {
				whereClause.append("(");
			} else {
				whereClause.append(" OR ");
			}
			whereClause.append("((CustomFieldView.cfID = ").append(cf.getID()).append(")");
			whereClause.append(" AND ");
			whereClause.append("(CustomFieldView.info").append(expression).append("))");
			filterCount ++;
		}
		if (whereClause.length() > 0) {
			helper = new SelectHelper(null, "CustomFieldView");
			helper.addInnerJoin("TableReference", 
					new String[]{"tableID", "tableRefName"}, 
					new String[]{"CustomFieldView.cfTableID", "'" + tableName + "'"});
			helper.addAlias("CustomFieldView.recordID", "recordID");
			whereClause.append(")");
			helper.andFilter(whereClause.toString(), false);
			helper.addGroupBy("CustomFieldView.recordID");
			helper.andFilter("COUNT(CustomFieldView.info) = " + filterCount, true);
			outerSelect.addInnerJoinAlias("(" + helper.toString() + ")", "cf99", 
					new String[]{"recordID"}, 
					new String[]{tableName + ".id"});
		}		
	}
	
	/**
	 * If a custom field has a name but no ID, this will add the ID for the custom field
	 * based on the name.  
	 *  
	 * @param customFields
	 */
	private ArrayList<CustomField> checkForIDs(CustomFields customFields) {
	    ArrayList<CustomField> returnList = new ArrayList<CustomField>();
	    CustomFieldManager customFieldManager = CustomFieldManager.getInstance(getDBManager());
	    CustomFieldRecord cfRecord;
		int tableID = customFields.getTableID();
	    for(CustomField cField : customFields.getCustomFieldList()){
	        if(cField.getID() < 1 && cField.getName() != null){
                // Populate the ID for the custom field since it wasn't in the list.
                try {
                    cfRecord = customFieldManager.findByNameTableID(cField.getName(), tableID);
                    if(cfRecord != null){
                        cField.setID(cfRecord.getID());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
	        
	        returnList.add(cField);
	    }
        return returnList;
    }

    /**
     * Goes through the ObjectManager API rather than this module's own queries. Note that the
     * arguments are passed in table ID, active-only order.
     */
    public ArrayList<CustomField> getCustomFields(boolean activeOnly, int tableID) throws SapiException {
	  ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
	  return om.getCustomFields(tableID, activeOnly);
    }
	
}

package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.tables.defaultlocation.DefaultLocationManager;
import com.peldatec.common.tables.location.LocationManager;
import com.peldatec.common.tables.moitem.MOItemManager;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.common.tables.xo.XOManager;
import com.peldatec.common.tables.xoitem.XOItemManager;
import com.peldatec.eve.TransportUtil;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.pick.Pick;
import com.peldatec.fb.pick.PickInfo;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.Util;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.wo.ConsumeItem;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.pick.PickModuleConsts;
import com.dortevia.util.annotation.ClientCalled;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This module will facilitate picking.
 * 
 */
public class PickModule extends EVEModule implements ErrorCodes, PickModuleConsts {

	public static final String MODULE_NAME = "Picking";
	// where the access keys for our actions are defined
	public static final String ACCESS_START = "Picking-Start";
	public static final String ACCESS_COMMIT = "Picking-Commit";
	public static final String ACCESS_VOID = "Picking-Void";
	public static final String ACCESS_FINISH = "Picking-Finish";
	public static final String ACCESS_EDIT = "Picking-Edit";
	public static final String ACCESS_VIEW = "Picking-View";
	public static final String ACCESS_OPTIONS = "Picking-Options";

	public static String[] ACCESS_KEY_LIST = { ACCESS_START, ACCESS_EDIT, ACCESS_COMMIT,
			ACCESS_VOID, ACCESS_FINISH, ACCESS_VIEW, ACCESS_OPTIONS };

	public static final String KEY_PICK = "Pick";
	public static final String KEY_PICK_ITEMS = "PickItems";
	public static final String KEY_CONSUME_ITEMS = "ConsumeItems";
	public static final String KEY_PREFERENCE = "Preference";
	public static final String KEY_DEFAULT_LOC_MAP = "Default Location HashMap";

	public static final String KEY_LIST_PICK_IDS = "ListPickIDs";

	public static final String KEY_LIST_PICK_NUMS = "ListPickNums";

	public static final String KEY_LIST_PREFERRED_TAGS = "ListPreferredTags";

	/** identity key to describe an individual pick's id */
	public static final String KEY_PICK_ID = "PickID";

	public static final String KEY_PICK_NUM = "PickNum";

	public static final String KEY_ORDER_TYPE_ID = "OrderTypeID";

	public static final String KEY_ORDER_TYPE = "OrderType";

	public static final String KEY_ORDER_NUM = "OrderNum";

	public static final String KEY_ORDER_CARRIER = "OrderCarrier";

	public static final String KEY_PICK_TYPE = "PickType";

	public static final String KEY_PICK_STATUS = "PickStatus";

	public static final String KEY_PRIORITY = "Priority";

	public static final String KEY_USER_NAME = "UserName";

	public static final String KEY_FULFILLABLE = "OnlyFulfillable";

	public static final String KEY_FULFILLABLE_ENTIRELY = "OnlyFulfillableEntirely";

	public static final String KEY_DATE_SCHEDULED = "DateScheduled";

	public static final String KEY_DATE_SCHEDULED1 = "DateScheduled1";
	public static final String KEY_DATE_SCHEDULED2 = "DateScheduled2";

	public static final String KEY_PICK_GROUP_TYPE = "Group Picks By";

	public static final String KEY_NEW_TAGS_CREATED = "New Tags Created";

	public static final String KEY_LOC_GROUP = "PickLocationGroup";

	public static final String KEY_ORDER_VALUE = "OrderValue";
	public static final String KEY_ALL_PICKS = "allPicks";
	public static final String KEY_PICK_LIST = "pickList";
	public static final String KEY_GET_FIRST_PICK = "getFirstPick";
	public static final String KEY_UPDATE = "updatePickStart";
	public static final String KEY_RELOAD_PICK = "reloadPick";

	public static final String METHOD_GET_LOCATION_LIST = "getLocationList";

	public static final String METHOD_VOID_PICK = "voidPick";

	public static final String METHOD_SAVE_PICK = "savePick";

	public static final String METHOD_SAVE_MASS_PICKS = "saveMassPicks";

	public static final String METHOD_GET_PICK_SEARCH_LIST = "getPickSearchList";

	public static final String METHOD_GET_PICK = "getPick";

	public static final String METHOD_GROUP_PICKS = "groupPicks";

	public static final String METHOD_UNGROUP_PICKS = "ungroupPicks";

	public static final String METHOD_GET_PICK_LOCATIONS = "getPickLocations";

	public static final String METHOD_GET_PICK_PREFERENCE_MAP = "getPickPreferences";

	public static final String METHOD_GET_CONSUME_ITEM_COSTS = "getConsumeItemCosts";

	public static final String METHOD_VOID_PICK_ITEMS = "voidPickItems";

	/** definition of this property */
	public static final String PROPERTY_PICK_CREATION = "How Pick Creation is Handled";

	/** definition of ability to handle pick creation */
	public static final int PROPERTY_PICK_CREATION_ORDER = 1;

	/** definition of ability to handle pick creation */
	public static final int PROPERTY_PICK_CREATION_DATE = 2;

	/** definition of ability to handle pick creation */
	public static final int PROPERTY_PICK_CREATION_ITEM = 3;
	/** definition of ability to handle pick creation */
	public static final int PROPERTY_PICK_CREATION_LOCATION_GROUP = 4; // By Location Group
	/**
	 * Each creation value from 1 to 6 pairs with the _STR text of the same name.
	 */
	public static final int PROPERTY_PICK_CREATION_LOCATION_TYPE = 5; // By Location Type
	public static final int PROPERTY_PICK_CREATION_ITEM_STATUS = 6; // By Item Status

	/** string definition of ability to handle pick creation */
	public static final String PROPERTY_PICK_CREATION_ORDER_STR = "By Order";
	/** string definition of ability to handle pick creation */
	public static final String PROPERTY_PICK_CREATION_DATE_STR = "By Item Fulfillment Date";

	/** string definition of ability to handle pick creation */
	public static final String PROPERTY_PICK_CREATION_ITEM_STR = "By Item";

	/**
	 * Pairs with PROPERTY_PICK_CREATION_LOCATION_GROUP (4).
	 */
	public static final String PROPERTY_PICK_CREATION_LOCATION_GROUP_STR = "By Location Group";

	/**
	 * Pairs with PROPERTY_PICK_CREATION_LOCATION_TYPE (5).
	 */
	public static final String PROPERTY_PICK_CREATION_LOCATION_TYPE_STR = "By Location Type";

	/**
	 * Pairs with PROPERTY_PICK_CREATION_ITEM_STATUS (6).
	 */
	public static final String PROPERTY_PICK_CREATION_ITEM_STATUS_STR = "By Item Status";

	/** definition of this property */
	public static final String PROPERTY_TAG_SELECTION = "Pick Tag Selection";

	/** definition of ability to handle tag selection */
	public static final int PROPERTY_TAG_SELECTION_LIFO = 1;

	/** definition of ability to handle tag selection */
	public static final int PROPERTY_TAG_SELECTION_FIFO = 2;

	/** definition of ability to handle tag selection */
	public static final int PROPERTY_TAG_SELECTION_PICK_TO_CLEAN = 3;

	/** definition of ability to handle tag selection */
	public static final String PROPERTY_TAG_SELECTION_LIFO_STR = "LIFO";

	/** definition of ability to handle tag selection */
	public static final String PROPERTY_TAG_SELECTION_FIFO_STR = "FIFO";

	/** definition of ability to handle tag selection */
	public static final String PROPERTY_TAG_SELECTION_PICK_TO_CLEAN_STR = "Pick To Clean";

	/** definition of this property */
	public static final String PROPERTY_DEFAULT_PICK_ORDERS = "Default Pick Orders";

	public static final String PROPERTY_MAX_ITEMS_FOR_GROUPING = "Max Items for Pick Grouping";

	public static final String PROPERTY_ALLOW_MULTI_LOCATION_GROUP_PICKING = "Pick Multi Locaiton Groups";
	public static final String PROPERTY_WARN_USERS_OF_EXP_PARTS = "Pick Warns for Exp Parts";

	/**
	 * 99 lies outside both the pick creation values (1 to 6) and the tag selection values (1 to
	 * 3).
	 */
	public static final int PROPERTY_UNKNOWN = 99;

	// custom select function defines

	public static final int PROPERTY_PICK_SINGLE_ITEM = 0; // custom select function works on single
															// pick item
	public static final int PROPERTY_PICK_MULTI_ITEM = 1; // custom select works on pick items as a
															// group
	public static final String PROPERTY_PICK_ITEM_SORT = "Pick:TableSortOrder";
	/**
	 * The value is pipe-separated and used as the default for PROPERTY_PICK_ITEM_SORT.
	 */
	public static final String PROPERTY_PICK_ITEM_SORT_DEFAULT = "5|2|1|6|0";
	// pick history

	public static final String PROPERTY_KEEP_PICK_HISTORY = "KeepPickHistory";

	/**
	 * Error codes are offsets from this base, so ERR_OVER_PICKED is 2487362. ERR_GROUP_STATUS is a
	 * plain 101 and not derived from it.
	 */
	public static final int ERR_BASE = 2487361;

	public static final int ERR_OVER_PICKED = ERR_BASE + 1;

	public static final int ERR_GROUP_STATUS = 101;

	/**
	 * This property takes one of PRINT_ALWAYS, PRINT_NEVER or PRINT_PROMPT.
	 */
	public static final String PROPERTY_PRINT_TICKET = "PrintPickTicket"; // always, never, prompt

	public static final String PRINT_ALWAYS = "Always";
	public static final String PRINT_NEVER = "Never";
	public static final String PRINT_PROMPT = "Prompt";

	public static final int DEST_TAG_DEFAULT_LOCATION = 0;

	/** tell evmanager the handler names of the module */
	protected String[] getHandlerNames() {
		// The handler names listed here are reported to evmanager for this module.
		String[] result = { "getPickChoices", "getPickListOLD", "getSerialChoices", "getSODetails",
				"getTagChoices", METHOD_GET_PICK_SEARCH_LIST, METHOD_GET_PICK, METHOD_SAVE_PICK,
				METHOD_SAVE_MASS_PICKS, METHOD_VOID_PICK, METHOD_GROUP_PICKS,
				METHOD_UNGROUP_PICKS, METHOD_GET_PICK_LOCATIONS, METHOD_GET_PICK_PREFERENCE_MAP,
				METHOD_GET_CONSUME_ITEM_COSTS, METHOD_VOID_PICK_ITEMS, METHOD_GET_LOCATION_LIST };

		return result;
	};

	/** set the name of the module */
	@Override
	public String getModuleName() {
		return MODULE_NAME;
	}

	/** return the roles/access key to be validated */
	@Override
	public String[] getAccessList() {
		// The shared static array itself is returned, not a copy.
		return ACCESS_KEY_LIST;
	};

	private Log logger = LogFactory.getLog(this.getClass());

	private Pick pick = null;

	// managers needed
	private LocationManager locationManager = null;
	private PickItemManager pickItemManager = null;
	private PickManager pickManager = null;
	private POManager poManager = null;
	private POItemManager poItemManager = null;
	private SOManager soManager = null;
	private SOItemManager soItemManager = null;
	private MOItemManager moItemManager = null;
	private WOManager woManager = null;
	private XOManager toManager = null;
	private XOItemManager toItemManager = null;
	private TagManager tagManager = null;
	private PartManager partManager = null;
	private DefaultLocationManager defaultLocationManager = null;

	// associated modules
	private InventoryModule inventoryModule = null;
	private OrderHistoryModule orderHistoryModule = null;
	private POModule poModule = null;
	private SOModule soModule = null;
	private WOModule woModule = null;
	private TOModule toModule = null;
	private ShipModule shipModule = null;

	static {
		// The static block registers each property name in the inherited sysPropertyNames map,
		// using the name as both key and value.
		sysPropertyNames.put("Pick - print field", "Pick - print field");
		sysPropertyNames.put(PROPERTY_PICK_CREATION, PROPERTY_PICK_CREATION);
		sysPropertyNames.put(PROPERTY_TAG_SELECTION, PROPERTY_TAG_SELECTION);
		sysPropertyNames.put(PROPERTY_DEFAULT_PICK_ORDERS, PROPERTY_DEFAULT_PICK_ORDERS);
		sysPropertyNames.put(PROPERTY_MAX_ITEMS_FOR_GROUPING, PROPERTY_MAX_ITEMS_FOR_GROUPING);
		sysPropertyNames.put(PROPERTY_ALLOW_MULTI_LOCATION_GROUP_PICKING,
				PROPERTY_ALLOW_MULTI_LOCATION_GROUP_PICKING);
		sysPropertyNames.put(PROPERTY_WARN_USERS_OF_EXP_PARTS, PROPERTY_WARN_USERS_OF_EXP_PARTS);
		sysPropertyNames.put(PROPERTY_PICK_ITEM_SORT, PROPERTY_PICK_ITEM_SORT);
		sysPropertyNames.put(PROPERTY_PICK_ITEM_SORT_DEFAULT, PROPERTY_PICK_ITEM_SORT_DEFAULT);
		sysPropertyNames.put(PROPERTY_KEEP_PICK_HISTORY, PROPERTY_KEEP_PICK_HISTORY);
	}

	@Override
	public void onInit() {
		// The base initialisation runs before any manager is built from getDBManager().
		super.onInit();

		// get the db only once
		DBManager db = getDBManager();

		// create managers
		poManager = new POManager(db);
		poItemManager = new POItemManager(db);
		soManager = new SOManager(db);
		soItemManager = new SOItemManager(db);
		moItemManager = new MOItemManager(db);
		woManager = new WOManager(db);
		toManager = new XOManager(db);
		toItemManager = new XOItemManager(db);
		pickManager = new PickManager(db);
		pickItemManager = new PickItemManager(db);
		tagManager = new TagManager(db);
		locationManager = new LocationManager(db);
		partManager = new PartManager(db);
		defaultLocationManager = new DefaultLocationManager(db);

		// set up associated modules
		inventoryModule = (InventoryModule) getInstance(InventoryModule.class);
		orderHistoryModule = (OrderHistoryModule) getInstance(OrderHistoryModule.class);
		poModule = (POModule) getInstance(POModule.class);
		soModule = (SOModule) getInstance(SOModule.class);
		woModule = (WOModule) getInstance(WOModule.class);
		toModule = (TOModule) getInstance(TOModule.class);
		shipModule = (ShipModule) getInstance(ShipModule.class);

		// Built last, once every manager and associated module field above is set, since it is
		// handed this module.
		pick = new Pick(this);

	}

	// location groups of the current user, kept in the session
	private Object[] getLocGrpIDs() {
		EVESession session = getSession();
		// The session stores this as an Object array, and it may be null when nothing has been
		// set.
		return (Object[]) session.getVariable("userLocationGroups");
	}

	// keeps only the requested location groups that belong to the current user
	private Object[] limitToUserLocGrps(Object[] requested) {
		// Narrows the requested location group IDs to those in the user's session list, keeping
		// the request's order and any duplicates. IDs are compared by their String.valueOf text,
		// so Integer 7 and String "7" match. If the session holds no list, null is returned even
		// when groups were requested. If the request is null, every group of the user is returned.
		// An empty session list yields an empty array.
		Object[] allowed = getLocGrpIDs();
		// The null checks run before the loops, which would otherwise fail on a null array.
		if (allowed == null || requested == null)
			return allowed;

		ArrayList<Object> result = new ArrayList<Object>();
		for (Object id : requested) {
			for (Object allowedID : allowed) {
				if (String.valueOf(id).equals(String.valueOf(allowedID))) {
					result.add(id);
					break;
				}
			}
		}
		return result.toArray();
	}

	private String getLocGrpIDString() {
		Object[] lgIDs = getLocGrpIDs();

		// With no groups in the session, this returns an empty string, not null. IDs are
		// comma-joined in session order, so 3, 7 and 9 give "3,7,9".
		if (lgIDs == null || lgIDs.length < 1)
			return "";

		StringBuilder idList = new StringBuilder(String.valueOf(lgIDs[0]));

		for (int i = 1; i < lgIDs.length; i++) {
			idList.append(",").append(lgIDs[i]);
		}
		return idList.toString();
	}

	/**
	 * Returns the locations for the given pick items, limited to the given location groups.
	 * 
	 * @param event
	 * @return
	 */
	@ClientCalled
	public EVEvent getLocationList(EVEvent event) {

		EVEvent response;

		// Only SapiException is caught and turned into a 201 response. Any other exception leaves
		// this method uncaught.
		try {
			response = EVEventUtil.createResponse(event, 102);
			ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
			ArrayList<PickItem> pickItems = (ArrayList<PickItem>) event.getObject(KEY_ALL_PICKS);
			// The request's "Location List" holds location group IDs, while the response puts a
			// map of locations under the same key. Only the user's own groups go on, so groups
			// outside the session list are dropped here.
			Object[] lgIDs = limitToUserLocGrps((Object[]) event.getObject("Location List"));

			HashMap<String, ArrayList<LocationInfo>> locationList = getLocationList(pickItems,
					lgIDs, PickItemTypeConst.NORMAL.getId(), om, true);

			response.addObject("Location List", locationList);

		} catch (SapiException e) {
			((SapiException) e).printStackTrace();
			response = EVEventUtil.createResponse(event, 201);
		}

		return response;

	}

	public EVEvent getSODetails(EVEvent event) {

		EVEvent response;

		// Only FBException is caught. It is converted by TransportUtil rather than EVEventUtil.
		try {
			int soID = event.getInt("SO ID");
			Object[] locGrpIds = getLocGrpIDs();
			PickInfo pickInfo = pick.getSODetails(soID, locGrpIds);

			response = EVEventUtil.createResponse(event, 102);
			// PickID is added only when a pick has already been started for this sales order, so
			// callers must test for the key.
			if (pickInfo.isPickStarted())
				response.add("PickID", pickInfo.getPickID());

			response.addObject("Pick Table", pickInfo.getPickList());

			response.addObject("SO Short Table", pickInfo.getShortPickList());

			response.addObject("Sales Order", pickInfo.getSORecord().getCore());

		} catch (FBException e) {
			response = TransportUtil.createFBExceptionEvent(event, e);
		}

		return response;

	}

	public EVEvent getConsumeItemCosts(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);

		try {
			ArrayList<ConsumeItem> consumeItemList = (ArrayList<ConsumeItem>) event
					.getObject(KEY_CONSUME_ITEMS);
			// A null list or a failed lookup throws here. The catch below turns any exception,
			// including SQLException, into an exception event in place of the 102 response.
			ArrayList<Object[]> consumeItemCostList = getConsumeItemCosts(consumeItemList);
			response.addObject(KEY_CONSUME_ITEMS, consumeItemCostList);
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, event, e);
		}

		return response;
	}

	// pairs each consume item having a positive quantity with its current cost
	private ArrayList<Object[]> getConsumeItemCosts(ArrayList<ConsumeItem> consumeItemList)
			throws SQLException {
		CostManager costManager = new CostManager(this);
		ArrayList<Object[]> consumeItemCostList = new ArrayList<Object[]>();

		// Items whose quantity is not greater than zero are skipped, so the result can be shorter
		// than the input and indexes do not line up. Each entry is a two-element array of the
		// consume item and its Money cost.
		for (ConsumeItem consumeItem : consumeItemList) {
			UOMQuantity qtyUOM = consumeItem.getUOMQuantity();
			if (qtyUOM.greaterThanZero()) {
				PartRecord partRecord = partManager.findByID(consumeItem.getPart().getID());
				// The quantity is first read in its own base UOM, then converted from that UOM's
				// ID to the part record's UOM before costing.
				UOM baseUOM = qtyUOM.getBaseUOM();
				// cost is computed in the part's own UOM
				Quantity qty = Util.convertQty4UOM(qtyUOM.getQuantity(baseUOM), baseUOM.getUOMID(),
						partRecord.getUomID());
				Money cost = costManager.getCurCostForQty(partRecord, qty);
				consumeItemCostList.add(new Object[] { consumeItem, cost });
			}
		}

		return consumeItemCostList;
	}

	/**
	 * Returns the location, tag and serial choices for one part of a pick.
	 * 
	 * @param request
	 * @return
	 */
	public EVEvent getPickChoices(EVEvent request) {
		EVEvent response = EVEventUtil.createResponse(request, 102);

		try {
			int partID = request.getInt("Part ID");
			int pickID = request.getInt(KEY_PICK_ID);
			int uomID = request.getInt("UOM ID");
			boolean pickForFlag = request.getBoolean("PickForFlag");
			// -1 stands in for "no Tag ID in the request", and a missing Location ID is passed on
			// as null.
			int tagID = -1;

			if (request.contains("Tag ID"))
				tagID = request.getInt("Tag ID");

			Integer mylocID = request.contains("Location ID") ? request.getInt("Location ID")
					: null;

			HashMap<String, Object> retValues = getPickChoices(partID, pickID, uomID, pickForFlag,
					tagID, mylocID);

			// add tables from retValues
			if ((Boolean) retValues.get("foundtag")) {
				response.addObject("Serial List", (ArrayList) retValues.get("Serial List"));
				// need the one tag ID
				response.add("Tag ID", retValues.get("Tag ID"));

				response.add("Location ID", retValues.get("Location ID"));
			}

			response.addObject("Location List", (ArrayList) retValues.get("Location List"));

			response.addObject("Tag List", (ArrayList) retValues.get("Tag List"));

		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, request, e);
		}

		return response;

	}

	public EVEvent getTagChoices(EVEvent request) {
		EVEvent response = EVEventUtil.createResponse(request, 102);

		try {
			int partID = request.getInt("Part ID");
			int locID = request.getInt("Location ID");
			int pickID = request.getInt(KEY_PICK_ID);
			int uomID = request.getInt("UOM ID");
			boolean pickForFlag = request.getBoolean("PickForFlag");
			// A missing Tag ID is passed as null here, unlike getPickChoices, which uses -1.
			Integer myTagID = request.contains("Tag ID") ? request.getInt("Tag ID") : null;

			HashMap<String, Object> retValues = getTagChoices(partID, locID, pickID, uomID,
					pickForFlag, myTagID);
			// put tag list into event

			response.addObject("Tag List", (ArrayList) retValues.get("Tag List"));
			// may have used mylocID or found new one above
			if (retValues.containsKey("Location ID")
					&& ((Integer) retValues.get("Location ID")) > 0)
				response.add("Location ID", retValues.get("Location ID"));

			if (((ArrayList) retValues.get("Tag List")).size() > 0) {
				// put serial list into event
				response.addObject("Serial List", (ArrayList) retValues.get("Serial List"));

				response.add("Tag ID", retValues.get("Tag ID"));
			}

		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, request, e);
		}

		return response;

	}

	public EVEvent getSerialChoices(EVEvent request) {
		EVEvent response = EVEventUtil.createResponse(request, 102);

		try {
			// A missing Tag ID becomes 0 here, not -1 or null as in the other choice handlers.
			int tagID = request.contains("Tag ID") ? request.getInt("Tag ID") : 0;
			boolean pickForFlag = request.getBoolean("PickForFlag");

			// get serial list
			ArrayList<SerialBox> serials = getSerialChoices(tagID, pickForFlag);

			response.addObject("Serial List", serials);

		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, request, e);
		}

		return response;

	}

}

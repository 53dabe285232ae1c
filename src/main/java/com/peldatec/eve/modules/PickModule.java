/*
 * Server-side picking logic. Each handler named in getHandlerNames unpacks a client event, calls
 * an internal method that reads and writes pick and pick-item records through the table managers
 * built in onInit, then commits or rolls back and returns a response event. Loading a pick
 * recalculates its shorts against the pickable locations and saves only if an item status changed.
 * Saving goes through savePickv1, which checks the pick's last-modified time, syncs each client
 * item through manipulatePickItem, deletes records the client dropped, finishes items through
 * finishPickItem and movePickItems, then recomputes pick and order statuses. Order edits,
 * grouping, ungrouping, voiding and search build on the same records, limited by the session's
 * location groups.
 */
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
import com.peldatec.eve.event.MesgConst;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.pick.Pick;
import com.peldatec.fb.pick.PickInfo;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.Util;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.Location;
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
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.fb.pick.PickItemAssignment;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.FbiMsgUtil;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.warehouse.PickSearch;
import com.dortevia.fbo.FBOException;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import java.util.Date;
import java.util.List;
import com.dortevia.fbdata.warehouse.PickSearchImpl;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PriorityConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.sdk.constants.pick.PickTypeConst;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TreeMap;
import com.peldatec.common.tables.defaultlocation.DefaultLocationRecord;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.fb.util.TrackingUtil;
import com.dortevia.fbo.FBORuntimeException;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.part.Part;
import java.util.Collections;
import java.util.Iterator;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.xo.XORecord;
import com.peldatec.common.tables.xoitem.XOItemRecord;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.peldatec.common.tables.bom.BOMManager;
import com.peldatec.common.tables.moitem.MOItemRecord;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import java.text.MessageFormat;
import java.util.Collection;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.wo.WORecord;
import com.dortevia.fbo.Order;
import com.dortevia.fbo.OrderItem;
import com.dortevia.sdk.constants.TagTypeConst;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.data.pick.Picker;
import com.peldatec.common.data.pick.TagListItem;
import com.peldatec.common.exceptions.pick.PickException;
import com.jdc.components.DefaultListItem;
import java.net.URL;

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

	/**
	 * The roles that getAccessList hands back for validation; the array holds every ACCESS_ key
	 * declared above, so a new access key must also be added here to be checked.
	 */
	public static String[] ACCESS_KEY_LIST = { ACCESS_START, ACCESS_EDIT, ACCESS_COMMIT,
			ACCESS_VOID, ACCESS_FINISH, ACCESS_VIEW, ACCESS_OPTIONS };

	/**
	 * Keys of the event payloads. Several handlers read the same text as literals ("Pick",
	 * "PickItems", "PickID", "reloadPick", "ListPickIDs" and others) instead of these constants,
	 * so a value changed here must also be changed in those literals or the handlers stop finding
	 * their data.
	 */
	public static final String KEY_PICK = "Pick";
	public static final String KEY_PICK_ITEMS = "PickItems";
	public static final String KEY_CONSUME_ITEMS = "ConsumeItems";
	public static final String KEY_PREFERENCE = "Preference";
	/**
	 * Response key for the map built by getDefaultLocationList: part number mapped to a map of
	 * location group ID to that part's default location ID.
	 */
	public static final String KEY_DEFAULT_LOC_MAP = "Default Location HashMap";

	public static final String KEY_LIST_PICK_IDS = "ListPickIDs";

	public static final String KEY_LIST_PICK_NUMS = "ListPickNums";

	/**
	 * Response key for the per-part preferred tag lists that getPick and savePick take from
	 * PickLogic.getPreferredTagList.
	 */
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

	/**
	 * Booleans read by getPickSearchList. When set, each adds a subquery on Pick.ID: the first
	 * keeps picks with stock for at least one counted item, the second keeps picks where every
	 * counted item has enough stock for its part.
	 */
	public static final String KEY_FULFILLABLE = "OnlyFulfillable";

	public static final String KEY_FULFILLABLE_ENTIRELY = "OnlyFulfillableEntirely";

	public static final String KEY_DATE_SCHEDULED = "DateScheduled";

	/**
	 * Lower and upper bounds of the scheduled-date range, read by getPickSearchList and by the
	 * groupPicks handler when no pick ID list is sent.
	 */
	public static final String KEY_DATE_SCHEDULED1 = "DateScheduled1";
	public static final String KEY_DATE_SCHEDULED2 = "DateScheduled2";

	/**
	 * Group style for grouping by date range: 0 and 1 select different candidate picks, and any
	 * other value groups nothing and returns 0.
	 */
	public static final String KEY_PICK_GROUP_TYPE = "Group Picks By";

	public static final String KEY_NEW_TAGS_CREATED = "New Tags Created";

	/**
	 * Location group filter for search: a positive numeric ID matches Pick.locationGroupID, any
	 * text that is not a number is matched against the group name.
	 */
	public static final String KEY_LOC_GROUP = "PickLocationGroup";

	/**
	 * Order value filter for search; how it is read depends on the order type filter, as a vendor,
	 * customer, BOM or location group given by ID or by name.
	 */
	public static final String KEY_ORDER_VALUE = "OrderValue";
	/**
	 * Flags read by getPick and savePick: allPicks and getFirstPick choose among several picks of
	 * one order, updatePickStart (true when absent) controls the short recalculation, and
	 * reloadPick asks savePick to send the saved pick back.
	 */
	public static final String KEY_ALL_PICKS = "allPicks";
	public static final String KEY_PICK_LIST = "pickList";
	public static final String KEY_GET_FIRST_PICK = "getFirstPick";
	public static final String KEY_UPDATE = "updatePickStart";
	public static final String KEY_RELOAD_PICK = "reloadPick";

	/**
	 * Handler names; getHandlerNames returns these, so each value must stay equal to the name of
	 * the public method that handles the event.
	 */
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
	 * The switches in ungroupPicks and updatePicks test only 2 and 3; the values 4 to 6 follow
	 * their default, by-order branch.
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
	 * These texts also serve as boolean keys in the ungroupPicks event, one flag per grouping
	 * attribute.
	 */
	public static final String PROPERTY_PICK_CREATION_LOCATION_GROUP_STR = "By Location Group";

	public static final String PROPERTY_PICK_CREATION_LOCATION_TYPE_STR = "By Location Type";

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

	/**
	 * Read as a JVM system property, not from the sysPropertyNames map. When true, pick location
	 * lists and the fulfillable search filters use all of the session's location groups instead of
	 * only the pick's own group.
	 */
	public static final String PROPERTY_ALLOW_MULTI_LOCATION_GROUP_PICKING = "Pick Multi Locaiton Groups";
	public static final String PROPERTY_WARN_USERS_OF_EXP_PARTS = "Pick Warns for Exp Parts";

	public static final int PROPERTY_UNKNOWN = 99;

	// custom select function defines

	public static final int PROPERTY_PICK_SINGLE_ITEM = 0; // custom select function works on single
															// pick item
	public static final int PROPERTY_PICK_MULTI_ITEM = 1; // custom select works on pick items as a
															// group
	public static final String PROPERTY_PICK_ITEM_SORT = "Pick:TableSortOrder";
	public static final String PROPERTY_PICK_ITEM_SORT_DEFAULT = "5|2|1|6|0";
	// pick history

	public static final String PROPERTY_KEEP_PICK_HISTORY = "KeepPickHistory";

	public static final int ERR_BASE = 2487361;

	public static final int ERR_OVER_PICKED = ERR_BASE + 1;

	/**
	 * groupPicks and ungroupPicks put the literal 101 into errorCode, the same value as this
	 * constant.
	 */
	public static final int ERR_GROUP_STATUS = 101;

	public static final String PROPERTY_PRINT_TICKET = "PrintPickTicket"; // always, never, prompt

	public static final String PRINT_ALWAYS = "Always";
	public static final String PRINT_NEVER = "Never";
	public static final String PRINT_PROMPT = "Prompt";

	/**
	 * updatePicks treats a destination tag ID of 0 this way: it asks getDefaultDestTag for the
	 * order's location group instead.
	 */
	public static final int DEST_TAG_DEFAULT_LOCATION = 0;

	/** tell evmanager the handler names of the module */
	protected String[] getHandlerNames() {
		// Each name must match a public method that takes and returns an EVEvent; the first five
		// are written as literals, the rest come from the METHOD_ constants.
		return new String[] { "getPickChoices", "getPickListOLD", "getSerialChoices", "getSODetails",
				"getTagChoices", METHOD_GET_PICK_SEARCH_LIST, METHOD_GET_PICK, METHOD_SAVE_PICK,
				METHOD_SAVE_MASS_PICKS, METHOD_VOID_PICK, METHOD_GROUP_PICKS,
				METHOD_UNGROUP_PICKS, METHOD_GET_PICK_LOCATIONS, METHOD_GET_PICK_PREFERENCE_MAP,
				METHOD_GET_CONSUME_ITEM_COSTS, METHOD_VOID_PICK_ITEMS, METHOD_GET_LOCATION_LIST };
	};

	/** set the name of the module */
	@Override
	public String getModuleName() {
		return MODULE_NAME;
	}

	/** return the roles/access key to be validated */
	@Override
	public String[] getAccessList() {
		return ACCESS_KEY_LIST;
	};

	/**
	 * Passed to EVEventUtil.exceptionEvent by some handlers; the others use the overload without a
	 * logger.
	 */
	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Helper built in onInit around this module; getSODetails is its only user here.
	 */
	private Pick pick = null;

	// managers needed
	private LocationManager locationManager = null;
	/**
	 * All managers stay null until onInit runs and then share one DBManager; every method that
	 * uses them depends on onInit having run first.
	 */
	private PickItemManager pickItemManager = null;
	private PickManager pickManager = null;
	private POManager poManager = null;
	private POItemManager poItemManager = null;
	private SOManager soManager = null;
	private SOItemManager soItemManager = null;
	private MOItemManager moItemManager = null;
	private WOManager woManager = null;
	/**
	 * XO records hold the transfer orders, order type 40 in the switches below, which is why these
	 * fields carry the to prefix.
	 */
	private XOManager toManager = null;
	private XOItemManager toItemManager = null;
	private TagManager tagManager = null;
	private PartManager partManager = null;
	private DefaultLocationManager defaultLocationManager = null;

	// associated modules
	private InventoryModule inventoryModule = null;
	/**
	 * Fetched with getInstance in onInit; saving, finishing and voiding call into them for
	 * inventory commits and moves, shipping, order history and order status updates.
	 */
	private OrderHistoryModule orderHistoryModule = null;
	private POModule poModule = null;
	private SOModule soModule = null;
	private WOModule woModule = null;
	private TOModule toModule = null;
	private ShipModule shipModule = null;

	static {
		// Registers each property name this module uses in the shared sysPropertyNames map, each
		// name mapped to itself.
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
		// Parent initialization runs before the managers are built from getDBManager.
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
		inventoryModule = getInstance(InventoryModule.class);
		orderHistoryModule = getInstance(OrderHistoryModule.class);
		poModule = getInstance(POModule.class);
		soModule = getInstance(SOModule.class);
		woModule = getInstance(WOModule.class);
		toModule = getInstance(TOModule.class);
		shipModule = getInstance(ShipModule.class);

		// Constructed last, after every manager and module field is set.
		pick = new Pick(this);

	}

	// location groups of the current user, kept in the session
	private Object[] getLocGrpIDs() {
		// Reads the user's location groups from the session; the result is null when the session
		// holds no such variable.
		EVESession session = getSession();
		return (Object[]) session.getVariable("userLocationGroups");
	}

	// keeps only the requested location groups that belong to the current user
	private Object[] limitToUserLocGrps(Object[] requested) {
		// Intersects the requested IDs with the user's groups, comparing by string so an Integer 3
		// matches the text "3". The requested order is kept. Example: allowed {1, 2, 3} and
		// requested {"2", 5} give {"2"}. When either side is null the user's own list is returned
		// unchanged, which is itself null when the session has none.
		Object[] allowed = getLocGrpIDs();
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

		if (lgIDs == null || lgIDs.length < 1)
			return "";

		// Joins the IDs with commas for an SQL IN list, e.g. {3, 7} gives "3,7"; the result is an
		// empty string when there are no groups.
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

		try {
			// Pick items and requested groups come from the event, and the groups are first cut
			// down to the user's own. Finished items are included, as the last argument is true.
			// Only a SapiException turns into an error response, and that response carries no
			// message.
			response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
			ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
			ArrayList<PickItem> pickItems = (ArrayList<PickItem>) event.getObject(KEY_ALL_PICKS);
			Object[] lgIDs = limitToUserLocGrps((Object[]) event.getObject("Location List"));

			HashMap<String, ArrayList<LocationInfo>> locationList = getLocationList(pickItems,
					lgIDs, PickItemTypeConst.NORMAL.getId(), om, true);

			response.addObject("Location List", locationList);

		} catch (SapiException e) {
			e.printStackTrace();
			response = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
		}

		return response;

	}

	public EVEvent getSODetails(EVEvent event) {

		EVEvent response;

		try {
			// Builds the sales-order pick view through the Pick helper, limited to the user's
			// location groups; PickID is sent only once picking on the order has started.
			int soID = event.getInt("SO ID");
			Object[] locGrpIds = getLocGrpIDs();
			PickInfo pickInfo = pick.getSODetails(soID, locGrpIds);

			response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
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
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

		try {
			// Any failure, including a missing list, becomes an exception event written through
			// the logger.
			ArrayList<ConsumeItem> consumeItemList = (ArrayList<ConsumeItem>) event
					.getObject(KEY_CONSUME_ITEMS);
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

		// Items whose quantity is zero or negative are skipped, so the result can be shorter than
		// the input. Each entry is a two-element array holding the ConsumeItem and its Money cost.
		for (ConsumeItem consumeItem : consumeItemList) {
			UOMQuantity qtyUOM = consumeItem.getUOMQuantity();
			if (qtyUOM.greaterThanZero()) {
				PartRecord partRecord = partManager.findByID(consumeItem.getPart().getID());
				// The quantity is read in its base UOM and converted to the part's UOM before
				// costing, so CostManager always works in part units; e.g. 2 boxes become 24 when
				// the part is stocked by the each and a box holds 12.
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
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		try {
			// Tag ID becomes -1 when absent, which tells getPickChoices to choose the first tag
			// with stock; Location ID stays null when absent, which makes it scan every possible
			// location.
			int partID = request.getInt("Part ID");
			int pickID = request.getInt(KEY_PICK_ID);
			int uomID = request.getInt("UOM ID");
			boolean pickForFlag = request.getBoolean("PickForFlag");
			int tagID = -1;

			if (request.contains("Tag ID"))
				tagID = request.getInt("Tag ID");

			Integer mylocID = request.contains("Location ID") ? request.getInt("Location ID")
					: null;

			HashMap<String, Object> retValues = getPickChoices(partID, pickID, uomID, pickForFlag,
					tagID, mylocID);

			// add tables from retValues
			if ((Boolean) retValues.get("foundtag")) {
				response.addObject("Serial List", retValues.get("Serial List"));
				// need the one tag ID
				response.add("Tag ID", retValues.get("Tag ID"));

				response.add("Location ID", retValues.get("Location ID"));
			}

			response.addObject("Location List", retValues.get("Location List"));

			response.addObject("Tag List", retValues.get("Tag List"));

		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, request, e);
		}

		return response;

	}

	public EVEvent getTagChoices(EVEvent request) {
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		try {
			int partID = request.getInt("Part ID");
			int locID = request.getInt("Location ID");
			int pickID = request.getInt(KEY_PICK_ID);
			int uomID = request.getInt("UOM ID");
			boolean pickForFlag = request.getBoolean("PickForFlag");
			// Tag ID is optional; null makes getTagChoices take the first tag in its list.
			Integer myTagID = request.contains("Tag ID") ? request.getInt("Tag ID") : null;

			HashMap<String, Object> retValues = getTagChoices(partID, locID, pickID, uomID,
					pickForFlag, myTagID);
			// put tag list into event

			response.addObject("Tag List", retValues.get("Tag List"));
			// may have used mylocID or found new one above
			if (retValues.containsKey("Location ID")
					&& ((Integer) retValues.get("Location ID")) > 0)
				response.add("Location ID", retValues.get("Location ID"));

			// Serial list and tag go out only when at least one tag exists for the part at that
			// location.
			if (((ArrayList) retValues.get("Tag List")).size() > 0) {
				// put serial list into event
				response.addObject("Serial List", retValues.get("Serial List"));

				response.add("Tag ID", retValues.get("Tag ID"));
			}

		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(logger, request, e);
		}

		return response;

	}

	public EVEvent getSerialChoices(EVEvent request) {
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		try {
			// A missing Tag ID becomes 0, for which getSerialChoices returns an empty list without
			// asking the Picker.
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

    /**
	 * Builds the pick list for the given part pickers.
	 *
	 * @param event that contains the part pickers, the pick-for flag and the sort order
	 *
	 * @return response with the pick table (and the short table, if any), or an error event
	 */
	public EVEvent getPickListOLD(EVEvent event)
    {
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		boolean pickForFlag = event.getBoolean("PickForFlag");

        try
        {
			// ORDER_BY is optional and defaults to 0; the short table is sent only when allocation
			// could not cover every part.
			List parts = (List) event.getObject("Part Pickers");
			int pickOrder = 0;
			if(event.contains(KeyConst.ORDER_BY)) {
				pickOrder = event.getInt(KeyConst.ORDER_BY);
			}
			Object[] locGrpIDs = getLocGrpIDs();
	        HashMap<String, Object> retValues = getPickListOld(pickForFlag, parts, pickOrder, locGrpIDs);
			if(retValues.containsKey("SO Short Table")) {
				response.addObject("SO Short Table", retValues.get("SO Short Table"));
			}
			response.addObject("Pick Table", retValues.get("Pick Table"));
        }
        catch (Exception e)
        {
			response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    @ClientCalled
    public EVEvent voidPick(EVEvent event)
    {
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try
		{
			com.dortevia.fbo.picking.Pick pick = (com.dortevia.fbo.picking.Pick) event.getObject("Pick");
			int pickID = event.getInt("PickID");
			// A positive PickID takes precedence, and an unknown ID ends in a not-found exception
			// and rollback. Otherwise the Pick object's ID is used. With neither, nothing is
			// voided but the commit still runs.
			if (pickID > 0) {
				PickRecord pickRecord = pickManager.findByID(pickID);
				if (pickRecord == null) {
					throw new ExceptionMainFree(CodeObjectConst.PICK, CodeErrorConst.DB_UNABLE_TO_FIND);
				} else {
					voidPick(pickRecord);
				}
			} else if (pick != null) {
				PickRecord pickRecord = pickManager.findByID(pick.getPickID());
				voidPick(pickRecord);
			}
			commit();
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
			rollback();
		}
        return response;
	}

	public EVEvent voidPickItems(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try {
			ArrayList<PickItem> itemList = (ArrayList<PickItem>)event.getObject("PickItems");
			com.dortevia.fbo.picking.Pick pick = (com.dortevia.fbo.picking.Pick)event.getObject("Pick");
			// Items never saved (ID below 1) are skipped. The Pick object must be present whenever
			// a list is sent, since its record is loaded first. The whole void commits once, and
			// any failure rolls all of it back.
			if (itemList != null) {
				ArrayList<PickItemRecord> recordList = new ArrayList<>();
				PickRecord pickRecord = pickManager.findByID(pick.getPickID());
				for (PickItem item : itemList) {
					if (item.getPickItemID() >= 1) {
						PickItemRecord itemRecord = pickItemManager.findByID(item.getPickItemID());
						recordList.add(itemRecord);
					}
				}
				if (!recordList.isEmpty()) {
					voidPickItems(recordList, pickRecord);
				}
			}
			commit();
		} catch (Exception e) {
			response = EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
			rollback();
		}
		return response;
	}

	/**
	* Ungroups the given picks.
	*
	* @param event that contains the picks with other params to determine the
	*              pick creation method
	*
	* @return response indicating success (or, on an exception, an error message)
	*/
	@SuppressWarnings (value = {"unchecked"})
    public EVEvent ungroupPicks(EVEvent event)
    {
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try
        {
			ArrayList<Integer> pickIDs = (ArrayList<Integer>)event.getObject("ListPickIDs");
			// Flags come from the event keyed by the _STR texts; a positive pick-creation value
			// replaces all of them.
			int pickCreation = event.getInt(PROPERTY_PICK_CREATION);
			boolean byOrder = event.getBoolean(PROPERTY_PICK_CREATION_ORDER_STR);
			boolean byDate = event.getBoolean(PROPERTY_PICK_CREATION_DATE_STR);
			boolean byItem = event.getBoolean(PROPERTY_PICK_CREATION_ITEM_STR);
			boolean byLGroup = event.getBoolean(PROPERTY_PICK_CREATION_LOCATION_GROUP_STR);
			boolean byLType = event.getBoolean(PROPERTY_PICK_CREATION_LOCATION_TYPE_STR);
			boolean byItemStatus = event.getBoolean(PROPERTY_PICK_CREATION_ITEM_STATUS_STR);

			if (pickCreation > 0) {
				// 2 groups by fulfillment date, 3 by item, anything else by order
				switch (pickCreation) {
					case 2:
						byOrder = false;
						byDate = true;
						byItem = false;
						byLGroup = false;
						byLType = false;
						byItemStatus = false;
						break;
					case 3:
						byOrder = false;
						byDate = false;
						byItem = true;
						byLGroup = false;
						byLType = false;
						byItemStatus = false;
						break;
					default:
						byOrder = true;
						byDate = false;
						byItem = false;
						byLGroup = false;
						byLType = false;
						byItemStatus = false;
						break;
				}
			} else {
				// With no creation value the event's flags are used as sent, except that by-item
				// clears all the others. Example: byOrder and byLGroup both true keeps both, so
				// items are regrouped by order and location group together.
				if (byItem) {
					byOrder = false;
					byDate = false;
					byItem = true;
					byLGroup = false;
					byLType = false;
					byItemStatus = false;
				}
			}

			// byItem is passed as newOrderItem, which gives every pick item a pick of its own. One
			// commit covers all listed picks; any failure rolls back every ungroup and returns
			// errorCode 101 with the message.
			ungroupPicks(pickIDs, byOrder, byDate, byLGroup, byLType, byItem, byItemStatus);
            commit();
			return response;
        }
        catch (Exception e)
        {
            rollback();
			EVEvent error = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
			error.add(KeyConst.MESSAGE, e.getMessage());
			error.add("errorCode", 101);
            e.printStackTrace();
            return error;
        }
    }

    /**
	 * Groups picks, either the listed ones or those scheduled within a date range.
	 *
	 * @param event that contains the pick IDs, or the date range and grouping style
	 *
	 * @return response with the resulting pick ID, or an error event.
	 */
	@SuppressWarnings (value = {"unchecked"})
    public EVEvent groupPicks(EVEvent event)
    {
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try
		{
			int pickID;
			// With a pick ID list the picks are binned by the maximum order count taken from the
			// Default Pick Orders key and grouped; otherwise candidates come from the
			// scheduled-date range and group style. The PickID sent back is that of the last group
			// processed.
			if (event.contains("ListPickIDs")) {
				ArrayList<Integer> pickIDs = (ArrayList<Integer>) event.getObject("ListPickIDs");
				int maxOrders = event.getInt(PROPERTY_DEFAULT_PICK_ORDERS);
				pickID = groupPicks(pickIDs, Integer.valueOf(maxOrders));
				response.add("PickID", pickID);
			} else {
				Date fromDate = event.getDate("DateScheduled1");
				Date toDate = event.getDate("DateScheduled2");
				int groupStyle = event.getInt("Group Picks By");
				int maxOrders = event.getInt(PROPERTY_DEFAULT_PICK_ORDERS);
				pickID = groupPicks(fromDate, toDate, groupStyle, maxOrders);
				response.add("PickID", pickID);
			}
            commit();
        }
		catch (Exception e)
		{
			rollback();
			EVEvent error = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
			error.add(KeyConst.MESSAGE, e.getMessage());
			error.add("errorCode", 101);
			e.printStackTrace();
			return error;
		}
		return response;
    }

	/**
	 *  Sets a new status on the listed picks.
	 *
     * @param event contains the pick IDs and the new pick status
     * @return response with the saved pick IDs and pick numbers, or an error event
     */
    public EVEvent saveMassPicks(EVEvent event) {
	    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try {
            // saveMassPicks commits once at its end, so a failure before that rolls back every
            // pick it changed and the response carries only the message.
            ArrayList<Integer> pickIDs = (ArrayList<Integer>) event.getObject("ListPickIDs");
            Integer newStatusID = event.getIntValue("PickStatus");
            HashMap<String, Object> retValues = saveMassPicks(pickIDs,newStatusID);
            response.addObject("ListPickIDs", retValues.get("ListPickIDs"));
            response.addObject("ListPickNums", retValues.get("ListPickNums"));
        } catch (Exception e) {
            rollback();
			EVEvent error = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
			error.add(KeyConst.MESSAGE, e.getMessage());
			e.printStackTrace();
            return error;
        }
        return response;
    }

	/**
	 * Update and save Pick with the pick items, tags, row states to the database.
	 * <p/>
	 * This will update the pick items and shorts on the client.
	 *
	 * @param event contains Pick Object
	 *
	 * @return an EVEvent to send to client with updated pick items and shorts.
	 */
	public EVEvent savePick(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

		try
		{
			com.dortevia.fbo.picking.Pick pick = (com.dortevia.fbo.picking.Pick) event.getObject("Pick");
			boolean reload = event.getBoolean("reloadPick");
			boolean update = true;
			if (event.contains("updatePickStart")) {
				update = event.getBoolean("updatePickStart");
			}

			if (pick == null) {
				throw new Exception("No Pick passed to Server");
			}

			// Shorts are recalculated against the pick's current locations before saving unless
			// updatePickStart is false. savePickv1 throws 5101 or 5106 when the record is gone or
			// was changed elsewhere, and either rolls back.
			HashMap<String, ArrayList<LocationInfo>> pickLocations = getPickLocations(pick, null);
			if(update) {
				PickItemAssignment.updateShort(pick, pickLocations);
			}

			savePickv1(pick);
			commit();

			// Reload runs after the commit so the reloaded pick reflects the saved rows; its
			// shorts are recalculated for display only, since nothing is saved again here.
			if (reload) {
				ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();

				HashMap<String, HashMap<Integer, Integer>> defaultLocHash = getDefaultLocationList(pick);
				HashMap<String, ArrayList<LocationInfo>> preferredTagList = PickLogic.getPreferredTagList(pick, this);
				com.dortevia.fbo.picking.Pick updatedPick = om.getPick(pick.getPickID());
				pickLocations = getPickLocations(pick, null);
				PickItemAssignment.updateShort(updatedPick, pickLocations);
				response.addObject("Location List", pickLocations);
				response.addObject("Default Location HashMap", defaultLocHash);
				response.addObject("ListPreferredTags", preferredTagList);
				response.addObject("Pick", updatedPick);
			}

		}
		catch (FBOException e)
		{
			response = EVEventUtil.exceptionEvent(event, e);
			rollback();
			e.printStackTrace();
		}
		catch (Exception e) {
			response = EVEventUtil.exceptionEvent(event, e);
			rollback();
			e.printStackTrace();
		}
		return response;
	}

	public EVEvent getPickPreferences(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try
		{
			com.dortevia.fbo.picking.Pick pick = (com.dortevia.fbo.picking.Pick) event.getObject("Pick");
			// Per-item preference map from getPickItemPreference; a missing pick gives an empty
			// map.
			response.addObject("Preference", getPickItemPreference(pick));
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Retrieve a Pick by pick number, pick ID, or order number and order type.
	 *
	 * @param event contains Pick Number, Pick ID, or Order Number and Order Type
	 * @return an EVEvent to send to client.
	 */
	public EVEvent getPick(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try
		{
			ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
			com.dortevia.fbo.picking.Pick pick = null;

			// Lookup order is pick number, then pick ID, then order number with order type; an
			// event with none of these is an error.
			if (event.contains("PickNum"))
			{
				String pickNum = event.getString("PickNum");
				pick = om.getPick(pickNum);
			}
			else if (event.contains("PickID"))
			{
				int pickID = event.getInt("PickID");
				pick = om.getPick(pickID);
			}
			else if (event.contains("OrderNum") && event.contains("OrderType"))
			{
				int orderID = event.getInt("OrderNum");
				int orderTypeID = event.getInt("OrderType");
				ArrayList<com.dortevia.fbo.picking.Pick> picks = om.getPicks(orderID, orderTypeID);

				boolean getAllPicks = event.getBoolean("allPicks");
				boolean getFirstPick = event.getBoolean("getFirstPick");
				// With several picks for the order, allPicks sends the whole list and a null Pick,
				// getFirstPick chooses one, and otherwise it is an error. Example: statuses 40, 30
				// and 10 with getFirstPick give the second pick. A single pick is returned as is;
				// no pick gives null.
				if (getAllPicks && picks.size() > 1)
				{
					response.addObject("pickList", picks);
				}
				else if (getFirstPick && picks.size() > 1)
				{
					pick = picks.get(0);
					// prefer the first pick whose status is below 40
					for (com.dortevia.fbo.picking.Pick p : picks) {
						if (p.getStatusID() < 40) {
							pick = p;
							break;
						}
					}
				}
				else if (picks.size() > 1)
				{
					throw new Exception("There is more than 1 Pick.");
				}
				else if (picks.size() == 1)
				{
					pick = picks.get(0);
				}
				else
				{
					pick = null;
				}
			}
			else
			{
				throw new Exception("Not enough information to obtain Pick.");
			}

			boolean update = true;
			if(event.contains("updatePickStart")) {
				update = event.getBoolean("updatePickStart");
			}
			if (pick != null) {
				HashMap<String, ArrayList<LocationInfo>> pickLocations = getPickLocations(pick, om);
				HashMap<String, HashMap<Integer, Integer>> defaultLocHash = getDefaultLocationList(pick);
				HashMap<String, ArrayList<LocationInfo>> prefTagList = PickLogic.getPreferredTagList(pick, this);
				// The status key is taken before and after the short recalculation. Only when an
				// item status changed is the pick saved, committed and reloaded, so a plain view
				// writes nothing to the database.
				String orgKey = getPickItemStatusKey(pick);
				if(update) {
					PickItemAssignment.updateShort(pick, pickLocations);
				}
				String newKey = getPickItemStatusKey(pick);
				if(!orgKey.equals(newKey)) {
					savePickv1(pick);
					commit();
					pick = om.getPick(pick.getPickID());
				}
				response.addObject("Location List", pickLocations);
				response.addObject("Default Location HashMap", defaultLocHash);
				response.addObject("ListPreferredTags", prefTagList);
			}

			// Pick is always added to the response, null when no pick matched.
			response.addObject("Pick", pick);
		}
		catch (FBOException  fboe) {
			rollback();
			EVEvent error = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
			error.add("errorCode", fboe.getStatusCode());
			error.add(KeyConst.MESSAGE, fboe.getMessage());
			fboe.printStackTrace();
			return error;
		}
		catch (SapiException sapiE) {
			rollback();
			EVEvent error = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
			error.add("errorCode", sapiE.getStatusCode());
			error.add(KeyConst.MESSAGE, sapiE.getMessage());
			sapiE.printStackTrace();
			return error;
		}
		catch (Exception e) {
			rollback();
			EVEvent error = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
			error.add(KeyConst.MESSAGE, e.getMessage());
			e.printStackTrace();
			return error;
		}
		return response;
	}

	/**
	 * Retrieve a Pick Location List for a Pick object.
	 *
	 * @param event contains Pick Object with graph
	 * @return an EVEvent to send to client.
	 */
	public EVEvent getPickLocations(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		// Without a Pick in the event the handler answers with error 5100 and its message.
		if(event.contains("Pick")) {
			com.dortevia.fbo.picking.Pick pick = (com.dortevia.fbo.picking.Pick)event.getObject("Pick");
			HashMap<String, ArrayList<LocationInfo>> pickLocs = getPickLocations(pick, null);
			response.addObject("Location List", pickLocs);
		}else {
			EVEvent error = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
			error.add("errorCode", 5100);
			error.add(KeyConst.MESSAGE, FbiMsgUtil.getMessageString(5100));
			return error;
		}
		return response;
	}

    @ClientCalled
    public EVEvent getPickSearchList(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try {

            int start = event.getInt(KeyConst.START_INDEX);
            int count = event.getInt(KeyConst.RECORD_COUNT);
	        // getStringForce is used for the filter texts; the date bounds, part filters and sort
	        // may be null, which getPickSearchList treats as no filter or as the default order.
	        String pickNum = event.getStringForce("PickNum");
	        String orderNum = event.getStringForce("OrderNum");
	        String pickType = event.getStringForce("PickType");
	        String pickStatus = event.getStringForce("PickStatus");
	        String priority = event.getStringForce("Priority");
            Date startDate = event.getDate("DateScheduled1");
            Date endDate = event.getDate("DateScheduled2");
	        String user = event.getStringForce("UserName");
	        boolean fulfillable = event.getBoolean("OnlyFulfillable");
	        boolean fulfillableEntirely = event.getBoolean("OnlyFulfillableEntirely");
	        String locGroup = event.getStringForce("PickLocationGroup");
	        String orderType = event.getStringForce("OrderType");
	        String orderValue = event.getStringForce("OrderValue");
	        String orderCarrier = event.getStringForce("OrderCarrier");
            String sortBy = event.getString(KeyConst.ORDER_BY);
            String partNum = event.getString(KeyConst.PART_NUM);
            String partDesc = event.getString(KeyConst.PART_DESCRIPTION);

            SearchResults<PickSearch> searchResults = getPickSearchList(start, count, pickNum, orderNum, orderType, orderValue,
		            orderCarrier, pickType, pickStatus, priority, startDate, endDate, user, fulfillable,
		            fulfillableEntirely, locGroup, sortBy, partNum, partDesc);
            response.add(KeyConst.RESULT_COUNT, searchResults.getFullCount());
            response.addObject(KeyConst.SEARCH_RESULTS, searchResults.getList());
        } catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

  //*************************************************************************
  /**
   * Returns a list of {@link PickSearch} objects matching the input search criteria
   * inside a SearchResults object. Paging resultset is supported by
   * startRecord and recordCount parameters.
   */
  public SearchResults<PickSearch> getPickSearchList(
          int startRecord,
          int recordCount,
          String pickNum,
          String orderNum,
          String orderType,
          String orderValue,
          String orderCarrier,
          String pickType,
          String pickStatus,
          String priority,
          Date startDate,
          Date endDate,
          String user,
          boolean fulfillable,
          boolean fulfillableEntirely,
          String locGroupName,
          String sortBy,
          String partNum,
          String partDescription ) throws Exception {

    // One row per pick item: PickItem is inner joined, so a pick with several items comes back
    // several times and is folded into one entry below. PO, SO, WO and XO are all left joined on
    // PickItem.orderID, and each row reads only the columns of its own order type.
    SelectHelper obj = new SelectHelper( getDBManager(), "Pick" );

    obj.addInnerJoin( "PickItem", new String[]{"pickID"}, new String[]{"Pick.ID"} );
    obj.addInnerJoin( "PickType", new String[]{"ID"}, new String[]{"Pick.typeID"} );
    obj.addInnerJoin( "PickStatus", new String[]{"ID"}, new String[]{"Pick.statusID"} );
    obj.addInnerJoin( "Priority", new String[]{"ID"}, new String[]{"Pick.priority"} );
    obj.addInnerJoin( "OrderType", new String[]{"ID"}, new String[]{"PickItem.orderTypeID"} );
    obj.addInnerJoin( "Part", new String[]{"ID"}, new String[]{"PickItem.partID"} );
    obj.addLeftJoin( "PO", new String[]{"ID"}, new String[]{"PickItem.orderID"} );
    obj.addLeftJoinAlias( "Carrier", "poCarrier", new String[]{"ID"}, new String[]{"PO.carrierID"} );
    obj.addLeftJoin( "SO", new String[]{"ID"}, new String[]{"PickItem.orderID"} );
    obj.addLeftJoinAlias( "Carrier", "soCarrier", new String[]{"ID"}, new String[]{"SO.carrierID"} );
    obj.addLeftJoin( "WO", new String[]{"ID"}, new String[]{"PickItem.orderID"} );
    // The MO item behind a work order supplies that order's description as its order value.
    obj.addLeftJoin( "MOItem", new String[]{"ID"}, new String[]{"WO.moItemID"} );
    obj.addLeftJoin( "XO", new String[]{"ID"}, new String[]{"PickItem.orderID"} );
    obj.addLeftJoinAlias( "Carrier", "toCarrier", new String[]{"ID"}, new String[]{"XO.carrierID"} );
    obj.addLeftJoinAlias( "LocationGroup", "lgFrom", new String[]{"ID"}, new String[]{"XO.fromLGID"} );
    obj.addLeftJoinAlias( "LocationGroup", "lgTo", new String[]{"ID"}, new String[]{"XO.shipToLGID"} );
    obj.addLeftJoin( "SysUser", new String[]{"ID"}, new String[]{"Pick.userID"} );
    // The alias prefixes PO, SO, WO and TO are looked up below by the row's OrderType.name, so the
    // order type names must equal these prefixes for the per-type columns to be found.
    obj.addAlias( "Pick.ID", "PickID", true );
    obj.addAlias( "Pick.num", "PickNum", true );
    obj.addAlias( "OrderType.ID", "OrderTypeID", true );
    obj.addAlias( "OrderType.name", "OrderType", true );
    obj.addAlias( "PO.num", "POOrderNum", true );
    obj.addAlias( "SO.num", "SOOrderNum", true );
    obj.addAlias( "WO.num", "WOOrderNum", true );
    obj.addAlias( "XO.num", "TOOrderNum", true );
    obj.addAlias( "poCarrier.name", "POOrderCarrier", true );
    obj.addAlias( "soCarrier.name", "SOOrderCarrier", true );
    obj.addAlias( "toCarrier.name", "TOOrderCarrier", true );
    obj.addAlias( "PO.vendorContact", "POOrderValue", true );
    obj.addAlias( "SO.customerContact", "SOOrderValue", true );
    obj.addAlias( "MOItem.description", "WOOrderValue", true );
    // A transfer order's value is shown as its from and to group names joined by ->.
    obj.addAlias( "lgFrom.name || '->' || lgTo.name", "TOOrderValue", true );
    obj.addAlias( "Pick.dateScheduled", "DateScheduled", true );
    obj.addAlias( "PickType.name", "PickType", true );
    obj.addAlias( "PickStatus.name", "PickStatus", true );
    obj.addAlias( "Priority.name", "Priority", true );
    obj.addAlias( "SysUser.userName", "UserName", true );

    if ( pickNum != null && pickNum.length() > 0 ) {
      obj.likeClause( "Pick.num", pickNum );
    }
    if ( orderNum != null && orderNum.length() > 0 ) {
      // escape quotes for the SQL string literal
      String safeOrderNum = orderNum.replace( "'", "''" );
      // Matched as a substring of any of the four order numbers, e.g. 12 matches sales order 1012
      // and purchase order 120 alike.
      obj.andFilter( "((PO.num CONTAINING '" + safeOrderNum + "')"
              + " OR " + "(" + "SO.num" + " CONTAINING '" + safeOrderNum + "')"
              + " OR " + "(" + "XO.num" + " CONTAINING '" + safeOrderNum + "')"
              + " OR " + "(" + "WO.num" + " CONTAINING '" + safeOrderNum + "')"
              + ")", false );
    }

    // A positive numeric order type filters on its ID; 0 or a negative number adds no filter and
    // leaves the order value unused. The text All lists every type, and any other text filters by
    // name and maps that name to its ID for the order value switch.
    if ( orderType != null && orderType.length() > 0 ) {
      int mainOrderTypeID = 0;
      try {
        int orderTypeID = Integer.parseInt( orderType );

        if ( orderTypeID > 0 ) {
          obj.andFilter( "PickItem.orderTypeID", orderTypeID );
          mainOrderTypeID = orderTypeID;
        }

      } catch ( NumberFormatException ex ) {
        if ( orderType.equals( "All" ) ) {
          obj.inClause( "PickItem.orderTypeID", OrderTypeConst.getAll() );
        } else {
          obj.andFilter( "OrderType.name", orderType );
          mainOrderTypeID = OrderTypeConst.getID( orderType );
        }

      }
      // The order value is read per order type: a positive number filters on the linked ID
      // (vendor, customer, BOM, or either transfer group), and a value that is not a number adds a
      // join and a LIKE on the vendor, customer or group name or the BOM number.
      if ( orderValue != null && orderValue.length() > 0 ) {
        switch ( mainOrderTypeID ) {
          case 10: // purchase order
            try {
              int orderValueID = Integer.parseInt( orderValue );

              if ( orderValueID > 0 ) {
                obj.andFilter( "PO.vendorID", orderValueID );
              }

            } catch ( NumberFormatException ex ) {
              obj.addInnerJoin( "Vendor", new String[]{"ID"}, new String[]{"PO.vendorID"} );
              obj.likeClause( "Vendor.name", orderValue );
            }
            break;
          case 20: // sales order
            try {
              int orderValueID = Integer.parseInt( orderValue );

              if ( orderValueID > 0 ) {
                obj.andFilter( "SO.customerID", orderValueID );
              }

            } catch ( NumberFormatException ex ) {
              obj.addInnerJoin( "Customer", new String[]{"ID"}, new String[]{"SO.customerID"} );
              obj.likeClause( "Customer.name", orderValue );
            }
            break;
          case 30: // work order
            try {
              int orderValueID = Integer.parseInt( orderValue );

              if ( orderValueID > 0 ) {
                obj.andFilter( "MOItem.bomID", orderValueID );
              }

            } catch ( NumberFormatException ex ) {
              obj.addInnerJoin( "BOM", new String[]{"ID"}, new String[]{"MOItem.bomID"} );
              obj.likeClause( "BOM.num", orderValue );
            }
            break;
          case 40: // transfer order
            try {
              int orderValueID = Integer.parseInt( orderValue );

              if ( orderValueID > 0 ) {
                // A transfer group ID matches either end of the transfer.
                obj.orFilter( new String[]{"XO.fromLGID", "XO.shipToLGID"},
                        new String[]{" = ", " = "},
                        new String[]{orderValueID + "", orderValueID + ""} );
              }

            } catch ( NumberFormatException ex ) {
              obj.addInnerJoinAlias( "LocationGroup", "FromLGTable", "XO.fromLGID" );
              obj.addInnerJoinAlias( "LocationGroup", "ToLGTable", "XO.shipToLGID" );
              obj.orFilter( new String[]{"FromLGTable.name", "ToLGTable.name"},
                      new String[]{" LIKE ", " LIKE "},
                      new String[]{orderValue, orderValue} );
            }
            break;
        }
      }
    }

    // Filter by carrier.
    if ( orderCarrier != null && orderCarrier.length() > 0 ) {
      // Carrier filters cover only order types 10, 20 and 40, so work-order items never match a
      // carrier filter. A number matches the carrier ID exactly; text is matched as a substring of
      // the carrier name, with quotes doubled for the literal.
      try {
        int carrierID = Integer.parseInt( orderCarrier );

        if ( carrierID > 0 ) {
          obj.andFilter( "((poCarrier.ID = " + carrierID + " AND " + "PickItem.orderTypeID" + " = " + 10 + ")"
                  + " OR " + "(soCarrier.ID = " + carrierID + " AND " + "PickItem.orderTypeID" + " = " + 20 + ")"
                  + " OR " + "(toCarrier.ID = " + carrierID + " AND " + "PickItem.orderTypeID" + " = " + 40 + ")"
                  + ")", false );
        }

      } catch ( NumberFormatException ex ) {
        // escape quotes for the SQL string literal
        String safeOrderCarrier = orderCarrier.replace( "'", "''" );
        obj.andFilter( "((poCarrier.name CONTAINING '" + safeOrderCarrier + "' AND " + "PickItem.orderTypeID" + " = " + 10 + ")"
                + " OR " + "(soCarrier.name CONTAINING '" + safeOrderCarrier + "' AND " + "PickItem.orderTypeID" + " = " + 20 + ")"
                + " OR " + "(toCarrier.name CONTAINING '" + safeOrderCarrier + "' AND " + "PickItem.orderTypeID" + " = " + 40 + ")"
                + ")", false );
      }
    }

    // Filter by part number and part description
    if ( partNum != null && !partNum.isEmpty() ) {
      obj.likeClause( "Part.num", partNum );
    }
    if ( partDescription != null && !partDescription.isEmpty() ) {
      obj.likeClause( "Part.description", partDescription );
    }

    // Type 0 and the text All both list every pick type; other numbers and names match exactly.
    if ( pickType != null && pickType.length() > 0 ) {
      try {
        int pickTypeID = Integer.parseInt( pickType );
        if ( pickTypeID == 0 ) {
          obj.inClause( "Pick.typeID", PickTypeConst.getAll() );
        } else {
          obj.andFilter( "Pick.typeID", pickTypeID );
        }

      } catch ( NumberFormatException ex ) {
        if ( pickType.equals( "All" ) ) {
          obj.inClause( "Pick.typeID", PickTypeConst.getAll() );
        } else {
          obj.andFilter( "PickType.name", pickType );
        }
      }
    }

    // Status 0, 5 and 7 stand for groups of statuses, and the texts All, All Open and In Progress
    // do the same; any other number filters on the status ID, any other text on the status name.
    if ( pickStatus != null && pickStatus.length() > 0 ) {
      try {
        int pickStatusID = Integer.parseInt( pickStatus );

        switch ( pickStatusID ) {
          case 0: // all
            obj.inClause( "Pick.statusID", PickStatusConst.getAll() );
            break;
          case 5: // all open
            obj.inClause( "Pick.statusID", PickStatusConst.getAllOpen() );
            break;
          case 7: // in progress
            obj.inClause( "Pick.statusID", PickStatusConst.getInProgress() );
            break;
          default:
            obj.andFilter( "Pick.statusID", pickStatusID );
            break;
        }

      } catch ( NumberFormatException ex ) {
        if ( pickStatus.equals( "All" ) ) {
          obj.inClause( "Pick.statusID", PickStatusConst.getAll() );
        } else if ( pickStatus.equals( "All Open" ) ) {
          obj.inClause( "Pick.statusID", PickStatusConst.getAllOpen() );
        } else if ( pickStatus.equals( "In Progress" ) ) {
          obj.inClause( "Pick.statusID", PickStatusConst.getInProgress() );
        } else {
          obj.andFilter( "PickStatus.name", pickStatus );
        }
      }
    }

    // Priority 0 and the text All list every priority; other values match exactly by ID or name.
    if ( priority != null && priority.length() > 0 ) {
      try {
        int priorityID = Integer.parseInt( priority );
        if ( priorityID == 0 ) {
          obj.inClause( "Pick.priority", PriorityConst.getAll() );
        } else {
          obj.andFilter( "Pick.priority", priorityID );
        }

      } catch ( NumberFormatException ex ) {
        if ( priority.equals( "All" ) ) {
          obj.inClause( "Pick.priority", PriorityConst.getAll() );
        } else {
          obj.andFilter( "Priority.name", priority );
        }
      }
    }

    if ( locGroupName != null && locGroupName.length() > 0 ) {
      try {
        int locGroupNameID = Integer.parseInt( locGroupName );

        if ( locGroupNameID > 0 ) {
          obj.andFilter( "Pick.locationGroupID", locGroupNameID );
        }

      } catch ( NumberFormatException ex ) {
        obj.addInnerJoinAlias( "LocationGroup", "MainLGTable", "Pick.locationGroupID" );
        obj.likeClause( "MainLGTable.name", locGroupName );
      }
    }

    // A missing bound is replaced by one far in the past or future. Calendar months count from 0,
    // so MONTH 1 is February, and the time of day comes from the current clock. Both bounds become
    // quoted 'yyyy-MM-dd HH:mm:ss' literals, because '' in a SimpleDateFormat pattern prints one
    // quote.
    if ( startDate != null || endDate != null ) {
      if ( startDate == null ) {
        Calendar calTemp = Calendar.getInstance();
        calTemp.set( Calendar.YEAR, 1900 );
        calTemp.set( Calendar.MONTH, 1 );
        calTemp.set( Calendar.DATE, 1 );
        startDate = calTemp.getTime();
      }

      if ( endDate == null ) {
        Calendar calTemp = Calendar.getInstance();
        calTemp.set( Calendar.YEAR, 2900 );
        calTemp.set( Calendar.MONTH, 1 );
        calTemp.set( Calendar.DATE, 1 );
        endDate = calTemp.getTime();
      }
      String sDate = new SimpleDateFormat( "''yyyy-MM-dd HH:mm:ss''" ).format( startDate );
      String eDate = new SimpleDateFormat( "''yyyy-MM-dd HH:mm:ss''" ).format( endDate );

      obj.andFilter( "(Pick.dateScheduled BETWEEN " + sDate + " AND " + eDate + ")", false );
    }

    // A numeric user filter matches the user ID exactly; text is matched against the user name.
    if ( user != null && user.length() > 0 ) {
      try {
        int userID = Integer.parseInt( user );
        obj.andFilter( "Pick.userID", userID );

      } catch ( NumberFormatException ex ) {
        obj.likeClause( "SysUser.userName", user );
      }
    }

    // Whenever the session has location groups, the results are limited to picks in those groups.
    Object[] locGrpIDs = this.getLocGrpIDs();
    if ( locGrpIDs != null && locGrpIDs.length > 0 ) {
      obj.orFilter( "Pick.locationGroupID", locGrpIDs );
    }

    // Keeps picks with at least one non-BTO item in ENTERED, ENTERED_NEW, SHORT, STARTED or
    // COMMITTED whose part has stock left after commitments, or whose part is not an inventory
    // part. Only when the user has location groups are tags limited to pickable locations, either
    // in any of the user's groups or in the pick's own group depending on the multi-group
    // property.
    if ( fulfillable ) {
      // Sum the quantity to take care of multiple tags in the same location
      SelectHelper subHelper = new SelectHelper( this.getDBManager(), "PickItem" );

      subHelper.addInnerJoin( "Part", new String[]{"ID"}, new String[]{"PickItem.partID"} );
      subHelper.addLeftJoin( "Tag", new String[]{"partID"}, new String[]{"PickItem.partID"} );
      subHelper.addLeftJoin( "Location", new String[]{"ID"}, new String[]{"Tag.locationID"} );

      if ( locGrpIDs != null && locGrpIDs.length > 0 ) {
        // condition for multiple pick location groups
        if ( Boolean.parseBoolean( System.getProperty( PROPERTY_ALLOW_MULTI_LOCATION_GROUP_PICKING, "false" ) ) ) {
          subHelper.andFilter( "(( Location.pickable = 1 AND Location.locationGroupID IN (" + getLocGrpIDString() + ")) OR " + "Part.typeID" + " <> " + PartTypeConst.INVENTORY.getId() + ")", false );

        } else {
          subHelper.andFilter( "(( Location.pickable = 1 AND Location.locationGroupID = Pick.locationGroupID) OR " + "Part.typeID" + " <> " + PartTypeConst.INVENTORY.getId() + ")", false );

        }
      }

      subHelper.addColumn( "PickItem.pickID" );
      subHelper.andFilter( "PickItem.typeID", PickItemTypeConst.BTO.getId(),
              " <> " ); // exclude BTO items on fulfillable pick
      subHelper.orFilter( "PickItem.statusID", new Object[]{
                PickItemStatusConst.ENTERED.getId(),
                PickItemStatusConst.ENTERED_NEW.getId(),
                PickItemStatusConst.SHORT.getId(),
                PickItemStatusConst.STARTED.getId(),
                PickItemStatusConst.COMMITTED.getId()} );
      subHelper.addGroupBy( "PickItem.ID" );
      subHelper.addGroupBy( "PickItem.qty" );
      subHelper.addGroupBy( "PickItem.pickID" );
      subHelper.addGroupBy( "Part.typeID" );
      // SUM runs over all matching tags of the item's part. Example: tags with 5 on hand and 5
      // committed plus 3 on hand and 1 committed sum to 2, so the item counts and its pick is
      // kept.
      subHelper.andFilter( "(0 < SUM( Tag.qty - Tag.qtyCommitted) OR " + "Part.typeID" + " <> " + PartTypeConst.INVENTORY.getId() + ")", true );

      obj.inClause( "Pick.ID", new String[]{subHelper.toString()}, false );
    }

    // Keeps a pick when the number of its non-BTO items in ENTERED, ENTERED_NEW, SHORT or HOLD
    // whose part has enough available stock equals the number of its items in ENTERED, ENTERED_NEW
    // or SHORT. Example: two entered items of one part asking 3 and 2 against 4 available give a
    // part total of 5, so neither counts, 0 differs from 2, and the pick is dropped.
    if ( fulfillableEntirely ) {

      SelectHelper subHelper = new SelectHelper( getDBManager(), "Pick", true );
      subHelper.addColumn( "Pick.ID" );

      SelectHelper subHelper1 = new SelectHelper( getDBManager(), "PickItem", false );
      subHelper1.addInnerJoin( "Part", new String[]{"ID"}, new String[]{"PickItem.partID"} );
      subHelper1.addColumn( "COUNT(DISTINCT PickItem.ID)" );
      subHelper1.orFilter( "PickItem.statusID", new Object[]{
                PickItemStatusConst.ENTERED.getId(), // include ENTERED items
                PickItemStatusConst.ENTERED_NEW.getId(),
                PickItemStatusConst.SHORT.getId(),
                PickItemStatusConst.HOLD.getId()} );
      subHelper1.andFilter( "PickItem.typeID", PickItemTypeConst.BTO.getId(),
              " <> " ); // exclude BTO items on fully fulfillable pick
      subHelper1.andFilter( "PickItem.pickID", "Pick.ID", false, false );
      subHelper1.andFilter( "(TagQty.qty >= PickItemQty.qty OR " + "Part.typeID" + " <> " + PartTypeConst.INVENTORY.getId() + ")", false );

      SelectHelper subHelper1a = new SelectHelper( getDBManager(), "PickItem", false );
      subHelper1a.addInnerJoin( "Part", "ID", "PickItem.partID" );
      subHelper1a.addLeftJoin( "UOMConversion", new String[]{"toUomID", "fromUomID"},
              new String[]{"Part.uomID", "PickItem.UOMID"} );
      subHelper1a.andFilter( "PickItem.pickID", "Pick.ID", false, false );
      subHelper1a.addAlias( "PickItem.partID", "partID", true );
      // Totals the pick's quantity per part in the part's UOM, converting with multiply / factor
      // when a conversion row exists and taking the quantity as is otherwise. Example: 2 in a UOM
      // with multiply 12 and factor 1 adds 24.
      subHelper1a.addAlias( "COALESCE(SUM(CASE WHEN PickItem.UOMID <> Part.uomID AND UOMConversion.ID > 0 THEN (PickItem.qty) * UOMConversion.multiply / UOMConversion.factor ELSE PickItem.qty END),0)", "qty" );
      subHelper1.addLeftJoinAlias( "(" + subHelper1a.toString() + ")", "PickItemQty", "partID", "PickItem.partID" );

      // Totals available stock (on hand minus committed) per part across tags, limited to the
      // user's groups or the pick's own group in the same way as the fulfillable filter.
      SelectHelper subHelper1b = new SelectHelper( getDBManager(), "Tag", false );
      subHelper1b.addInnerJoin( "Location", "ID", "Tag.locationID" );
      if ( locGrpIDs != null
              && locGrpIDs.length > 0 ) {
        // condition for multiple pick location groups
        if ( Boolean.parseBoolean( System.getProperty( PROPERTY_ALLOW_MULTI_LOCATION_GROUP_PICKING, "false" ) ) ) {
          subHelper1b.orFilter( "Location.locationGroupID", locGrpIDs );

        } else {
          subHelper1b.andFilter( "Location.locationGroupID", "Pick.locationGroupID", false );

        }
      }

      subHelper1b.addAlias( "Tag.partID", "partID", true );
      subHelper1b.addAlias( "SUM(Tag.qty - Tag.qtyCommitted)", "qty" );
      subHelper1.addLeftJoinAlias( "(" + subHelper1b.toString() + ")", "TagQty", "partID", "PickItem.partID" );

      SelectHelper subHelper2 = new SelectHelper( getDBManager(), "PickItem" );
      subHelper2.addColumn( "COUNT(PickItem.ID)" );
      subHelper2.orFilter( "PickItem.statusID", new Object[]{
                PickItemStatusConst.ENTERED.getId(), // include ENTERED items
                PickItemStatusConst.ENTERED_NEW.getId(),
                PickItemStatusConst.SHORT.getId()
              } );
      subHelper2.andFilter( "PickItem.pickID", "Pick.ID", false, false );

      subHelper.andFilter( "(" + subHelper1.toString() + ") = (" + subHelper2.toString() + ")", false );

      obj.inClause( "Pick.ID", new String[]{subHelper.toString()}, false );
    }

    // A sort text is used only if it holds nothing but word characters, dots, commas and spaces,
    // e.g. "Pick.num, PickStatus"; anything else sorts by scheduled date.
    if ( sortBy != null && sortBy.trim().length() > 0 && sortBy.matches( "[\\w.,\\s]+" ) ) {
      obj.orderBy( sortBy );
    } else {
      obj.orderBy( "Pick.dateScheduled", false ); // order by date scheduled
    }

    // count is the number of distinct pick numbers in the whole result, which the caller reports
    // as the full count. The page is chosen by row position: a pick is kept when the row where its
    // number first appears falls within [startRecord, startRecord + recordCount), and later rows
    // of a kept pick only append their order data. Example: rows A, B, B with start 0 and count 2
    // keep A and B, and the third row adds B's second order.
    ArrayList<PickSearch> list = new ArrayList();
    int count = 0;
    TreeMap<String, PickSearch> tempMap = new TreeMap(); // keyed and sorted by pick number

    ResultSet rs = obj.runSelect();
    int i = 0; // row counter used for paging
    while ( rs.next() ) {
      String rsPickNum = rs.getString( "PickNum" );
      String rsOrderType = rs.getString( "OrderType" );
      int rsOrderTypeID = rs.getInt( "OrderTypeID" );
      String rsOrderNum = rs.getString( rsOrderType + "OrderNum" );
      String rsOrderValue = rs.getString( rsOrderType + "OrderValue" );
      String rsOrderCarrier = ""; // work orders have no carrier column
      if ( rsOrderTypeID != 30 ) {
        rsOrderCarrier = rs.getString( rsOrderType + "OrderCarrier" );
      }

      if ( tempMap.containsKey( rsPickNum ) ) {
        PickSearch pick = tempMap.get( rsPickNum );

        // Each further item adds its order, e.g. a pick on sales order 100 and purchase order 7
        // shows "SO100, PO7" as its order number, with values and carriers listed the same way.
        pick.setOrderNum( pick.getOrderNum() + ", " + rsOrderType + rsOrderNum );
        pick.setOrderValue( pick.getOrderValue() + ", " + rsOrderValue );
        pick.setCarrier( pick.getCarrier() + ", " + rsOrderCarrier );

        tempMap.put( rsPickNum, pick );

      } else {
        count++;
        if ( i >= startRecord && i < startRecord + recordCount ) {
          int rsPickID = rs.getInt( "PickID" );
          String rsPickStatus = rs.getString( "PickStatus" );
          String rsPriority = rs.getString( "Priority" );
          Date rsDateScheduled = rs.getDate( "DateScheduled" );

          PickSearch pick = new PickSearchImpl();
          pick.setId( rsPickID );
          pick.setPickNum( rsPickNum );
          pick.setPickStatus( rsPickStatus );
          pick.setPriority( rsPriority );
          pick.setDateScheduled( rsDateScheduled );
          pick.setOrderNum( rsOrderType + rsOrderNum );
          pick.setOrderValue( rsOrderValue );
          pick.setCarrier( rsOrderCarrier );

          tempMap.put( rsPickNum, pick );
        }
      }
      i++;
    }
    rs.close(); // close resultset
    // The returned list follows the TreeMap's pick number order, not the SQL sort, and compares
    // numbers as text, so P10 sorts before P9.
    list.addAll( tempMap.values() ); // place list items

    return new SearchResults( count, list );
  }  // end getPickSearchList
	
	/**
	 * Mutable boolean holder, so manipulatePickItem can pass a short-or-hold result back to
	 * savePickv1 through its argument.
	 */
	private class MyBoolean
	{
		private boolean value = false; 
		public MyBoolean() { }
		public MyBoolean(boolean b)
		{
			value = b;
		}
		
		public boolean getValue() { return value; }
		
		public void setValue(boolean b) { value = b; }
		public void setValue(MyBoolean b) { value = b.getValue(); }
	}
	
	/**
	 * Returns one LocationInfo per pickable, active location holding tags of the part, each with
	 * its tags and the ID of its location tag. Without an ObjectManager one is created. Rows come
	 * sorted by group name, location name and tag number, and locations keep that first-seen
	 * order.
	 */
	public ArrayList<LocationInfo> getLocationList(int partID, Object[] locGrpIDs, ArrayList<Integer> tagIDs,  int locationID, ObjectManager om) throws SQLException, SapiException{
		if(om == null)
		{
			om = SapiFactory.createSapiCreator(this).createObjectManager();
		}
		
		SelectHelper helper = new SelectHelper(this.getDBManager(), "Location");
		    	
		helper.addInnerJoin("LocationGroup", "ID", "Location.locationGroupID");
		helper.addInnerJoin("Tag", "locationID", "Location.ID"); 
		
		helper.addAlias("Location.ID", "LocationID");
		helper.addAlias("Location.name", "LocationName");
		helper.addAlias("Location.sortOrder", "LocationSortOrder");
		helper.addAlias("LocationGroup.ID", "LGID");
		helper.addAlias("LocationGroup.name", "LGName");
		helper.addAlias("Tag.ID", "TagID");
		helper.addAlias("Tag.dateCreated", "TagDateCreated");
		
		helper.andFilter("Tag.partID", partID);
        helper.andFilter("Location.pickable", 1);
        helper.andFilter("Location.activeFlag", 1);
        
        // committed tags stay listed even when nothing is left available on them
        if ((tagIDs != null) && !tagIDs.isEmpty())
        {
	        StringBuilder committedTagIDs = new StringBuilder();
	        for (int i = 0; i < tagIDs.size(); i++)
	        {
	        	if (i > 0)
	        	{
	        		committedTagIDs.append(",");
	        	}
	        	committedTagIDs.append(tagIDs.get(i));
	        }
        	// A tag qualifies when it has quantity left after commitments, or when it is one of
        	// the tags the caller's committed items already use, so a fully committed tag still
        	// shows. Example: tag IDs [4, 9] give Tag.ID IN (4,9).
        	helper.andFilter("(((Tag.qty - Tag.qtyCommitted) > 0) OR (Tag.ID IN (" + committedTagIDs.toString() + ")))", false);
        }
        else
        {
        	helper.andFilter("((Tag.qty - Tag.qtyCommitted) > 0)", false);
        }
        
        // A positive location ID narrows the list to that one location; a null or empty group list
        // puts no group limit on it.
        if(locationID > 0){
        	helper.andFilter("Location.ID", locationID);
        }
        if(!(locGrpIDs == null || locGrpIDs.length <= 0)){
        	helper.orFilter("LocationGroup.ID", locGrpIDs);
        }
        helper.orderBy(new String[]{"LocationGroup.name", "Location.name", "Tag.num"});
        
        
        ArrayList<LocationInfo> locations = new ArrayList<LocationInfo>();
        
        // Tags grouped by "locationID-locationGroupID"
        HashMap<String, ArrayList<Tag>> tags = new HashMap<String, ArrayList<Tag>>();

        ResultSet resultSet = helper.runSelect();
        while(resultSet.next()){

        	int locID = resultSet.getInt("LocationID");
        	String locName = resultSet.getString("LocationName");
        	int locSortOrder = resultSet.getInt("LocationSortOrder");

        	int lgID = resultSet.getInt("LGID");
        	String lgName = resultSet.getString("LGName");
        	
        	int tagID = resultSet.getInt("TagID");
        	// Each row loads its Tag object through the ObjectManager, one call per tag.
        	Tag tag = om.getTag(tagID);
    		ArrayList<Tag> tagRowDataList;
        	// Tags are bucketed by "locationID-groupID", e.g. "5-2", and the first row of a bucket
        	// also creates its LocationInfo. Example: tags T1 and T2 at location 5 and T3 at
        	// location 6 give two entries, the first holding [T1, T2].
        	if(tags.containsKey(locID + "-" + lgID)){
        		tagRowDataList = tags.get(locID + "-" + lgID);
        	}else{
        		TagRecord tagRec = tagManager.findLocationTag(locID);
        		LocationInfo data = FBObjectFactory.createLocationInfo();
        		data.setLocationID(locID);
        		data.setLocationName(locName);
        		data.setSortOrder(locSortOrder);
        		data.setLocationGroupID(lgID);
        		data.setLocationGroupName(lgName);
        		data.setTagID(tagRec.getID());
        		
        		locations.add(data);
        		tagRowDataList = new ArrayList<Tag>();
        	}
        	
        	tagRowDataList.add(tag);
        	
        	tags.put(locID + "-" + lgID, tagRowDataList);
        }
        resultSet.close();
        
        ArrayList<LocationInfo> returnList = new ArrayList<LocationInfo>();
        // Every LocationInfo was created together with its bucket, so each one gets its tag list
        // here.
        for(LocationInfo data : locations){
        	if(tags.containsKey(data.getLocationID() + "-" + data.getLocationGroupID())){
        		data.setTagList(tags.get(data.getLocationID() + "-" + data.getLocationGroupID()));
        	}
        	returnList.add(data);
        }
        
        return returnList;
	}
	
	public HashMap<String, ArrayList<LocationInfo>> getLocationList(ArrayList<PickItem> pickItems, Object[] locGrpIDs, int pickType, ObjectManager om){
		return getLocationList(pickItems, locGrpIDs, pickType, om, false);
	}

	/**
	 * Builds a map from part number to location list for the inventory parts of the given items. A
	 * first pass gathers, per part, the tags of COMMITTED items so those tags stay listed even
	 * when nothing is left available on them.
	 */
	public HashMap<String, ArrayList<LocationInfo>> getLocationList(ArrayList<PickItem> pickItems, Object[] locGrpIDs, int pickType, ObjectManager om, boolean includeFinished){
		HashMap<String, ArrayList<LocationInfo>> map = new HashMap<String, ArrayList<LocationInfo>>();
		
		HashMap<Integer, ArrayList<Integer>> partTags = new HashMap<Integer, ArrayList<Integer>>();
		for(PickItem pickItem : pickItems){
			int partID = pickItem.getPart().getID();
			if(pickItem.getStatus() == PickItemStatusConst.COMMITTED){
				if(!partTags.containsKey(partID)){
					partTags.put(partID, new ArrayList<Integer>());
				}
				
				partTags.get(partID).add(pickItem.getTag().getTagID());
			}
		}
		
		for(PickItem pickItem : pickItems){
			
			try{
				int locationID = -1;
				// For pick type 20 the list is narrowed to the location of the item's current tag.
				if(pickType == 20){
					locationID = pickItem.getTag().getLocationID();
				}
				
				if(!includeFinished && (pickItem.getStatus().isFinished()))
				{
					continue; // skip over the locationInfo call for a somewhat better performance
				}
				else
				{
					// Only the first item of a part number fills the map, unless its list came
					// back empty; later items of that part reuse it, including the first item's
					// location limit. Parts that are not inventory parts get no entry.
					if( ((map.get(pickItem.getPart().getNum()) == null) || (map.get(pickItem.getPart().getNum()).size()==0)) &&
						(pickItem.getPart().getType() == PartTypeConst.INVENTORY ))
					{
						ArrayList<Integer> tagIDs = partTags.get(pickItem.getPart().getID());
						
						ArrayList<LocationInfo> temp = getLocationList(pickItem.getPart().getID(), locGrpIDs, tagIDs, locationID, om);
						map.put(pickItem.getPart().getNum(), temp);
					}
				}
			}catch(FBORuntimeException e){
				// A failure for one item is printed and skipped, leaving that part out of the map
				// while the rest are still listed.
				e.printStackTrace();
			}catch(SQLException e){
				e.printStackTrace();
			}catch(SapiException e) {
				e.printStackTrace();
			}
			
		}
		return map;
	}
	
	public HashMap<String, ArrayList<LocationInfo>> getPickLocations(com.dortevia.fbo.picking.Pick pick, ObjectManager om){
		try{
			HashMap<String, ArrayList<LocationInfo>> pickLocations = null;
			// Boolean.getBoolean reads the JVM system property of that name and is true only for
			// the text true in any case. With it, tags from any of the user's groups are listed;
			// otherwise only from the pick's own location group. A runtime failure returns an
			// empty map.
			if(Boolean.getBoolean(PROPERTY_ALLOW_MULTI_LOCATION_GROUP_PICKING)){
				pickLocations = this.getLocationList(pick.getItemsList(), this.getLocGrpIDs(), pick.getTypeID(), om);
			}else{
				pickLocations = this.getLocationList(pick.getItemsList(), new Object[]{pick.getLocationGroupID()}, pick.getTypeID(), om);
			}
			return pickLocations;
		}catch(FBORuntimeException e){
			e.printStackTrace();
		}
		
		return new HashMap<String, ArrayList<LocationInfo>>();
	}

	// Maps each picked part number to its default locations (location group ID -> location ID)
    public HashMap<String, java.util.HashMap<Integer, Integer>> getDefaultLocationList(com.dortevia.fbo.picking.Pick pick){
        
    	try
    	{
			// Keyed by part number, each value maps a location group ID to the part's default
			// location there; for two rows in one group the later one wins. Any SQL or runtime
			// failure drops the whole result and returns an empty map.
			HashMap<String, java.util.HashMap<Integer, Integer>> rtnHash = new HashMap<String, java.util.HashMap<Integer, Integer>>();
			ArrayList<PickItem> items = pick.getItemsList();
			for (PickItem pickItem : items) {
				Part part = pickItem.getPart();
				ArrayList<DefaultLocationRecord> defaultLocList = new ArrayList<DefaultLocationRecord>(defaultLocationManager.findByPartID(part.getID()));
				
				java.util.HashMap<Integer, Integer> tempThing = new java.util.HashMap<Integer, Integer>();
				for (DefaultLocationRecord dlRec : defaultLocList) {
					tempThing.put(dlRec.getLocationGroupID(),dlRec.getLocationID());
				}
				rtnHash.put(part.getNum(), tempThing);
			}
			return rtnHash;
		} catch (FBORuntimeException e) {
			
			e.printStackTrace();
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
		return new java.util.HashMap<String, java.util.HashMap<Integer, Integer>>();
    }
    
	
	public com.dortevia.fbo.picking.Pick getPick(int pickID) throws FBOException, SapiException, SQLException
    {
    	ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
		com.dortevia.fbo.picking.Pick pick = om.getPick(pickID);
		// Loads the pick and its locations with one ObjectManager, then lets the private getPick
		// recalculate shorts and save when needed.
		return getPick(pick, getPickLocations(pick, om));
    }

	public com.dortevia.fbo.picking.Pick getPick(String pickNum) throws FBOException, SapiException, SQLException
    {
    	ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
		com.dortevia.fbo.picking.Pick pick = om.getPick(pickNum);
		// Same as the ID lookup, keyed by pick number.
		return getPick(pick, getPickLocations(pick, om));
    }

    private com.dortevia.fbo.picking.Pick getPick(com.dortevia.fbo.picking.Pick pick, HashMap<String, ArrayList<LocationInfo>> pickLocations) throws FBOException, SapiException, SQLException
    {
		// Saves and reloads only when the recalculation changed an item status. Nothing is
		// committed here; callers such as saveMassPicks commit later.
		String orgKey = this.getPickItemStatusKey(pick);
		PickItemAssignment.updateShort(pick, pickLocations);
		String newKey = this.getPickItemStatusKey(pick);
		// save and reload only when an item status was changed
		if(!orgKey.equals(newKey)){
			this.savePickv1(pick);
        	ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
			pick = om.getPick(pick.getPickID());
		}
		
		return pick;
    }

    private String getPickItemStatusKey(com.dortevia.fbo.picking.Pick pick){
    	StringBuilder rtn = new StringBuilder();
    	
    	ArrayList<PickItem> items = pick.getItemsList();
    	// Sorts the item list with the PickItemAssignment comparator first, so the key reflects
    	// items in a fixed order rather than the order they arrived in. Example: items 7 at status
    	// 10 and 9 at status 30 give "7:10::9:30::".
    	Collections.sort(items, new PickItemAssignment());
    	
    	for(PickItem item : items){
    		rtn.append(item.getPickItemID()).append(":").append(item.getStatusID()).append("::");
    	}
    	
    	return rtn.toString();
    }
    
    public void savePickv1(com.dortevia.fbo.picking.Pick pick) throws FBOException
    {
    	try
    	{
        	// Optimistic check: the stored last-modified time must equal the client copy's to the
        	// millisecond. A missing record gives 5101 with advice to reload, a changed one gives
        	// 5106. updatePickStatus stamps a new time on every save, so any save by another user
        	// after this pick was loaded makes it stale.
        	PickRecord pickRec = pickManager.findByID(pick.getPickID());
        	
        	// Can't save a pick that has already been deleted
        	if (pickRec == null)
        	{
        		throw new FBOException(5101, FbiMsgUtil.formatMessage(5101, pick.getPickNum()) + "\n" + 
        					        				   "Refresh your list of picks and reload this Pick." + "\n" + 
        					        				   "This Pick may have been grouped or split by another" + "\n" + 
        					        				   "user and may have a different Pick number.");
        	}
        	else if (pickRec.getDateLastModified().getTime() != pick.getDateLastModified().getTime())
        	{
        		throw new FBOException(5106);
        	}

        	int orderTypeID;
        	int orderID;
        	HashMap<String, Object[]> orders = new HashMap<String, Object[]>(); // value is an array of size 2: index 0 = orderTypeID, index 1 = orderID
        	MyBoolean hasShortOrHold = new MyBoolean(false); 
        	PickItemRecord itemRec = null;
        	// Filled by finishPickItem with the record IDs of finished items that go to shipping.
        	ArrayList<Integer> itemsToShip = new ArrayList<Integer>();
            ArrayList<PickItemRecord> oldPickItems = null;
            Iterator cycler;
            
        	// Header fields come from the client; the user becomes whoever is saving.
        	pickRec.setDateScheduled(pick.getDateScheduled());
            pickRec.setNum(pick.getPickNum());
            pickRec.setPriority(pick.getPriorityID());
            pickRec.setLocationGroupID(pick.getLocationGroupID());
            pickRec.setTypeID(pick.getTypeID());
            pickRec.setDateStarted(pick.getDateStarted());
            pickRec.setDateFinished(pick.getDateFinished());
            pickRec.setUserID(getUserID());
            
            // Crossing into status 20 or above replaces the client's start date with now. Example:
            // stored 10 and client 30 stamps the start.
            if (pickRec.getStatusID() < 20 && pick.getStatusID() >= 20)
            {
            	//Mark the date started.
            	pickRec.setDateStarted(Calendar.getInstance().getTime());
            }
            
            // Crossing into 40 or above stamps the finish date and marks every finishable client
            // item FINISHED before the items are synced, so the loops below finish them.
            if (pickRec.getStatusID() < 40 && pick.getStatusID() >= 40)
            {
            	// mark the date we finished the pick AND the items.
            	pickRec.setDateFinished(Calendar.getInstance().getTime());
            	
            	// update the status of all finishable pick items to finished
            	cycler = pick.getItemsList().iterator();
            	while(cycler.hasNext()){
            		PickItem item = (PickItem)cycler.next();
            		if(item.isFinishable()){
            			item.setStatus(PickItemStatusConst.FINISHED);
            		}
            	}
            }
            
            // Get a list of all of the pick items from the database 
        	oldPickItems = pickItemManager.findAllByPickID(pick.getPickID());
        	
        	ArrayList<PickItem> finishItemList = new ArrayList<PickItem>();
			// One ObjectManager serves every item of this save.
			ObjectManager objectManager = SapiFactory.createSapiCreator(PickModule.this).createObjectManager();
        	cycler = pick.getItemsList().iterator();
        	while(cycler.hasNext())
        	{
        		PickItem item = (PickItem)cycler.next();
        		// Writes each client item into its record, committing inventory and updating the
        		// order line as its status requires.
        		finishItemList = this.manipulatePickItem(item, oldPickItems, orders, hasShortOrHold, pickRec, objectManager);
        	}
        	
        	cycler = oldPickItems.iterator();
        	while(cycler.hasNext())
        	{
        		itemRec = (PickItemRecord)(cycler.next());
        		// A dropped item's committed stock is released and its tracking removed before the
        		// record is deleted, so the tag's committed quantity no longer counts it.
        		if (itemRec.getStatusID() == PickItemStatusConst.COMMITTED.getId())
        		{
        			TrackingUtil.deleteAssocTrackingInfo(PickItemRecord.RECORD_TYPE, itemRec.getID(), this); // delete tracking info so we get the prompt again and enter correct info
        			inventoryModule.uncommitInventory((itemRec.getTagID()), itemRec.getQty(), itemRec.getUOMID(), PickItemRecord.RECORD_TYPE, itemRec.getID());
        		}
        		delete(itemRec);
        	}
            cycler = pick.getItemsList().iterator();
            while (cycler.hasNext())
            {
            	PickItem pickItem = (PickItem)(cycler.next());
            	itemRec = pickItemManager.findByID(pickItem.getPickItemID());
            	// manipulatePickItem stores a newly finished item as COMMITTED, so its record is
            	// still below FINISHED here and this step does the finishing, moving stock and
            	// updating the order line. A record already at FINISHED is left alone.
            	if(pickItem.getStatus() == PickItemStatusConst.FINISHED && (itemRec == null|| itemRec.getStatusID() < PickItemStatusConst.FINISHED.getId())){
                	this.finishPickItem(pickItem,itemRec,itemsToShip,pickRec, finishItemList, objectManager);
            	}
            }
            // Provisional: after the save, updatePickStatus recomputes the status from the stored
            // items and overwrites this value.
            pickRec.setStatusID(pick.getStatusID());
            
            // Finished items of a type 10 pick go to shipping in one call.
            if (pickRec.getTypeID() == 10 && itemsToShip.size() > 0)
            {
                shipModule.pickToShip(pickRec, itemsToShip);
            }
            
            // Save the Pick now that it's been updated and items synced.
            save(pickRec);
            
            this.updatePickStatus(pickRec.getID());
            
            // update the status of each order touched by the pick
            cycler = orders.values().iterator();
            while (cycler.hasNext())
            {
            	Object[] order = (Object[])(cycler.next());
            	orderTypeID = (Integer)order[0];
            	orderID = (Integer)order[1];
            	
            	// Each order touched by the pick gets its status updated; type 30 has none, and an
            	// unknown type fails with 5103 naming the pick.
            	switch(orderTypeID)
            	{
            		case 10:
            			poModule.updateStatus(orderID);
            			break;
            		case 20:
            			soModule.updateStatus(orderID);
            			break;
            		case 30:
            			break;
            		case 40:
            			toModule.updateStatus(orderID);
            			break;
            		default:
            			throw new FBOException(5103, FbiMsgUtil.formatMessage(5103, pickRec.getNum()));
            	}
            }
    	}
    	catch(FBOException e)
    	{
    		// FBOExceptions pass through unchanged; SQL, invalid-type and other failures become
    		// 5102 with the original message appended, and a SapiException keeps its own status
    		// code.
    		e.printStackTrace();
    		throw(e);
    	}
    	catch(SQLException e)
    	{
    		e.printStackTrace();
    		throw new FBOException(5102, FbiMsgUtil.getMessageString(5102) + "\n" + e.getMessage(), e);
    	}
    	catch(InvalidTypeException e)
    	{
    		e.printStackTrace();
    		throw new FBOException(5102, FbiMsgUtil.getMessageString(5102) + "\n" + e.getMessage(), e);
    	}
    	catch(SapiException e) {
    		e.printStackTrace();
    		throw new FBOException(e.getStatusCode(), e.getMessage(), e);
    	}catch (Exception e) 
		{
			e.printStackTrace();
    		throw new FBOException(5102, FbiMsgUtil.getMessageString(5102) + "\n" + e.getMessage(), e);
		}
    }
	
	/**
	 * This method contains the majority of the business
	 * logic that specifies how PickItems should be converted to
	 * PickItemRecords upon saving an Order (PO/SO/TO). The pick
	 * item is basically just a temporary placeholder for storing
	 * info about pending picking transactions, such as what is
	 * being picked, from where, and to where. The pick item record
	 * maintains this same info and saves it with the Pick record.
	 *
	 * @param	item				(PickItem) The PickItem that needs
	 * 								to be saved as a PickItemRecord
	 * @param	oldPickItems		(ArrayList<PickItemRecord>) A list
	 * 								of existing pick item records; the
	 * 								record matching the item is removed
	 * 								from it
	 * @param	orders				(HashMap<String, Object[]>) Contains
	 * 								info on Orders being saved, including
	 * 								the order type and order ID
	 * @param	hasShortOrHold		(MyBoolean) Set to true if the item has
	 * 								a status of Short, Hold or Entered
	 * @param	pickRec				(PickRecord) The pick record associated
	 * 								with the pick item
	 * @param	objectManager		(ObjectManager) The object manager for
	 * 								fetching data
	 *
	 * @return	(ArrayList<PickItem>) A list of PickItems to be finished
	 *
	 * @throws	Exception
	 */
	private ArrayList<PickItem> manipulatePickItem(PickItem item, ArrayList<PickItemRecord> oldPickItems,
		  HashMap<String, Object[]> orders, MyBoolean hasShortOrHold, PickRecord pickRec, ObjectManager objectManager) throws Exception {

		int destTagID;
		// A null ObjectManager gets a new one, so the method also works when called without one.
		if (objectManager == null) {
			objectManager = SapiFactory.createSapiCreator(this).createObjectManager();
		}

		ArrayList<PickItem> finishItemList = new ArrayList<PickItem>();

		// An item without a stored record (no ID, or a record with ID 0) gets a fresh record with
		// defaults and the item's pick item type.
		PickItemRecord itemRec = pickItemManager.findByID(item.getPickItemID());

		// Copy tracking here because we'll lose it later
		Tracking trackToSave = item.getTracking();

		// Check to see if we've been picking from the dest tag
		boolean moveTag = false;
		Tag tag = null;

		// Removing the matched record from oldPickItems keeps savePickv1 from deleting it
		// afterwards.
		if((itemRec != null) && (itemRec.getID() != 0))
			oldPickItems.remove(itemRec);

		else {
			itemRec = pickItemManager.getNewRecord();
			itemRec.setDefaultValues();
			itemRec.setTypeID(item.getPickItemType().getId());
		}

		// Add order type and ID to our list if it doesn't already exist there
		if(!orders.containsKey((item.getOrderType() + item.getOrderID())))
			orders.put((item.getOrderType() + item.getOrderID()), new Object[] {item.getOrderTypeID(), item.getOrderID()});

		// SHORT, HOLD and entered items only set the flag and skip the access check.
		if ((item.getStatus() == PickItemStatusConst.SHORT) ||
			(item.getStatus() == PickItemStatusConst.HOLD) ||
			(item.getStatus().isEntered()))
		{
			MyBoolean trueValue = new MyBoolean(true);
			hasShortOrHold.setValue(trueValue);
		}
		else if ((item.getStatus() == PickItemStatusConst.FINISHED) &&
			(itemRec.getStatusID() >= PickItemStatusConst.FINISHED.getId()))
		{
			// Items that are already finished skip the location group access checks
		}
		else
		{
			// Both the source and destination location groups must be accessible to the user.
			// Otherwise error 2702 is thrown with the group name. A started item has no tag yet:
			// its source is the location it will be picked from.
			Location source = item.getTag() != null ? item.getTag().getLocation() : item.getSourceLocation();
			if (!userHasAccess(source.getLocationGroupID())) {
				throw new FBOException(2702, FbiMsgUtil.formatMessage(2702,
					source.getLocationGroupName()));
			}
			if (item.getDestinationTag() != null
				&& !userHasAccess(item.getDestinationTag().getLocation().getLocationGroupID())) {
				throw new FBOException(2702, FbiMsgUtil.formatMessage(2702,
					item.getDestinationTag().getLocation().getLocationGroupName()));
			}
		}

		// The item's destination tag is kept when it has a positive ID; otherwise the default
		// destination tag of the pick's location group is used.
		if((item.getDestinationTag() != null) && (item.getDestinationTag().getTagID() > 0)) {
			itemRec.setDestTagID(item.getDestinationTag().getTagID());
		}
		else {
			destTagID = getDefaultDestTag(pickRec.getLocationGroupID());
			itemRec.setDestTagID(destTagID);
		}
		itemRec.setOrderTypeID(item.getOrderTypeID());
		itemRec.setOrderID(item.getOrderID());
		itemRec.setOrderItemID(item.getOrderItemID());
		itemRec.setPartID(item.getPart().getID());
		itemRec.setPickID(pickRec.getID());
		itemRec.setSlotNum(item.getSlotNum());

		// A source location of 0 means none chosen yet.
		if((item.getSourceLocation() != null) && (item.getSourceLocation().getLocationID() > 0))
			itemRec.setSrcLocationID(item.getSourceLocation().getLocationID());
		else
			itemRec.setSrcLocationID(0);

		// Runs for an item at COMMITTED or beyond whose record is not yet finished, which covers
		// newly committed and recommitted items.
		if(item.getStatusID() >= PickItemStatusConst.COMMITTED.getId() && (itemRec.getStatusID() < PickItemStatusConst.FINISHED.getId())) {

			// Any commitment the record already holds is released first, so recommitting the same
			// or a changed quantity does not count it twice.
			if((itemRec.getStatusID() == PickItemStatusConst.COMMITTED.getId()) && (itemRec.getTagID() > 0)) {

				//Uncommit any stuff that we already had committed
				if(item.getPart().getType() == PartTypeConst.INVENTORY)
					inventoryModule.uncommitInventory(itemRec.getTagID(), itemRec.getQty(), itemRec.getUOMID(), PickItemRecord.RECORD_TYPE, itemRec.getID());
			}

			if(item.getStatus().getId() >= PickItemStatusConst.COMMITTED.getId()) {

					// The record's current and source tag become the item's tag, and the source
					// location follows that tag.
					Tag srcTag = item.getTag();
					itemRec.setTagID(srcTag.getTagID());
					itemRec.setSrcTagID(srcTag.getTagID());
					itemRec.setSrcLocationID(srcTag.getLocationID());

					// A brand-new record is saved here as COMMITTED with the item's quantity and
					// UOM; the final save at the end writes these fields again.
					if(itemRec.getID() < 1) {

						itemRec.setStatusID(PickItemStatusConst.COMMITTED.getId());
						itemRec.setQty(item.getQty());
						itemRec.setUOMID(item.getUOM().getUOMID());

						save(itemRec);
					}

					// The order line is marked PICKING; work orders (30) are left alone, and any
					// other type fails with 5103.
					switch (item.getOrderTypeID()) {

						case 10:

							// Purchase Order

							POItemRecord poItemRec = poItemManager.findByID(itemRec.getOrderItemID());
							poItemRec.setStatusID(POItemStatusConst.PICKING.getId());
							save(poItemRec);

							break;

						case 20:

							// Sales Order
							SOItemRecord soItemRec = soItemManager.findByID(itemRec.getOrderItemID());
							soItemRec.setStatusID(SOItemStatusConst.PICKING.getId());
							save(soItemRec);

							break;

						case 30:

							break;

						case 40:

							// Transfer Order
							XOItemRecord toItemRec = toItemManager.findByID(itemRec.getOrderItemID());
							toItemRec.setStatusID(TOItemStatusConst.PICKING.getId());

							//check for moving tag case
							if (itemRec.getOrderTypeID() == 40) {
								// When the transfer's source and destination tag numbers match,
								// the whole tag moves: the tag must have nothing committed (else
								// 2304), and the item and transfer line take the tag's full
								// quantity in the item's UOM. Example: 24 each in a box UOM of 12
								// each gives 2. moveTag then skips the commit below.
								if (item.getTag().getNum() == item.getDestinationTag().getNum()) {
									// when source and destination tags are the same
									if (tag == null) {
										tag = objectManager.getTag(item.getTag().getTagID(), false, true);
									}
									if (tag.getQuantityCommitted().greaterThan(0)) {
										throw new FBOException(2304,
											"The Tag (" + tag.getNum() + ") for part " + item.getPart().getNum() + " has quantity committed and is unable to move the tag.");
									}

									Part part = item.getPart();
									Quantity qtyInItemUOM = tag.getQuantity();
									int uomID = item.getUOM().getUOMID();
									if (uomID > 0 && uomID != part.getUomID()) {
										qtyInItemUOM = UOMModule.convertQty(qtyInItemUOM, part.getUomID(), uomID);
									}

									item.setQty(qtyInItemUOM);
									toItemRec.setQtyToFulfill(qtyInItemUOM);
									moveTag = true;
								}
							}

							save(toItemRec);

							break;

						default:
							throw new FBOException(5103, FbiMsgUtil.formatMessage(5103, pickRec.getNum()));
					}

					// Commit inventory if there is no need to move tags.
					if(item.getPart().getType() == PartTypeConst.INVENTORY && moveTag == false) {
						if(tag == null)
							tag = objectManager.getTag(item.getTag().getTagID(), false, true);

						Part part = item.getPart();
						Quantity qtyInPartUOM = item.getQty();
						int uomID = item.getUOM().getUOMID();
						if(uomID < 1)
							uomID = part.getUomID();
						else if(uomID != part.getUomID())
							qtyInPartUOM = UOMModule.convertQty(qtyInPartUOM, uomID, part.getUomID());

						if (qtyInPartUOM == null) {
							throw new ExceptionMainFree(CodeObjectConst.PICK_ITEM, CodeErrorConst.UOM_CONV_MISSING, new Object[0]);
						}

						if(tag.getQuantityAvailable().lessThan(qtyInPartUOM))
							throw new Exception("Not enough Quantity in Target Tag.");

						inventoryModule.commitInventory(tag, item.getQty(), uomID, item.getTracking());
					}
			}
			else if ((item.getStatus() == PickItemStatusConst.FINISHED) && (itemRec.getStatusID() < PickItemStatusConst.FINISHED.getId())) {

				itemRec.setStatusID(item.getStatus().getId());

				if(tag == null)
					tag = objectManager.getTag(item.getTag().getTagID(), false, true);

				// Update tracking info, if needed
				Part part = item.getPart();
				Quantity qtyInPartUOM = item.getQty();
				int uomID = item.getUOM().getUOMID();
				if(uomID < 1)
					uomID = part.getUomID();
				else if(uomID != part.getUomID())
					qtyInPartUOM = UOMModule.convertQty(qtyInPartUOM, uomID, part.getUomID());

				trackToSave = tag.getTracking();

				if(trackToSave.getSerialTracking() != null)
					trackToSave.getSerialTracking().setSerialList(qtyInPartUOM, item.getTracking().getSerialList());

				if(tag.getQuantityAvailable().lessThan(qtyInPartUOM))
					throw new Exception("Not enough Quantity in Target Tag.");

				inventoryModule.commitInventory(tag, item.getQty(), uomID, item.getTracking());

				movePickItems(item, item.getQty(), tag, item.getDestinationTag(), objectManager, pickRec, itemRec, true);
			}
			else if ((item.getStatus() == PickItemStatusConst.FINISHED) && (itemRec.getStatusID() < PickItemStatusConst.FINISHED.getId()) && pickRec.getTypeID() == 10) {

				// Add the finished pick item to the ship record
				ArrayList<Integer> itemsToShip = new ArrayList();
				itemsToShip.add(Integer.valueOf(item.getPickItemID()));
				shipModule.pickToShip(pickRec, itemsToShip);
			}

			if ((item.getStatus() == PickItemStatusConst.HOLD) || (item.getStatus() == PickItemStatusConst.SHORT)) {

				switch (item.getOrderTypeID()) {
				case 10:
					// Purchase Order

					POItemRecord poItemRec = poItemManager.findByID(itemRec.getOrderItemID());
					if (poItemRec.getQtyToFulfill().equals(item.getQty()))
						poItemRec.setStatusID(POItemStatusConst.ENTERED.getId());
					save(poItemRec);

					break;

				case 20:

					// Sales Order

					SOItemRecord soItemRec = soItemManager.findByID(itemRec.getOrderItemID());

					if (soItemRec.getQtyToFulfill().equals(item.getQty()))
						soItemRec.setStatusID(SOItemStatusConst.ENTERED.getId());
					save(soItemRec);

					break;

				case 30:

					break;

				case 40:

					// Transfer Order

					XOItemRecord toItemRec = toItemManager.findByID(itemRec.getOrderItemID());

					if (toItemRec.getQtyToFulfill().equals(item.getQty()))
						toItemRec.setStatusID(TOItemStatusConst.ENTERED.getId());
					save(toItemRec);

					break;

				default:
					throw new FBOException(5103, FbiMsgUtil.formatMessage(5103, pickRec.getNum()));
				}
			}
		}

		// The record takes the item's final quantity, UOM and status, except that a newly finished
		// item is stored as COMMITTED; savePickv1 then finishes it through finishPickItem.
		itemRec.setQty(item.getQty());
		itemRec.setUOMID(item.getUOM().getUOMID());
		PickItemStatusConst newStatus = item.getStatus();
		if (newStatus == PickItemStatusConst.FINISHED && itemRec.getStatusID() < PickItemStatusConst.FINISHED.getId()) {
			newStatus = PickItemStatusConst.COMMITTED;
		}
		itemRec.setStatusID(newStatus.getId());

		save(itemRec);

		// The saved ID goes back onto the item, so savePickv1 can find the record of a new item by
		// ID in its finishing loop.
		item.setPickItemID(itemRec.getID());

		// Update tracking info for this pick item, if needed
		TrackingUtil.deleteAssocTrackingInfo(PickItemRecord.RECORD_TYPE, itemRec.getID(), this);

		// The item's tracking is rewritten for the quantity in the part's UOM, rounded up when
		// that UOM holds whole units only. Example: 7 each in a part UOM of dozens is about 0.58,
		// saved as 1.
		UOM uomPart = item.getPart().getUOM();
		UOM uomItem = item.getUOM();

		if(uomPart.getUOMID() != uomItem.getUOMID()) {

			Quantity qty = UOMModule.convertQtyTo(uomItem, item.getQty(), uomPart.getUOMID());
			if(uomPart.isIntegral() && !qty.isIntegral())
				qty = qty.roundUp();
			TrackingUtil.saveAssocTracking(trackToSave, qty, PickItemRecord.RECORD_TYPE, itemRec.getID(), this);
		}
		else
			TrackingUtil.saveAssocTracking(trackToSave, item.getQty(), PickItemRecord.RECORD_TYPE, itemRec.getID(), this);

		return finishItemList;
	}

	private void finishPickItem(PickItem item, PickItemRecord itemRec, ArrayList<Integer> itemsToShip, PickRecord pickRec,
		ArrayList<PickItem> finishItemList, ObjectManager objectManager) throws Exception {

		if (objectManager == null) {
			objectManager = SapiFactory.createSapiCreator(this).createObjectManager();
		}

		// An already finished record is left as is and not saved again.
		if (itemRec.getStatusID() == PickItemStatusConst.FINISHED.getId()) {
			return;
		}

		// Finishes items at COMMITTED or beyond, items in finishItemList and non-inventory items;
		// only inventory parts have stock moved below.
		if (item.getStatus().getId() >= PickItemStatusConst.COMMITTED.getId() || finishItemList.contains(item) ||
			item.getPart().getType() == PartTypeConst.NON_INVENTORY) {
			Tag tag = objectManager.getTag(item.getTag().getTagID(), false, true);
			boolean moveItem = item.getPart().getType() == PartTypeConst.INVENTORY;
			boolean recommitInventory = true;
			item.setStatus(PickItemStatusConst.FINISHED);
			itemRec.setStatusID(PickItemStatusConst.FINISHED.getId());
			// The quantity is converted to the order line's UOM before it is added to that line's
			// picked total.
			Quantity qty = item.getQty();

			switch (item.getOrderTypeID()) {
				case 10:

					// Purchase Order
					itemsToShip.add(Integer.valueOf(itemRec.getID()));

					POItemRecord poItemRec = poItemManager.findByID(itemRec.getOrderItemID());

					if (poItemRec.getUOMID() != item.getUOM().getUOMID())
						qty = UOMModule.convertQtyTo(item.getUOM(), qty, poItemRec.getUOMID());

					// The line is PICKED once its picked total reaches the quantity to fulfill,
					// else PARTIAL. Example: to fulfill 10, picked 4, this item 6 gives 10 and
					// PICKED; an item of 5 would give 9 and PARTIAL.
					poItemRec.setQtyPicked(poItemRec.getQtyPicked().add(qty));

					if (poItemRec.getQtyPicked().greaterThanOrEqualTo(poItemRec.getQtyToFulfill())) {
						poItemRec.setStatusID(POItemStatusConst.PICKED.getId());
					} else {
						poItemRec.setStatusID(POItemStatusConst.PARTIAL.getId());
					}
					save(poItemRec);

					break;

				case 20:

					// Sales Order
					itemsToShip.add(Integer.valueOf(itemRec.getID()));
					// Sales lines follow the same picked-total rule, with the item queued for
					// shipping.
					SOItemRecord soItemRec = soItemManager.findByID(itemRec.getOrderItemID());
					if (soItemRec.getUOMID() != item.getUOM().getUOMID())
						qty = UOMModule.convertQtyTo(item.getUOM(), qty, soItemRec.getUOMID());
					soItemRec.setQtyPicked(soItemRec.getQtyPicked().add(qty));

					if (soItemRec.getQtyPicked().greaterThanOrEqualTo(soItemRec.getQtyToFulfill())) {
						soItemRec.setStatusID(SOItemStatusConst.PICKED.getId());
					} else {
						soItemRec.setStatusID(SOItemStatusConst.PARTIAL.getId());
					}
					save(soItemRec);

					break;

				case 30:

					break;

				case 40:

					// Transfer Order
					XORecord toRecord = toManager.findByID(item.getOrderID());
					XOItemRecord toItemRec = toItemManager.findByID(itemRec.getOrderItemID());

					if (toItemRec.getUOMID() != item.getUOM().getUOMID())
						qty = UOMModule.convertQtyTo(item.getUOM(), qty, toItemRec.getUOMID());

					// Handle the item according to the transfer order type
					switch (toRecord.getTypeID()) {
						case 10:
							// ship the outgoing stuff on the TO
							itemsToShip.add(Integer.valueOf(itemRec.getID()));
							toItemRec.setQtyPicked(toItemRec.getQtyPicked().add(qty));
							if (toItemRec.getQtyPicked().greaterThanOrEqualTo(toItemRec.getQtyToFulfill())) {
								toItemRec.setStatusID(TOItemStatusConst.PICKED.getId());
							} else {
								toItemRec.setStatusID(TOItemStatusConst.PARTIAL.getId());
							}
							save(toItemRec);
							break;
						case 20:
						case 30:
							// these items are not shipped; the picked quantity is fulfilled directly
							toItemRec.setQtyPicked(toItemRec.getQtyPicked().add(qty));
							toItemRec.setQtyFulfilled(toItemRec.getQtyFulfilled().add(qty));
							if (toItemRec.getQtyPicked().greaterThanOrEqualTo(toItemRec.getQtyToFulfill())) {
								toItemRec.setStatusID(TOItemStatusConst.FULFILLED.getId());
								toItemRec.setDateLastFulfillment(Calendar.getInstance().getTime());
							} else {
								toItemRec.setStatusID(TOItemStatusConst.PARTIAL.getId());
							}
							save(toItemRec);
							recommitInventory = false;
							break;
						default:
							break;
					}
					break;
				default:
					throw new FBOException(5103, FbiMsgUtil.formatMessage(5103, pickRec.getNum()));
			}

			if (moveItem) {
				Tag destTag = null;
				// A destination tag with a positive number is used as given; otherwise it is
				// fetched by ID. movePickItems starts again from the item's own quantity and UOM.
				if (item.getDestinationTag().getNum() > 0) {
					// use the dest tag already on the pickitem
					destTag = item.getDestinationTag();
				} else {
					// fetch the destination tag from the DB
					destTag = objectManager.getTag(item.getDestinationTag().getTagID());
				}
				movePickItems(item, qty, tag, destTag, objectManager, pickRec, itemRec, recommitInventory);
			}
		}
		// The record is saved whenever the early return was not taken, even when the finishing
		// condition was false.
		save(itemRec);
	}

    private void movePickItems(PickItem item, Quantity qty, Tag tag, Tag destTag, ObjectManager objectManager,
                               PickRecord pickRec, PickItemRecord itemRec, boolean recommitInventory) throws Exception {
        // The moved quantity is the item's quantity in the part's UOM, rounded up when the part
        // UOM holds whole units only.
        UOM uomPart = item.getPart().getUOM();
        UOM uomItem = item.getUOM();
        qty = item.getQty();
        if (uomPart.getUOMID() != uomItem.getUOMID()) {
            qty = UOMModule.convertQtyTo(uomItem, qty, uomPart.getUOMID());
            // Make sure we round-up if UOM IS integral but qty is not.
            if (uomPart.isIntegral() && ! qty.isIntegral())
                qty = qty.roundUp();
        }

        int resultLocID;

        // Only inventory parts are moved
        if (item.getPart().getType() == PartTypeConst.INVENTORY) {

            // Check that the tag belongs to the part
            if ((tag != null) && (tag.getPartID() != item.getPart().getID())) {
                Object[] args = new Object[2];
                args[0] = tag.getNum();
                args[1] = item.getPart().getNum();

                throw new SapiException(5107, FbiMsgUtil.formatMessage(5107, args));
            }

            // Do the yield
            if ((itemRec.getOrderTypeID() == 40) && (item.getTag().getNum() == item.getDestinationTag().getNum())) {
                // Source and destination tag match on a TO item, so transfer the full tag.
                if (tag == null) {
                    tag = objectManager.getTag(item.getTag().getTagID(), false, true);
                }
                // transfer moves the whole tag to the destination tag's location.
                resultLocID = inventoryModule.transfer(tag, destTag.getLocationID(), pickRec.getUserID(), pickRec.getNum());
            } else {
                // yieldCommittedToNewTag moves the committed quantity into the destination tag,
                // with recommitInventory passed through from the caller. When the destination
                // tag's number is not positive, the item's own tag is reloaded and used as the
                // source.
                if (destTag.getNum() > 0) {
                    if (tag == null) {
                        tag = objectManager.getTag(item.getTag().getTagID(), false, true);
                    }
                    resultLocID = inventoryModule.yieldCommittedToNewTag(tag, destTag, qty, pickRec.getUserID(), pickRec.getNum(),
                            PickItemRecord.RECORD_TYPE, item.getPickItemID(), item.getTracking(), true, recommitInventory, false, objectManager);
                } else {
                    // If destTag is not a valid tag number, yield from the item's own tag
                    Tag srcTag = objectManager.getTag(item.getTag().getTagID(), false, true);
                    resultLocID = inventoryModule.yieldCommittedToNewTag(srcTag, destTag, qty, pickRec.getUserID(), pickRec.getNum(),
                            PickItemRecord.RECORD_TYPE, item.getPickItemID(), item.getTracking(), true, recommitInventory, false, objectManager);
                }
            }

            // Update the pick item result tag
            Tag currentTag = objectManager.getTag(resultLocID);
            if ((currentTag.getLocationID() == destTag.getLocationID()) && (item.getSourceTagID() > 0)) {
                itemRec.setTagID(resultLocID);
            }
            itemRec.setTagID(resultLocID);
        }
    }

    /**
     * Merges the listed picks into the first. Every pick must be at status 20 or below and share
     * the first pick's status and type. The first pick takes the largest priority value, the
     * earliest scheduled and started dates, and a new creation date; the other picks' items move
     * to it and those picks are deleted. Returns the merged pick's ID, or 0 for an empty list.
     */
    public int groupPicks(ArrayList<Integer> pickIDs) throws Exception {
        PickRecord mainPick = null;
        Integer statusID = 0;
        Integer typeID = 0;
        int i = 0;
        ArrayList<String> orderList = new ArrayList<String>();

        // Iterate each pick
        for (Integer pickID : pickIDs) {
            i++;

            PickRecord pickRecord = pickManager.findByID(pickID);

            // Validate pick status
            if (pickRecord.getStatusID() > 20) {
                throw new Exception("Pick Status must NOT be Committed or Finished.");
            }

            // Verify pick information while grouping...
            if (mainPick == null) {
                mainPick = pickRecord;
                mainPick.setDateCreated(Calendar.getInstance().getTime());
                statusID = mainPick.getStatusID();
                typeID = mainPick.getTypeID();
            } else {
                // Validate pick status is same
                if (statusID != pickRecord.getStatusID()) {
                    throw new Exception("Picks do not have the same Status.");
                }

                // Validate pick type is same
                if (typeID != pickRecord.getTypeID()) {
                    throw new Exception("Picks do not have the same Type.");
                }

                if (pickRecord.getPriority() > mainPick.getPriority()) {
                    mainPick.setPriority(pickRecord.getPriority());
                }

                if (pickRecord.getDateScheduled().before(mainPick.getDateScheduled())) {
                    mainPick.setDateScheduled(pickRecord.getDateScheduled());
                }

                if (pickRecord.getDateStarted() != null) {
                    if (mainPick.getDateStarted() == null) {
                        mainPick.setDateStarted(pickRecord.getDateStarted());
                    } else if (pickRecord.getDateStarted().before(mainPick.getDateStarted())) {
                        mainPick.setDateStarted(pickRecord.getDateStarted());
                    }
                }

                ArrayList<PickItemRecord> pickItemRecs = pickItemManager.findAllByPickID(pickRecord.getID());
                for (PickItemRecord pickItemRecord : pickItemRecs) {
                    pickItemRecord.setPickID(mainPick.getID());
                    // The slot number is the pick's position in the list, so items of the second
                    // pick get slot 2 and of the third slot 3; the first pick's items keep theirs.
                    pickItemRecord.setSlotNum(i);

                    save(pickItemRecord);

                    String orderStr = pickItemRecord.getOrderTypeID() + ":" + pickItemRecord.getOrderID();
                    if (!orderList.contains(orderStr)) {
                        orderList.add(orderStr);
                    }
                }

                delete(pickRecord);
            }
        }

        if (mainPick != null) {
            // Renames the merged pick by the orders its items now cover: one order keeps an
            // order-based number, several give G plus the pick ID.
            assignPickNumber(mainPick);
            return mainPick.getID();
        }

        return 0;
    }

    /**
     * Bins the picks by type and status, keeping each bin's total order count within maxOrders,
     * then groups each bin.
     */
    public int groupPicks(ArrayList<Integer> pickIDs, Integer maxOrders) throws Exception {
        StringBuilder idList = new StringBuilder();

        for (Integer pickID : pickIDs) {
            idList.append(pickID).append(",");
        }
        // The trailing 0 keeps the IN list valid when no IDs are given, e.g. [5, 8] gives "5,8,0".
        idList.append("0");

        // MessageFormat fills each {n} from sts by index; orderNum is the number of distinct
        // orders on the pick's items. Rows come ordered by scheduled date, then priority.
        String sql = "SELECT {1} AS pickID, {6} AS typeID, {7} AS statusID, (SELECT COUNT(DISTINCT {3}) FROM {2} WHERE ({4} = {1})) AS orderNum FROM {0} "
                + "WHERE ({1} IN ({5})) ORDER BY {8}, {9}";
        Object[] sts = {"Pick", "Pick.ID", "PickItem", "PickItem.orderID", "PickItem.pickID", idList.toString(), "Pick.typeID", "Pick.statusID",
                "Pick.dateScheduled", "Pick.priority"};

        ResultSet rs = getDBManager().select(MessageFormat.format(sql, sts));

        HashMap<String, ArrayList<Object[]>> groups = new HashMap<String, ArrayList<Object[]>>();

        while (rs.next()) {
            int pickID = rs.getInt("pickID");
            int orderCount = rs.getInt("orderNum");
            int typeID = rs.getInt("typeID");
            int statusID = rs.getInt("statusID");

            // First fit within one type:status key. Example: maxOrders 3 and picks with 2, 1 and 2
            // orders give bins [A, B] totalling 3 and [C]. A pick whose own count exceeds
            // maxOrders still gets a bin of its own. An updated bin is moved to the end of the
            // list, so later picks try the other bins first.
            if (groups.containsKey(typeID + ":" + statusID)) {
                ArrayList<Object[]> picks = groups.get(typeID + ":" + statusID);

                boolean foundFit = false;
                for (Object[] o : picks) {
                    int totalCount = (Integer) o[1];

                    if ((totalCount + orderCount) <= maxOrders) {
                        foundFit = true;
                        ArrayList<Integer> tempIDs = (ArrayList<Integer>) o[0];
                        tempIDs.add(pickID);
                        totalCount += orderCount;
                        picks.remove(o);
                        picks.add(new Object[]{tempIDs, totalCount});

                        break;
                    }
                }

                if (!foundFit) {
                    ArrayList<Integer> tempIDs = new ArrayList<Integer>();
                    tempIDs.add(pickID);
                    picks.add(new Object[]{tempIDs, orderCount});
                }

                groups.put(typeID + ":" + statusID, picks);
            } else {
                ArrayList<Object[]> picks = new ArrayList<Object[]>();
                ArrayList<Integer> tempIDs = new ArrayList<Integer>();

                tempIDs.add(pickID);
                picks.add(new Object[]{tempIDs, orderCount});
                groups.put(typeID + ":" + statusID, picks);
            }
        }

        rs.close();

        int rtnInt = 0;

        // Iterate each group
        for (ArrayList<Object[]> firstList : groups.values()) {
            // Iterate each pick
            for (Object[] o : firstList) {
                ArrayList<Integer> tempIDs = (ArrayList<Integer>) o[0];
                // Groups each bin; a one-pick bin is only renumbered. The returned ID is that of
                // the last bin processed, and HashMap iteration order is not defined.
                rtnInt = groupPicks(tempIDs);
            }
        }

        return rtnInt;
    }

    /**
     * Style 0 takes picks in the date range at status 10 or 30 that cover exactly one order line
     * and whose order has just this one pick; style 1 takes every pick in range at those statuses.
     * Any other style returns 0 without grouping.
     */
    public int groupPicks(Date fromDate, Date toDate, int groupStyle, int maxOrders) throws Exception {
        SelectHelper sql = new SelectHelper(getDBManager(), "Pick");
        ArrayList<Integer> pickIDs = new ArrayList<Integer>();

        switch (groupStyle) {
            case 0:
                // Do lookup
                sql.addInnerJoin("PickItem", "pickID", "Pick.ID");
                sql.addAlias("Pick.ID", "pickID");
                sql.addAlias("COUNT(DISTINCT PickItem.orderItemID || ':' || PickItem.orderTypeID)", "orderItemCount");
                sql.addAlias("MAX(PickItem.orderID)", "orderID");
                sql.addAlias("MAX(PickItem.orderTypeID)", "orderTypeID");
                sql.andFilter("Pick.dateScheduled", fromDate, " >= ");
                sql.andFilter("Pick.dateScheduled", toDate, " <= ");
                sql.inClause("Pick.statusID", new Object[]{10, 30});
                sql.addGroupBy("Pick.ID");

                ResultSet rs2 = sql.runSelect();
                while (rs2.next()) {
                    int pickID = rs2.getInt("pickID");
                    int orderItemCount = rs2.getInt("orderItemCount");
                    int orderID = rs2.getInt("orderID");
                    int orderTypeID = rs2.getInt("orderTypeID");

                    if (orderItemCount == 1) { // Pick has only one order item!
                        Collection<PickRecord> c = pickManager.findByOrderIDAndOrderTypeID(orderID, orderTypeID);
                        if (c.size() == 1) {
                            pickIDs.add(pickID);
                        }
                    }
                }

                rs2.close();
                break;
            case 1:
                // Do lookup
                sql.addAlias("Pick.ID", "pickID");
                sql.andFilter("Pick.dateScheduled", fromDate, " >= ");
                sql.andFilter("Pick.dateScheduled", toDate, " <= ");
                sql.inClause("Pick.statusID", new Object[]{10, 30});

                ResultSet rs1 = sql.runSelect();
                while (rs1.next()) {
                    int pickID = rs1.getInt("pickID");

                    pickIDs.add(pickID);
                }

                rs1.close();
                break;
            default:
                return 0;
        }

        return groupPicks(pickIDs, maxOrders);
    }

    /**
     * For work order (30) items the value is the inverse of the BOM's pick-from-location flag,
     * reached through the work order, its MO item and the BOM; every other item maps to null. A
     * null pick gives an empty map.
     */
    public HashMap<Integer, Boolean> getPickItemPreference(com.dortevia.fbo.picking.Pick pick) throws SQLException {
        HashMap<Integer, Boolean> preferenceMap = new HashMap<Integer, Boolean>();

        if (pick == null) {
            return preferenceMap;
        }

        for (PickItem item : pick.getItemsList()) {
            // For MO pick items the preference is the inverse of the BOM's pick-from-location setting
            if (item.getOrderTypeID() == 30) {
                BOMManager bomManager = BOMManager.getInstance(getDBManager());
                MOItemManager moItemManager = MOItemManager.getInstance(getDBManager());
                preferenceMap
                        .put(item.getPickItemID(),
                                !bomManager.findByID(moItemManager.findByID(woManager.findByID(item.getOrderID()).getMoItemID()).getBomID()).getPickFromLocation());
            } else {
                preferenceMap.put(item.getPickItemID(), null);
            }
        }

        return preferenceMap;
    }

    /**
     * Voids every item of the pick through voidPickItems with the pick as parent.
     */
    public void voidPick(PickRecord pick) throws SQLException, SapiException {
        ArrayList<PickItemRecord> pickItems = pickItemManager.findAllByPickID(pick.getID());

        voidPickItems(pickItems, pick);
    }

    /**
     * Pick records are cached by ID, seeded with the parent. For each item voidPickItem accepts,
     * the order line's picked quantity is reversed and its order noted once. Then shipping is
     * cleaned for all the given items, order statuses are refreshed, and every affected pick is
     * reset: dates cleared, status recomputed from its items, split entered items merged again.
     */
    public void voidPickItems(ArrayList<PickItemRecord> pickItems, PickRecord parentPick) throws SQLException, SapiException {
        ArrayList<Integer> picksToClean = new ArrayList<Integer>();
        HashMap<Integer, ArrayList<Integer>> ordersToCleanByType = new HashMap<Integer, ArrayList<Integer>>();
        HashMap<Integer, PickRecord> picks = new HashMap<Integer, PickRecord>();

        if (parentPick != null) {
            picks.put(parentPick.getID(), parentPick);
        }

        for (PickItemRecord pickItem : pickItems) {
            PickRecord pick = picks.get(pickItem.getPickID());

            if (pick == null) {
                pick = pickManager.findByID(pickItem.getPickID());
                picks.put(pick.getID(), pick);
            }

            if (voidPickItem(pickItem, pick)) {
                if (!picksToClean.contains(pickItem.getPickID())) {
                    picksToClean.add(pickItem.getPickID());
                }
                voidPickCleanUpOrderItem(pickItem);

                addOrderOnce(ordersToCleanByType, pickItem.getOrderTypeID(), pickItem.getOrderID());
            }
        }

        shipModule.cleanUpShipment(pickItems);

        // Cleanup Statuses of All Orders
        voidPickOrderCleanup(ordersToCleanByType);

        for (Integer i : picksToClean) {
            PickRecord pickRecord = pickManager.findByID(i);

            pickRecord.setDateFinished(null);
            pickRecord.setDateStarted(null);
            pickRecord.setUserID(getUserID());
            save(pickRecord);

            // The 10 set here is replaced when updatePickStatus recomputes the status from the
            // items.
            pickRecord.setStatusID(10);
            updatePickStatus(pickRecord);

            voidPickItemRegroup(i);
        }
    }

    /**
     * Refreshes the status of purchase (10), sales (20) and transfer (40) orders; other types are
     * skipped.
     */
    private void voidPickOrderCleanup(HashMap<Integer, ArrayList<Integer>> orderMap) throws SQLException {
        for (Integer typeID : orderMap.keySet()) {
            ArrayList<Integer> orderIDList = orderMap.get(typeID);

            switch (typeID) {
                case 10:
                    for (Integer orderID : orderIDList) {
                        poModule.updateStatus(orderID);
                    }
                    break;
                case 20:
                    for (Integer orderID : orderIDList) {
                        soModule.updateStatus(orderID);
                    }
                    break;
                case 40:
                    for (Integer orderID : orderIDList) {
                        toModule.updateStatus(orderID);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds an order ID under its type only once. Example: adding (20, 5) twice leaves {20: [5]}.
     */
    private void addOrderOnce(HashMap<Integer, ArrayList<Integer>> orderMap, int orderType, int orderID) {
        ArrayList<Integer> typeList = orderMap.get(orderType);

        if (typeList == null) {
            typeList = new ArrayList<Integer>();
        }
        if (!typeList.contains(orderID)) {
            typeList.add(orderID);
        }
        orderMap.put(orderType, typeList);
    }

    /**
     * Takes the voided quantity, in the line's UOM, off the picked total, never below zero, then
     * sets ENTERED when nothing is picked or fulfilled, else PARTIAL. Example: picked 10 minus 4
     * leaves 6 and PARTIAL; picked 3 minus 4 floors at 0 and, with nothing fulfilled, becomes
     * ENTERED.
     */
    private void voidPickCleanUpOrderItem(PickItemRecord pickItem) throws SQLException {
        switch (pickItem.getOrderTypeID()) {
            case 10: {
                POItemRecord rec = poItemManager.findByID(pickItem.getOrderItemID());
                Quantity qtyPick = UOMModule.convertQty(pickItem.getQty(), pickItem.getUOMID(), rec.getUOMID());
                rec.setQtyPicked(rec.getQtyPicked().subtract(qtyPick));
                if (rec.getQtyPicked().lessThan(Quantity.quantityZero)) {
                    rec.setQtyPicked(Quantity.quantityZero);
                }
                if (!rec.getQtyFulfilled().greaterThan(0) && !rec.getQtyPicked().greaterThan(0))
                    rec.setStatusID(POItemStatusConst.ENTERED.getId());
                else
                    rec.setStatusID(POItemStatusConst.PARTIAL.getId());
                save(rec);
            }
            break;
            case 20: {
                SOItemRecord rec = soItemManager.findByID(pickItem.getOrderItemID());
                Quantity qtyPick = UOMModule.convertQty(pickItem.getQty(), pickItem.getUOMID(), rec.getUOMID());
                rec.setQtyPicked(rec.getQtyPicked().subtract(qtyPick));
                if (rec.getQtyPicked().lessThan(Quantity.quantityZero)) {
                    rec.setQtyPicked(Quantity.quantityZero);
                }
                if (!rec.getQtyFulfilled().greaterThan(0) && !rec.getQtyPicked().greaterThan(0))
                    rec.setStatusID(SOItemStatusConst.ENTERED.getId());
                else
                    rec.setStatusID(SOItemStatusConst.PARTIAL.getId());
                save(rec);
            }
            break;
            case 30: {
                MOItemRecord rec = moItemManager.findByID(pickItem.getOrderItemID());
                if (rec != null) { // MO item may no longer exist
                    // Work order lines have no picked total here; their status follows the
                    // fulfilled quantity alone.
                    if ((rec.getQtyFulfilled() != null) && (rec.getQtyFulfilled().greaterThan(0))) {
                        rec.setStatusID(MOItemStatusConst.PARTIAL.getID());
                    } else {
                        rec.setStatusID(MOItemStatusConst.ENTERED.getID());
                    }
                    save(rec);
                }
            }
            break;
            case 40: {
                XOItemRecord rec = toItemManager.findByID(pickItem.getOrderItemID());
                Quantity qtyPick = UOMModule.convertQty(pickItem.getQty(), pickItem.getUOMID(), rec.getUOMID());
                rec.setQtyPicked(rec.getQtyPicked().subtract(qtyPick));
                if (rec.getQtyPicked().lessThan(Quantity.quantityZero)) {
                    rec.setQtyPicked(Quantity.quantityZero);
                }
                if (!rec.getQtyFulfilled().greaterThan(0) && !rec.getQtyPicked().greaterThan(0))
                    rec.setStatusID(TOItemStatusConst.ENTERED.getId());
                else
                    rec.setStatusID(TOItemStatusConst.PARTIAL.getId());
                save(rec);
            }
            break;
            default:
                // An unknown order type aborts the void with an SQLException.
                throw new SQLException("Unknown Order Type");
        }
    }

	
	/** This voids a single pick item and sets the quantities in inventory to their previous values
	 * @param pickItem is the pick item to be voided
	 * @param pick is the pick to which the pick item belongs
	 * @throws SQLException
	 * @throws SapiException 
	 */
	private boolean voidPickItem(PickItemRecord pickItem, PickRecord pick) throws SQLException, SapiException {
		// Returns false, leaving the item untouched, when it cannot be voided; voidPickItems then
		// skips its order cleanup.
		if (!voidPickItemVoidabilityCheck(pickItem)) return false;
		
		//TODO: add to this as other issues arise that we cannot unvoid
		if (pick.getTypeID() != 10 && pickItem.getStatusID() == PickItemStatusConst.FINISHED.getId()) {
			// Only type 10 picks go on to void a finished item; for other picks it is refused
			// here.
			return false;
		}

		//if the pick item is finished we need to void the shippment
		if (pickItem.getStatusID() == PickItemStatusConst.FINISHED.getId()) {
			shipModule.voidShipment(pickItem);
		}
		
		//special case for BTO pick items reset type to normal so it resets as normal later on
		boolean isBTO = pickItem.getTypeID() == PickItemTypeConst.BTO.getId();
		if (isBTO) {
			//typeID gets set to normal and saved so we no longer check it below
			pickItem.setTypeID(PickItemTypeConst.NORMAL.getId());
			save(pickItem);
			isBTO = false;
		}
					
		//change status and release inventory if needed
		if (pickItem.getStatusID() == PickItemStatusConst.COMMITTED.getId() || 
				pickItem.getStatusID() == PickItemStatusConst.FINISHED.getId()) {
			//inventory has been committed
			if (!isBTO) {
				// Committed or finished stock is released from the item's tag.
				inventoryModule.uncommitInventory(pickItem.getTagID(), pickItem.getQty(), pickItem.getUOMID(), PickItemRecord.RECORD_TYPE, pickItem.getID());
			}
			
			//if the pick item is finished we need to move the tag as well
			if (pickItem.getStatusID() == PickItemStatusConst.FINISHED.getId() && pickItem.getTagID() > 0 && 
					pickItem.getSrcTagID() != pickItem.getTagID()) {
				voidPickItemTagMove(pickItem, pick);
			}
			
			if (!isBTO) {
				//need to delete assoc trackings
				TrackingUtil.deleteAssocTrackingInfo(PickItemRecord.RECORD_TYPE, pickItem.getID(), this);
			}
		}
		
		//update status and tag
		if (isBTO) {
			//leave this pick item at committed if it isn't short
			if (pickItem.getStatusID() != PickItemStatusConst.SHORT.getId()) {
				pickItem.setStatusID(PickItemStatusConst.COMMITTED.getId());
			}
		} else {
			// The item returns to ENTERED with no tag, source tag or source location, ready to be
			// picked again.
			pickItem.setStatusID(PickItemStatusConst.ENTERED.getId());
			pickItem.setTagID(0);
			pickItem.setSrcTagID(0);
			pickItem.setSrcLocationID(0);
		}
		
		//finally we need to make sure the destination tag is correct
		int destTagID = pickItem.getDestTagID();
		TagRecord destTag = tagManager.findByID(destTagID);
		if (destTag == null || destTag.getID() < 1) {
			//if there is a problem with it set to the default destination tag
			int newDestTagID = getDefaultDestTag(pick.getLocationGroupID());
			pickItem.setDestTagID(newDestTagID);
		} else if (destTag.getTypeID() != TagTypeConst.LOCATION.getId()) {
			//if the destination tag is not a location tag find the location tag for its location and set it
			TagRecord locDestTag = tagManager.findLocationTag(destTag.getLocationID());
			if (locDestTag == null || locDestTag.getID() < 1) {
				//if we can't find it reset to default dest tag
				int newDestTagID = getDefaultDestTag(pick.getLocationGroupID());
				pickItem.setDestTagID(newDestTagID);
			} else {
				//otherwise set it to the new tag
				pickItem.setDestTagID(locDestTag.getID());
			}
		}
		
		//reset the slot number
		pickItem.setSlotNum(1);
		
		save(pickItem);
		return true;
	}
	
	/**
	 * Only finished inventory and non-inventory items are checked: purchase and sales lines ask
	 * shipping whether the quantity can be voided, work orders ask the work order module, and
	 * transfers of type 10 ask shipping. Other transfer types fall through to default and count as
	 * voidable, as does every other item.
	 */
	private boolean voidPickItemVoidabilityCheck(PickItemRecord pickItem) throws SQLException {
		if (pickItem.getStatusID() == PickItemStatusConst.FINISHED.getId()) {
			PartRecord partRecord = partManager.findByID(pickItem.getPartID());
			if (partRecord.getTypeID() == PartTypeConst.INVENTORY.getId() || 
					partRecord.getTypeID() == PartTypeConst.NON_INVENTORY.getId()) {
				//if we are a PO or SO pick we need to get the ship project for the item associated with this pick item
				switch (pickItem.getOrderTypeID()) {
					case 10:
					case 20:
						return shipModule.canVoid(pickItem.getQty(), pickItem.getUOMID(), pickItem.getOrderItemID(), pickItem.getOrderTypeID());
					case 30:
						return woModule.canVoid(pickItem.getOrderID());
					case 40:
						XORecord to = toManager.findByID(pickItem.getOrderID());
						if (to != null && to.getTypeID() == 10) {
							//check the shipment for this transfer
							return shipModule.canVoid(pickItem.getQty(), pickItem.getUOMID(), pickItem.getOrderItemID(), pickItem.getOrderTypeID());
						}
					default:
						break;
				}
			}
		}
		return true;
	}
	
	/**
	 * Moves a finished item's stock from its current tag back to the source tag, else to another
	 * compatible tag of the part at the source location, else to a new child tag built there with
	 * zero quantities and the current tag's tracking and work order fields. A missing source tag
	 * is handled like an incompatible one. Any failure comes out as an SQLException.
	 */
	private void voidPickItemTagMove(PickItemRecord pickItem, PickRecord pick) throws SQLException {
		try {
			ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
			Tracking tracking = om.getTracking(PickItemRecord.RECORD_TYPE, pickItem.getID());
			boolean createNew = false;
			
			Tag currentTag = om.getTag(pickItem.getTagID());
			Tag srcTag = null;
			
			//get the source tag or a compatible one to move back to
			try {
				srcTag = om.getTag(pickItem.getSrcTagID());
			} catch (SapiException e) {
				createNew = true;
			}
			//if the tags is null or not compatible we need to create a new tag
			if (srcTag == null || srcTag.getTagID() < 1 || !srcTag.isCompatible(currentTag)) {
				createNew = true;
			}
			if (createNew) {
				//find a compatible tag
				boolean foundANewTag = false;
				ArrayList<Tag> newTags = om.getTagsByPartAndLocation(currentTag.getPartID(), 
						pickItem.getSrcLocationID());
				for (Tag newTag : newTags) {
					if (newTag.isCompatible(currentTag) && 
							newTag.getTagID() != currentTag.getTagID()) {
						foundANewTag = true;
						srcTag = newTag;
						break;
					}
				}
				
				//create a new tag to move back to
				if (!foundANewTag) {
					//create new tag
					int defaultLocID = pickItem.getSrcLocationID();
					
					srcTag = FBObjectFactory.createTag();
					srcTag.setNum(tagManager.getNextTagNum());
					srcTag.setQuantityCommitted(Quantity.quantityZero);
					srcTag.setQuantity(Quantity.quantityZero);
					srcTag.setPartID(currentTag.getPartID());
					srcTag.setType(TagTypeConst.CHILD);
					srcTag.setLocation(om.getLocation(defaultLocID));
					srcTag.setTracking(tracking);
					srcTag.setWOID(currentTag.getWOID());
					srcTag.setWOItemID(currentTag.getWOItemID());
					srcTag.setWONum(currentTag.getWONum());
				} 
			}
			
			//move the current tag to the new tag or source tag
			try {
				// BTO items go through the committed yield; other items use a plain yield with the
				// tracking's serial list and the item's quantity and UOM.
				if (pickItem.getTypeID() == PickItemTypeConst.BTO.getId()) {
					//need to maintain the same tag ID on moves for void
					int tagID = inventoryModule.yieldCommittedToNewTag(currentTag, srcTag, pickItem.getQty(), 
							getUserID(), pick.getNum(), PickItemRecord.RECORD_TYPE, pickItem.getID(), 
							tracking, true, true, true, om);
					pickItem.setTagID(tagID);
				} else {
					inventoryModule.yield(currentTag, srcTag, tracking.getSerialList(), 
							pickItem.getQty(), pickItem.getUOMID(), getUserID(), 
							pick.getNum(), PickItemRecord.RECORD_TYPE, pickItem.getID());
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new SQLException(e.getMessage(), e);
			}
		} catch (SapiException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage(), e);
		}
	}
	
	/**
	 * Merges split items back together: each ENTERED-family item, taken from the front, is folded
	 * into the first later item with the same pick, order line, order type and status, then
	 * deleted. Example: items A with 3 and B with 2 sharing a key leave B with 5. Quantities are
	 * added as stored, with no UOM conversion.
	 */
	private void voidPickItemRegroup(int pickID) throws SQLException {
		//merge pick items after void
		ArrayList<PickItemRecord> pickItems = pickItemManager.findAllByPickID(pickID);
		//loop over all and try matching unbound pick items to others
		while (!pickItems.isEmpty()) {
			//take the first pick item
			PickItemRecord item = pickItems.get(0);
			//only concern with entered or working type pick items
			if (PickItemStatusConst.getConst(item.getStatusID()).isEntered()) {
				//compare the rest of the items, if they match grab the next pick item and move on
				int count = pickItems.size();
				for (int i = 1; i<count; i++) {
					PickItemRecord itemTest = pickItems.get(i);
					if (voidPickItemRegroupKey(itemTest).equals(voidPickItemRegroupKey(item))) {
						itemTest.setQty(itemTest.getQty().add(item.getQty()));
						save(itemTest);
						delete(item);
						break;
					}
				}
			} 
			pickItems.remove(0);
		}
	}
	
	private String voidPickItemRegroupKey(PickItemRecord item) {
		return item.getPickID()+":"+item.getOrderItemID()+":"+item.getOrderTypeID()+":"+item.getStatusID();
	}

	/**
	 * Takes the scheduled date and location group from the order; a transfer uses its from group
	 * when the owner is the from side, else its ship-to group. An unknown type is scheduled now
	 * with group 0.
	 */
	public int createNewPick(int orderTypeID, int orderID, int pickType) throws SQLException {
		int locationGroupID = 0;
		Date dateScheduled  = null;
		switch (orderTypeID) {
			case 10:
				PORecord poRecord = poManager.findByID(orderID);
				dateScheduled = poRecord.getDateFirstShip();
				locationGroupID = poRecord.getLocationGroupID();
				break;
			case 20:
				SORecord soRecord = soManager.findByID(orderID);
				dateScheduled = soRecord.getDateFirstShip();
				locationGroupID = soRecord.getLocationGroupID();
				break; 
			case 30:
				WORecord woRecord = woManager.findByID(orderID);
				dateScheduled = woRecord.getDateScheduled();
				locationGroupID = woRecord.getLocationGroupID();
				break;
			case 40:
				XORecord toRecord = toManager.findByID(orderID);
				dateScheduled = toRecord.getDateScheduled();
				locationGroupID = (toRecord.isOwnerIsFrom())? toRecord.getFromLGID() : toRecord.getShipToLGID();
				break;
			default:
				dateScheduled = Calendar.getInstance().getTime();
				break;
		}
		return createNewPick(orderTypeID, orderID, dateScheduled, pickType, locationGroupID);
	}

	/**
	 * This deletes a pick for an Order
	 * <p>
	 * @param orderTypeID the order type ID
	 * <p>
	 * @param orderID the order ID
	 * <p/>
	 * @throws SQLException
	 * @throws FBOException
	 */
	public void deletePick(int orderTypeID, int orderID) throws SQLException, FBOException {
		// Refuses unless every pick item of the order is still at ENTERED_NEW or below. All of the
		// order's pick items go first, then each of its picks that is left empty is deleted with a
		// history entry.
		if (!checkPickItemEnteredStatus(orderTypeID, orderID)) throw new FBOException(5100, "Pick has not been voided.");
		
		ArrayList<PickRecord> picks = new ArrayList<PickRecord>(pickManager.findByOrderIDAndOrderTypeID(orderID, orderTypeID));
		
		//first delete pick items
		ArrayList<PickItemRecord> items = pickItemManager.findAllByOrderIDAndOrderTypeID(orderID, orderTypeID);
		for (PickItemRecord item : items) delete(item);
		
		//now delete picks
		for (PickRecord pickRecord : picks) deleteEmptyPick(pickRecord, orderTypeID, orderID);
	}
	
	/**
	 * Checks whether all pick items of the order are still at most at entered status.
	 * @param orderTypeID the order type ID
	 * @param orderID the order ID
	 */
	public boolean checkPickItemEnteredStatus(int orderTypeID, int orderID) throws SQLException {
		// Compares status IDs, so any status with an ID above ENTERED_NEW counts as past entry. An
		// order without pick items passes.
		ArrayList<PickItemRecord> pickItems = pickItemManager.findAllByOrderIDAndOrderTypeID(orderID, orderTypeID);
		for (PickItemRecord item : pickItems) {
			if (item.getStatusID() > PickItemStatusConst.ENTERED_NEW.getId()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Brings the order's pick items in line with each line's quantity to fulfill after an order
	 * edit, then deletes items whose lines are gone, removes empty picks and refreshes the edited
	 * picks' status.
	 */
	public <T extends OrderItem> void updatePicks(Order<T> order, int orderTypeID, HashMap<Integer, Integer> destTagIDMap) throws SQLException, FBException {
		ArrayList<Integer> picksEdited = new ArrayList<Integer>();
		ArrayList<Integer> usedPickItems = new ArrayList<Integer>();
		//these are used throughout all methods of pick creation
		int pickCreation = 1;
		// Pick creation mode comes from the system property; a missing or non-numeric value keeps
		// 1.
		try { pickCreation = Integer.parseInt(System.getProperty(PROPERTY_PICK_CREATION)); } catch (Exception e) {}
		
		int currentPickID = 0;
		
		//if this is the case we need to group all items with the same date onto the same old Pick.
		HashMap<Date, Integer> pickHash = new HashMap<Date, Integer>();
		// Mode 2 reuses open (status 10) picks by scheduled date, mode 3 makes a new pick for each
		// line needing one, and any other mode reuses the order's pick when it has exactly one at
		// status 10.
		switch (pickCreation) {
			default:
				ArrayList<PickRecord> singlePick = pickManager.findByOrderIDAndOrderTypeID(order.getID(), orderTypeID);
				if (singlePick.size() == 1) {
					PickRecord pickRecord = singlePick.get(0);
					if (pickRecord.getStatusID() == 10) {
						currentPickID = pickRecord.getID();
					}
				}
				break;
			case 2:
				ArrayList<PickRecord> datePicks = pickManager.findByOrderIDAndOrderTypeID(order.getID(), orderTypeID);
				//First get all the existing Picks for just this order, hint for compare && create new item
				for (PickRecord pickRecord : datePicks) {
					if (pickRecord.getStatusID() == 10) {
						pickHash.put(pickRecord.getDateScheduled(), pickRecord.getID());
					}
				}
				break;
			case 3:
				//Don't need to do anything special
				break;
		}
		
		//first get existing pick items for this order
		ArrayList<PickItemRecord> allPickItems = pickItemManager.findAllByOrderIDAndOrderTypeID(order.getID(), orderTypeID);
		
		// Sums this line's existing pick quantities in the line's UOM; a line already matching its
		// quantity to fulfill is skipped.
		for (OrderItem item : order.getItems(1)) {
			Quantity pickQty = Quantity.quantityZero;
			
			ArrayList<PickItemRecord> pickItems = new ArrayList<PickItemRecord>();
			for (PickItemRecord pickItem : allPickItems) {
				if (pickItem.getOrderItemID() == item.getID()) {
					pickItems.add(pickItem);
					Quantity currentQty = UOMModule.convertQty(pickItem.getQty(), pickItem.getUOMID(), item.getUOM().getUOMID());
					pickQty = pickQty.add(currentQty);
					usedPickItems.add(pickItem.getID());
				}
			}
			
			//if matches continue
			if (pickQty.equals(item.getQtyToFulfill())) {
				continue;
			}
			
			PickItemTypeConst pickItemType = item.getPickItemType();
			
			//special case: if this is a work order and we have change the BTO Item
			//in this case the pick items should be changed to normal
			if (orderTypeID == 30 && pickItemType == PickItemTypeConst.BTO && !pickQty.isZero()) {
				pickItemType = PickItemTypeConst.NORMAL;
				
				for (PickItemRecord pickItem : pickItems) {
					pickItem.setTypeID(pickItemType.getId());
					save(pickItem);
				}
			}
			
			//less than -> add a pick item for the qty needed
			if (pickQty.lessThan(item.getQtyToFulfill())) {
				if (pickItemType.isPickable()) {
					Quantity qtyNeeded = item.getQtyToFulfill().subtract(pickQty);		
					
					//Get the appropriate Pick
					Date itemScheduledDate = item.getDateScheduled();
					if (itemScheduledDate == null) itemScheduledDate = order.getDateScheduled(); //If item scheduled is null take Orders SchedDate
					
					switch (pickCreation) {
						default:
							if (currentPickID < 1) {
								currentPickID = createNewPick(orderTypeID, order.getID(), order.getDateScheduled(), 10, order.getLocationGroup().getLocationGroupID());
							}
							break;
						case 2:
							if (pickHash.containsKey(item.getDateScheduled())) { //Do have a Pick for this date
								currentPickID = pickHash.get(item.getDateScheduled());
							} else {
								currentPickID = createNewPick(orderTypeID, order.getID(), itemScheduledDate, 10, order.getLocationGroup().getLocationGroupID());
								pickHash.put(item.getDateScheduled(), currentPickID);
							}
							break;
						case 3:
							currentPickID = createNewPick(orderTypeID, order.getID(), itemScheduledDate, 10, order.getLocationGroup().getLocationGroupID());
							break;
					}
					
					//create new pick item
					int destTagID = destTagIDMap.get(item.getID());
					int itemDestTagID = destTagID;
					if (destTagID == 0) {
						itemDestTagID = getDefaultDestTag(order.getLocationGroup().getLocationGroupID());
					}
					
					createNewPickItem(currentPickID, orderTypeID, order.getID(), item.getID(), item.getPart().getID(), itemDestTagID, qtyNeeded, item.getUOM().getUOMID(), pickItemType);
					
					//add to list if we need to
					if (!picksEdited.contains(currentPickID) ) picksEdited.add(currentPickID);
				} else {
					//Abort there is nothing to pick on the item.
					continue;
				}
			} else if (pickItems.size() == 1) {
				//single pick item -> set its qty to the qty to fulfill
				PickItemRecord pickItemRecord = pickItems.get(0);
				// Only an entered or short item may be changed; it takes the full quantity to
				// fulfill in its own UOM. Example: 10 on the item with 7 to fulfill sets 7.
				if (!PickItemStatusConst.getConst(pickItemRecord.getStatusID()).isEntered() && 
						pickItemRecord.getStatusID() != PickItemStatusConst.SHORT.getId()) {
					throw new SQLException("Unable to remove Pick Item Quantity. Pick must be in Entered Status");
				}
				Quantity newQty = UOMModule.convertQty(item.getQtyToFulfill(), item.getUOM().getUOMID(), pickItemRecord.getUOMID());
				pickItemRecord.setQty(newQty);
				save(pickItemRecord);
				
				//add to list if we need to
				if (!picksEdited.contains(pickItemRecord.getPickID())) picksEdited.add(pickItemRecord.getPickID());
			} else {		
				// Too much across several items: the excess, in the first item's UOM, is taken
				// from entered or short items in list order, deleting each one it uses up and
				// reducing the last. Example: an excess of 5 over items of 3 and 4 deletes the
				// first and leaves the second at 2. Excess left over means a committed item blocks
				// the change.
				Quantity qtyNeededToRemove = UOMModule.convertQty(pickQty.subtract(item.getQtyToFulfill()), item.getUOM().getUOMID(), pickItems.get(0).getUOMID());
				
				//we have to decrement the quantity across the pick items
				for (PickItemRecord pickItem : pickItems) {
					//only pick items in entered or short status can be changed
					if (PickItemStatusConst.getConst(pickItem.getStatusID()).isEntered() || 
							pickItem.getStatusID() == PickItemStatusConst.SHORT.getId()) {
						//add to list if we need to
						if (!picksEdited.contains(pickItem.getPickID())) picksEdited.add(pickItem.getPickID());
						
						if (pickItem.getQty().lessThanOrEqualTo(qtyNeededToRemove)) {
							//need more than in this pick item, delete this pick item and move on
							qtyNeededToRemove = qtyNeededToRemove.subtract(pickItem.getQty());
							//need to delete assoc trackings
							TrackingUtil.deleteAssocTrackingInfo(PickItemRecord.RECORD_TYPE, pickItem.getID(), this);
							delete(pickItem);
						} else {
							//just reduce the qty in this item the needed amount and break
							pickItem.setQty(pickItem.getQty().subtract(qtyNeededToRemove));
							save(pickItem);
							qtyNeededToRemove = Quantity.quantityZero;
						}
					}
					
					if (qtyNeededToRemove.isZero()) break;
				}
				
				//if it is greater than zero we could not remove it we need to throw an SQLException
				if (qtyNeededToRemove.greaterThan(0)) {
					throw new SQLException("Unable to remove Pick Item Quantity. Pick must be in Entered Status");
				}
			}
		}
		//check for lines with pick items but no order items
		for (PickItemRecord pickItem : allPickItems) {
			// Items whose line no longer exists are deleted with their tracking, unless committed
			// or beyond, which asks the user to void the named pick first.
			if (!usedPickItems.contains(pickItem.getID())) {
				int statusID = pickItem.getStatusID();
				if (statusID >= PickItemStatusConst.COMMITTED.getId()) {
					PickRecord pickToVoid = pickManager.findByID(pickItem.getPickID());
					if (pickToVoid == null) {
						throw new FBException("Unable to find voidable pick.");
					}
					throw new FBException("You must void pick " + pickToVoid.getNum() + " before the item can be deleted.");
				} 
				//on to delete 
				TrackingUtil.deleteAssocTrackingInfo(PickItemRecord.RECORD_TYPE, pickItem.getID(), this);
				delete(pickItem);
			}
		}
		
		//clean up all empty pick records
		cleanUpPicks();

		//update the edited picks
		updatePicks(picksEdited);
	}

    /**
     * assignPickNumber saves the record, so the ID returned here is read after that save. Status
     * 10 matches what updatePickStatus assigns when no item has started or been committed.
     */
    public int createNewPick(int orderTypeID, int orderID, Date scheduled, int pickType, int locationGroupID)
            throws SQLException {
        // A new pick starts at status 10 with priority 30, the given type and group, and the
        // current user; assignPickNumber then names and saves it.
        PickRecord pickRec = pickManager.getNewRecord();
        pickRec.setDefaultValues();
        pickRec.setDateCreated(Calendar.getInstance().getTime());
        pickRec.setDateLastModified(Calendar.getInstance().getTime());
        pickRec.setDateScheduled(scheduled);
        pickRec.setPriority(30);
        pickRec.setUserID(getUserID());
        pickRec.setTypeID(pickType);
        pickRec.setStatusID(10);
        pickRec.setLocationGroupID(locationGroupID);

        assignPickNumber(pickRec, orderID, orderTypeID);

        return pickRec.getID();
    }

    public int createNewPickItem(int pickID, int orderTypeID, int orderID, int itemID, int partID, int destTagID,
            Quantity qty, int uomID, PickItemTypeConst type) throws SQLException {
        // BTO items start SHORT and others ENTERED, with no tag and slot 1.
        PickItemRecord pickItemRec = pickItemManager.getNewRecord();
        pickItemRec.setDefaultValues();
        pickItemRec.setDestTagID(destTagID);
        pickItemRec.setOrderID(orderID);
        pickItemRec.setOrderItemID(itemID);
        pickItemRec.setOrderTypeID(orderTypeID);
        pickItemRec.setPartID(partID);
        pickItemRec.setPickID(pickID);
        pickItemRec.setSlotNum(1); // Set slot number to 1 by default
        if (type == PickItemTypeConst.BTO) {
            pickItemRec.setStatusID(PickItemStatusConst.SHORT.getId());
        } else {
            pickItemRec.setStatusID(PickItemStatusConst.ENTERED.getId());
        }
        pickItemRec.setTagID(0);
        pickItemRec.setTypeID(type.getId());

        PartRecord partRecord = partManager.findByID(partID);
        // Convert the qty to the part's UOM if the part is picked in its own UOM.
        if (partRecord.isPickInUOMofPart()) {
            pickItemRec.setUOMID(partRecord.getUomID());
            qty = UOMModule.convertQty(qty, uomID, partRecord.getUomID());
            pickItemRec.setQty(qty);
        } else {
            pickItemRec.setUOMID(uomID);
            pickItemRec.setQty(qty);
        }
        if (partRecord.getTypeID() != PartTypeConst.INVENTORY.getId()
                && partRecord.getTypeID() != PartTypeConst.NON_INVENTORY.getId()) {
            pickItemRec.setTypeID(PickItemTypeConst.NONE.getId());
        }

        save(pickItemRec);

        return (pickItemRec.getID());
    }

    /**
     * Renames the pick to the order-based number only when it is the order's single pick, e.g.
     * sales order 1001 gives S1001; otherwise the number stays.
     */
    public void correctPickNumber(PickRecord pickRecord, int orderID, int orderTypeID) throws SQLException {
        // If there is only one pick for this order number: Rename to original order number
        Collection<PickRecord> c = pickManager.findByOrderIDAndOrderTypeID(orderID, orderTypeID);
        if (c.size() == 1) {
            switch (orderTypeID) {
                case 10:
                    PORecord poRecord = poManager.findByID(orderID);
                    pickRecord.setNum("P" + poRecord.getNum());
                    break;
                case 20:
                    SORecord soRecord = soManager.findByID(orderID);
                    pickRecord.setNum("S" + soRecord.getNum());
                    break;
                case 30:
                    WORecord woRecord = woManager.findByID(orderID);
                    pickRecord.setNum("W" + woRecord.getNum());
                    break;
                case 40:
                    XORecord toRecord = toManager.findByID(orderID);
                    pickRecord.setNum("T" + toRecord.getNum());
                    break;
                default:
                    pickRecord.setNum("G" + pickRecord.getID());
                    break;
            }
            save(pickRecord);
        }
    }

    /**
     * More examples: P100 becomes P100-01, P100-09 becomes P100-10, and P100-99 becomes P100-100.
     * A two-character suffix that is not a number throws NumberFormatException.
     */
    public String incrementPickNumber(String pickNum) {
        // Without a "-NN" suffix, append "-01".
        // If pickNum already in -01 format, increment the number:
        // P12345-04 >> P12345-05
        int lastIndex = pickNum.lastIndexOf('-');
        // Ends with "-" and 2 characters
        if (lastIndex == pickNum.length() - 3 && lastIndex != -1) {
            String endChars = pickNum.substring(lastIndex + 1);
            int endNumbers = Integer.parseInt(endChars);
            if (endNumbers < 9) {
                pickNum = pickNum.substring(0, lastIndex) + "-0" + (endNumbers + 1);
            } else {
                pickNum = pickNum.substring(0, lastIndex) + "-" + (endNumbers + 1);
            }
        } else {
            pickNum = pickNum + "-01";
        }
        return pickNum;
    }

    /**
     * Starts from the order-based number; when other picks of the order exist, takes the highest
     * suffix among their numbers (G numbers and this pick excluded) and increments it. Example:
     * base S1001 with existing S1001 and S1001-02: the first counts as S1001-01, the second's 02
     * beats 01, so this pick becomes S1001-03. A number used by another pick fails as a duplicate.
     */
    public void assignPickNumber(PickRecord pickRecord, int orderID, int orderTypeID) throws SQLException {
        // Base the pick number on the order number, suffixed when other picks of the order exist
        String orderNumber = "";
        switch (orderTypeID) {
            case 10:
                PORecord poRecord = poManager.findByID(orderID);
                orderNumber = "P" + poRecord.getNum();
                break;
            case 20:
                SORecord soRecord = soManager.findByID(orderID);
                orderNumber = "S" + soRecord.getNum();
                break;
            case 30:
                WORecord woRecord = woManager.findByID(orderID);
                orderNumber = "W" + woRecord.getNum();
                break;
            case 40:
                XORecord toRecord = toManager.findByID(orderID);
                orderNumber = "T" + toRecord.getNum();
                break;
            default:
                orderNumber = "G" + pickRecord.getID();
                break;
        }

        pickRecord.setNum(orderNumber);
        Collection<PickRecord> c = pickManager.findByOrderIDAndOrderTypeID(orderID, orderTypeID);
        if (c.size() > 0) {
            String existingNum = "";
            String highestNum = "";

            for (PickRecord element : c) {
                existingNum = element.getNum();
                if (!existingNum.startsWith("G") && element.getID() != pickRecord.getID()) {
                    if (highestNum.length() < 1 && orderNumber.equals(existingNum)) {
                        highestNum = existingNum + "-01";
                    } else if (highestNum.length() < 1) {
                        highestNum = existingNum;
                    } else if (existingNum.length() >= highestNum.length()) {
                        int lastIndex = existingNum.lastIndexOf('-');
                        if (lastIndex == existingNum.length() - 3) {
                            int highestDash = highestNum.lastIndexOf('-');
                            if (highestNum.length() > 2 && highestDash == highestNum.length() - 3) {
                                String endChars = existingNum.substring(lastIndex + 1);
                                int endNumbers = Integer.parseInt(endChars);
                                String highestSuffix = highestNum.substring(highestDash + 1);
                                int highestSuffixValue = Integer.parseInt(highestSuffix);
                                if (highestSuffixValue < endNumbers) {
                                    highestNum = existingNum;
                                }
                            } else {
                                highestNum = existingNum;
                            }
                        } else {
                            // A number at least as long as the current highest but without a
                            // two-digit suffix is taken as having suffix 01.
                            highestNum = existingNum + "-01";
                        }
                    }
                }
            }
            if (highestNum.length() > 0) {
                pickRecord.setNum(incrementPickNumber(highestNum));
            }
        }
        PickRecord pickRecordDupe = pickManager.findByNum(pickRecord.getNum());
        if (pickRecordDupe != null && pickRecordDupe.getID() != pickRecord.getID()) {
            throw new ExceptionMainFree(CodeObjectConst.PICK, CodeErrorConst.DB_DUPLICATE,
                    new Object[] { pickRecord.getNum() });
        } else {
            save(pickRecord);
            if (pickRecord.getID() < 1) {
                orderHistoryModule.createOrderHistory(orderTypeID, orderID, MessageFormat.format("Pick ({0}) Created",
                        new Object[] { pickRecord.getNum() }), PickRecord.RECORD_TYPE, pickRecord.getID());
            }
        }
    }

    /**
     * Renames by the number of distinct order IDs on the pick's items: none, or no items at all,
     * deletes the pick; one gives the order-based number when it is that order's only pick;
     * several give G plus the pick ID, e.g. G57.
     */
    public void assignPickNumber(PickRecord pickRecord) throws SQLException {
        // Renumber the pick by how many orders its items belong to; delete it if it has none
        String sql = "SELECT {2} AS pickID, COUNT(DISTINCT {4}) " + "AS orderCount, MAX({4}) AS orderID, "
                + "MAX({5}) AS orderTypeID " + "FROM {0} " + "INNER JOIN {1} ON ({2} = {3}) " + "WHERE ({2} = {6}) "
                + "GROUP BY {2}";
        Object[] sts = new Object[] { "Pick", "PickItem", "Pick.ID", "PickItem.pickID", "PickItem.orderID",
                "PickItem.orderTypeID", Integer.toString(pickRecord.getID()) };
        ResultSet rs = getDBManager().select(MessageFormat.format(sql, sts));
        if (rs.next()) {
            int pickID = rs.getInt("pickID");
            int orderCount = rs.getInt("orderCount");
            int orderID = rs.getInt("orderID");
            int orderTypeID = rs.getInt("orderTypeID");
            if (orderCount == 0) {
                delete(pickRecord);
            } else {
                if (orderCount == 1) {
                    correctPickNumber(pickRecord, orderID, orderTypeID);
                } else {
                    pickRecord.setNum("G" + pickID);
                    save(pickRecord);
                }
            }
        } else {
            delete(pickRecord);
        }
        rs.close();
    }

    public void cleanUpPicks() throws SQLException {
        // Unless pick history is kept, delete the pick items of fulfilled orders.
        if (!Boolean.parseBoolean(System.getProperty(PROPERTY_KEEP_PICK_HISTORY, "true"))) {
            ArrayList<PickItemRecord> pickItemRecords = pickItemManager.findAllByOrderFulfilled();
            for (PickItemRecord pickItemRecord : pickItemRecords) {
                delete(pickItemRecord);
            }
        }
        // Delete all the picks with 0 pick items
        Collection<PickRecord> picks = pickManager.findEmptyPicks();
        for (PickRecord pickRecord : picks) {
            delete(pickRecord);
        }
    }

    /**
     * Each edited pick that still exists gets a new modified time and a recomputed status; a
     * failure on one pick is printed and the rest continue.
     */
    public void updatePicks(ArrayList<Integer> picksEdited) {
        for (Integer pickID : picksEdited) {
            try {
                PickRecord pickRecord = pickManager.findByID(pickID);
                if (pickRecord != null && pickRecord.getID() > 0) {
                    pickRecord.setDateLastModified(Calendar.getInstance().getTime());
                    updatePickStatus(pickRecord);
                    save(pickRecord);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void updatePicksStatus(ArrayList<Integer> picksEdited) {
        for (Integer pickID : picksEdited) {
            updatePickStatus(pickID.intValue());
        }
    }

    /**
     * Errors are printed, not thrown, so callers such as savePickv1 carry on.
     */
    public void updatePickStatus(int pickID) {
        try {
            PickRecord pickRecord = pickManager.findByID(pickID);
            updatePickStatus(pickRecord);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pick status follows its items: all finished gives 40, as does having no items; otherwise the
     * highest status among unfinished items decides, COMMITTED giving 30, STARTED 20 and anything
     * else 10. Example: one COMMITTED and one FINISHED item give 30. Start and finish dates are
     * stamped when first reached, and the record is saved.
     */
    public void updatePickStatus(PickRecord pickRecord) throws SQLException {
        if (pickRecord != null && pickRecord.getID() > 0) {
            pickRecord.setDateLastModified(Calendar.getInstance().getTime());

            boolean notFinished = false;
            int greatestStatus = 10;
            ArrayList<PickItemRecord> pickItemRecords = pickItemManager.findAllByPickID(pickRecord.getID());
            for (PickItemRecord pickItemRec : pickItemRecords) {
                PartRecord partRecord = partManager.findByID(pickItemRec.getPartID());
                // A non-inventory item lifts the starting value to 20 only while the record
                // already stands at 20; that value is then mapped through
                // PickItemStatusConst.getConst like an item status.
                if (partRecord != null && partRecord.getTypeID() == PartTypeConst.NON_INVENTORY.getId()
                        && greatestStatus < 20 && pickRecord.getStatusID() == 20) {
                    greatestStatus = 20;
                }
                if (pickItemRec.getStatusID() != PickItemStatusConst.FINISHED.getId()) {
                    notFinished = true;
                    if (greatestStatus < pickItemRec.getStatusID()) {
                        greatestStatus = pickItemRec.getStatusID();
                    }
                }
            }
            if (!notFinished) {
                pickRecord.setStatusID(40);
            } else {
                switch (PickItemStatusConst.getConst(greatestStatus)) {
                    case COMMITTED:
                        pickRecord.setStatusID(30);
                        break;
                    case STARTED:
                        pickRecord.setStatusID(20);
                        break;
                    default:
                        pickRecord.setStatusID(10);
                        break;
                }
            }
            if (pickRecord.getStatusID() >= 20 && pickRecord.getDateStarted() == null) {
                pickRecord.setDateStarted(Calendar.getInstance().getTime());
            }
            if (pickRecord.getStatusID() >= 40 && pickRecord.getDateFinished() == null) {
                pickRecord.setDateFinished(Calendar.getInstance().getTime());
            }
            save(pickRecord);
        }
    }

    /**
     * Moves every item of the pick onto new picks and deletes the old one. With newOrderItem each
     * item gets its own new pick; otherwise items sharing the key of the chosen attributes share
     * one. Each new pick is numbered, takes the old status, and is finished when it holds finished
     * items and nothing unfulfilled. A pick without items is just deleted.
     */
    public void ungroupPick(int oldPickID, boolean newOrder, boolean newDate, boolean newLocationGroup,
            boolean newLocationType, boolean newOrderItem, boolean newItemStatus) throws Exception {
        HashMap<String, Integer> pickHash = new HashMap<>();
        ArrayList<Integer> pickIDs = new ArrayList<>();
        ArrayList<Integer> finishablePickIDs = new ArrayList<>();
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        PickRecord mainPick = pickManager.findByID(oldPickID);
        ArrayList<PickItemRecord> pickItems = pickItemManager.findAllByPickID(oldPickID);
        if (pickItems.isEmpty()) {
            if (mainPick != null) {
                delete(mainPick);
            }
            return;
        }
        for (PickItemRecord pickItemRecord : pickItems) {
            int pickID;
            // Each item creates its own pick, scheduled from its order line's fulfillment date;
            // work orders and other types take the order's own date.
            if (newOrderItem) {
                // One new pick per order item
                switch (pickItemRecord.getOrderTypeID()) {
                    case 10: {
                        POItemRecord poItemRecord = poItemManager.findByID(pickItemRecord.getOrderItemID());
                        pickID = createNewPick(pickItemRecord.getOrderTypeID(), pickItemRecord.getOrderID(),
                                poItemRecord.getDateScheduledFulfillment(), mainPick.getTypeID(),
                                mainPick.getLocationGroupID());
                        break;
                    }
                    case 20: {
                        SOItemRecord soItemRecord = soItemManager.findByID(pickItemRecord.getOrderItemID());
                        pickID = createNewPick(pickItemRecord.getOrderTypeID(), pickItemRecord.getOrderID(),
                                soItemRecord.getDateScheduledFulfillment(), mainPick.getTypeID(),
                                mainPick.getLocationGroupID());
                        break;
                    }
                    case 30:
                        pickID = createNewPick(pickItemRecord.getOrderTypeID(), pickItemRecord.getOrderID(),
                                mainPick.getTypeID());
                        break;
                    case 40: {
                        XOItemRecord toItemRecord = toItemManager.findByID(pickItemRecord.getOrderItemID());
                        pickID = createNewPick(pickItemRecord.getOrderTypeID(), pickItemRecord.getOrderID(),
                                toItemRecord.getDateScheduledFulfillment(), mainPick.getTypeID(),
                                mainPick.getLocationGroupID());
                        break;
                    }
                    default:
                        pickID = createNewPick(pickItemRecord.getOrderTypeID(), pickItemRecord.getOrderID(),
                                mainPick.getTypeID());
                        break;
                }
            } else {
                // Items with the same key of the selected attributes share one new pick
                Date dateScheduled = null;
                // The key joins the chosen attributes with colons, e.g. order 1001 plus location
                // group 2 gives "1001:2:". A missing line date adds ds1, an item without a tag
                // adds no location part, and with no attribute chosen every item shares the empty
                // key and one new pick.
                StringBuilder record = new StringBuilder();
                if (newOrder) {
                    record.append(pickItemRecord.getOrderID()).append(":");
                }
                if (newDate) {
                    switch (pickItemRecord.getOrderTypeID()) {
                        case 10: {
                            POItemRecord poItemRecord = poItemManager.findByID(pickItemRecord.getOrderItemID());
                            dateScheduled = poItemRecord.getDateScheduledFulfillment();
                            break;
                        }
                        case 20: {
                            SOItemRecord soItemRecord = soItemManager.findByID(pickItemRecord.getOrderItemID());
                            dateScheduled = soItemRecord.getDateScheduledFulfillment();
                            break;
                        }
                        case 30:
                            dateScheduled = null;
                            break;
                        case 40: {
                            XOItemRecord toItemRecord = toItemManager.findByID(pickItemRecord.getOrderItemID());
                            dateScheduled = toItemRecord.getDateScheduledFulfillment();
                            break;
                        }
                        default:
                            dateScheduled = null;
                            break;
                    }
                    if (dateScheduled != null) {
                        record.append(df.format(dateScheduled)).append(":");
                    } else {
                        record.append("ds1").append(":");
                    }
                }
                if ((newLocationGroup || newLocationType) && pickItemRecord.getTagID() > 0) {
                    LocationRecord locRec = locationManager.findByTagID(pickItemRecord.getTagID());
                    if (newLocationGroup) {
                        record.append(locRec.getLocationGroupID()).append(":");
                    }
                    if (newLocationType) {
                        record.append(locRec.getTypeID()).append(":");
                    }
                }
                if (newItemStatus) {
                    record.append(pickItemRecord.getStatusID()).append(":");
                }
                if (pickHash.containsKey(record.toString())) {
                    pickID = pickHash.get(record.toString()).intValue();
                } else {
                    // A new pick takes the order and date of the first item with this key. A pick
                    // that ends up holding several orders is renamed to "G" by assignPickNumber
                    // below.
                    if (dateScheduled == null) {
                        pickID = createNewPick(pickItemRecord.getOrderTypeID(), pickItemRecord.getOrderID(),
                                mainPick.getTypeID());
                    } else {
                        pickID = createNewPick(pickItemRecord.getOrderTypeID(), pickItemRecord.getOrderID(),
                                dateScheduled, mainPick.getTypeID(), mainPick.getLocationGroupID());
                    }
                    pickHash.put(record.toString(), pickID);
                }
            }
            // A pick receiving a finished item is a candidate for closing below.
            if (pickItemRecord.getStatusID() == PickItemStatusConst.FINISHED.getId()
                    && !finishablePickIDs.contains(pickID)) {
                finishablePickIDs.add(Integer.valueOf(pickID));
            }
            pickItemRecord.setPickID(pickID);
            save(pickItemRecord);
            if (!pickIDs.contains(pickID)) {
                pickIDs.add(Integer.valueOf(pickID));
            }
        }
        // The old pick is deleted only after all its items have moved, and its status is read
        // first for the new picks.
        int mainStatus = mainPick.getStatusID();
        delete(mainPick);
        for (Integer i : pickIDs) {
            PickRecord pickRec = pickManager.findByID(i);
            assignPickNumber(pickRec);
            pickRec.setStatusID(mainStatus);
            // A pick with finished items and no unfulfilled ones goes straight to 40 with a finish
            // date and the current user.
            if (finishablePickIDs.contains(pickRec.getID())) {
                Collection<PickItemRecord> openPicks = pickItemManager.findAllNoneFulfilledByPickID(pickRec.getID());
                if (openPicks.size() == 0) {
                    pickRec.setStatusID(40);
                    pickRec.setDateFinished(Calendar.getInstance().getTime());
                    pickRec.setUserID(getUserID());
                }
            }
            save(pickRec);
        }
    }
    
    /**
     * Ungroups the picks one by one; a failure stops at that pick, and the handler's rollback
     * undoes the earlier ones.
     */
    public void ungroupPicks(ArrayList<Integer> pickIDs,boolean newOrder,boolean newDate,boolean newLocationGroup,boolean newLocationType,boolean newOrderItem,boolean newItemStatus) throws Exception
    {
        for (Integer pickID : pickIDs)
        {
            ungroupPick(pickID.intValue(), newOrder, newDate, newLocationGroup, newLocationType, newOrderItem, newItemStatus);
        }
    }
    
    public URL getStatusIconURL(int statusID)
    {
        // Looks up the status's icon as a class resource; Class.getResource gives null when it is
        // not found.
        return this.getClass().getResource(PickItemStatusConst.getConst(statusID).getIconURL());
    }
    
    public void deleteEmptyPicks(int orderID,int orderTypeID) throws SQLException
    {
        // Checks every pick of the order and removes those left without items.
        ArrayList<PickRecord> picks = new ArrayList<PickRecord>(pickManager.findByOrderIDAndOrderTypeID(orderID,orderTypeID));
        for (PickRecord pickRecord : picks)
        {
            deleteEmptyPick(pickRecord,orderTypeID,orderID);
        }
    }
    
    public void deleteEmptyPick(PickRecord pickRecord,int orderTypeID,int orderID) throws SQLException
    {
        // A null pick is ignored; a pick without items gets a Deleted history entry on its order
        // and is removed.
        if(pickRecord == null)
        {
        	return;
        }
        if (pickItemManager.findAllByPickID(pickRecord.getID()).size() < 1)
        {
            orderHistoryModule.createOrderHistory(orderTypeID, orderID, MessageFormat.format("Pick ({0}) Deleted", new Object[] {pickRecord.getNum()} ));
            delete(pickRecord);
        }
    }
    
    public void startPicks(int orderID,int orderTypeID) throws SapiException
    {
        // Sets every pick of the order to 20 and reassigns its items against its locations,
        // passing all item IDs as the used list, then saves through savePickv1 without committing.
        // An FBOException is rethrown as SapiException code 11.
        ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
        ArrayList<com.dortevia.fbo.picking.Pick> picks = om.getPicks(orderID, orderTypeID);
        
        for(com.dortevia.fbo.picking.Pick pick : picks)
        {
            try {
                HashMap<String, ArrayList<LocationInfo>> pickLocations = getPickLocations(pick,om);
                pick.setStatusID(20);
                ArrayList<Integer> usedList = new ArrayList<Integer>();
                for(PickItem item : pick.getItemsList())
                {
                    usedList.add(item.getPickItemID());
                }
                pick.setItemsList(PickItemAssignment.updateItemStatus(usedList,pick.getItemsList(),pickLocations,pick.getLocationGroupID(),true));
                this.savePickv1(pick);
            } catch (FBOException e) {
                e.printStackTrace();
                throw new SapiException(11,e.getMessage(),e);
            }

        }
    }
    
    public static ArrayList<Object[]> getOrdersFromItems(Collection<PickItemRecord> items)
    {
        // One [orderTypeID, orderID] pair per distinct order among the items; the list order
        // follows the HashMap and is not defined.
        HashMap<String,Object[]> orders = new HashMap<String,Object[]>();
        
        for(PickItemRecord pickItemRecord : items)
        {
            if(!orders.containsKey(OrderTypeConst.getConstant(pickItemRecord.getOrderTypeID()) + pickItemRecord.getOrderID()))
            {
                orders.put(OrderTypeConst.getConstant(pickItemRecord.getOrderTypeID()) + pickItemRecord.getOrderID(), new Object[] {pickItemRecord.getOrderTypeID(),pickItemRecord.getOrderID()});
            }
        }
        
        return new ArrayList<Object[]>(orders.values());
    }
    
    public static Tag getTagFromLocationArray(int tagID,ArrayList<LocationInfo> locations)
    {
        // Linear search of every location's tags; null for a null or empty list or when no tag
        // matches.
        if(locations == null || locations.isEmpty()) return null;
        
        for(LocationInfo loc : locations)
        {
            for(Tag tag : loc.getTagList())
            {
                if(tag.getTagID() == tagID) return tag;
            }
        }
        
        return null;
    }

    /**
     * Returns the destination tag ID for the given location group.
     *
     * 1. Use the tag of the group's default location of type 20, else of type 30.
     *
     * 2. Otherwise check the other location groups the same way, in order.
     *
     * 3. Otherwise query the group's active locations with a type above 10,
     * ordered by type and default flag, and use the first tag found.
     *
     * 4. If still none, query the group's active locations of any type.
     *
     * @param lgID
     * @return int
     */
    public int getDefaultDestTag(int lgID)
    {
        int destTagID = 0;
        
        try
        {
            LocationRecord loc = locationManager.findDefaultLocationByType(20, lgID);
            if(loc != null)
            {
                TagRecord tag = tagManager.findLocationTag(loc.getID());
                return tag.getID();
            }
            
            loc = locationManager.findDefaultLocationByType(30, lgID);
            if(loc != null)
            {
                TagRecord tag = tagManager.findLocationTag(loc.getID());
                return tag.getID();
            }
            
            Object[] locGrpsIDs = getLocGrpIDs();
            for (Object o : (locGrpsIDs != null ? locGrpsIDs : new Object[0]))
            {
                // Session group IDs are parsed from their text, so a non-numeric entry throws
                // NumberFormatException.
                int tempLGID = Integer.parseInt(o.toString());
                if(tempLGID != lgID)
                {
                    loc = locationManager.findDefaultLocationByType(20, tempLGID);
                    if(loc != null)
                    {
                        TagRecord tag = tagManager.findLocationTag(loc.getID());
                        return tag.getID();
                    }
                    
                    loc = locationManager.findDefaultLocationByType(30, tempLGID);
                    if(loc != null)
                    {
                        TagRecord tag = tagManager.findLocationTag(loc.getID());
                        return tag.getID();
                    }
                }
            }
            
            // MessageFormat fills each {n} from sts by index: locations of the group are joined to
            // their tags of type 10, only active locations with a type above 10 are kept, and the
            // first tag in location type, then default-flag order wins.
            String sql = "SELECT {2} AS destTagID FROM {0} INNER JOIN {1} ON (({3} = {4}) AND ({5} = {6})) WHERE (({7} = {8}) AND ({9} > {10}) AND ({12} = 1)) GROUP BY {4}, {9}, {11}, {2} ORDER BY {9}, {11}";
            Object[] sts = new String[] { "Location", "Tag", "Tag.ID", "Tag.locationID", "Location.ID", "Tag.typeID", Integer.toString(10), "locationGroupID", Integer.toString(lgID), "Location.typeID", Integer.toString(10), "Location.defaultFlag","Location.activeFlag"};
            ResultSet rsLoc = this.getDBManager().select(MessageFormat.format(sql, sts));
            while (rsLoc.next())
            {
                destTagID = rsLoc.getInt("destTagID");
                break;
            }
            rsLoc.close();
            
            // The second query drops the location type limit; with no tag found, or on an
            // SQLException, the method returns 0.
            if (destTagID < 1)
            {
                String sql2 = "SELECT {2} AS destTagID FROM {0} INNER JOIN {1} ON (({3} = {4}) AND ({5} = {6})) WHERE ({7} = {8}) AND ({11} = 1) GROUP BY {4}, {9}, {10}, {2} ORDER BY {9}, {10}";
                Object[] sts2 = new String[] { "Location", "Tag", "Tag.ID", "Tag.locationID", "Location.ID", "Tag.typeID", Integer.toString(10), "locationGroupID", Integer.toString(lgID), "Location.typeID", "Location.defaultFlag","Location.activeFlag"};
                ResultSet rsLoc2 = this.getDBManager().select(MessageFormat.format(sql2, sts2));
                while (rsLoc2.next())
                {
                    destTagID = rsLoc2.getInt("destTagID");
                    break;
                }
                rsLoc2.close();
            }
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
        
        return destTagID;
    }
    
    public HashMap<String, Object> getPickChoices(int partID, int pickID, int uomID, boolean pickForFlag, int tagID, Integer mylocID) throws SQLException, SapiException
    {
        // Walks the possible locations of the part in the user's groups. Without a given tag (-1)
        // it takes the first tag with available stock; with one it stops at the first location. A
        // fixed location limits the walk to one pass. Example: L1 whose tags have nothing
        // available and L2 with tag 8 holding 3 give tag 8 at L2.
        Picker picker = new Picker(this, pickForFlag);
        ArrayList locations = picker.getPossibleLocations(partID, getLocGrpIDs());
        boolean foundTag = false;
        ArrayList tags = new ArrayList();
        ArrayList<SerialBox> serials = null;
        int locID = 0;
        for (Iterator locationIterator = locations.iterator(); locationIterator.hasNext(); )
        {
            Object location = locationIterator.next();
            if (mylocID == null)
            {
                locID = ((DefaultListItem)location).getID();
            }
            else
            {
                locID = mylocID.intValue();
            }
            tags = picker.getPossibleTags(partID, locID, pickID, uomID, null);
            
            // Without a given tag, take the first one with stock available
            findTag:
            if (tagID == -1)
            {
                Iterator tagIterator = tags.iterator();
                while (tagIterator.hasNext())
                {
                    Object tag = tagIterator.next();
                    TagListItem tagListItem = (TagListItem)tag;
                    if (tagListItem.getAvailable().greaterThan(0))
                    {
                        tagID = tagListItem.getID();
                        foundTag = true;
                        break findTag;
                    }
                }
            }
            else
            {
                foundTag = true;
            }
            // When no tag is found, the tag list returned is that of the last location tried.
            if (foundTag)
            {
                serials = picker.getPossibleSerials(tagID);
                break;
            }
            if (mylocID != null)
            {
                break;
            }
        }
        HashMap<String, Object> retValues = new HashMap<String, Object>();
        retValues.put("foundtag", Boolean.valueOf(foundTag));
        if (foundTag)
        {
            retValues.put("Serial List", serials);
            retValues.put("Tag ID", Integer.valueOf(tagID));
            retValues.put("Location ID", Integer.valueOf(locID));
        }
        retValues.put("Location List", locations);
        retValues.put("Tag List", tags);
        
        return retValues;
    }

    public HashMap<String, Object> getTagChoices(int partID, int locID, int pickID, int uomID, boolean pickForFlag, Integer myTagID) throws SQLException, SapiException
    {
        HashMap<String, Object> retValues = new HashMap<String, Object>();
        Picker picker = new Picker(this, pickForFlag);
        
        ArrayList tags = picker.getPossibleTags(partID, locID, pickID, uomID, getLocGrpIDs());
        retValues.put("Tag List", tags);
        if (locID > 0)
            retValues.put("Location ID", Integer.valueOf(locID));
        // With no tag given the first listed tag is used; serials come from the chosen tag.
        if (tags.size() > 0)
        {
            int tagID;
            if (myTagID == null)
            {
                tagID = ((TagListItem)tags.get(0)).getID();
            }
            else
            {
                tagID = myTagID.intValue();
            }
            ArrayList<SerialBox> serials = picker.getPossibleSerials(tagID);
            retValues.put("Serial List", serials);
            retValues.put("Tag ID", Integer.valueOf(tagID));
        }
        
        return retValues;
    }

    public ArrayList<SerialBox> getSerialChoices(int tagID, boolean pickForFlag) throws SQLException, SapiException
    {
        
        Picker picker = new Picker(this, pickForFlag);
        
        ArrayList<SerialBox> serials;
        // Tag IDs of 0 or below return an empty list without asking the Picker.
        if (tagID > 0)
            serials = picker.getPossibleSerials(tagID);
        else
        {
            serials = new ArrayList();
        }
        return serials;
    }
    
    public HashMap<String, Object> getPickListOld(boolean pickForFlag, List parts, int pickOrder, Object[] locGrpIDs)
        throws SQLException, PickException, SapiException
    {
        HashMap<String, Object> retValues = new HashMap<String, Object>();
        
        Picker picker = new Picker(this, pickForFlag);
        
        // allocate returns false when some parts could not be fully covered, and then the short
        // table is included.
        if (!picker.allocate(parts, pickOrder, locGrpIDs))
        {
            retValues.put("SO Short Table", picker.getShortTableData());
        }
        retValues.put("Pick Table", picker.getPickTableData());
        
        return retValues;
    }
    
    public HashMap<String, Object> saveMassPicks(ArrayList<Integer> pickIDs, Integer newStatusID) throws FBOException, SapiException, SQLException, InvalidTypeException
    {
        // Moves each pick forward to the new status; picks already at or past it are skipped and
        // not reported. One commit at the end covers every pick.
        ArrayList<Integer> modifiedIDs = new ArrayList<Integer>();
        ArrayList<String> printableNums = new ArrayList<String>();
        for (Integer pickID : pickIDs)
        {
            ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
            // getPick may already save the pick if its shorts changed.
            com.dortevia.fbo.picking.Pick pick = getPick(pickID);
            int oldPickStatus = pick.getStatusID();
            //Picks are only moved forward in status; others are skipped
            if (oldPickStatus >= newStatusID) continue;
            
            //Moving to status 30 or beyond: redo the tag assignment of the items
            if (oldPickStatus < 30 && newStatusID >= 30)
            {
                //get the pick's locations
                HashMap<String, ArrayList<LocationInfo>> pickLocations = getPickLocations(pick, om);
                //get the default locations (list of)
                HashMap<String, HashMap<Integer, Integer>> defaultLocHash = getDefaultLocationList(pick);
                //get the preferred tag list
                HashMap<String, ArrayList<LocationInfo>> prefTagList = PickLogic.getPreferredTagList(pick, this);
                //get the suggested tag assignments validated
                ArrayList<PickItem> newItems = PickLogic.getSuggestedTags(pick.getItemsList(), pick.getLocationGroupID(), pickLocations, defaultLocHash, prefTagList, getPickItemPreference(pick));
                // Items are replaced by the validated tag suggestions before saving; these picks
                // are not added to the printable list.
                pick.setItemsList(newItems);
            }
            //Coming from below status 20: update the item assignment
            else if (oldPickStatus < 20)
            {
                // Picks coming up from below 20 have their item statuses reassigned and their
                // numbers returned for printing.
                HashMap<String, ArrayList<LocationInfo>> pickLocations = getPickLocations(pick, om);
                PickItemAssignment.updateItemStatus(pick, pickLocations, pick.getLocationGroupID(), true);
                printableNums.add(pick.getPickNum());
            }
            
            pick.setStatusID(newStatusID);
            
            // savePickv1 then recomputes the stored status from the items.
            savePickv1(pick);
            modifiedIDs.add(pickID);
        }
        commit();
        HashMap<String, Object> retValues = new HashMap<String, Object>();
        retValues.put("ListPickIDs", modifiedIDs);
        retValues.put("ListPickNums", printableNums);
        return retValues;
    }
    
    public com.dortevia.fbo.picking.Pick updatePickItemStatus(int pickID, int lgID) throws SQLException, FBOException, SapiException
    {
        // Loads the pick, recalculating shorts, and reassigns item statuses for the given group
        // without saving.
        com.dortevia.fbo.picking.Pick pick = getPick(pickID);
        ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
        PickItemAssignment.updateItemStatus(pick, getPickLocations(pick,om), lgID, false);
        
        return pick;
    }

}

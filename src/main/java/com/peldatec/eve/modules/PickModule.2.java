package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.fb.pick.Pick;
import com.peldatec.fb.pick.PickItemAssignment;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.FbiMsgUtil;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.warehouse.PickSearch;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.pick.PickModuleConsts;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PickModule extends EVEModule implements ErrorCodes, PickModuleConsts
{

	/**
	 * Several methods below declare a local variable also named pick, of the fully qualified
	 * com.dortevia.fbo.picking.Pick type, which hides this field inside those methods.
	 */
	private Pick pick = null;

    private PickItemManager pickItemManager = null;
	private PickManager pickManager = null;

    /**
	 * Builds the pick list for the given part pickers.
	 *
	 * @param event that contains the part pickers, the pick-for flag and the sort order
	 *
	 * @return response with the pick table (and the short table, if any), or an error event
	 */
	public EVEvent getPickListOLD(EVEvent event)
    {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		boolean pickForFlag = event.getBoolean("PickForFlag");

        try
        {
			List parts = (List) event.getObject("Part Pickers");
			int pickOrder = 0;
			// Sort order stays 0 when the client sends none.
			if(event.contains(KeyConst.ORDER_BY)) {
				pickOrder = event.getInt(KeyConst.ORDER_BY);
			}
			Object[] locGrpIDs = getLocGrpIDs();
	        HashMap<String, Object> retValues = getPickListOld(pickForFlag, parts, pickOrder, locGrpIDs);
			// The short table is forwarded only when the result contains it; the pick table is
			// always added.
			if(retValues.containsKey("SO Short Table")) {
				response.addObject("SO Short Table", (ArrayList)retValues.get("SO Short Table"));
			}
			response.addObject("Pick Table", (ArrayList)retValues.get("Pick Table"));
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
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try
		{
			com.dortevia.fbo.picking.Pick pick = (com.dortevia.fbo.picking.Pick) event.getObject("Pick");
			int pickID = event.getInt("PickID");
			// An explicit PickID takes precedence over a Pick object. When neither is given,
			// nothing is voided, yet commit still runs and a normal response is returned.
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
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			ArrayList<PickItem> itemList = (ArrayList<PickItem>)event.getObject("PickItems");
			com.dortevia.fbo.picking.Pick pick = (com.dortevia.fbo.picking.Pick)event.getObject("Pick");
			if (itemList != null) {
				ArrayList<PickItemRecord> recordList = new ArrayList<>();
				// A Pick must accompany PickItems. Without one this line throws, which rolls back
				// and returns an exception event.
				PickRecord pickRecord = pickManager.findByID(pick.getPickID());
				for (PickItem item : itemList) {
					// Items with an ID below 1 are skipped. If none remain, the item void call is
					// not made at all.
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
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try
        {
			ArrayList<Integer> pickIDs = (ArrayList<Integer>)event.getObject("ListPickIDs");
			int pickCreation = event.getInt("How Pick Creation is Handled");
			boolean byOrder = event.getBoolean("By Order");
			boolean byDate = event.getBoolean("By Item Fulfillment Date");
			boolean byItem = event.getBoolean("By Item");
			boolean byLGroup = event.getBoolean("By Location Group");
			boolean byLType = event.getBoolean("By Location Type");
			boolean byItemStatus = event.getBoolean("By Item Status");

			// A positive creation mode overrides every flag the client sent and leaves exactly one
			// grouping on.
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
				// With no creation mode, By Item turns all other groupings off. Otherwise the
				// client flags pass through unchanged, so several can be on at once.
				if (byItem) {
					byOrder = false;
					byDate = false;
					byItem = true;
					byLGroup = false;
					byLType = false;
					byItemStatus = false;
				}
			}

			// The arguments go in the order location group, location type, item, which differs
			// from the order the flags are read above. Keep them matched when editing either side.
			ungroupPicks(pickIDs, byOrder, byDate, byLGroup, byLType, byItem, byItemStatus);
            commit();
			return response;
        }
        catch (Exception e)
        {
            rollback();
			EVEvent error = EVEventUtil.createResponse(event, 201);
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
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try
		{
			int pickID;
			// The presence of ListPickIDs selects list mode; the date range and group style are
			// then ignored.
			if (event.contains("ListPickIDs")) {
				ArrayList<Integer> pickIDs = (ArrayList<Integer>) event.getObject("ListPickIDs");
				int maxOrders = event.getInt("Default Pick Orders");
				pickID = groupPicks(pickIDs, Integer.valueOf(maxOrders));
				response.add("PickID", pickID);
			} else {
				Date fromDate = event.getDate("DateScheduled1");
				Date toDate = event.getDate("DateScheduled2");
				int groupStyle = event.getInt("Group Picks By");
				int maxOrders = event.getInt("Default Pick Orders");
				pickID = groupPicks(fromDate, toDate, groupStyle, maxOrders);
				response.add("PickID", pickID);
			}
            commit();
        }
		catch (Exception e)
		{
			rollback();
			EVEvent error = EVEventUtil.createResponse(event, 201);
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
	    EVEvent response = EVEventUtil.createResponse(event, 102);
        try {
            ArrayList<Integer> pickIDs = (ArrayList<Integer>) event.getObject("ListPickIDs");
            Integer newStatusID = event.getIntValue("PickStatus");
            HashMap<String, Object> retValues = saveMassPicks(pickIDs,newStatusID);
            response.addObject("ListPickIDs", (ArrayList<Integer>)retValues.get("ListPickIDs"));
            response.addObject("ListPickNums", (ArrayList<String>)retValues.get("ListPickNums"));
        } catch (Exception e) {
            // Unlike group and ungroup, this error response carries no errorCode.
            rollback();
			EVEvent error = EVEventUtil.createResponse(event, 201);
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
		EVEvent response = EVEventUtil.createResponse(event, 102);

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

			HashMap<String, ArrayList<LocationInfo>> pickLocations = getPickLocations(pick, null);
			if(update) {
				PickItemAssignment.updateShort(pick, pickLocations);
			}

			savePickv1(pick);
			commit();

			// The save is already committed here. A failure while reloading still returns an
			// exception event, but the rollback in the catch cannot undo the stored changes.
			if (reload) {
				ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();

				HashMap<String, HashMap<Integer, Integer>> defaultLocHash = getDefaultLocationList(pick);
				HashMap<String, ArrayList<LocationInfo>> preferredTagList = PickLogic.getPreferredTagList(pick, this);
				com.dortevia.fbo.picking.Pick updatedPick = om.getPick(pick.getPickID());
				// Locations are rebuilt from the submitted pick and then applied to the freshly
				// loaded one.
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
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try
		{
			com.dortevia.fbo.picking.Pick pick = (com.dortevia.fbo.picking.Pick) event.getObject("Pick");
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
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try
		{
			ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
			com.dortevia.fbo.picking.Pick pick = null;

			// Pick number wins over pick ID, which wins over order number and type. Only the first
			// key present is used.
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
				// With more than one pick and allPicks set, only pickList is filled and Pick is
				// sent as null. With exactly one pick, both flags are ignored and that pick is
				// returned.
				if (getAllPicks && picks.size() > 1)
				{
					response.addObject("pickList", picks);
				}
				else if (getFirstPick && picks.size() > 1)
				{
					// Falls back to the first pick when every pick has a status of 40 or above.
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
					// Finding no pick is not an error; the response carries a null Pick and no
					// location data.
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
				String orgKey = getPickItemStatusKey(pick);
				if(update) {
					PickItemAssignment.updateShort(pick, pickLocations);
				}
				String newKey = getPickItemStatusKey(pick);
				// The pick is saved and committed only when recalculating shorts changed an item
				// status, so a plain lookup writes nothing. The pick is then reloaded so the
				// response holds the stored state.
				if(!orgKey.equals(newKey)) {
					savePickv1(pick);
					commit();
					pick = om.getPick(pick.getPickID());
				}
				// These location lists were built from the pick before the save and reload above,
				// not from the reloaded pick.
				response.addObject("Location List", pickLocations);
				response.addObject("Default Location HashMap", defaultLocHash);
				response.addObject("ListPreferredTags", prefTagList);
			}

			response.addObject("Pick", pick);
		}
		catch (FBOException  fboe) {
			rollback();
			EVEvent error = EVEventUtil.createResponse(event, 201);
			// FBOException and SapiException report their own status code as errorCode; other
			// exceptions send only a message.
			error.add("errorCode", fboe.getStatusCode());
			error.add(KeyConst.MESSAGE, fboe.getMessage());
			fboe.printStackTrace();
			return error;
		}
		catch (SapiException sapiE) {
			rollback();
			EVEvent error = EVEventUtil.createResponse(event, 201);
			error.add("errorCode", sapiE.getStatusCode());
			error.add(KeyConst.MESSAGE, sapiE.getMessage());
			sapiE.printStackTrace();
			return error;
		}
		catch (Exception e) {
			rollback();
			EVEvent error = EVEventUtil.createResponse(event, 201);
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
		// This method has no try block, so an exception from the location lookup reaches the
		// caller instead of becoming an error event.
		EVEvent response = EVEventUtil.createResponse(event, 102);
		if(event.contains("Pick")) {
			com.dortevia.fbo.picking.Pick pick = (com.dortevia.fbo.picking.Pick)event.getObject("Pick");
			HashMap<String, ArrayList<LocationInfo>> pickLocs = getPickLocations(pick, null);
			response.addObject("Location List", pickLocs);
		}else {
			EVEvent error = EVEventUtil.createResponse(event, 201);
			error.add("errorCode", 5100);
			error.add(KeyConst.MESSAGE, FbiMsgUtil.getMessageString(5100));
			return error;
		}
		return response;
	}

    @ClientCalled
    public EVEvent getPickSearchList(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {

            int start = event.getInt(KeyConst.START_INDEX);
            int count = event.getInt(KeyConst.RECORD_COUNT);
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
            // The full count is sent rather than the size of the returned list, so it can exceed
            // the count rows requested.
            response.add(KeyConst.RESULT_COUNT, searchResults.getFullCount());
            response.addObject(KeyConst.SEARCH_RESULTS, searchResults.getList());
        } catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

}

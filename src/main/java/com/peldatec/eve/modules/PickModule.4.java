package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.tables.defaultlocation.DefaultLocationManager;
import com.peldatec.common.tables.defaultlocation.DefaultLocationRecord;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.fb.pick.PickItemAssignment;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.FbiMsgUtil;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.FBORuntimeException;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickModuleConsts;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Loads picks, finds the pickable locations that hold stock for each picked part, and saves pick
 * edits back to the pick, pick item and order records.
 */
public class PickModule extends EVEModule implements ErrorCodes, PickModuleConsts
{
	private PickItemManager pickItemManager = null;
	private PickManager pickManager = null;
	private TagManager tagManager = null;
	private DefaultLocationManager defaultLocationManager = null;
	
	private InventoryModule inventoryModule = null;
	private POModule poModule = null;
	private SOModule soModule = null;
	private TOModule toModule = null;
	private ShipModule shipModule = null;
	
	/**
	 * Mutable flag holder: a boolean argument is passed by value in Java, so manipulatePickItem
	 * can only report back a short or hold through a shared object like this.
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
	 * Returns one LocationInfo per location and location group pair, in order of group name,
	 * location name and tag number, each with its matching tags. A locationID of zero or less, or
	 * null or empty locGrpIDs, leaves that filter off. A null om is replaced by a new
	 * ObjectManager.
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
        	// Tag IDs are joined into the SQL text, so [5, 9] gives "Tag.ID IN (5,9)". They are
        	// Integers, so no quoting is needed.
        	helper.andFilter("(((Tag.qty - Tag.qtyCommitted) > 0) OR (Tag.ID IN (" + committedTagIDs.toString() + ")))", false);
        }
        else
        {
        	helper.andFilter("((Tag.qty - Tag.qtyCommitted) > 0)", false);
        }
        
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
        	Tag tag = om.getTag(tagID);
    		ArrayList<Tag> tagRowDataList;
        	// The key joins location and group IDs, so location 7 in group 3 is "7-3". The first
        	// row for a key creates the LocationInfo, so locations keep the query's sort order.
        	if(tags.containsKey(locID + "-" + lgID)){
        		tagRowDataList = ((HashMap<String, ArrayList<Tag>>)tags).get(locID + "-" + lgID);
        	}else{
        		TagRecord tagRec = tagManager.findLocationTag(locID);
        		LocationInfo data = FBObjectFactory.createLocationInfo();
        		data.setLocationID(locID);
        		data.setLocationName(locName);
        		data.setSortOrder(locSortOrder);
        		data.setLocationGroupID(lgID);
        		data.setLocaitonGroupName(lgName);
        		// The LocationInfo carries the tag found for the location itself, not the tag of
        		// the current row.
        		data.setTagID(tagRec.getID());
        		
        		locations.add(data);
        		tagRowDataList = new ArrayList<Tag>();
        	}
        	
        	tagRowDataList.add(tag);
        	
        	// This put is what stores a newly created list; for an existing key it puts back the
        	// same list.
        	tags.put(locID + "-" + lgID, tagRowDataList);
        }
        resultSet.close();
        
        ArrayList<LocationInfo> returnList = new ArrayList<LocationInfo>();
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

	public HashMap<String, ArrayList<LocationInfo>> getLocationList(ArrayList<PickItem> pickItems, Object[] locGrpIDs, int pickType, ObjectManager om, boolean includeFinished){
		HashMap<String, ArrayList<LocationInfo>> map = new HashMap<String, ArrayList<LocationInfo>>();
		
		// Committed tags are gathered from every item before any lookup, so each part's query
		// keeps tags committed by any item on the pick, not only by the current one.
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
				// For pick type 20 the search is limited to the location of the item's current
				// tag.
				if(pickType == 20){
					locationID = pickItem.getTag().getLocationID();
				}
				
				// Finished items are skipped unless includeFinished is set, so their parts may be
				// missing from the map.
				if(!includeFinished && (pickItem.getStatus().isFinished()))
				{
					continue; // skip over the locationInfo call for a somewhat better performance
				}
				else
				{
					// Results are keyed by part number and fetched once per part. A part whose
					// earlier list came back empty is queried again. Only inventory parts get an
					// entry.
					if( ((map.get(pickItem.getPart().getNum()) == null) || (map.get(pickItem.getPart().getNum()).size()==0)) &&
						(pickItem.getPart().getType() == PartTypeConst.INVENTORY ))
					{
						ArrayList<Integer> tagIDs = partTags.get(pickItem.getPart().getID());
						
						ArrayList<LocationInfo> temp = getLocationList(pickItem.getPart().getID(), locGrpIDs, tagIDs, locationID, om);
						map.put(pickItem.getPart().getNum(), temp);
					}
				}
			}catch(FBORuntimeException e){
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
			// Boolean.getBoolean reads a JVM system property with this name and is true only when
			// it is set to "true". Otherwise only the pick's own location group is searched.
			if(Boolean.getBoolean("Pick Multi Locaiton Groups")){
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
			HashMap<String, java.util.HashMap<Integer, Integer>> rtnHash = new HashMap<String, java.util.HashMap<Integer, Integer>>();
			ArrayList<PickItem> items = pick.getItemsList();
			for (PickItem pickItem : items) {
				Part part = pickItem.getPart();
				ArrayList<DefaultLocationRecord> defaultLocList = new ArrayList<DefaultLocationRecord>(defaultLocationManager.findByPartID(part.getID()));
				
				java.util.HashMap<Integer, Integer> tempThing = new java.util.HashMap<Integer, Integer>();
				// If a part has several defaults in one location group, the last record read wins.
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
		return getPick(pick, getPickLocations(pick, om));
    }

	public com.dortevia.fbo.picking.Pick getPick(String pickNum) throws FBOException, SapiException, SQLException
    {
    	ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
		com.dortevia.fbo.picking.Pick pick = om.getPick(pickNum);
		return getPick(pick, getPickLocations(pick, om));
    }

    /**
     * updateShort may change item statuses. The pick is saved and reloaded only when the status
     * key changes, so an unchanged pick is not written.
     */
    private com.dortevia.fbo.picking.Pick getPick(com.dortevia.fbo.picking.Pick pick, HashMap<String, ArrayList<LocationInfo>> pickLocations) throws FBOException, SapiException, SQLException
    {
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

    /**
     * Builds a key from item IDs and status IDs, such as "12:10::15:20::" for item 12 in status 10
     * and item 15 in status 20. Items are sorted first so the key does not depend on list order.
     * This sorts the list returned by getItemsList.
     */
    private String getPickItemStatusKey(com.dortevia.fbo.picking.Pick pick){
    	StringBuilder rtn = new StringBuilder();
    	
    	ArrayList<PickItem> items = pick.getItemsList();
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
        	ArrayList<Integer> itemsToShip = new ArrayList<Integer>();
            ArrayList<PickItemRecord> oldPickItems = null;
            Iterator cycler;
            
        	pickRec.setDateScheduled(pick.getDateScheduled());
            pickRec.setNum(pick.getPickNum());
            pickRec.setPriority(pick.getPriorityID());
            pickRec.setLocationGroupID(pick.getLocationGroupID());
            pickRec.setTypeID(pick.getTypeID());
            pickRec.setDateStarted(pick.getDateStarted());
            pickRec.setDateFinished(pick.getDateFinished());
            pickRec.setUserID(getUserID());
            
            // Start and finish dates are stamped only when the status crosses 20 or 40 on this
            // save, which overrides the dates copied from the pick just above.
            if (pickRec.getStatusID() < 20 && pick.getStatusID() >= 20)
            {
            	//Mark the date started.
            	pickRec.setDateStarted(Calendar.getInstance().getTime());
            }
            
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
			ObjectManager objectManager = SapiFactory.createSapiCreator(PickModule.this).createObjectManager();
        	cycler = pick.getItemsList().iterator();
        	while(cycler.hasNext())
        	{
        		PickItem item = (PickItem)cycler.next();
        		finishItemList = this.manipulatePickItem(item, oldPickItems, orders, hasShortOrHold, pickRec, objectManager);
        	}
        	
        	// Every record still in oldPickItems is deleted here. A committed one first has its
        	// inventory uncommitted and its tracking removed.
        	cycler = oldPickItems.iterator();
        	while(cycler.hasNext())
        	{
        		itemRec = (PickItemRecord)(cycler.next());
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
            	itemRec = (PickItemRecord)pickItemManager.findByID(pickItem.getPickItemID());
            	// An item is finished only when it has no stored record or its stored status is
            	// below FINISHED, so a save never finishes an item twice.
            	if(pickItem.getStatus() == PickItemStatusConst.FINISHED && (itemRec == null|| itemRec.getStatusID() < PickItemStatusConst.FINISHED.getId())){
                	this.finishPickItem(pickItem,itemRec,itemsToShip,pickRec, finishItemList, objectManager);
            	}
            }
            pickRec.setStatusID(pick.getStatusID());
            
            // Only type 10 picks send their items to shipping, and this happens before the pick
            // record is saved.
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
            	Object[] order = (Object[])((Object[])(cycler.next()));
            	orderTypeID = (Integer)order[0];
            	orderID = (Integer)order[1];
            	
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

}

package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.data.pick.Picker;
import com.peldatec.common.data.pick.TagListItem;
import com.peldatec.common.exceptions.pick.PickException;
import com.peldatec.common.tables.location.LocationManager;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.fb.pick.Pick;
import com.peldatec.fb.pick.PickItemAssignment;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickModuleConsts;
import com.jdc.components.DefaultListItem;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PickModule extends EVEModule implements ErrorCodes, PickModuleConsts
{
    private Pick pick = null;
    private LocationManager locationManager = null;
    private PickItemManager pickItemManager = null;
    private PickManager pickManager = null;
    private TagManager tagManager = null;
    private OrderHistoryModule orderHistoryModule = null;
    
    public void ungroupPicks(ArrayList<Integer> pickIDs,boolean newOrder,boolean newDate,boolean newLocationGroup,boolean newLocationType,boolean newOrderItem,boolean newItemStatus) throws Exception
    {
        for (Integer pickID : pickIDs)
        {
            // Picks are ungrouped one at a time in list order. An exception stops the rest.
            ungroupPick(pickID.intValue(), newOrder, newDate, newLocationGroup, newLocationType, newOrderItem, newItemStatus);
        }
    }
    
    public URL getStatusIconURL(int statusID)
    {
        // The icon path is resolved against this class's resources. Class.getResource returns null
        // when nothing is found there.
        return this.getClass().getResource(PickItemStatusConst.getConst(statusID).getIconURL());
    }
    
    public void deleteEmptyPicks(int orderID,int orderTypeID) throws SQLException
    {
        ArrayList<PickRecord> picks = new ArrayList<PickRecord>(pickManager.findByOrderIDAndOrderTypeID(orderID,orderTypeID));
        for (PickRecord pickRecord : picks)
        {
            deleteEmptyPick(pickRecord,orderTypeID,orderID);
        }
    }
    
    public void deleteEmptyPick(PickRecord pickRecord,int orderTypeID,int orderID) throws SQLException
    {
        // A null record is ignored.
        if(pickRecord == null)
        {
        	return;
        }
        // A pick is deleted only when it has no items. The history entry is written before the
        // delete.
        if (pickItemManager.findAllByPickID(pickRecord.getID()).size() < 1)
        {
            orderHistoryModule.createOrderHistory(orderTypeID, orderID, MessageFormat.format("Pick ({0}) Deleted", new Object[] {pickRecord.getNum()} ));
            delete(pickRecord);
        }
    }
    
    public void startPicks(int orderID,int orderTypeID) throws SapiException
    {
        ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
        ArrayList<com.dortevia.fbo.picking.Pick> picks = om.getPicks(orderID, orderTypeID);
        
        for(com.dortevia.fbo.picking.Pick pick : picks)
        {
            try {
                HashMap<String, ArrayList<LocationInfo>> pickLocations = getPickLocations(pick,om);
                // Every item ID of the pick is passed as used, so all items are reassigned with
                // the pick's locations.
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
        HashMap<String,Object[]> orders = new HashMap<String,Object[]>();
        
        for(PickItemRecord pickItemRecord : items)
        {
            // The key is the order type constant followed by the order ID, so several items from
            // one order give one entry. HashMap values come back in no fixed order.
            if(!orders.containsKey(OrderTypeConst.getConstant(pickItemRecord.getOrderTypeID()) + pickItemRecord.getOrderID()))
            {
                orders.put(OrderTypeConst.getConstant(pickItemRecord.getOrderTypeID()) + pickItemRecord.getOrderID(), new Object[] {pickItemRecord.getOrderTypeID(),pickItemRecord.getOrderID()});
            }
        }
        
        return new ArrayList<Object[]>(orders.values());
    }
    
    public static Tag getTagFromLocationArray(int tagID,ArrayList<LocationInfo> locations)
    {
        // Returns the first tag with a matching ID in list order. Returns null for a null or empty
        // list, or when nothing matches.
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
            
            // Group IDs are read through toString, so any element type whose text is an integer
            // works. The given group is skipped because it was already checked above.
            Object[] locGrpsIDs = getLocGrpIDs();
            for (Object o : locGrpsIDs)
            {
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
            
            // Each {n} is replaced by sts[n], so {6} and {10} both become 10: only tags of type 10
            // are joined, and only locations whose type is above 10. Active locations come first
            // by type, then by default flag.
            String sql = "SELECT {2} AS destTagID FROM {0} INNER JOIN {1} ON (({3} = {4}) AND ({5} = {6})) WHERE (({7} = {8}) AND ({9} > {10}) AND ({12} = 1)) GROUP BY {4}, {9}, {11}, {2} ORDER BY {9}, {11}";
            // lgID is passed as a string so MessageFormat inserts its digits unchanged; an Integer
            // argument would be formatted with grouping, e.g. 1234 as "1,234", breaking the SQL.
            Object[] sts = new String[] { "Location", "Tag", "Tag.ID", "Tag.locationID", "Location.ID", "Tag.typeID", Integer.toString(10), "locationGroupID", Integer.toString(lgID), "Location.typeID", Integer.toString(10), "Location.defaultFlag","Location.activeFlag"};
            ResultSet rsLoc = this.getDBManager().select(MessageFormat.format(sql, sts));
            // Only the first row is used. It is the lowest location type in the ORDER BY order.
            while (rsLoc.next())
            {
                destTagID = rsLoc.getInt("destTagID");
                break;
            }
            rsLoc.close();
            
            // A result below 1 means the first query matched nothing, so any active location type
            // in the group is tried as well.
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
        
        // Returns 0 when no step finds a tag or when a query throws SQLException.
        return destTagID;
    }
    
    public HashMap<String, Object> getPickChoices(int partID, int pickID, int uomID, boolean pickForFlag, int tagID, Integer mylocID) throws SQLException, SapiException
    {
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
                        // The tagID parameter is overwritten here, so later use in this method
                        // refers to the chosen tag.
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
            if (foundTag)
            {
                serials = picker.getPossibleSerials(tagID);
                break;
            }
            // With a fixed location every pass would query the same location, so one pass is
            // enough.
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
        // Location and tag lists are always returned. The tag list is the one for the last
        // location examined and is empty when there are no locations.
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
        if (tags.size() > 0)
        {
            int tagID;
            // Without a preferred tag, the first tag in the list is used for the serial lookup.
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
        // A tag ID of 0 or below gives an empty list without a lookup.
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
        
        // The short table is added only when allocation reports it could not cover everything.
        if (!picker.allocate(parts, pickOrder, locGrpIDs))
        {
            retValues.put("SO Short Table", picker.getShortTableData());
        }
        retValues.put("Pick Table", picker.getPickTableData());
        
        return retValues;
    }
    
    public HashMap<String, Object> saveMassPicks(ArrayList<Integer> pickIDs, Integer newStatusID) throws FBOException, SapiException, SQLException, InvalidTypeException
    {
        ArrayList<Integer> modifiedIDs = new ArrayList<Integer>();
        ArrayList<String> printableNums = new ArrayList<String>();
        for (Integer pickID : pickIDs)
        {
            ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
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
                pick.setItemsList(newItems);
            }
            //Coming from below status 20: update the item assignment
            else if (oldPickStatus < 20)
            {
                HashMap<String, ArrayList<LocationInfo>> pickLocations = getPickLocations(pick, om);
                PickItemAssignment.updateItemStatus(pick, pickLocations, pick.getLocationGroupID(), true);
                printableNums.add(pick.getPickNum());
            }
            
            pick.setStatusID(newStatusID);
            
            savePickv1(pick);
            modifiedIDs.add(pickID);
        }
        // One commit covers every pick saved in the loop. An exception before this point leaves
        // none of them committed here.
        commit();
        HashMap<String, Object> retValues = new HashMap<String, Object>();
        retValues.put("ListPickIDs", modifiedIDs);
        retValues.put("ListPickNums", printableNums);
        return retValues;
    }
    
    public com.dortevia.fbo.picking.Pick updatePickItemStatus(int pickID, int lgID) throws SQLException, FBOException, SapiException
    {
        com.dortevia.fbo.picking.Pick pick = getPick(pickID);
        ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
        // The status is recomputed with the flag set to false. The pick is returned without being
        // saved.
        PickItemAssignment.updateItemStatus(pick, getPickLocations(pick,om), lgID, false);
        
        return pick;
    }
    
    /**
     * A mutable boolean holder, so a value can be changed through a shared reference.
     */
    private class MyBoolean
    {
        private boolean value;
        public MyBoolean(){}
        public MyBoolean(boolean b)
        {
            this.value = b;
        }
        public boolean getValue()
        {
            return value;
        }
        public void setValue(boolean b)
        {
            value = b;
        }
        public void setValue(MyBoolean b)
        {
            value = b.getValue();
        }
    }
}

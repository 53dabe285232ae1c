package com.peldatec.eve.modules;

import com.peldatec.common.ErrorHandler;
import com.peldatec.common.data.producttree.TreeNodeData;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.qbclass.QBClassManager;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.event.TriggerConst;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Util;
import com.dortevia.sapi.SapiException;
import com.jdc.components.DefaultListItem;
import com.jdc.components.ListItem;
import com.jdc.components.NodeItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * QBClass Module
 * 
 * The problem is that the QBClass has a hierarchy, but the events don't have a good way of getting a location
 * within that hierarchy.  So I am using a scheme where the "full name" is broken up into pieces separated by a colon
 * and then searching from the parent system to the child.  Within the items hierarch, all objects should have 
 * an ID associated with them, so the chain is broken up by searching each piece as we go.
 *
 */
public class QBClassModule extends EVEModule
{
   private Log logger = LogFactory.getLog(this.getClass());
   
   /**
    * This is the name of the module that uniquely identifies it to the system.  Referred to during initialization.
    */
   public static final String MODULE_NAME = "Class";

   /**
    * These are the access keys contained in the QBClassModule.
    */
   public static final String ACCESS_VIEW = "Class-View";
   public static final String ACCESS_EDIT = "Class-Edit";
   public static final String ACCESS_DELETE = "Class-Delete";
   public static final String ACCESS_OPTIONS = "Class-Options";
   
   /**
    * The list of keys available in this module.  Please add new keys to this list.
    */
   public static String [] ACCESS_KEY_LIST = {ACCESS_VIEW,ACCESS_EDIT,ACCESS_DELETE,ACCESS_OPTIONS};

   /**
    * The tree, parents, and QBClass record should all be cached together as a single instance.
    */
   private static DefaultTreeModel tree = null;
   /**
    * These are static, so every instance shares one cached tree and node map. onInit clears both,
    * updateTree rebuilds them, and saveQBClass reads parents for its parent check.
    */
   private static HashMap<Integer,NodeItem> parents = null;

   /**
    * This is the item list GUI that will list the items available
    */
   public static final int SOURCE_ITEM_LIST = "qbclassNameList".hashCode();
   /**
    * This is the active item list GUI that will list the active items available
    */
   public static final int SOURCE_ACTIVE_LIST = "qbclassActiveNameList".hashCode();
   /**
    * This is the trigger that will rebuild the list of active items
    */
   public static final int TRIGGER_ACTIVE_LIST = "qbclassActiveNameTrigger".hashCode();
   /**
    * Gets the array list of the ItemData
    */
   public static final String METHOD_GET_ITEM_LIST = "getQBClassItemList";
   /**
    * Gets the array list of the ItemData
    */
   public static final String METHOD_GET_ACTIVE_LIST = "getQBClassActiveItemList";
   /**
    * Get an QBClassRecord object for display on the screen.
    */
   public static final String METHOD_GET_QBCLASS = "getQBClass";
   /**
    * Save an QBClassRecord object.
    */
   public static final String METHOD_SAVE_QBCLASS = "saveQBClass";
   /**
    * Get a list of QBClassRecords.
    */
   public static final String METHOD_GET_QBCLASSES = "getQBClasses";
   /**
    * Delete an QBClass object.
    */
   public static final String METHOD_DELETE_QBCLASS = "deleteQBClass";
   /**
    * For the tree display
    */
   public static final String METHOD_GET_TREE = "getTree";
   /**
    * Get the QBClass ID directly. Can create a new one is one does not exist
    */
   public static final String METHOD_GET_ID = "getQBClassID";

   /**
    * The boolean value saying whether to create a new QBClass or not
    */
   public static final String KEY_CREATE = "create";
   /**
    * The name used to look up this QBClass
    */
   public static final String KEY_QBCLASS_NAME = "qbClassName";
   /**
    * The ID of the requested QBClassRecord
    */
   public static final String KEY_QBCLASS_ID = "qbclassRecordID";
   /**
    * The data associated with the requested QBClassRecord
    */
   public static final String KEY_QBCLASS_RECORD = "qbclassRecord";
   /**
    * The user ID used for auditing
    */
   public static final String KEY_USER_ID = "userID";
   /**
    * The list of QBClassRecords
    */
   public static final String KEY_QBCLASS_LIST = "qbclassList";
   /**
    * The full name of the requested QBClass
    */
   public static final String KEY_QBCLASS_FULL_NAME = "qbclassFullName";

   /**
    * Repository ID of the tree gui
    */
   public static final int SOURCE_TREE_LIST = "qbclassTreeList".hashCode();
   
   /**
    * Trigger used to rebuild the tree data
    */
   public static final int SOURCE_TREE_TRIGGER = "qbclassTreeTrigger".hashCode();

   /**
    * This is the character put in between name strings
    */
   public static final String QBCLASS_SEPARATOR = ":";

   private QBClassManager qbClassManager = null;

   /**
    * @see com.peldatec.eve.modules.EVEModule#getModuleName()
    */
   @Override
   public String getModuleName()
   {
      return MODULE_NAME;
   }

   /**
    * @see com.peldatec.eve.modules.EVEModule#getAccessList()
    */
   @Override
   public String[] getAccessList()
   {
      return ACCESS_KEY_LIST;
   }

   /**
    * @see com.peldatec.eve.interfaces.Module#onInit()
    */
   @Override
   public void onInit()
   {
      super.onInit();
      logger.info("In QBClassModule:onInit()");
      qbClassManager = new QBClassManager(getDBManager());
      // Clears the shared cache so the next getTree reads the hierarchy again from the database.
      tree = null;
      parents = null;
   }

   /**
    * @see com.peldatec.eve.modules.EVEModule#getHandlerNames()
    */
   protected String [] getHandlerNames()
   {
      // Each name equals a public method of this class that takes and returns an EVEvent, so
      // renaming a handler means changing its METHOD_ constant too.
      return new String []{METHOD_GET_ITEM_LIST,METHOD_GET_QBCLASS,METHOD_SAVE_QBCLASS,METHOD_GET_QBCLASSES,METHOD_DELETE_QBCLASS,METHOD_GET_TREE,METHOD_GET_ID,METHOD_GET_ACTIVE_LIST};
   }

   /**
    * Get the QBClass ID associated with the name.
    */
   public EVEvent getQBClassID(EVEvent event)
   {
      // Create response
      EVEvent response = EVEventUtil.createResponse(event,
         MesgConst.MESG_LIST_DATA);

      try
      {
         // Get the action to perform.
         boolean create = event.getBoolean(KEY_CREATE);
         String name = event.getString(KEY_QBCLASS_NAME);
         // -1 is sent when no class was found or could be created.
         response.add(KEY_QBCLASS_ID,Integer.valueOf(getQBClassID(name,create)));
      }
      catch(Exception e)
      {
         response = EVEventUtil.exceptionEvent(event,e);
      }
      return response;
   }

   /**
    * Get the array list of ListItems
    */
   public EVEvent getQBClassItemList(EVEvent event)
   {
      // Create response
      EVEvent response = EVEventUtil.createResponse(event,
         MesgConst.MESG_LIST_DATA);

      // Check to make sure this list is being requested
      if( event.getInt("objectID") != SOURCE_ITEM_LIST )
         return response;

      try
      {
         // Get the list
         ArrayList<ListItem> list = getQBClassList(true);
         // Add that list to the response event
         response.addObject("repositoryData",list);
         // Add the objectID to the response
         response.add("objectID",SOURCE_ITEM_LIST);
      }
      catch(Exception e)
      {
         // Create an EVEvent response object containing the exception information
         response = EVEventUtil.exceptionEvent(event,e);
      }

      // Return the response
      return response;
   }

   /**
    * Get the array list of ListItems
    */
   public EVEvent getQBClassActiveItemList(EVEvent event)
   {
      // Create response
      EVEvent response = EVEventUtil.createResponse(event,
         MesgConst.MESG_LIST_DATA);

      // Check to make sure this list is being requested
      if( event.getInt("objectID") != SOURCE_ACTIVE_LIST )
         return response;

      try
      {
         // Get the list
         ArrayList<ListItem> list = getQBClassList(false);
         // Add that list to the response event
         response.addObject("repositoryData",list);
         // Add the objectID to the response
         response.add("objectID",SOURCE_ACTIVE_LIST);
      }
      catch(Exception e)
      {
         // Create an EVEvent response object containing the exception information
         response = EVEventUtil.exceptionEvent(event,e);
      }

      // Return the response
      return response;
   }

   /**
    * Sets up the response event with the error message.
    */
   private EVEvent setError(EVEvent response,String errorMessage)
   {
      logger.error(errorMessage);
      return ErrorHandler.setError(response,errorMessage,this.getClass().getName());
   }

   /**
    * Returns the QBClass associated with the ID contained in KEY_QBCLASS_ID and returns an event with
    * it wrapped inside the KEY_QBCLASS_RECORD field.  If the record can't be found an error message is
    * returned.
    */
   public EVEvent getQBClass(EVEvent event)
   {
      // Create response
      EVEvent response = EVEventUtil.createResponse(event,
         MesgConst.MESG_RESPONSE);

      // This is read outside the try, so a missing or non-Integer value throws out of this handler
      // instead of producing a 201 response.
      int id = (Integer)event.get(KEY_QBCLASS_ID);


      try
      {
         // Get the requested QBClassRecord.
         QBClassRecord qbClassRecord = qbClassManager.findByID(id);
         // Add that request to the response event
         response.addObject(KEY_QBCLASS_RECORD, qbClassRecord.getCore());
         // A fresh cache is used, so this costs one lookup per ancestor.
         response.add(KEY_QBCLASS_FULL_NAME, getFullClassName(qbClassRecord));
      }
      catch(SQLException e)
      {
         // Error case
         logger.fatal("Unable to get the requested QBClass.  id = " + id);   
         // Only the message type is changed; no error text is added to the response.
         response.setMessageType(MesgConst.MESG_ERROR);
      }

      // Return the response
      return response;
   }

   /**
    * Saves the QBClassRecord contained in KEY_QBCLASS_RECORD and returns the saved record.
    */
   public EVEvent saveQBClass(EVEvent event)
   {
      EVEvent response = EVEventUtil.createResponse(event,MesgConst.MESG_RESPONSE);

      try
      {
         // Get the contained QBClassRecord
         QBClassRecord qbClassRecord =
            qbClassManager.getRecord((RecordCore) event.getObject(KEY_QBCLASS_RECORD));
         // Save the record
         saveQBClass(qbClassRecord);
         // Send out broadcast(s) signaling any listeners that the list has changed
         getBroadcaster().broadcastEvent(
            RepositoryUtil.changedRecordBroadcast(event.getDestination(),
                                                  TRIGGER_ACTIVE_LIST,null));
         // Add the response
         response.addObject(KEY_QBCLASS_RECORD,qbClassRecord.getCore());
      }
      catch(SapiException se)
      {
         // 4008, 2204 and 6100 are thrown by checks that run before any save, so these cases
         // return an error without a rollback. Every other code rolls back.
         switch(se.getStatusCode())
         {
            // circular reference
            case 4008:
               return setError(response,"Class cannot be a child of itself.");
            // too many class levels
            case 2204:
               // The 2204 message already names the full class name and the five-level limit, so
               // it is passed through as is.
               return setError(response,se.getMessage());
            // duplicate class name under the same parent
            case 6100:
               return setError(response,"A class with that name already exists.  "+
                     "Please select another name or choose a different parent.");
            default:
               rollback();
               String msg = "Unable to save the class.\n\n" + se.getMessage();
               response = EVEventUtil.exceptionEvent(event,new Exception(msg));
               logger.fatal(msg);
            break;
         }
      }
      catch(Exception e)
      {
         rollback();
         // Error case
         String msg = "Unable to save the class.  Check to make sure the name is unique.\n\n" + e.getMessage();
         // The caught message follows a blank line, and the new Exception is what the response
         // carries.
         response = EVEventUtil.exceptionEvent(event,new Exception(msg));
         logger.fatal(msg);
      }

      // Return the response
      return response;
   }

   /**
    * Returns a list of QBClassRecords wrapped inside an eve event
    */
   public EVEvent getQBClasses(EVEvent event)
   {
      // Create response
      EVEvent response = EVEventUtil.createResponse(event,
         MesgConst.MESG_RESPONSE);

      // Get the requested list.
      ArrayList<QBClassRecord> qbClassRecords = qbClassManager.findAll();
      // Add that request to the response event
      response.addObject(KEY_QBCLASS_LIST,qbClassRecords);

      // Return the response
      return response;
   }

   /**
    * Delete an QBClassRecord
    */
   public EVEvent deleteQBClass(EVEvent event)
   {
      // Create the response
      EVEvent response = EVEventUtil.createResponse(event,MesgConst.MESG_RESPONSE);
      // Create the generic error message
      String errMsg = "Unable to delete this class because it is in use by other modules.";

      try
      {
         // Get the contained QBClassRecord ID
         int id = (Integer) event.get(KEY_QBCLASS_ID);
         // Delete that record
         deleteQBClass(id);
         // Send out broadcast(s) signaling any listeners that the list has changed
         getBroadcaster().broadcastEvent(
            RepositoryUtil.changedRecordBroadcast(event.getDestination(),
               TRIGGER_ACTIVE_LIST,null));
      }
      catch( SQLException e )
      {
         // An SQLException is reported only with the generic "in use by other modules" text; the
         // database message is not included.
         rollback();
         // Another object is still referencing this one.
         response.setMessageType(MesgConst.MESG_ERROR);
         response = ErrorHandler.setError(response,errMsg,this.getClass().getName());
      }
      catch( InvalidTypeException e )
      {
         rollback();
         // Another object is still referencing this one.
         errMsg += "\n\n"+e.getMessage();
         logger.fatal("InvalidTypeException: "+errMsg);
         response.setMessageType(MesgConst.MESG_ERROR);
         response = ErrorHandler.setError(response,errMsg,this.getClass().getName());
      }
      catch(Exception e)
      {
         rollback();
         // Error case
         logger.fatal(e.getMessage());
         response.setMessageType(MesgConst.MESG_ERROR);
         response = ErrorHandler.setError(response,e.getMessage(),this.getClass().getName());
      }

      // Return the messageList response
      return response;
   }
   
   /**
    * Get the QBClass tree.
    */
   public EVEvent getTree(EVEvent event)
   {
      // Create response
      EVEvent response = EVEventUtil.createResponse(event,
         MesgConst.MESG_LIST_DATA);

      // Check to make sure this list is being requested
      if( event.getInt("objectID") != SOURCE_TREE_LIST )
         return response;

      // The cached tree is built only when absent; after that it changes only through updateTree.
      try
      {
         // the tree class will cause the nodes to be set which is necessary for the tree gui.
         if( tree == null )
            getQBClassTree();
         response.addObject("repositoryData",tree);
         // Add the objectID to the response
         response.add("objectID",SOURCE_TREE_LIST);
      }
      catch(Exception e)
      {
         // Create an EVEvent response object containing the exception information
         response = EVEventUtil.exceptionEvent(event,e);
         e.printStackTrace();
      }

      // Return the response
      return response;
   }

   /**
    * Fires an event that the QBClass changed and the tree structure has been updated.
    */
   public void triggerTreeChanged(QBClassRecord newRec)
   {
      getBroadcaster().fireTrigger(TriggerConst.TRIGGER_RECORD_CHANGED,
         setupTreeTrigger(newRec.getID()));
   }
   
   /**
    * Creates an event that will be used at the destination of the event broadcast
    */
   private EVEvent setupTreeTrigger(int id)
   {
      // The source should be moduleTriggers::handlerRecordChanged
      EventLocation src = new EventLocation("","moduleTriggers","handlerRecordChanged");
      // Create the event
      EVEvent event = EVEventUtil.createEvent(src,null,MesgConst.MESG_RECORD_CHANGED,
         1);
      // Add the correct fields
      event.add("tableID",SOURCE_TREE_TRIGGER);
      // Listeners receive the tree trigger source as tableID and the changed class ID as recordID.
      event.add("recordID",id);
      // Return event
      return event;
   }

   /**
    * Get the ID associated with the name of a QBClass.
    * @throws Exception 
    */
   public int getQBClassID(String name, boolean create) throws Exception
   {
      // The search starts at parent ID 1, the root, so name is the full name below the root, e.g.
      // "A:B". A null result, from a missing class or a failed create, becomes -1.
      QBClassRecord rec = getQBClassByFullName(name,1,create);
      // Error case
      if( rec == null )
         return -1;
      // Get the ID
      return rec.getID();
   }

   /**
    * Gets a list of the records
    * 
    * @param allItems Passing this as true also includes the inactive classes
    * 
    * @throws SQLException 
    * @see ListItem
    */
   public ArrayList<ListItem> getQBClassList(boolean allItems) throws SQLException
   {
      ArrayList<ListItem> list = new ArrayList<ListItem>();
      Collection<QBClassRecord> r = qbClassManager.findAll();
      list.ensureCapacity(r.size());
      
      Iterator<QBClassRecord> it = r.iterator();
      // One cache for the whole loop, so shared ancestors are read from the database only once.
      HashMap<Integer,QBClassRecord> cacheQBClass = new HashMap<Integer,QBClassRecord>();
      while(it.hasNext())
      {
         // Get the record record
         QBClassRecord rec = it.next();
         // Get the items name
         if(allItems || rec.isActiveFlag()) {
            String name = getFullClassName(rec, cacheQBClass);
            list.add(new DefaultListItem(rec.getID(),name));
         }
      }
      // String.compareTo is case-sensitive and compares UTF-16 codes, so uppercase names sort
      // before lowercase ones, and "A:B" sorts before "AB" because ':' is below the letters.
      Collections.sort(list,new DefaultListItemComparator());
      return list;
   }

   /**
    * A comparator class to compare default list items and sort them alphabetically
    */
   public static class DefaultListItemComparator implements Comparator<ListItem> {

      @Override
      public int compare(ListItem a, ListItem b) {
         String strA = (String)a.getValue();
         String strB = (String)b.getValue();
         
         // return the difference of the two strings
         return strA.compareTo(strB);
      }
      
   }

   /**
    * Go through and find all the parents and return the full name of the class
    * 
    * @param qbClassRecord The record to find the full name of
    * 
    * @return The full class name
    */
   public String getFullClassName(QBClassRecord qbClassRecord) {
      return getFullClassName(qbClassRecord,new HashMap<Integer,QBClassRecord>());
   }

   /**
    * Go through and find all the parents and return the full name of the class
    * 
    * @param qbClassRecord The record to find the full name of
    * @param cacheQBClass A hash map of QBClassRecord used for caching so queries to the database aren't necessary
    * 
    * @return The full class name
    */
   public String getFullClassName(QBClassRecord qbClassRecord, HashMap<Integer,QBClassRecord> cacheQBClass) {
      // basic case
      if(qbClassRecord.getParentID()<=1)
         return qbClassRecord.getName();
      
      // Find the parents record
      int parentID = qbClassRecord.getParentID();
      // If the parent of some record can't be read, that record gets an empty string, and each
      // record below it appends ':' and its name, giving e.g. ":C".
      try {
         QBClassRecord parentRecord;
         // The cache is keyed by class ID and filled here, so when one map is passed for many
         // records each parent is fetched at most once.
         if(cacheQBClass.containsKey(parentID)) {
            // The record has already been cached (probably from a children record)
            parentRecord = cacheQBClass.get(parentID);
         } else {
            // The record hasn't been cached yet, a query is necessary
            // get the record
            parentRecord = qbClassManager.findByID(parentID);
            // cache the result
            cacheQBClass.put(parentRecord.getID(), parentRecord);
         }
         // Each call climbs one parent, so a class three levels deep comes out as "A:B:C".
         // Top-level classes have parentID 1, so the root's name never appears.
         return getFullClassName(parentRecord, cacheQBClass)+QBCLASS_SEPARATOR+qbClassRecord.getName();
      } catch (SQLException e) {}
      // error if this occurs
      return "";
   }
   
   /**
    * Searches for a QBClassRecord according to the full name specified by name.  If create is
    * specified then a new class will be created if one can't be found.  If create is false, then null will
    * be returned to represent the fact that there isn't a corresponding object.
    * 
    * @param name The full name from which to search
    * @param curParentID The current parent ID to search under (value should be 1 when searching from root)
    * @param createIfMissing If this is true, then the class will be created.  Otherwise, null will be returned
    */
   public QBClassRecord getQBClassByFullName(String name, int curParentID, boolean createIfMissing) {
      // store the working result
      QBClassRecord qbClassRecord = null;
      // Any exception is printed and null is returned, the same result as a name that is not
      // found.
      try {
         // Look up the separater between names
         int separatorID = name.indexOf(QBCLASS_SEPARATOR);
         // There are no more sub-parents, so this is the tail of this branch of recursion
         if(separatorID<0) {
            // the name is just a search string at this point
            // Set qbClassRecord to the object referred to
            qbClassRecord = qbClassManager.findByNameParentID(name, curParentID);
            // If the qbClass referred wasn't found, then it needs to be created
            if(qbClassRecord==null&&createIfMissing) {
               // Each created level commits on its own, rebuilds the tree and fires a trigger. For
               // "A:B:C" with nothing existing that is three commits, and levels created before a
               // failure stay stored.
               qbClassRecord = createNewQBClass(name,curParentID);
            }
            // Return the result
            return qbClassRecord;
         }
         // Break the string into subsets according to the found location of the separator
         String parentStr = name.substring(0, separatorID);
         // Everything after the first separator is the child part. For example, "A:B:C" splits
         // into parentStr "A" and child "B:C", and the child is then searched under A's ID.
         String child = name.substring(separatorID+QBCLASS_SEPARATOR.length());
         // find the parent
         QBClassRecord parentRecord = qbClassManager.findByNameParentID(parentStr, curParentID);
         // Determine if a new parent is required
         if(parentRecord==null) {
            if(createIfMissing) {
               // create the parent
               parentRecord = createNewQBClass(parentStr,curParentID);
            } else {
               // Without createIfMissing, a missing ancestor ends the search at once with null.
               return null;
            }
         }

         qbClassRecord = getQBClassByFullName(child, parentRecord.getID(), createIfMissing);
         
         // return the result
         return qbClassRecord;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return qbClassRecord;
   }
   
   /**
    * Creates a new qbClass
    * 
    * @param name The name of the new class
    * @param parentID The ID of the parent
    * @throws Exception
    * 
    * @return The newly created qbClassRecord
    * 
    */
   public QBClassRecord createNewQBClass(String name, int parentID) throws Exception {
      QBClassRecord newRec = qbClassManager.getNewRecord();
      // Makes sure that two classes with the same name can't share a parent.
      if (qbClassManager.findByNameAndParentID(name, parentID)!=null) {
         // 6100 is the code saveQBClass(EVEvent) turns into the duplicate-name message.
         throw new SapiException(6100);
      }
      newRec.setName(name);
      newRec.setActiveFlag(true);  // automatically set to active
      newRec.setParentID(parentID);
      // QuickBooks can only handle 5 levels of ClassNames, the same limit saveQBClass applies
      String fullClassName = getFullClassName(newRec);
      if (parentID>0 && Util.numOfChars(fullClassName, ':')+1>5)
         throw new SapiException(2204, 
               "QuickBooks can only handle 5 levels of Classes.  " +
               "Trying to create Class = "+fullClassName);
      // save the new class
      save(newRec);
      // Same order as saveQBClass: commit, rebuild the cached tree, then fire the trigger with the
      // new ID.
      commit();
      updateTree();
      triggerTreeChanged(newRec);
      return newRec;
   }

   /**
    * Search the unknownParent to find the parent of the given node.
    * 
    * @param unknownParent Nodes that have not been properly added to the tree
    * @param nd The node to add
    * @throws Exception 
    */
   private void addNode(HashMap<Integer,NodeItem> unknownParent, NodeItem nd) throws Exception {
      if(nd==null) {
         throw new Exception("A necessary parent category was not found");
      }
      TreeNodeData tnd = (TreeNodeData)nd.getUserObject();
      
      // After the loop in getQBClassTree every row read is already in parents, so this lookup
      // fails only when the parent ID belongs to no row at all. The recursive call then gets null
      // from unknownParent and throws "A necessary parent category was not found".
      NodeItem parentNode = parents.get(tnd.getParentID());
      if(parentNode==null) {
         addNode(unknownParent,unknownParent.get(tnd.getParentID()));
      } else {
         tree.insertNodeInto(nd, parentNode, parentNode.getChildCount());
      }
   }

   /**
    * Get the tree of all the category information and store it into tree.
    * 
    * @return The default tree model of all of the category
    * @throws Exception 
    */
   private DefaultTreeModel getQBClassTree() throws Exception {
      
      parents = new HashMap<Integer,NodeItem>();
      HashMap<Integer,NodeItem> unknownParent = new HashMap<Integer,NodeItem>();
      // the the select statement 
      String select = "Select * FROM QBClass ORDER BY parentID ASC,name ASC";
      // get all of the records
      ResultSet it = getDBManager().select(select);
      // iterate through them
      while(it.next()) {
         // get the record information
         TreeNodeData tnd = new TreeNodeData(it.getInt("ID"),it.getInt("parentID"),it.getString("name"),"");
         NodeItem ni = new NodeItem(tnd);
         ni.setId(tnd.getID());
         ni.setText(tnd.getName());
         if(it.getBoolean("activeFlag")) {
            ni.setIcon("/icon16/filesystem/folders/folder.png");
         } else {
            ni.setIcon("/icon16/filesystem/folders/folder_forbidden.png");
         }
         // Every node is registered before its parent is looked up, so later rows can attach to
         // it.
         parents.put(tnd.getID(), ni);
         // ID 1 is the root class. Only the tree node is shown as "Classes"; no record is changed.
         if(tnd.getID()==1) {
            // root
            tnd.setName("Classes");
            ni.setText("Classes");
            // insertNodeInto in this loop needs this model, so the row with ID 1 must be read
            // before any row whose parent is already known.
            tree = new DefaultTreeModel(ni);
         } else {
            // normal case
            NodeItem parentNode = parents.get(tnd.getParentID());
            if(parentNode==null) {
               // Rows arrive ordered by parentID, not by ID, so a parent can come after its child.
               // For example, class 9 under class 7, where 7 itself sits under class 12, is read
               // before 7. Such nodes wait here and are attached after the loop.
               unknownParent.put(tnd.getID(), ni);
            } else {
               tree.insertNodeInto(ni, parentNode, parentNode.getChildCount());
            }
         }
      }
      // Closing the statement behind the result set also closes the result set.
      it.getStatement().close();
      
      // add the unknown parent nodes
      for(NodeItem ni: unknownParent.values()) {
         // A waiting node may be attached under another waiting node that is not in the model yet.
         // Once that one is attached, its whole subtree comes along, so the order of the map's
         // values doesn't matter.
         addNode(unknownParent,ni);
      }
      
      return tree;
   }
   
   /**
    * Clear the tree and refresh it.
    * 
    */
   public void updateTree() {
      // The tree is cleared first so that getTree tries again if the rebuild throws before the
      // root row. The error is only logged, and a failure after the root row leaves a partial tree
      // cached.
      tree = null;
      try {
         getQBClassTree();
      } catch (Exception e) {
         logger.error(e.getMessage());
      }
   }
   
   /**
    * Saves the given QBClass record to the database, connecting it to the manager first when it is new,
    * then refreshes the tree.
    * 
    * @param qbClassRecord The record to save
    * 
    * @throws SQLException
    */
   public void saveQBClass(QBClassRecord qbClassRecord) throws SQLException, SapiException, InvalidTypeException {
      // The full name is built from the record's own parentID, so a re-parented class is measured
      // at its new position. Top-level classes (parentID 1) count as one level. Records with
      // parentID 0 or less skip the check.
      if (qbClassRecord.getParentID()>0) {
         // this is not the root
         String fullClassName = getFullClassName(qbClassRecord);
         // QuickBooks can only handle 5 levels of ClassNames
         // This is equal to counting the colons that separate the classNames
         // and then adding one.
         int levelsDeep = Util.numOfChars(fullClassName, ':')+1;
         int depthOfChildren = qbClassManager.getDepthOfChildren(qbClassRecord);
         // levelsDeep counts ':' literally, so it only matches full names while QBCLASS_SEPARATOR
         // stays ":". For example, "A:B:C" has 2 colons, so 3 levels. With a getDepthOfChildren of
         // 2 the total is 5 and passes; with 3 it is 6 and throws 2204.
         int totalDepth = levelsDeep+depthOfChildren;
         if (totalDepth>5)
            throw new SapiException(2204, 
                  "QuickBooks can only handle 5 levels of Classes.  " +
                  "Trying to create Class = "+fullClassName);
      }
      // An ID of 0 or less marks a record not yet stored. Only these get the duplicate
      // name-under-parent check, which throws 6100 before anything is written.
      if (qbClassRecord.getID()<=0) {
         // This is a recent insertion
         if (qbClassManager.findByNameAndParentID(qbClassRecord.getName(),qbClassRecord.getParentID())!=null) {
            throw new SapiException(6100);
         }
         // A new record is connected to the manager before its first save.
         qbClassManager.connect(qbClassRecord);
         // this saves the data
         save(qbClassRecord);
      } else {
         // Pre-existing record
         // Verify that a child won't set itself as its own parent
         if (parents == null)
            updateTree();
         NodeItem newParent = parents.get(qbClassRecord.getParentID());
         // Both nodes come from the static parents map, so they reflect the hierarchy of the last
         // tree build, not this unsaved parent change.
         NodeItem myself = parents.get(qbClassRecord.getID());
         // A new parent inside this class's own subtree is rejected with 4008, which
         // saveQBClass(EVEvent) reports as "Class cannot be a child of itself."
         if (myself.isNodeDescendant(newParent)) // cannot be your own parent
            throw new SapiException(4008);
         // this saves the data
         save(qbClassRecord);
      }
      // Commit first, then rebuild the cached tree, then fire the trigger, so listeners that ask
      // getTree afterwards get the rebuilt tree.
      commit();
      updateTree();
      triggerTreeChanged(qbClassRecord);
   }

   /**
    * Given a qbClassID, that record is deleted. Deletion fails if the class has sub-classes; location
    * groups using it are cleared first.
    *
    * @param id ID of the class to delete
    *
    * @throws Exception 
    */
   public void deleteQBClass( int id ) throws Exception
   {
      // Get the record to be deleted
      QBClassRecord qbClassRecord = qbClassManager.findByID( id );
      // Refuse to delete a class that still has sub-classes
      if( qbClassManager.findAllChildren(id).size() > 0 )
         throw new Exception("Can't delete a class that has sub-classes underneath it.");
      
      // Location groups pointing at this class are set to 0 before the delete, all under the one
      // commit below. If anything throws, the handler rolls back.
      for( LocationGroupRecord lgRec: LocationGroupManager.getInstance(getDBManager()).findAllByQBClassID(id)) {
         lgRec.setQbClassID(0);
         save(lgRec);
      }
      
      // Delete the record
      delete( qbClassRecord );
      // Commit the deletion
      commit();
      // Refresh the tree
      updateTree();
      // Trigger the tree change
      triggerTreeChanged(qbClassRecord);
   }
}

package com.peldatec.eve.modules;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.tables.postransaction.POSTransactionManager;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.fb.util.FBException;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.rma.RMA;
import com.dortevia.sdk.constants.SOModuleConsts;
import com.dortevia.util.annotation.ClientCalled;
import com.jdc.components.DefaultListItem;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * Request handlers for sales orders. Each one unpacks an EVEvent, calls the overload of the same
 * name, and returns a response event. Failures become exception events, and most handlers that
 * change data roll back first.
 */
public class SOModule extends EVEModule implements SOModuleConsts {

  private Logger logger = Logger.getLogger(this.getClass().getName());

  public static final int SOURCE_REGISTER_LIST;

  private POSTransactionManager posManager = null;
  private SOManager soManager = null;
  private CustomFieldModule customFieldModule;
  private EveMemoModule eveMemoModule;

  @ClientCalled
  public EVEvent setSODetails(EVEvent request) {

    // response
    EVEvent response = EVEventUtil.createResponse(request, 102);

    try {

      // get 'sales order' object
      SalesOrder salesOrder = (SalesOrder)request.getObject("so");

      // get rma object
      RMA rma = (RMA)request.getObject("rma");

      // get 'rma settings' usage
      boolean useRMASettings = request.getBoolean("useRMASettings");

      // get 'location groups' list name
      String locGroupName = null;

      // try to receive 'location groups' list name
      if (request.contains("locationGroup"))
        locGroupName = request.getString("locationGroup");

      // set sales order details
      salesOrder = setSODetails(salesOrder, locGroupName, useRMASettings, rma);

      // put sales order to the response
      response.addObject("so", salesOrder);

    } catch (Exception e) {
      // prepare exception
      response = EVEventUtil.exceptionEvent(request, e);
      e.printStackTrace();
    }

    return response;
  }

  /**
   * Return register name.
   * @param request is an original event
   * @return response holding the name of the register
   */
  @ClientCalled
  public EVEvent getRegisterName(EVEvent request) {
    // response
    EVEvent response = EVEventUtil.createResponse(request, 102);

    try {
      // get register id
      int register = request.getInt("register");

      // get register name
      String registerName = getRegisterName (register);

      // put register name to the response
      response.add("register", registerName);

    } catch (Exception e) {
      // prepare exception
      response = EVEventUtil.exceptionEvent(request, e);
      e.printStackTrace();
    }

    return response;
  }

  @ClientCalled
  public EVEvent isDuplicateNum(EVEvent request) {

    int id = request.getInt("soID");
    String orderNum = request.getString("Order Num");
    String fieldToCheck = request.getString("Field To Check");
    EVEvent response = EVEventUtil.createResponse(request, 102);

    try {
      isDuplicateNum(id, fieldToCheck, orderNum);

    } catch (FBException e) {
      // A duplicate becomes error 11, which carries the requested number and the comma-separated
      // list of orders that already use it.
      response = EVEventUtil.exceptionEvent(request, 11, new String[]{orderNum, e.getMessage()});

    } catch (Exception e) {
      response = EVEventUtil.exceptionEvent(request, e);
      e.printStackTrace();
    }

    return response;
  }

  /**
   * Never returns true: any matching record makes it throw an FBException whose message lists the
   * matching order numbers, and it returns false only when none match. For matches "100" and "101"
   * the message is "100, 101".
   */
  private boolean isDuplicateNum(int id, String fieldToCheck, String orderNum) throws Exception {

    String[] columns = {fieldToCheck};

    Object[] values = {orderNum};

    ArrayList<SORecord> soRecords = soManager.findMatchingRecords(id, columns, values);

    if (soRecords.size() > 0) {

      StringBuilder sb = new StringBuilder();

      for (SORecord soRecord : soRecords) {

        // Adds the separator only between entries, so the list has no leading or trailing comma.
        if (sb.length() > 0)

          sb.append(", ");

        sb.append(soRecord.getNum());
      }

      throw new FBException(sb.toString());

    }

    return false;

  }

  @ClientCalled
  public EVEvent updateSO(EVEvent event) {
    // A plain update that neither issues nor quick-ships.
    return updateSO(event, false, false);
  }

  public EVEvent updateSO(EVEvent event, boolean issue, boolean quickShip) {

    EVEvent response = EVEventUtil.createResponse(event, 102);

    try {

      SO so = (SO) event.getObject("new so");

      boolean pickByOrderOnly = false;

      // Defaults to false when the request does not carry the flag.
      if (event.contains("pickByOrderOnly"))
        pickByOrderOnly = event.getBoolean("pickByOrderOnly");

      RecordCore[] memos = (RecordCore[]) (RecordCore[]) event.getObject(KeyConst.MEMOS);
      RecordCore[] deletes = (RecordCore[]) (RecordCore[]) event.getObject(KeyConst.MEMOS_DELETE);
      ArrayList customFields = (ArrayList) event.getObject("customFields");

      HashMap data = updateSO(so, issue, quickShip, pickByOrderOnly, memos, deletes, customFields);
      response.addObject("new so", (SO) data.get("new so"));
      response.addObject("customFields", (ArrayList) data.get("customFields"));

      ArrayList list = (ArrayList) data.get(KeyConst.MEMO_LIST);
      // The memo table is added only when the list has entries, so an empty result leaves the key
      // out of the response.
      if (list.size() > 0) {
        response.addTable(KeyConst.MEMO_LIST, list);
      }

    } catch (FBException e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      // Adds the FBException code after the exception event is built, so the error response
      // carries it too.
      response.add("errorCode", Integer.valueOf(e.getCode()));
      rollback();

    } catch (IOException e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      rollback();

    } catch (Exception e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      rollback();
    }
    return response;
  }

  @ClientCalled
  public EVEvent updateIssueSO(EVEvent event) {
    // Same update path, but with the issue flag set.
    return updateSO(event, true, false);
  }

  @ClientCalled
  public EVEvent closeShort(EVEvent event) {

    EVEvent response = EVEventUtil.createResponse(event, 102);

    try {

      SO so = (SO) event.getObject("new so");

      response.addObject("new so", closeShort(so));

    } catch (Exception e) {
      // Rolls back before the message is inspected, so the transaction is undone whichever error
      // branch is taken.
      rollback();

      // Maps the exception to a numbered error only when its message equals "Error Code: " plus
      // the number exactly, such as "Error Code: 53". Any other wording falls through to the
      // generic exception event.
      if (e.getMessage().equals("Error Code: " + Integer.toString(53))) {
        response = EVEventUtil.exceptionEvent(event, 53);
        e.printStackTrace();

      } else if (e.getMessage().equals("Error Code: " + Integer.toString(51))) {
        response = EVEventUtil.exceptionEvent(event, 51);
        e.printStackTrace();

      } else if (e.getMessage().equals("Error Code: " + Integer.toString(50))) {
        response = EVEventUtil.exceptionEvent(event, 50);
        e.printStackTrace();

      } else {
        response = EVEventUtil.exceptionEvent(event, e);
        e.printStackTrace();
      }
    }

    return response;

  }

  @ClientCalled
  public EVEvent voidSO(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, 102);

    try {

      SO so = (SO) event.getObject("new so");

      response.addObject("new so", voidSO(so));

    } catch (Exception e) {
      rollback();
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }

    return response;
  }

  @ClientCalled
  public EVEvent deleteSO(EVEvent event) {

    EVEvent response = EVEventUtil.createResponse(event, 102);

    try {

      SO so = (SO) event.getObject("new so");

      response.addObject("new so", deleteSO(so));

    } catch (Exception e) {
      rollback();
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();

    }

    return response;

  }

  @ClientCalled
  public EVEvent getInitData(EVEvent event) {

    logger.info("In SOModule:getInitData");

    EVEvent response = EVEventUtil.createResponse(event, 102);

    // The init data holds only the default company, added by CompanyModule.
    CompanyModule companyModule = (CompanyModule) getInstance(CompanyModule.class);
    companyModule.addDefaultCompany(response);

    logger.info("Leaving SOModule:getInitData");
    return response;
  }

  @ClientCalled
  public EVEvent updateRegister(EVEvent event) {
    // Returns null on success, so callers get a response event only when the update fails.
    EVEvent result = null;

    try {
      DefaultListItem agrt = (DefaultListItem) event.getObject("register");
      updateRegister(agrt);

    } catch (Exception e) {
      rollback();
      result = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }

    return result;
  }

  @ClientCalled
  public EVEvent deleteRegister(EVEvent event) {

    try {
      int registerID = event.getInt("register");
      deleteRegister(registerID);
      // Success also yields null here, and only a failure produces an event.
      return null;
    } catch (Exception e) {
      rollback();
      e.printStackTrace();
      EVEvent result = EVEventUtil.exceptionEvent(event, e);
      return result;
    }
  }

  @ClientCalled
  public EVEvent getRegisterList(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, 105);
    // Answers only requests for SOURCE_REGISTER_LIST. Any other objectID gets an empty response
    // built with code 105.
    if (event.getInt("objectID") != SOURCE_REGISTER_LIST)
      return response;
    try {
      HashMap data = getRegisterList();
      response.addObject("repositoryData", (ArrayList) data.get("repositoryData"));
      response.add("objectID", data.get("objectID"));

    } catch (Exception e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }
    return response;
  }

  @ClientCalled
  public EVEvent updatePOSTransactions(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, 102);
    try {
      // The key is spelled "postransacations" and has to match the sender exactly. When it is
      // absent, an empty success response is returned and nothing is updated.
      if (!event.contains("postransacations"))
        return response;
      ArrayList posTransactions = event.getRecordList("postransacations", this.posManager);
      response.addRecordList("postransacations", updatePOSTransactions(posTransactions));
      return response;
    } catch (Exception e) {
      rollback();
      // No stack trace is printed on this path, unlike the other handlers.
      return EVEventUtil.exceptionEvent(event, e);
    }
  }

  @ClientCalled
  public EVEvent createQuickList(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, 102);

    int customerID = event.getInt("customer");
    String listName = event.getString("qlName");

    try {
      response.add("qlListID", createQuickList(customerID, listName));
      return response;
    } catch (Exception se) {
      rollback();
      response = EVEventUtil.exceptionEvent(event, se);
      se.printStackTrace();
    }
    return response;
  }

  @ClientCalled
  public EVEvent getAvailableQuickLists(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, 102);
    int customerID = event.getInt("customer");

    try {
      response.addRecordList("qlNameList", getAvailableQuickLists(customerID));

    } catch (SQLException e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();

    } catch (IOException e) {
      EVEvent error = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return error;
    } catch (Exception e) {
      EVEvent error = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return error;
    }
    return response;

  }

  @ClientCalled
  public EVEvent updateQuickList(EVEvent event) {
    try {
      int listID = event.getInt("qlListID");
      List items = event.getList("qlItems");

      updateQuickList(listID, items);

    } catch (Exception e) {
      rollback();
      EVEvent response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return response;
    }

    return EVEventUtil.createResponse(event, 102);

  }

  @ClientCalled
  public EVEvent renameQuickList(EVEvent event) {
    int listID = event.getInt("qlListID");
    String newName = event.getString("glNewName");

    try {
      renameQuickList(listID, newName);
    } catch (Exception e) {
      rollback();
      EVEvent response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return response;
    }

    return EVEventUtil.createResponse(event, 102);

  }

  @ClientCalled
  public EVEvent loadQuickList(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, 102);
    int listID = event.getInt("qlListID");

    try {
      response.addRecordList("qlItems", loadQuickList(listID));

    } catch (Exception e) {
      EVEvent error = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return error;
    }
    return response;
  }

  @ClientCalled
  public EVEvent deleteQuickList(EVEvent event) {

    int listID = event.getInt("qlListID");

    try {
      deleteQuickList(listID);

    } catch (Exception e) {
      rollback();
      EVEvent response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return response;
    }

    return EVEventUtil.createResponse(event, 102);
  }

  @ClientCalled
  public EVEvent appendQuickList(EVEvent event) {

    int listID = event.getInt("qlListID");

    try {
      // The record class is looked up by name at run time. A missing class is reported as an
      // exception event and nothing is appended.
      List items = event.getRecordList("qlItems", Class.forName("com.peldatec.common.tables.quicklistitem.QuickListItemRecord"));
      appendQuickList(listID, items);
    } catch (ClassNotFoundException e) {
      EVEvent error = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return error;
    } catch (Exception e) {
      EVEvent error = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return error;
    }

    return EVEventUtil.createResponse(event, 102);
  }

  @ClientCalled
  public EVEvent loadAllQuickLists(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, 102);
    int customerID = event.getInt("customer");

    try {
      response.addObject("qlAllListItems", loadAllQuickLists(customerID));
    } catch (Exception e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }
    return response;
  }

  @ClientCalled
  public EVEvent deleteQuickListItems(EVEvent event) {
    List items = event.getList("qlDeleteItems");
    try {
      deleteQuickListItems(items);
      return EVEventUtil.createResponse(event, 102);
    } catch (Exception e) {
      rollback();
      EVEvent failure = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return failure;
    }
  }

  @ClientCalled
  @SuppressWarnings(value = "unchecked")
  public EVEvent quickShip(EVEvent event) {
    EVEvent response = null;
    try {
      SO so = (SO) event.getObject("new so");
      soManager.connectRecord(so); // comes from deserialization, so not connected
      HashMap soItemPickData = (HashMap) event.getObject("quickShipItems");
      ArrayList posTransactions = null;
      if (event.contains("postransacations")) {
        posTransactions = event.getRecordList("postransacations", this.posManager);
      }
      // Only the map's values are passed on, so its keys play no part in the shipment.
      so = quickShip(so, soItemPickData.values(), posTransactions, this);
      eveMemoModule.update(event, SORecord.RECORD_TYPE, so.getID());
      customFieldModule.saveCustomFields(event, so.getID());

      response = EVEventUtil.createResponse(event, 102);
      // Reloads the order after memos and custom fields are saved, so the response reflects stored
      // state rather than the deserialized request object.
      so = SO.loadSO(so.getID(), null, this.getDBManager(), this);
      response.addObject("new so", so);
      // The transaction list is null when the request had no "postransacations" entry.
      response.addRecordList("postransacations", posTransactions);
      eveMemoModule.putMemos(response, SORecord.RECORD_TYPE, so.getID());
      customFieldModule.putCustomFields(response, SORecord.RECORD_TYPE, so.getID());

    } catch (FBException e) {

      response = EVEventUtil.exceptionEvent(event, e);

    } catch (SQLException e) {

      response = EVEventUtil.exceptionEvent(event, e);

    } catch (InvalidTypeException e) {

      response = EVEventUtil.exceptionEvent(event, e);

    }
    return response;
  }

  @ClientCalled
  public EVEvent unissueSO(EVEvent request) {
    EVEvent response = null;
    try {
      int soID = request.getInt("soID");
      unissueSO(soID);

      response = EVEventUtil.createResponse(request, 102);
      SO so = SO.loadSO(soID, null, this.getDBManager(), this);
      response.addObject("new so", so);
      eveMemoModule.putMemos(response, SORecord.RECORD_TYPE, soID);
      customFieldModule.putCustomFields(response, SORecord.RECORD_TYPE, soID);
    } catch (Exception e) {
      response = EVEventUtil.exceptionEvent(request, e);
      e.printStackTrace();
      rollback();
    }
    return response;
  }

  @ClientCalled
  public EVEvent so2po(EVEvent request) {
    EVEvent response = EVEventUtil.createResponse(request, 102);
    
    try {
      int soID = request.getInt("soID");
      boolean createAnyway = request.getBoolean("createAnywayFlag");
      int soToPOOption = request.getInt("SO TO PO Option");

  		String poNum = so2po(soID, createAnyway, soToPOOption);
      
      response.add("num", poNum);

    } catch (FBException e) {
      // Error 14 is passed on with its own code and parameters and no stack trace. Every other
      // FBException goes through the generic path.
      if (e.getCode() == 14) {
        response = EVEventUtil.exceptionEvent(request, e.getCode(), e.getParams());
      } else {
        response = EVEventUtil.exceptionEvent(request, e);
        e.printStackTrace();
      }
      rollback();
    } catch (Exception e) {
      response = EVEventUtil.exceptionEvent(request, e);
      e.printStackTrace();
      rollback();
    }

    return response;
  }
  
  @ClientCalled
  public EVEvent getDropShipDetails(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, 102);

    int soItemID = event.getInt("soItemID");

    try {

      HashMap<String, Serializable> data = getDropShipDetails(soItemID);

      if (data.containsKey("num")) {
        response.add("num", data.get("num"));
      }

      // Status is always copied, even when null. The other fields are copied only when the data
      // map holds their key.
      response.add("status", data.get("status"));

      if (data.containsKey("dateIssued")) {
        response.add("dateIssued", data.get("dateIssued"));
      }

      if (data.containsKey("dateScheduled")) {
        response.add("dateScheduled", data.get("dateScheduled"));
      }

      if (data.containsKey("dateCompleted")) {
        response.add("dateCompleted", data.get("dateCompleted"));
      }

      if (data.containsKey("poItemNote")) {
        response.add("poItemNote", data.get("poItemNote"));
      }

      if (data.containsKey("vendorName")) {
        response.add("vendorName", data.get("vendorName"));
      }

      if (data.containsKey("remitAddress")) {
        response.add("remitAddress", data.get("remitAddress"));
      }

    } catch (Exception e) {
      // This failure path builds a 201 response carrying just the exception message, not the usual
      // exception event.
      EVEvent error = EVEventUtil.createResponse(event, 201);
      error.add(KeyConst.MESSAGE, e.getMessage());
      e.printStackTrace();
      return error;
    }

    return response;
  }
  
  @ClientCalled
  public EVEvent clone(EVEvent request) {
    EVEvent response = null;
    try{
      int soID = request.getInt("soID");
      String newSONum = cloneSO(soID);
      // Commits straight after the clone, so the new order is kept before the response is built. A
      // failure inside cloneSO rolls back instead.
      commit();
      response = EVEventUtil.createResponse(request, 102);
      response.add("num", newSONum);
    }catch(Exception e) {
      response = EVEventUtil.exceptionEvent(request, e);
      e.printStackTrace();
      rollback();
    }
    return response;
  }

  @ClientCalled
  public EVEvent saveSOObject(EVEvent event) {

    EVEvent response = EVEventUtil.createResponse(event, 102);

    try {
      SalesOrder salesOrder = (SalesOrder)event.getObject("so");
      response.addObject("so", saveSOObject(salesOrder));
    } catch (Exception e) {

      // This overload hands the logger to the exception event. Nothing is rolled back here.
      response = EVEventUtil.exceptionEvent(logger, event, e);

    }

    return response;
  }

  public int checkCarrierDepenencies(EVEvent event) {
    try {
      int carrierID = event.getInt("ID");
      return checkCarrierDepenencies(carrierID);
    } catch (Exception e) {
      // Any failure, including a missing or unreadable "ID", is reported as 1 instead of being
      // thrown.
      return 1;
    }
  }

}

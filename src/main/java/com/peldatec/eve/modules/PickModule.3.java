package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.fb.pick.Pick;
import com.peldatec.fb.util.SearchResults;
import com.dortevia.fbdata.warehouse.PickSearch;
import com.dortevia.fbdata.warehouse.PickSearchImpl;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PriorityConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.pick.PickModuleConsts;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.sdk.constants.pick.PickTypeConst;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;

public class PickModule extends EVEModule implements ErrorCodes, PickModuleConsts {

  private Pick pick = null;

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
    obj.addLeftJoin( "MOItem", new String[]{"ID"}, new String[]{"WO.moItemID"} );
    obj.addLeftJoin( "XO", new String[]{"ID"}, new String[]{"PickItem.orderID"} );
    obj.addLeftJoinAlias( "Carrier", "toCarrier", new String[]{"ID"}, new String[]{"XO.carrierID"} );
    obj.addLeftJoinAlias( "LocationGroup", "lgFrom", new String[]{"ID"}, new String[]{"XO.fromLGID"} );
    obj.addLeftJoinAlias( "LocationGroup", "lgTo", new String[]{"ID"}, new String[]{"XO.shipToLGID"} );
    obj.addLeftJoin( "SysUser", new String[]{"ID"}, new String[]{"Pick.userID"} );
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
      obj.andFilter( "((PO.num CONTAINING '" + safeOrderNum + "')"
              + " OR " + "(" + "SO.num" + " CONTAINING '" + safeOrderNum + "')"
              + " OR " + "(" + "XO.num" + " CONTAINING '" + safeOrderNum + "')"
              + " OR " + "(" + "WO.num" + " CONTAINING '" + safeOrderNum + "')"
              + ")", false );
    }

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

    if ( startDate != null && endDate != null ) {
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

    if ( user != null && user.length() > 0 ) {
      try {
        int userID = Integer.parseInt( user );
        obj.andFilter( "Pick.userID", userID );

      } catch ( NumberFormatException ex ) {
        obj.likeClause( "SysUser.userName", user );
      }
    }

    Object[] locGrpIDs = this.getLocGrpIDs();
    if ( locGrpIDs != null && locGrpIDs.length > 0 ) {
      obj.orFilter( "Pick.locationGroupID", locGrpIDs );
    }

    if ( fulfillable ) {
      // Sum the quantity to take care of multiple tags in the same location
      SelectHelper subHelper = new SelectHelper( this.getDBManager(), "PickItem" );

      subHelper.addInnerJoin( "Part", new String[]{"ID"}, new String[]{"PickItem.partID"} );
      subHelper.addLeftJoin( "Tag", new String[]{"partID"}, new String[]{"PickItem.partID"} );
      subHelper.addLeftJoin( "Location", new String[]{"ID"}, new String[]{"Tag.locationID"} );

      if ( locGrpIDs != null && locGrpIDs.length > 0 ) {
        // condition for multiple pick location groups
        if ( Boolean.parseBoolean( System.getProperty( "Pick Multi Locaiton Groups", "false" ) ) ) {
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
      subHelper.andFilter( "(0 < SUM( Tag.qty - Tag.qtyCommitted) OR " + "Part.typeID" + " <> " + PartTypeConst.INVENTORY.getId() + ")", true );

      obj.inClause( "Pick.ID", new String[]{subHelper.toString()}, false );
    }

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
      subHelper1a.addAlias( "COALESCE(SUM(CASE WHEN PickItem.UOMID <> Part.uomID AND UOMConversion.ID > 0 THEN (PickItem.qty) * UOMConversion.multiply / UOMConversion.factor ELSE PickItem.qty END),0)", "qty" );
      subHelper1.addLeftJoinAlias( "(" + subHelper1a.toString() + ")", "PickItemQty", "partID", "PickItem.partID" );

      SelectHelper subHelper1b = new SelectHelper( getDBManager(), "Tag", false );
      subHelper1b.addInnerJoin( "Location", "ID", "Tag.locationID" );
      if ( locGrpIDs != null
              && locGrpIDs.length > 0 ) {
        // condition for multiple pick location groups
        if ( Boolean.parseBoolean( System.getProperty( "Pick Multi Locaiton Groups", "false" ) ) ) {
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

    if ( sortBy != null && sortBy.trim().length() > 0 ) {
      obj.orderBy( sortBy );
    } else {
      obj.orderBy( "Pick.dateScheduled", false ); // order by date scheduled
    }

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
    list.addAll( tempMap.values() ); // place list items

    return new SearchResults( count, list );
  }  // end getPickSearchList

}

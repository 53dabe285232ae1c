package com.peldatec.eve.modules;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.fb.util.Util;
import com.peldatec.security.Encryptor;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fbdata.sales.SOSearch;
import com.dortevia.fbdata.sales.SOSearchImpl;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sdk.constants.PaymentMethodConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOModuleConsts;
import com.dortevia.sdk.constants.SOTypeConst;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SOModule extends EVEModule implements SOModuleConsts
{
  private Encryptor encryptor = null;
  private ObjectToObjectManager objectToObjectManager = null;
  private PartManager partManager = null;
  private ProductManager productManager = null;
  private POItemManager poItemManager = null;
  private POManager poManager = null;
  private CustomFieldModule customFieldModule;
  private EveMemoModule eveMemoModule;

  /**
   * return qty allocated for a given part - searching based on date range [req part id, qb id list, date range] 
   */
  public Quantity getQtyAllocated(int partID, Object[] qbIDList, Object[] lgIDList, Date begDate, Date endDate) throws SQLException{

    Object[] itemStatus = new Object[]{SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(), SOItemStatusConst.PICKING.getId(), SOItemStatusConst.PARTIAL.getId(), SOItemStatusConst.PICKED.getId()};

    return getOrderAllocDemand(partID, new Object[]{SOItemTypeConst.SALE.getId(), SOItemTypeConst.DROP_SHIP.getId()}, itemStatus, qbIDList, lgIDList, begDate, endDate);
  }
  
  /**
   * return qty drop shipped for a given part - searching based on date range [req part id, qb id list, date range] 
   */
  public Quantity getQtyDropShipped(int partID, Object[] qbIDList, Object[] lgIDList, Date begDate, Date endDate) throws SQLException{
    
    Object[] itemStatus = new Object[]{SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(), SOItemStatusConst.PICKING.getId(), SOItemStatusConst.PARTIAL.getId(), SOItemStatusConst.PICKED.getId()};
    
    return getOrderAllocDemand(partID, new Object[]{SOItemTypeConst.DROP_SHIP.getId()}, itemStatus, qbIDList, lgIDList, begDate, endDate);
  }

	public ArrayList updatePOSTransactions( ArrayList posTransactions ) throws Exception
	{
		for ( Object posTransaction1 : posTransactions )
		{
			POSTransactionRecord posRec = (POSTransactionRecord) posTransaction1;
			if(posRec.getPaymentMethodID() != PaymentMethodConst.CASH.getId() && posRec.getPaymentMethodID() != PaymentMethodConst.CHECK.getId())
			{
				posRec.setReference(encryptor.encrypt(posRec.getReference()));
				posRec.setConfirmation("");
			}
			posRec.setUserID( eveTransactionManager.getUserID() );
			save( posRec );
		}

		commit();
		return posTransactions;
	}

  public HashMap<String, Serializable> getDropShipDetails( int soItemID ) throws Exception
	{
		HashMap<String, Serializable> response = new HashMap<String, Serializable>();
		ArrayList<ObjectToObjectRecord> poLinks = objectToObjectManager.findByRecord1AndType( SOItemRecord.RECORD_TYPE, soItemID, 10 );

		// only the first linked PO item is reported
		for ( ObjectToObjectRecord objectToObjectRecord: poLinks )
		{
			POItemRecord poItemRecord = poItemManager.findByID( objectToObjectRecord.getRecordID2() );
			if ( poItemRecord == null )
				throw new SQLException( "Unable to find linked PO Item." );

			PORecord poRecord = poManager.findByID( poItemRecord.getPOID() );
			if ( poRecord == null )
				throw new SQLException( "Unable to find linked PO Item." );

			if ( poRecord.getNum() != null && poRecord.getNum().length() > 0 )
				response.put( "num", poRecord.getNum() );

			response.put( "status", poRecord.getStatusID() );

			if ( poRecord.getDateIssued() != null )
				response.put( "dateIssued", poRecord.getDateIssued() );

			if ( poItemRecord.getDateScheduledFulfillment() != null )
				response.put( "dateScheduled", poItemRecord.getDateScheduledFulfillment() );

			if ( poItemRecord.getDateLastFulfillment() != null )
				response.put( "dateCompleted", poItemRecord.getDateLastFulfillment() );

			if ( poItemRecord.getNote() != null && poItemRecord.getNote().length() > 0 )
				response.put( "poItemNote", poItemRecord.getNote() );

			if ( poRecord.getRemitToName() != null && poRecord.getRemitToName().length() > 0 )
				response.put( "vendorName", poRecord.getRemitToName() );

			StringBuilder address = new StringBuilder();
			if ( poRecord.getRemitAddress() != null && poRecord.getRemitAddress().length() > 0 )
				address.append( poRecord.getRemitAddress() ).append( "\n" );

			if ( poRecord.getRemitCity() != null && poRecord.getRemitCity().length() > 0 )
				address.append( poRecord.getRemitCity() );

			if ( poRecord.getRemitCity() != null && poRecord.getRemitCity().length() > 0 && poRecord.getRemitStateID() > 0 )
				address.append( ", " );

			RepositoryAccounts accountsRepo = (RepositoryAccounts) threadContext.getBean( RepositoryAccounts.class );

			if ( poRecord.getRemitStateID() > 0 )
			{
				State state = accountsRepo.getState( poRecord.getRemitStateID() );
				address.append( state.getCode() ).append( "  " );
			}

			if ( poRecord.getRemitZip() != null && poRecord.getRemitZip().length() > 0 )
				address.append( poRecord.getRemitZip() );

			if ( poRecord.getRemitCountryID() > 0 )
			{
				Country country = accountsRepo.getCountry( poRecord.getRemitCountryID() );
				address.append( "\n" ).append( country.getName() );
			}

			if ( address.length() > 1 )
				response.put( "remitAddress", address.toString() );

			return response;
		}

		return response;
	}

	/* CHECK DEPENDENCIES METHODS */

	public int checkProductDepenencies( int productID ) throws Exception
	{
		int count = 0;

		String query = "SELECT count(*) FROM SOItem WHERE productID = " + productID;

		ResultSet results = getDBManager().select( query );
		if ( results.next() )
		{
			count = results.getInt( 1 );
		}

		results.getStatement().close();

		return count;
	}

	public int checkDiscountDepenencies( int discountID ) throws Exception
	{
		int count = 0;

		String query = "SELECT count(*) FROM SOItem WHERE itemAdjustID = " + discountID;

		ResultSet results = getDBManager().select( query );
		if ( results.next() )
		{
			count = results.getInt( 1 );
		}

		results.getStatement().close();

		return count;
	}

	public int checkCarrierDepenencies( int carrierID ) throws Exception
	{
		int count = 0;

		String query = "SELECT count(*) FROM SO WHERE carrierID = " + carrierID;

		ResultSet results = getDBManager().select( query );
		if ( results.next() )
		{
			count = results.getInt( 1 );
		}

		results.getStatement().close();

		return count;
	}

	public int checkPaymentTermsDepenencies( int termsID ) throws Exception
	{
		int count = 0;

		String query = "SELECT count(*) FROM SO WHERE paymentTermsID = " + termsID;

		ResultSet results = getDBManager().select( query );
		if ( results.next() )
		{
			count = results.getInt( 1 );
		}

		results.getStatement().close();

		return count;
	}

	public int checkUOMConversionDepenencies( int fromUOMID, int toUOMID ) throws Exception
	{
		int count = 0;

		StringBuilder select = new StringBuilder( "SELECT count(*) FROM " ).append( "SOItem" );
		select.append( "," ).append( "Product" ).append( "," ).append( "Part" );
		select.append( " WHERE " ).append( "SOItem.productID" ).append( " = " ).append( "Product.ID" );
		select.append( " AND " ).append( "Product.partID" ).append( " = " ).append( "Part.ID" );
		select.append( " AND " ).append( "SOItem.UOMID" ).append( " = " ).append( fromUOMID );
		select.append( " AND " ).append( "Part.uomID" ).append( " = " ).append( toUOMID );

		ResultSet results = getDBManager().select( select.toString() );
		if ( results.next() )
		{
			count += results.getInt( 1 );
		}

		results.getStatement().close();

		StringBuilder sqlRMA = new StringBuilder( "SELECT count(*) FROM " ).append( "RMAItem" );
		sqlRMA.append( " INNER JOIN " ).append( "Product" );
		sqlRMA.append( " ON " ).append( "RMAItem.productID" ).append( " = " ).append( "Product.ID" );
		sqlRMA.append( " WHERE " ).append( "RMAItem.UOMID" ).append( " = " ).append( fromUOMID );
		sqlRMA.append( " AND " ).append( "Product.UOMID" ).append( " = " ).append( toUOMID );

		try
		{
			ResultSet rmaResults = getDBManager().select( sqlRMA.toString() );

			if ( rmaResults.next() )
			{
				count += rmaResults.getInt( 1 );
			}
			rmaResults.getStatement().close();

		}
		catch(Exception e)
		{
			e.printStackTrace();
			count=1; //treat as having dependencies
		}

		return count;
}

	public int checkCustomerDepenencies( int customerID ) throws Exception
	{
		int count = 0;

		String query = "SELECT count(*) FROM SO WHERE customerID = " + customerID;

		ResultSet results = getDBManager().select( query );
		if ( results.next() )
		{
			count = results.getInt( 1 );
		}

		results.getStatement().close();

		return count;
	}

	public int checkUserDependencies( String username ) throws Exception
	{
		int count = 0;

		// escape quotes so the name stays a single SQL literal
		String safeName = username == null ? null : username.replace( "'", "''" );
		String query = "SELECT count(*) FROM SO WHERE username = '" + safeName + "'";

		ResultSet results = getDBManager().select( query );
		if ( results.next() )
		{
			count = results.getInt( 1 );
		}

		results.getStatement().close();

		return count;
	}

	public int checkPaymentTermsDependencies( int paymentID ) throws Exception
	{
		int count = 0;

		String query = "SELECT count(*) FROM SO WHERE paymentTermsID = " + paymentID;

		ResultSet results = getDBManager().select( query );
		if ( results.next() )
		{
			count = results.getInt( 1 );
		}

		results.getStatement().close();

		return count;
	}

	public HashMap getSOList( int start, int count, String soNum, String vendorPONum, String customerPONum, String customerName, String billTo, String shipTo, String productNum, String productDesc, String orderBy, String salesman, int locGrp, String status, String type, Date dateIssuedFrom, Date dateIssuedTo, Date dateCreatedFrom, Date dateCreatedTo, Date dateLastModifiedFrom, Date dateLastModifiedTo, Date dateFirstShipFrom, Date dateFirstShipTo, Date dateCompletedFrom, Date dateCompletedTo, ArrayList customFields, boolean limitToUser ) throws Exception
	{
		String statusName = "statusName";
		HashMap data = new HashMap();
		SelectHelper helper = new SelectHelper( getDBManager(), "SO" );
		helper.addAlias( "SO.num", "soNum", true );
		helper.addAlias( "SO.ID", "soID", true );
		helper.addAlias( "SO.dateIssued", "issuedDate", true );
		helper.addAlias( "SO.dateFirstShip", "fulfillmentDate", true );
		helper.addAlias( "Customer.name", "customerName", true );
		helper.addAlias( "Customer.ID", "customerID", true );
		helper.addAlias( "SOStatus.name", statusName, true );
		helper.addInnerJoin( "SOStatus", "SO.statusID" );
		helper.addInnerJoin( "Customer", "SO.customerID" );
		helper.likeClause( "SO.num", soNum );
		helper.likeClause( "SO.customerPO", customerPONum );
		if ( limitToUser )
		{
			helper.addInnerJoin( "SysUser", "SysUser.userName", "SO.salesman" );
			helper.andFilter( "SysUser.ID", getUserID() );
		}

		if ( customerName != null )
		{
			String wrappedName = getDBManager().formatString( customerName, true );
			helper.orFilter( new String[]{ "Customer.name", "Customer.number" }, new String[]{ " CONTAINING ", " = "}, new String[]{ wrappedName, wrappedName } );
		}

		String[] comps = new String[]{ " CONTAINING ", " CONTAINING ", " CONTAINING ", " CONTAINING " };
		String[] billToFields = null;
		String[] shipToFields = null;
		String[] billToValues = null;
		String[] shipToValues = null;
		if ( billTo != null && billTo.length() > 0 )
		{
			billTo = "'" + billTo.replace( "'", "''" ) + "'";
			billToFields = new String[]{ "SO.billToName", "SO.billToAddress", "SO.billToCity", "SO.billToZip" };
			billToValues = new String[]{ billTo, billTo, billTo, billTo };
			helper.orFilter( billToFields, comps, billToValues );
		}

		if ( shipTo != null && shipTo.length() > 0 )
		{
			shipTo = "'" + shipTo.replace( "'", "''" ) + "'";
			shipToFields = new String[]{ "SO.shipToName", "SO.shipToAddress", "SO.shipToCity", "SO.shipToZip" };
			shipToValues = new String[]{ shipTo, shipTo, shipTo, shipTo };
			helper.orFilter( shipToFields, comps, shipToValues );
		}

		if ( salesman != null && !salesman.isEmpty() )
		{
			try
			{
				int salesmanID = Integer.parseInt( salesman );
				if ( salesmanID > 0 )
				{
					helper.addInnerJoin( "SysUser", "userName", "SO.salesman" );
					helper.andFilter( "SysUser.ID", salesmanID );
				}
			}
			catch ( NumberFormatException e )
			{
				helper.andFilter( "SO.salesman", salesman );
			}
		}

		if ( locGrp > 0 )
		{
			helper.andFilter( "SO.locationGroupID", locGrp );
		}

		helper.andFilterDateRange( "SO.dateIssued", dateIssuedFrom, dateIssuedTo );
		helper.andFilterDateRange( "SO.dateCreated", dateCreatedFrom, dateCreatedTo );
		helper.andFilterDateRange( "SO.dateLastModified", dateLastModifiedFrom, dateLastModifiedTo );
		helper.andFilterDateRange( "SO.dateFirstShip", dateFirstShipFrom, dateFirstShipTo );
		helper.andFilterDateRange( "SO.dateCompleted", dateCompletedFrom, dateCompletedTo );

		if ( productNum != null || productDesc != null )
		{
			helper.addInnerJoin( "SOItem", "SOID", "SO.ID" );
			helper.likeClause( "SOItem.productNum", productNum );
			helper.likeClause( "SOItem.description", productDesc );
		}

		if ( vendorPONum != null && !vendorPONum.isEmpty() )
		{
			helper.likeClause( "SO.vendorPO", vendorPONum );
		}

		if ( status != null && !status.isEmpty() )
		{
			try
			{
				int statusID = Integer.parseInt( status );

				switch ( statusID )
				{
					case 0:
						break;
					case 1:
						// all open statuses
						helper.inClause( "SO.statusID", new Object[]{ 10, 20, 25 } );
						break;
					default:
						helper.andFilter( "SO.statusID", statusID );
						break;
				}
			}
			catch ( NumberFormatException e )
			{
				if ( status.equals( "All Open" ) )
				{
					helper.inClause( "SO.statusID", new Object[]{ 10, 20, 25 } );
				}
				else if ( !status.equals( "Any" ) )
				{
					helper.andFilter( "SOStatus.name", status );
				}
			}
		}

		if ( type != null && !type.isEmpty() )
		{
			try
			{
				int typeID = Integer.parseInt( type );
				if ( typeID > 0 )
				{
					helper.andFilter( "SO.typeID", typeID );
				}
			}
			catch ( NumberFormatException e )
			{
				if ( !type.equals( SOTypeConst.ALL.getName() ) )
				{
					helper.addInnerJoin( "SOType", "SO.typeID" );
					helper.andFilter( "SOType.name", type );
				}
			}
		}
		Object[] locGroups = (Object[]) getSession().getVariable( "userLocationGroups" );
		helper.orFilter( "SO.locationGroupID", locGroups );

		if ( orderBy != null )
			helper.orderBy( orderBy );

		CustomFieldModule.addCustomFieldFilters( helper, customFields, "SO" );

		ArrayList<SOSearch> list = new ArrayList<SOSearch>();
		ResultSet rs = helper.runSelect( start, count );
		while ( rs.next() )
		{
			SOSearch so = new SOSearchImpl();
			so.setCustomer( rs.getString( "customerName" ) );
			so.setId( rs.getInt( "soID" ) );
			so.setCustomerID( rs.getInt( "customerID" ) );
			so.setNum( rs.getString( "soNum" ) );
			so.setStatus( rs.getString( statusName ) );
			so.setIssuedDate( rs.getDate( "issuedDate" ) );
			so.setFulfillmentDate( rs.getDate( "fulfillmentDate" ) );
			list.add( so );
		}
		rs.close();

		int resultCount = Util.getResultCount( getDBManager(), helper );

		data.put( KeyConst.RESULT_COUNT, resultCount );
		data.put( KeyConst.SEARCH_RESULTS, list );
		return data;
	}

	public HashMap getSODetails( int soID ) throws Exception
	{
		HashMap data = new HashMap();

		// get the core so record
		SO so = SO.loadSO( soID, null, getDBManager(), this );
		so.setEveModule( this );

		data.put( "new so", so );
		data.put( "so", so.getCore() );

		return data;
	}

	/**
	 * Returns the memos and custom fields of a sales order.
	 */
	public HashMap<Object, ArrayList> getSODetailItems( int soID )
	{
		HashMap<Object, ArrayList> response = new HashMap<Object, ArrayList>();

		ArrayList memos = eveMemoModule.putMemos( SORecord.RECORD_TYPE, soID );

		ArrayList customFields = customFieldModule.getCustomFields( SORecord.RECORD_TYPE, soID, true );

		response.put( KeyConst.MEMO_LIST, memos );

		response.put( "customFields", customFields );

		return response;
	}

	public HashMap getSOItemDetails( int productID, int customerID ) throws Exception
	{
		HashMap details = new HashMap();

		// get the pricing manager
		PricingModule pm = (PricingModule) getInstance( PricingModule.class );

		details.put( "pricing manager", pm.getPricingManager( productID, customerID ) );

		// get product and part
		ProductRecord product = productManager.findByID( productID );
		details.put( "Product", product.getCore() );

		PartRecord part = partManager.findByID( product.getPartID() );
		details.put( "part", part.getCore() );

		// get qty on hand and available
		InventoryModule im = (InventoryModule) getInstance( InventoryModule.class );
		Quantity qoh = im.getQtyOnHand( part.getID(), getLocGrpIDs() );
		Quantity qa = im.getQtyAvailable( part.getID(), getLocGrpIDs() );

		details.put( "QuantityOnHand", qoh );
		details.put( "QuantityAvailable", qa );

		return details;
	}
}

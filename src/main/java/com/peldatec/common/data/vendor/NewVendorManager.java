package com.peldatec.common.data.vendor;

import com.peldatec.client.common.BaseEVEventHandler;
import com.peldatec.client.common.EVEManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.dortevia.factory.FactoryAccounts;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Holds one new vendor, with its record, main office address and optional custom fields, until it
 * is saved by a blocking updateVendor request.
 */
public class NewVendorManager extends BaseEVEventHandler implements MesgConst
{
	private EVEManager eveManager;
	private VendorRecord vendorRecord = null;
	private Address address = null;
	private ArrayList customFields = null;
	private JFrame base = null;

	
	public NewVendorManager(EVEManager eveManager, JFrame base)
	{	this.eveManager = eveManager;
		this.base = base;
		resetData();
	}//NewVendorManager()


	public JFrame getBase()
	{	return base;
	}//getBase()
	
	
	public EVEManager getEveManager()
	{	return eveManager;
	}//getEveManager()


	/**
	 * Sends the Edit request even when the save failed. In that case it carries vendor ID 0.
	 */
	public void onFinishInVendor()
	{	id = saveVendor();
		//save and send an edit command to open the editor dialog for further work
		EVEvent event;
	    try 
	    {	event = eveManager.createRequest("Vendor", "getVendorDetails");
			event.getSource().setModule("Vendor");
			event.getSource().setHandler("Edit");
			event.add("vendor ID", id);
			eveManager.send(event);
	    }
	    catch (Exception e) 
	    {	e.printStackTrace();
	    }
	}//onFinishInVendor()


	/**
	 * Stays 0 until a save succeeds. Any later failed save sets it back to 0.
	 */
	private int id = 0;
	
	public void onFinishInPO()
	{	//save the new vendor
		id = saveVendor();
	}//onFinishInPO()

	
	public void onFinish()
	{	//get all data from the Manager, create a Vendor and save.
		id = saveVendor();
	}//onFinish()

	
	public int getID()
	{	return id;
	}//getID()

	
	/**
	 * Returns the saved vendor's ID. Returns 0 when the reply has message type 201 or any step
	 * throws. Only the single main address is sent.
	 */
	private int saveVendor()
	{	EVEvent event = eveManager.createRequest("Vendor", "updateVendor");
		try
		{	event.addObject("vendor", vendorRecord.getCore());
			ArrayList<Address> ar = new ArrayList<Address>(); 
			ar.add(address);
			event.addObject(KeyConst.ADDRESS, ar);
			// A null or empty list leaves out the customFields entry entirely.
			if (customFields != null && customFields.size() > 0)
			{	event.addObject("customFields", customFields);
			}//if we have custom fields
			EVEvent temp = eveManager.sendAndWait(event);
			if (temp.getMessageType() == MESG_ERROR)
			{	JOptionPane.showMessageDialog(base, "Error in Save", "Error saving this Vendor.", JOptionPane.ERROR_MESSAGE);
				return 0;
			}//if error
			else
			{	//get the reloaded vendor from the server
				// Swaps in the server's copy so getVendor() returns the stored values, including
				// the ID.
				vendorRecord = new VendorRecord((RecordCore)temp.getObject("vendor"));
				return vendorRecord.getID();
			}//else no error and vendor has been saved
		}
		catch (Exception e)
		{	e.printStackTrace();
		}//catch
		return 0;
	}//saveVendor()
	
	
    public VendorRecord getVendor()
    {   return vendorRecord;    
    }//getVendor()


    public Address getAddress() 
    {	return address;
	}//getAddress()

	
    public void setAddress(Address v) 
    {	address = v;
	}//setAddress()


	/**
	 * Returns false when the name is taken, when the reply lacks isUnique, and when the request
	 * throws. A false result alone does not prove a duplicate.
	 */
	public boolean isNameUnique(String vendorName)
	{	EVEvent event = eveManager.createRequest("Vendor", "vendorExists");
		try
		{	event.add("name", vendorName);
			EVEvent temp = eveManager.sendAndWait(event);
			if (temp.contains("isUnique"))
			{	return temp.getBoolean("isUnique");
			}//if contains and no error
			else
			{	JOptionPane.showMessageDialog(base, "Communication Error", "Error checking vendor name.", JOptionPane.ERROR_MESSAGE);
			}//else jump out
		}
		catch (Exception e)
		{	e.printStackTrace();
		}//catch
		return false;
	}//isNameUnique()


	public void setCustomFields(ArrayList customFields) 
	{	this.customFields = customFields;
	}//setCustomFields()

	
	/**
	 * Fills in the defaults before any step sets data: entry date now, current user as last
	 * changer, and a default main office address.
	 */
	private void resetData()
	{	vendorRecord = new VendorRecord();
		vendorRecord.setDateEntered(new Date());
		vendorRecord.setLastChangedUser(eveManager.getUserCredentials().getUsername());
	    address = FactoryAccounts.createAddress();
		address.setType(AddressTypeConst.MAIN_OFFICE);
        address.setDefaultFlag(true);
	}//resetData()
	
	
}//class NewVendorManager

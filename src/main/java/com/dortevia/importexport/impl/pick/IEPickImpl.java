/*
 * Imports and exports picking data. The import reads pick numbers from rows, looks each one up and
 * saves it through the pick module. It rolls back and reports the current row number if a listed
 * data exception occurs. The export pages in up to 100 sales orders and writes one row per pick
 * line under a fixed header. Both paths first call IEUtil.init, because the lookups use IEUtil's
 * shared pickManager and dbManager.
 */
package com.dortevia.importexport.impl.pick;

import com.peldatec.barcode.BarcodeUtil;
import com.peldatec.common.data.pick.PickRowDataOLD;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.PickModule;
import com.peldatec.fb.pick.Pick;
import com.peldatec.fb.pick.PickInfo;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.Lookup;
import com.peldatec.util.StringRowData;
import com.dortevia.fbo.FBOException;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.IImportWoCommit;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sapi.SapiException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IEPickImpl implements IImport, IImportWoCommit, IExport
{

	private static final String defaultExportFilename = "Pick.csv";
	private static final String exportDescription = "Export information for picking orders generated from sales orders.";
	private static final String importDescription = "Import batch picking information.";
	private static final String exportInstructionFile = "/com/dortevia/importexport/impl/pick/exportPicking.html";
	private static final String importInstructionFile = "/com/dortevia/importexport/impl/pick/importBCPicking.html";


    private final transient Log log = LogFactory.getLog(getClass());

	@Override
	public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs,
	                          boolean commitEachLine) throws FBException
	{
		// The short form always commits at the end.
		return importData(eveModule, data, args, locGrpIDs, commitEachLine, true);
	}

	@Override
	public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs,
	                          boolean commitEachLine, boolean commitFlag) throws FBException
	{
		// Must run before IEUtil.pickManager is used below.
		init(eveModule);
		PickModule pickModule = eveModule.getInstance(PickModule.class);

		int lineNumber = 0;
		try
		{
			// Files without a header row are read as a single PickNum column.
			StringRowData header = new StringRowData(new String[]
					{
							"PickNum"
					});
			if (data instanceof List)
			{
				List<StringRowData> rows = (List)data;
				for (StringRowData row : rows)
				{
					// Only the first row can be a header, and its first cell need only contain
					// PickNum. The same counter reports the failing row in the error messages
					// below.
					if ((++lineNumber == 1) && row.get(0).contains("PickNum"))
					{
						header = row;
						continue;
					}

					row.setColumnNames(header);
					// Rows whose pick number matches nothing, or a pick whose ID is not positive,
					// are skipped silently.
					PickRecord pick = IEUtil.pickManager.findByNum(row.get("PickNum"));

					if ((pick != null) && (pick.getID() > 0))
					{
						ArrayList<Integer> picks = new ArrayList<Integer>();
						picks.add(pick.getID());
						// Each pick is saved on its own, as a one-element list.
						pickModule.saveMassPicks(picks, 40);
					}
				}

				// now, commit the data
				if(commitFlag)
					eveModule.commit();

				// With commitFlag false, committing is left to the caller.
				return true;
			}

			throw new FBException(1505);
		}
		catch(FBOException e)
		{
			// Rolling back first keeps a partly processed file from staying applied. The message
			// adds the row number where processing stopped.
			eveModule.rollback();
			FBException fbe = new FBException(e, log);
			fbe.setMessage(
				"The following lines of the CSV import do not have the correct format or contain incompatible data. "
				+ "Due to these errors, no information was imported. Please make the appropriate changes to these lines "
				+ "and re-import the file.\n\n"
				+ e.getMessage()
				+ "\nline Number: "
				+ lineNumber);
			throw fbe;
		}
		catch(SapiException e)
		{
			eveModule.rollback();
			FBException fbe = new FBException(e, log);
			fbe.setMessage(
				"The following lines of the CSV import do not have the correct format or contain incompatible data. "
				+ "Due to these errors, no information was imported. Please make the appropriate changes to these lines "
				+ "and re-import the file.\n\n"
				+ e.getMessage()
				+ "\nline Number: "
				+ lineNumber);
			throw fbe;
		}
        catch(SQLException e)
        {
	        eveModule.rollback();
	        FBException fbe = new FBException(e, log);
	        fbe.setMessage(
		        "The following lines of the CSV import do not have the correct format or contain incompatible data. "
		        + "Due to these errors, no information was imported. Please make the appropriate changes to these lines "
		        + "and re-import the file.\n\n"
		        + e.getMessage()
		        + "\nline Number: "
		        + lineNumber);
	        throw fbe;
        }
        catch (InvalidTypeException e)
        {
			eveModule.rollback();
			FBException fbe = new FBException(e, log);
			fbe.setMessage(
				"The following lines of the CSV import do not have the correct format or contain incompatible data. "
				+ "Due to these errors, no information was imported. Please make the appropriate changes to these lines "
				+ "and re-import the file.\n\n"
				+ e.getMessage()
				+ "\nline Number: "
				+ lineNumber);
			throw fbe;
        }
	}

	@Override
	public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs)
	{
		init(eveModule);

		// Caps how many sales orders one export reads.
		final int RECORD_COUNT = 100;
		ArrayList exportedData = new ArrayList();

		try
		{
			// The header is added as a plain String, unlike the StringRowData rows after it.
			exportedData.add("SONum, SOLineNum, PartNum, Desc, Location, Tag, Qty, UOM, HasSerialNum");

			String soNum = "";
			int start = 0;

			Pick pick = new Pick(eveModule);
			// The empty order number and start 0 request the first page of orders, up to
			// RECORD_COUNT.
			ArrayList list = pick.getSOList(soNum, locGrpIDs, start, RECORD_COUNT);
			for (Object order : list)
			{
				Object[] data = (Object[]) order;
				// The order's ID is read from index 3 of each returned array.
				int soID = (Integer) data[3];
				PickInfo pickInfo = pick.getSODetails(soID, locGrpIDs);
				// Line numbers restart at 1 for each sales order and count its pick rows in order.
				int soLineNum = 1;
				ArrayList<PickRowDataOLD> pickList = pickInfo.getPickList();
				for (PickRowDataOLD pickRowData : pickList)
				{
					StringRowData row = new StringRowData(new String[]
							{
									pickInfo.getSORecord().getNum(),
									Integer.toString(soLineNum++),
									pickRowData.getPartNum(),
									pickRowData.getPartDesc(),
									pickRowData.getLocation(),
									BarcodeUtil.createTagStr(pickRowData.getTagID(), false),
									pickRowData.getQty().toStringNoGrouping(),
									Lookup.getUOMAbbrev(IEUtil.dbManager, pickRowData.getUOMID()),
									IEUtil.getBooleanShortStr(pickRowData.isSerialized())
							});
					// The cell order here must match the header string above.
					exportedData.add(row);
				}
			}
		}
		catch(Exception e)
		{
			// Any failure aborts the whole export, and no partial list is returned.
			log.error(e.getMessage());
			throw new RuntimeException(e.getMessage(), e);
		}

		return exportedData;
	}

	@Override
	public String getDefaultExportFilename()
	{
		return defaultExportFilename;
	}

	@Override
	public String getExportDescription()
	{
		return exportDescription;
	}

	@Override
	public String getImportDescription()
	{
		return importDescription;
	}

	@Override
	public String getExportInstructionFile()
	{
		return exportInstructionFile;
	}

	@Override
	public String getImportInstructionFile()
	{
		return importInstructionFile;
	}

	/**
	 * Sets up the shared IEUtil state that the import and export read.
	 */
	private void init(EVEModule eveModule)
	{
		IEUtil.init(eveModule);
	}

}

/*
 * Implements the three import/export interfaces around two hooks: subclasses write doImport and
 * doExport, and this class adds the shared setup and the transaction. Every import and export
 * first calls IEUtil.init so the static managers point at the module's database. An import resets
 * lineNumber, runs doImport, commits when commitFlag is set and rolls back on any exception,
 * turning an unexpected one into an FBException that carries the user message and the line
 * reached.
 */
package com.dortevia.importexport.impl;

import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.IImportWoCommit;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base of an import/export: its file name, descriptions and instruction page, and the
 * transaction around the subclass's {@link #doImport}: committed at the end when asked, rolled
 * back on any failure, which is reported with the line reached ({@link #lineNumber}, which
 * doImport keeps).
 */
public abstract class IEBaseImpl implements IImport, IImportWoCommit, IExport
{
    /**
     * Created per instance from the runtime class, so messages are logged under the subclass's
     * name.
     */
    private final transient Log log = LogFactory.getLog(getClass());

    private final String defaultExportFilename;
    private final String exportDescription;
    private final String importDescription;
    private final String instructionFile;

    /** The line of the import file being read (1-based, the header included). */
    protected int lineNumber = 0;

    /**
     * @param instructionFile the class-path resource of the page that tells the user the columns,
     *            for import and export alike
     */
    protected IEBaseImpl(String defaultExportFilename, String exportDescription, String importDescription,
                         String instructionFile)
    {
        this.defaultExportFilename = defaultExportFilename;
        this.exportDescription = exportDescription;
        this.importDescription = importDescription;
        this.instructionFile = instructionFile;
    }

    /**
     * The rows to export: the header, then one row per object.
     */
    protected abstract List doExport(EVEModule eveModule, HashMap args, Object[] locGrpIDs);

    /**
     * Imports the rows, counting them in {@link #lineNumber}; commits nothing.
     *
     * @return true when the rows were imported
     */
    protected abstract boolean doImport(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs,
                                        boolean commitEachLine) throws FBException;

    @Override
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs,
                              boolean commitEachLine) throws FBException
    {
        // The five-argument form always commits once doImport finishes without an exception.
        return importData(eveModule, data, args, locGrpIDs, commitEachLine, true);
    }

    @Override
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs,
                              boolean commitEachLine, boolean commitFlag) throws FBException
    {
        IEUtil.init(eveModule);
        // Reset before doImport so a failure before the first row reports 0 rather than a count
        // left from an earlier run.
        lineNumber = 0;
        try {
            boolean imported = doImport(eveModule, data, args, locGrpIDs, commitEachLine);
            // The commit follows doImport whatever it returns, and sits inside the try so that a
            // failing commit is rolled back and reported too.
            if (commitFlag) {
                eveModule.commit();
            }
            return imported;
        }
        catch (FBException e) {
            eveModule.rollback();
            // An FBException is rethrown unchanged, keeping its own message without the line
            // number.
            throw e;
        }
        catch (Exception e) {
            // Throwables that are not Exceptions, such as Errors, fall outside both catches and
            // leave without a rollback.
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
        IEUtil.init(eveModule);
        // Export runs in no transaction: nothing is committed or rolled back here.
        return doExport(eveModule, args, locGrpIDs);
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
        return instructionFile;
    }

    @Override
    public String getImportInstructionFile()
    {
        // The same page serves import and export.
        return instructionFile;
    }
}

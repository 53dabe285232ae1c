/*
 * Declares what an exporter supplies: the rows through exportData, a file name to offer, a
 * description and an instruction page. The list and the options map are raw types, so the row type
 * is up to each exporter.
 */
package com.dortevia.importexport;

import com.peldatec.eve.modules.EVEModule;

import java.util.HashMap;
import java.util.List;

/**
 * A CSV export: the rows to write (the first the header).
 */
public interface IExport
{
    /**
     * @param args options of the export
     * @param locGrpIDs the location groups of the user
     * @return the rows: the header, then one row per exported object
     */
    List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs);

    String getDefaultExportFilename();

    String getExportDescription();

    /**
     * The class-path resource of the page that tells the user the columns of the export file.
     */
    String getExportInstructionFile();
}

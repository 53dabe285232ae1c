/*
 * Declares what an importer supplies: importData turns rows into database changes under the given
 * options and location groups, and the description and instruction page let the user choose an
 * importer and see its columns. The rows arrive as a plain Object, so each implementation casts
 * them to the list it expects.
 */
package com.dortevia.importexport;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;

import java.util.HashMap;

/**
 * A CSV import: reads rows (a List of StringRowData, the first possibly a header) into the
 * database.
 */
public interface IImport
{
    /**
     * Imports the rows and commits them.
     *
     * @param data the rows: a List of StringRowData
     * @param args options of the import
     * @param locGrpIDs the location groups of the user
     * @param commitEachLine whether each row is committed on its own
     * @return true when the rows were imported
     * @throws FBException when a row cannot be imported; nothing of the import is kept
     */
    boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs,
                       boolean commitEachLine) throws FBException;

    String getImportDescription();

    /**
     * The class-path resource of the page that tells the user the columns of the import file.
     */
    String getImportInstructionFile();
}

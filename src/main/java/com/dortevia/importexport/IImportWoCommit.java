package com.dortevia.importexport;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;

import java.util.HashMap;

/**
 * An import that can leave the commit to its caller (e.g. when several imports share one
 * transaction).
 */
public interface IImportWoCommit
{
    /**
     * As {@link IImport#importData}; with commitFlag false nothing is committed and the caller
     * owns the transaction.
     */
    boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs,
                       boolean commitEachLine, boolean commitFlag) throws FBException;
}

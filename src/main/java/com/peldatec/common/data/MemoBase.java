/*
 * Holds the memo records a subclass panel collects and writes them into a request as two
 * RecordCore arrays, one for kept memos and one for deleted ones. Subclasses fill the two
 * protected lists, and store takes a snapshot of them at the moment it is called.
 */
package com.peldatec.common.data;

import com.peldatec.common.tables.memo.MemoRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;

import java.util.ArrayList;

/**
 * The base of the memo panels of an order form: the memos added or changed and those deleted,
 * which go to the server with the order.
 */
public abstract class MemoBase
{
    /** Memos added or changed in the panel. */
    protected final ArrayList<MemoRecord> memos = new ArrayList<MemoRecord>();
    /** Memos deleted in the panel. */
    protected final ArrayList<MemoRecord> deleteMemos = new ArrayList<MemoRecord>();

    /**
     * Puts the memos into a request, as the server reads them (KeyConst.MEMOS and
     * KeyConst.MEMOS_DELETE, each a RecordCore[]).
     */
    public void store(EVEvent event)
    {
        event.addObject(KeyConst.MEMOS, getMemos());
        event.addObject(KeyConst.MEMOS_DELETE, getDeleteMemos());
    }

    public RecordCore[] getMemos()
    {
        return toCores(memos);
    }

    public RecordCore[] getDeleteMemos()
    {
        return toCores(deleteMemos);
    }

    private static RecordCore[] toCores(ArrayList<MemoRecord> records)
    {
        // The array is sized from the list and filled in list order. An empty list gives a
        // zero-length array rather than null, so both keys always carry an array.
        RecordCore[] cores = new RecordCore[records.size()];
        for (int i = 0; i < cores.length; i++) {
            cores[i] = records.get(i).getCore();
        }
        return cores;
    }
}

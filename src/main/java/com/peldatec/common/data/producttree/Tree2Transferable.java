/*
 * Carries one tree node through AWT drag and drop inside the client, in a single flavor.
 * getTransferData hands back the same NodeItem object, so the drop target works on the dragged
 * node itself. Any other flavor is refused with UnsupportedFlavorException.
 */
package com.peldatec.common.data.producttree;

import com.jdc.components.NodeItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * A tree node being dragged within the client (see TreeTransfer): it travels in the one flavor
 * {@link #NodeFlavor}, as the node itself.
 */
public class Tree2Transferable implements Transferable
{
    /** The flavor of a dragged tree node, within this program. */
    public static final DataFlavor NodeFlavor = new DataFlavor(NodeItem.class, "Tree node");

    private final NodeItem node;

    public Tree2Transferable(NodeItem node)
    {
        this.node = node;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        // A new array on each call, so a caller that changes it cannot change the flavors offered.
        return new DataFlavor[] {NodeFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return NodeFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
    {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return node;
    }
}

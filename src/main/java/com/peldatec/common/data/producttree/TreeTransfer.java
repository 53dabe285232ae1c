package com.peldatec.common.data.producttree;

import com.jdc.components.JTree2;
import com.jdc.components.NodeItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

// custom tree transfer class for drag and drop
public class TreeTransfer extends TransferHandler {

	///////////////////////////////////////////////////////////////////////
	// Methods for Drag and Drop
	///////////////////////////////////////////////////////////////////////

	protected JTree2 tree;
	/**
	 * Lead selected node from the last createTransferable, kept so getVisualRepresentation can
	 * draw it during the drag. exportDone clears it, but nodes and tree keep their last values.
	 */
	protected NodeItem node = null;
	protected NodeItem[] nodes;

	// allow access to node data
	public NodeItem getNode() {
		return node;
	}

	// allow access to node data array
	public NodeItem[] getNodes() {
		return nodes;
	}

	// check if tree can import object
	public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
		// make sure it is a single flavor and to a JTree2 component
		if (!(comp instanceof JTree2)) {
			return false;
		}
		// Exactly one flavor is accepted, and it must be the node flavor.
		if (transferFlavors.length != 1) {
			return false;
		}
		// check for a match with our desired flavor
		if (Tree2Transferable.NodeFlavor.equals(transferFlavors[0])) {
			return true;
		}
		System.out.println(transferFlavors.toString());
		return false;
	}

	// create a transferable to be used in the drag and drop operation
	protected Transferable createTransferable(JComponent c) {
		// cast to tree
		if (c instanceof JTree2) {
			tree = (JTree2) c;

			// get selected node
			node = tree.getSelectedNode();

			// get selected nodes
			nodes = tree.getSelectedNodes();

			// Returning null means Swing starts no drag.
			if (node == null) {
				return null;
			}

			// Only the lead node goes into the transferable; the full selection is read through
			// getNodes.
			return new Tree2Transferable(node);
		}

		return null;
	}

	// move action
	public int getSourceActions(JComponent c) {
		// Drags are always moves; copy and link are never offered.
		return MOVE;
	}

	protected void exportDone(JComponent source, Transferable data, int action) {
		// clean up
		node = null;
	}

	// show the moving object in the drag (ghost image)
	public Icon getVisualRepresentation(Transferable t) {
		// no node
		if (node == null) {
			// Fallback icon when no node is held, such as after exportDone.
			return new ImageIcon(getClass().getResource(
					"/com/jdc/images/general/box.gif"));
		}

		// get icon
		return node.getIcon();
	}
}

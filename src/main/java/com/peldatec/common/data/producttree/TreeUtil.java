/*
 * Searches a Swing tree model breadth-first for the folder node whose ProductTree record ID
 * matches, skipping product nodes.
 */
package com.peldatec.common.data.producttree;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

// custom utility class
public class TreeUtil {

	protected TreeUtil() {
	}

	/**
	 * Casts the root and each node's user object, so nodes must be DefaultMutableTreeNode holding
	 * TreeNodeData. Returns null on a null root or no match.
	 */
	public static Object findProductTreeNode(int productTreeNodeID, TreeModel model) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();

		if (root != null) {
			Enumeration e = root.breadthFirstEnumeration();
			while (e.hasMoreElements()) {
				DefaultMutableTreeNode current = (DefaultMutableTreeNode) e
						.nextElement();
				TreeNodeData tnd = (TreeNodeData) current.getUserObject();

				// Product nodes hold link record IDs, which can equal a folder ID, so only folder
				// nodes are compared.
				if (tnd.isProduct() == false) {
					if (productTreeNodeID == tnd.getID()) {
						return current;
					}
				}

			}
		}

		return null;
	}
}

// Stand-in for the outside UI component library com.jdc.components: replaces its JTree2, the
// tree component whose nodes are NodeItems. Only what this project's code uses.
package com.jdc.components;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * A JTree of NodeItems that hands out its selected nodes.
 */
public class JTree2 extends JTree {

    private static final long serialVersionUID = 1L;

    /**
     * @return the node of the lead selection, or null when nothing is selected
     */
    public NodeItem getSelectedNode() {
        TreePath path = getLeadSelectionPath();
        if (path == null || !isPathSelected(path)) {
            return null;
        }
        return (NodeItem) path.getLastPathComponent();
    }

    /**
     * @return the nodes of all selected paths, in selection order; empty when nothing is selected
     */
    public NodeItem[] getSelectedNodes() {
        TreePath[] paths = getSelectionPaths();
        if (paths == null) {
            return new NodeItem[0];
        }
        NodeItem[] nodes = new NodeItem[paths.length];
        for (int i = 0; i < paths.length; i++) {
            nodes[i] = (NodeItem) paths[i].getLastPathComponent();
        }
        return nodes;
    }
}

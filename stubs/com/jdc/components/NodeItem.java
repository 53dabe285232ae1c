// Stand-in for the outside UI component library com.jdc.components: replaces its NodeItem, the
// node of its tree component. Only what this project's code uses.
package com.jdc.components;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node for a javax.swing.tree.DefaultTreeModel: it carries a user object (the node's
 * data), an ID, the text the tree shows for it and the class-path resource of its icon. A built
 * tree travels in responses, so the node keeps the icon as its resource path (Serializable) and
 * loads the image only when asked for it.
 */
public class NodeItem extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    private int id;
    private String text;
    private String iconPath;

    public NodeItem(Object userObject) {
        super(userObject);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * @param iconPath class-path resource of the icon, such as "/icon16/filesystem/folders/folder.png"
     */
    public void setIcon(String iconPath) {
        this.iconPath = iconPath;
    }

    /**
     * @return the node's icon, or null when it has none or its resource is not on the class path
     */
    public Icon getIcon() {
        if (iconPath == null) {
            return null;
        }
        URL url = NodeItem.class.getResource(iconPath);
        if (url == null) {
            return null;
        }
        return new ImageIcon(url);
    }

    /**
     * @return the text set for the node (what the tree shows), or the user object's text while
     *         none is set
     */
    public String toString() {
        if (text != null) {
            return text;
        }
        return super.toString();
    }
}

// Stand-in for the outside UI component library com.jdc.components: replaces its
// DefaultTableRowArray, a grid row made of a plain array of column values. Only what this
// project's code uses.
package com.jdc.components;

import java.io.Serializable;

/**
 * A grid row that is just an array of column values, shown the same in every view; an edit
 * replaces the value in its column. The row travels in responses, so it is Serializable (as
 * far as its values are).
 */
public class DefaultTableRowArray implements TableRowData, Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] data;

    public DefaultTableRowArray(Object[] data) {
        this.data = data;
    }

    /**
     * A row made of a bare array has no ID of its own: its callers keep any ID in a column and
     * read it there by index.
     *
     * @throws UnsupportedOperationException always
     */
    public int getID() {
        throw new UnsupportedOperationException("A DefaultTableRowArray has no row ID; read the ID column of getData()");
    }

    public Object[] getData() {
        return data;
    }

    public Object[] getData(int view) {
        return data;
    }

    public void setValueAt(int column, Object value) {
        data[column] = value;
    }

    public void setValueAt(int view, int column, Object value) {
        data[column] = value;
    }
}

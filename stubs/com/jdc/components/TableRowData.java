// Stand-in for the outside UI component library com.jdc.components: replaces its TableRowData,
// the row contract of its table (grid) components. Only what this project's code uses.
package com.jdc.components;

/**
 * One row of a grid: an ID, the column values (for the default view or for a given view) and
 * the edits made in a cell.
 */
public interface TableRowData {

    /**
     * @return the ID of the thing this row shows
     */
    int getID();

    /**
     * @return the column values of the row, in column order
     */
    Object[] getData();

    /**
     * @param view the view (column set) the grid shows
     * @return the column values of the row for that view
     */
    Object[] getData(int view);

    /**
     * Takes the value edited in a cell.
     */
    void setValueAt(int column, Object data);

    /**
     * Takes the value edited in a cell of the given view.
     */
    void setValueAt(int view, int column, Object data);
}

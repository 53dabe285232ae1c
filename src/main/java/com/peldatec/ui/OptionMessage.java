/*
 * Shows a long message inside a JOptionPane as a read-only text area in this scroll pane, so the
 * dialog keeps the given size whatever the message's length.
 */
package com.peldatec.ui;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A long message for an option pane (JOptionPane): the text, read-only, in a scrolling area of the
 * given size, its tabs lining up columns.
 */
public class OptionMessage extends JScrollPane
{
    private static final long serialVersionUID = 1L;

    /**
     * @param columns the width of the area in characters
     * @param rows the height of the area in lines
     */
    public OptionMessage(String message, int columns, int rows)
    {
        // JTextArea takes rows before columns, the reverse of this constructor's order.
        JTextArea text = new JTextArea(message, rows, columns);
        text.setEditable(false);
        text.setCaretPosition(0);
        setViewportView(text);
    }
}

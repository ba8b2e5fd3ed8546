/*
 * Renders each list entry as an opaque text label in the list's colours, then swaps in a grey
 * background when checker.isAllowedModel rejects the entry, with a bluer shade for selected rows
 * than for unselected ones.
 */
package com.cyvotia.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class ItemCellRenderer extends JLabel implements ListCellRenderer  {
    /**
     * Must be set before the list paints, because every cell asks it about its entry.
     */
    public com.cyvotia.control.FlightModel checker = null;
    public Component getListCellRendererComponent(JList list, Object value, int
                                                  index, boolean isSelected, boolean cellHasFocus) {
        setText(value.toString());
        if(isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
            // List elements must be Strings for this cast.
            String  m       = (String)list.getModel().getElementAt(index);
            boolean allowed = checker.isAllowedModel(m);
            if(!allowed) {
                setBackground(new Color(0.74f, 0.74f, 0.81f));
            }
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
            String  m       = (String)list.getModel().getElementAt(index);
            boolean allowed = checker.isAllowedModel(m);
            if(!allowed) {
                setBackground(new Color(0.7f, 0.7f, 0.72f));
            }
        }
        setEnabled(list.isEnabled());
        setFont(list.getFont());
        // Opaque so the background colours chosen above are painted.
        setOpaque(true);
        return this;
    }

}

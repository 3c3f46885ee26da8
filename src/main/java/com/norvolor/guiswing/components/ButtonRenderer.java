package com.norvolor.guiswing.components;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer drawing a button labelled with the cell value, for example "X" in a Delete
 * column; clicks are handled by {@link ButtonEditor}.
 */
public class ButtonRenderer extends JButton implements TableCellRenderer {

    /**
     * Opaque so the button paints its own background in the cell instead of letting the table show
     * through.
     */
    public ButtonRenderer() {
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        // A null value is labelled "Modify", as ButtonEditor does, so the text does not change
        // when the cell starts editing.
        setText(value == null ? "Modify" : value.toString());
        // This one button is reused for every cell; only its text changes from call to call.
        return this;
    }
}

package com.norvolor.guiswing.components;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A table whose rendered cells can be adjusted by a {@link CellRenderer} hook, for example to
 * colour rows by the item they show.
 */
public class TableWithCustomRenderer extends JTable {

    /**
     * Set by {@link FilteredTablePanel#setCellRenderer}; null leaves the cells as the column
     * renderers drew them.
     */
    CellRenderer cellRenderer;

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        // The column renderer runs first, so the hook sees, and may change, the component it set
        // up.
        Component component = super.prepareRenderer(renderer, row, column);
        if (cellRenderer == null) {
            return component;
        }
        // Selection and focus are worked out the same way JTable does for the renderer itself.
        boolean isSelected = false;
        boolean hasFocus = false;
        // When printing, cells are drawn unselected and without focus, as JTable draws them.
        if (!isPaintingForPrint()) {
            isSelected = isCellSelected(row, column);
            boolean rowIsLead = getSelectionModel().getLeadSelectionIndex() == row;
            boolean colIsLead = getColumnModel().getSelectionModel().getLeadSelectionIndex() == column;
            hasFocus = rowIsLead && colIsLead && isFocusOwner();
        }
        // The value is read at view coordinates, so it is the value the column renderer was given.
        return cellRenderer.render(component, row, column, isSelected, hasFocus, getValueAt(row, column));
    }

    /**
     * Called after the column renderer has prepared the component. Row and column are view
     * indexes; the returned component is the one painted.
     */
    @FunctionalInterface
    public interface CellRenderer {
        Component render(Component c, int viewRow, int column, boolean isSelected, boolean hasFocus, Object value);
    }
}

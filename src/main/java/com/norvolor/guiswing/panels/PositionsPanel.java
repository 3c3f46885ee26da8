/*
 * Tool panel showing the data cache's position model in a filtered table. The constructor only
 * builds the layout, so start must run before the panel is used. The panel forwards visibility
 * changes to the table, which has no row sorter while hidden. saveState stores the table state for
 * a later start to restore.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.cache.ColumnDictionary;
import com.norvolor.guiswing.cache.StreamingIdentifiableTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.PositionMessage;
import com.norvolor.guiswing.service.ToolPanelServices;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

/**
 * Read-only view of the streamed positions, one row per book and instrument.
 */
public class PositionsPanel extends AbstractToolPanel {

    /**
     * Set from the data cache in start and null until then; the model is shared, so this panel
     * does not own it.
     */
    private StreamingIdentifiableTableModel<PositionMessage> positionDataModel;
    private FilteredTablePanel positionsDataTable;

    public PositionsPanel() {
        initComponents();
    }

    private void initComponents() {
        positionsDataTable = new FilteredTablePanel();

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The table grows with the panel in both directions; 563 by 220 is only its preferred
        // size.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(positionsDataTable, GroupLayout.DEFAULT_SIZE, 563, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(positionsDataTable, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    @Override
    public JPanel panel() {
        return this;
    }

    /**
     * Binds the shared position model read-only; saved table state is loaded last, so it
     * overrides the default widths and sort set here.
     */
    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting");
        positionDataModel = toolPanelServices.getDataCache().getPositionDataModel();
        // The sort and width calls below look columns up by name and skip any name the table
        // lacks, so they come after the binding.
        bindReadOnly(positionDataModel, positionsDataTable, this::selectedItem);
        // With no order given, the sort is descending; without a row sorter yet, the key waits
        // until one is set.
        SwingHelpers.setDefaultSortColumn(positionsDataTable, ColumnDictionary.timestamp);
        SwingHelpers.setPreferredColumnWidth(positionsDataTable, 140, ColumnDictionary.timestamp);
        // Plain names are matched with case ignored, just like the ColumnDictionary aliases on the
        // neighbouring lines.
        SwingHelpers.setPreferredColumnWidth(positionsDataTable, 160, "instrument", "book");
        SwingHelpers.setPreferredColumnWidth(positionsDataTable, 100, ColumnDictionary.position);
        positionsDataTable.loadState(toolPanelServices::readProperty);
    }

    @Override
    public void viewable(ToolPanelServices guiServices) {
        positionsDataTable.visible();
    }

    @Override
    public void hidden(ToolPanelServices guiServices) {
        positionsDataTable.hidden();
    }

    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.debug("stopping");
    }

    @Override
    public void saveState(ToolPanelServices toolPanelServices) {
        // Writes the state that start reads back through readProperty.
        positionsDataTable.saveState(toolPanelServices::writeProperty);
    }

    private void selectedItem(PositionMessage positionMessage) {
    }
}

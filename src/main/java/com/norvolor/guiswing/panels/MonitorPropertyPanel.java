/*
 * Shows monitor property messages from the data cache in a read-only filtered table. start fetches
 * the cache's streaming model into a field, binds it to the table with selectedItem as the
 * callback, sets default column widths and loads saved table state. viewable subscribes that same
 * field with the cache and marks the table visible, hidden only marks it hidden, stop detaches the
 * model from the table and saveState writes the table state through the services.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.cache.ColumnDictionary;
import com.norvolor.guiswing.cache.StreamingIdentifiableTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.PropertyMessage;
import com.norvolor.guiswing.service.ToolPanelServices;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

public class MonitorPropertyPanel extends AbstractToolPanel {
    /**
     * Assigned only in start; until start has run it is null, and viewable would pass that null to
     * subscribe, so start must come first.
     */
    private StreamingIdentifiableTableModel<PropertyMessage> monitorPropertyModel;


    public MonitorPropertyPanel() {
        initComponents();
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting MonitorPropertyPanel");
        this.monitorPropertyModel = toolPanelServices.getDataCache().getMonitorPropertyModel();
        bindReadOnly(monitorPropertyModel, propertyTable, this::selectedItem);
        SwingHelpers.setPreferredColumnWidth(propertyTable, 140, "Timestamp");
        SwingHelpers.setPreferredColumnWidth(propertyTable, 70, ColumnDictionary.instance, ColumnDictionary.scope);
        SwingHelpers.setPreferredColumnWidth(propertyTable, 300, ColumnDictionary.service);
        // Loading comes after the default widths are set, so any saved column state it applies is
        // not overwritten by those defaults.
        propertyTable.loadState(toolPanelServices::readProperty);
    }

    @Override
    public void viewable(ToolPanelServices guiServices) {
        // Subscribes on every call to viewable, using the model instance captured in start rather
        // than asking the cache again.
        guiServices.getDataCache().subscribe(this.monitorPropertyModel);
        propertyTable.visible();
    }

    @Override
    public void hidden(ToolPanelServices guiServices) {
        propertyTable.hidden();
    }
    
    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.debug("stopping MonitorPropertyPanel");
        propertyTable.setModel(new DefaultTableModel()); // effectively releasing the model
    }

    @Override
    public void saveState(ToolPanelServices toolPanelServices) {
        propertyTable.saveState(toolPanelServices::writeProperty);
    }

    private void selectedItem(PropertyMessage propertyMessage) {
    }

    private FilteredTablePanel propertyTable;

    private void initComponents() {
        propertyTable = new FilteredTablePanel();

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The table sits between default container gaps horizontally with a preferred width of 380
        // and can grow to Short.MAX_VALUE; vertically it has no gaps, a preferred height of 251,
        // and fills the panel.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(propertyTable, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(propertyTable, GroupLayout.DEFAULT_SIZE, 251, Short.MAX_VALUE)
        );
    }
}

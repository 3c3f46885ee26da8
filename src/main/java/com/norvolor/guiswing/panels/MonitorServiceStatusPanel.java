/*
 * Lists service statuses from the data cache in a read-only filtered table, sorted by status, and
 * draws each row's text in a colour chosen by that row's status. start binds the cache's
 * service-status model to the table, sets the default sort and column widths, installs a renderer
 * that looks up each row's message in that model, and loads saved table state. viewable subscribes
 * the cache's model and marks the table visible, hidden only marks it hidden, stop detaches the
 * model and saveState writes the table state out.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.cache.ColumnDictionary;
import com.norvolor.guiswing.cache.StreamingIdentifiableTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.ServiceStatus;
import com.norvolor.guiswing.laf.Colours;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

public class MonitorServiceStatusPanel extends AbstractToolPanel {


    public MonitorServiceStatusPanel() {
        initComponents();
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting");
        // Kept as a local that the renderer lambda captures, so the renderer always reads rows
        // from this exact model instance.
        final StreamingIdentifiableTableModel<ServiceStatus> monitorServiceStatusModel = toolPanelServices.getDataCache().getMonitorServiceStatusModel();
        bindReadOnly(monitorServiceStatusModel, serviceStatusTable, this::selectedItem);
        // Sorting by status makes view order differ from model order, which is why the renderer
        // converts row indexes before looking up a message.
        SwingHelpers.setDefaultSortColumn(serviceStatusTable, ColumnDictionary.status);
        SwingHelpers.setPreferredColumnWidth(serviceStatusTable, 70, ColumnDictionary.status);
        SwingHelpers.setPreferredColumnWidth(serviceStatusTable, 100, ColumnDictionary.instance);
        SwingHelpers.setPreferredColumnWidth(serviceStatusTable, 100, ColumnDictionary.scope);
        SwingHelpers.setPreferredColumnWidth(serviceStatusTable, 400,  ColumnDictionary.service);
        // Called for each rendered cell with the component about to be painted; only its
        // foreground is changed before it is returned.
        serviceStatusTable.setCellRenderer((component, row, column, isSelected, hasFocus, value) -> {
            // The row argument is a view index; after sorting or filtering it can point to a
            // different model row, e.g. view row 0 may show model row 3, so the message must be
            // fetched with the converted index 3.
            int modelIndex = serviceStatusTable.getTable().convertRowIndexToModel(row);
            ServiceStatus statusMessage = monitorServiceStatusModel.get(modelIndex);
            setForegroundForMessage(component, statusMessage);
            return component;
        });
        // Runs last in start, after the default sort and widths, so any saved state it applies is
        // not overwritten by those defaults.
        serviceStatusTable.loadState(toolPanelServices::readProperty);
    }

    @Override
    public void viewable(ToolPanelServices guiServices) {
        // Looks the model up in the cache again instead of keeping a field, so subscribe receives
        // whatever the cache returns at that moment.
        guiServices.getDataCache().subscribe(guiServices.getDataCache().getMonitorServiceStatusModel());
        serviceStatusTable.visible();
    }

    @Override
    public void hidden(ToolPanelServices guiServices) {
        serviceStatusTable.hidden();
    }


    /**
     * Every branch sets a colour, including the default, so a component reused for another row
     * never keeps the previous row's status colour; a null status would make the switch throw
     * NullPointerException.
     */
    private void setForegroundForMessage(Component component, ServiceStatus status) {
        switch (status.getStatus()) {
            case UP -> component.setForeground(Colours.UP.getColor());
            case IMPAIRED -> component.setForeground(Colours.IMPAIRED.getColor());
            case DOWN -> component.setForeground(Colours.DOWN.getColor());
            // Statuses other than UP, IMPAIRED and DOWN fall back to the look-and-feel text-area
            // foreground colour.
            default -> component.setForeground(UIManager.getColor("TextArea.foreground"));
        }
    }

    private void selectedItem(ServiceStatus t) {
    }

    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.debug("stopping");
        serviceStatusTable.setModel(new DefaultTableModel()); // effectively releasing the model
    }

    @Override
    public void saveState(ToolPanelServices toolPanelServices) {
        serviceStatusTable.saveState(toolPanelServices::writeProperty);
    }

    private JPanel jPanel2;
    private JPanel jPanel3;

    private FilteredTablePanel serviceStatusTable;

    private void initComponents() {
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        serviceStatusTable = new FilteredTablePanel();

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 100, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 100, Short.MAX_VALUE)
        );

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        // jPanel3 holds the table with container gaps on every side, preferred 607 by 361 and free
        // to grow; jPanel3 itself is then stretched to fill this panel.
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(serviceStatusTable, GroupLayout.DEFAULT_SIZE, 607, Short.MAX_VALUE)
                                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(serviceStatusTable, GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
                                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }

}

/*
 * A Swing tool panel that lists monitor alerts from the shared data cache in a filterable table
 * and shows the selected alert in a read-only text area. Raised alerts are drawn in red and
 * lowered ones in green. start binds the table to the alert model, sets sorting and column widths,
 * installs the colour renderer and restores saved table state. The model is subscribed in the data
 * cache only when the panel becomes viewable, saveState writes the table state back, and stop
 * detaches the table.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.cache.ColumnDictionary;
import com.norvolor.guiswing.cache.StreamingIdentifiableTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.AlertMessage;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Color;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

public class MonitorAlertPanel extends AbstractToolPanel {
    /**
     * Set in start; the cell renderer reads it, so rows can only be coloured after start has run.
     */
    private StreamingIdentifiableTableModel<AlertMessage> monitorAlertModel;
    /**
     * Green for lowered alerts and red for raised ones, used both in table rows and in the detail
     * text.
     */
    private static final Color COLOR_LOWERED = new Color(30, 200, 100);
    private static final Color COLOR_RAISED = new Color(255, 100, 100);

    // setup time formatter
    private final DateTimeFormatter formatter =
            DateTimeFormatter.ofPattern("ddMMYY HH:mm:ss.SSS").withZone(ZoneId.of("GMT"));

    /**
     * Creates new form MonitorAlertPanel
     */
    public MonitorAlertPanel() {
        initComponents();
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting MonitorAlertPanel");
        this.monitorAlertModel = toolPanelServices.getDataCache().getMonitorAlertModel();

        bindReadOnly(monitorAlertModel, alertTable, this::selectedItem);
        // Rows sort by timestamp by default; the timestamp column gets width 140, instance, scope
        // and raised get 70, and service gets 300.
        SwingHelpers.setDefaultSortColumn(alertTable, ColumnDictionary.timestamp);
        SwingHelpers.setPreferredColumnWidth(alertTable, 140, ColumnDictionary.timestamp);
        SwingHelpers.setPreferredColumnWidth(alertTable.getTable(), 70, ColumnDictionary.instance, ColumnDictionary.scope, ColumnDictionary.raised);
        SwingHelpers.setPreferredColumnWidth(alertTable.getTable(), 300, ColumnDictionary.service);

        alertTable.setCellRenderer(
                (component, row, column, isSelected, hasFocus, value) -> {
                    // Sorting and filtering mean the view row differs from the model row, so it is
                    // converted before the model is read.
                    int modelIndex = alertTable.getTable().convertRowIndexToModel(row);
                    AlertMessage alertMessage = monitorAlertModel.get(modelIndex);
                    if (alertMessage.isRaised()) {
                        component.setForeground(COLOR_RAISED);
                    } else {
                        component.setForeground(COLOR_LOWERED);
                    }
                    return component;
                }
        );

        // Saved table state is applied last, after the defaults above, so it can override them.
        alertTable.loadState(toolPanelServices::readProperty);
    }

    @Override
    public void viewable(ToolPanelServices guiServices) {
        // The subscription happens each time the panel is shown, not in start.
        guiServices.getDataCache().subscribe(monitorAlertModel);
        alertTable.visible();
    }

    @Override
    public void hidden(ToolPanelServices guiServices) {
        alertTable.hidden();
    }

    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.debug("stopping MonitorAlertPanel");
        // An empty model detaches the table from the alert model.
        alertTable.setModel(new DefaultTableModel());
    }

    @Override
    public void saveState(ToolPanelServices toolPanelServices) {
        alertTable.saveState(toolPanelServices::writeProperty);
    }

    private void selectedItem(AlertMessage alertMessage) {
        if (alertMessage != null) {
            // The detail shows identity, timestamp and text. In the text, " [" loses its space and
            // every "]" ends a line, so "cpu high [host a] [load 9]" becomes "cpu high[host a]"
            // and "[load 9]" on two lines after trimming.
            textAreaAlertMessage.setText(
                    alertMessage.getText() == null ? "--"
                            : alertMessage.getIdentity()
                            + "\n" + SwingHelpers.formatTimeStamp(alertMessage.getTimestamp())
                            + "\n" + alertMessage.getText().replace(" [", "[").replace("]", "]\n").trim()
            );
            if (alertMessage.isRaised()) {
                textAreaAlertMessage.setForeground(COLOR_RAISED);
            } else {
                textAreaAlertMessage.setForeground(COLOR_LOWERED);
            }
        } else {
            // A null foreground lets the text area fall back to its inherited colour when nothing
            // is selected.
            textAreaAlertMessage.setForeground(null);
            textAreaAlertMessage.setText("--");
        }

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated form setup: the alert table on top, and a label with the detail text area
        // below it.
        this.alertTable = new com.norvolor.guiswing.components.FilteredTablePanel();
        this.jLabel1 = new javax.swing.JLabel();
        this.jScrollPane1 = new javax.swing.JScrollPane();
        this.textAreaAlertMessage = new javax.swing.JTextArea();

        jLabel1.setText("alert message");

        // Read-only, because the text area only mirrors the selected alert.
        textAreaAlertMessage.setEditable(false);
        textAreaAlertMessage.setColumns(20);
        textAreaAlertMessage.setRows(5);
        textAreaAlertMessage.setText("---");
        jScrollPane1.setViewportView(textAreaAlertMessage);

        // The table takes the spare height, while the detail area stays at a fixed preferred
        // height of 138.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(alertTable, GroupLayout.DEFAULT_SIZE, 621, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(jScrollPane1)
                                                .addGap(5, 5, 5)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(alertTable, GroupLayout.DEFAULT_SIZE, 227, Short.MAX_VALUE)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jLabel1)
                                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 138, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private com.norvolor.guiswing.components.FilteredTablePanel alertTable;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea textAreaAlertMessage;
    // End of variables declaration//GEN-END:variables
}

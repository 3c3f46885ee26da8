/*
 * Shows the monitor log stream in a sortable, filterable table, with a detail area below it that
 * holds the full text of the selected message. start takes the shared log model from the data
 * cache and points the inherited REST helper at that model's endpoint. It then binds the table
 * read-only, with selectedItem as the selection callback, and installs a renderer that colours
 * each row by severity. The reload button fetches history through that helper and replaces the
 * model's rows, and the clear button empties the model. Both depend on start having run first,
 * because the model and the helper are assigned only there; stop detaches the table and saveState
 * persists its settings.
 */
package com.norvolor.guiswing.panels;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvolor.guiswing.cache.ColumnDictionary;
import com.norvolor.guiswing.cache.StreamingDataTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.LogMessage;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

public class MonitorLogPanel extends AbstractToolPanel {
    /**
     * Shared model from the data cache. It stays null until start, so the renderer and both button
     * handlers depend on start having been called.
     */
    private StreamingDataTableModel<LogMessage> monitorLogModel;

    public MonitorLogPanel() {
        initComponents();
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(final ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting MonitorLogPanel");
        monitorLogModel = toolPanelServices.getDataCache().getMonitorLogModel();
        // The inherited helper is aimed at the endpoint that this model names;
        // buttonReloadHistoryActionPerformed reads history through it.
        restHelper = toolPanelServices.getRestHelper(monitorLogModel.getRestEndpoint());
        // Binds the table without editing. selectedItem is the selection callback, and it also
        // accepts null, which clears the detail area.
        bindReadOnly(monitorLogModel, logMessageTable, this::selectedItem);
        // Level is pinned at exactly 70 pixels, while the next four columns only get upper bounds
        // and may be narrower than those.
        SwingHelpers.setFixedColumnWidth(logMessageTable, 70, ColumnDictionary.level);
        SwingHelpers.setMaximumColumnWidth(logMessageTable, 200, ColumnDictionary.timestamp);
        SwingHelpers.setMaximumColumnWidth(logMessageTable, 120, ColumnDictionary.scope);
        SwingHelpers.setMaximumColumnWidth(logMessageTable, 200, ColumnDictionary.instance);
        SwingHelpers.setMaximumColumnWidth(logMessageTable, 500, ColumnDictionary.service);
        // Sorting by timestamp makes view rows differ from model rows, which is why the renderer
        // converts indices before reading the model.
        SwingHelpers.setDefaultSortColumn(logMessageTable, ColumnDictionary.timestamp);

        // The renderer receives the table's own cell component and changes only its foreground,
        // according to the row's severity.
        logMessageTable.setCellRenderer((component, row, column, isSelected, hasFocus, value) -> {
            // The view row must be mapped back through the sorter and the filter. For example, if
            // view row 0 holds model row 42 after sorting, reading monitorLogModel.get(0) would
            // colour that row by a different message.
            int modelIndex = logMessageTable.getTable().convertRowIndexToModel(row);
            final LogMessage logMessage = monitorLogModel.get(modelIndex);
            setForegroundForMessage(component, logMessage);
            return component;
        });

        // Runs after the model is bound and the column widths are set, so any saved settings are
        // applied on top of those defaults.
        logMessageTable.loadState(toolPanelServices::readProperty);
    }

    /**
     * Severity is upper-cased before matching, so "warn" and "WARN" both get the WARN colour. The
     * default branch resets to the look-and-feel text area foreground, so a reused component such
     * as textAreaLogMessage does not keep the previous message's colour.
     */
    private void setForegroundForMessage(final Component component, final LogMessage logMessage) {
        switch (logMessage.severity().toUpperCase()) {
            case "WARN" -> component.setForeground(new Color(226, 176, 121));
            case "ERROR" -> component.setForeground(new Color(255, 150, 150));
            case "CRITICAL" -> component.setForeground(new Color(255, 100, 100));
            default -> component.setForeground(UIManager.getColor("TextArea.foreground"));
        }
    }

    @Override
    public void stop(final ToolPanelServices toolPanelServices) {
        LOGGER.info("stopping MonitorLogPanel");
        // Swapping in an empty DefaultTableModel unhooks the table from the shared streaming
        // model; start binds it again through bindReadOnly.
        logMessageTable.setModel(new DefaultTableModel());
    }

    @Override
    public void saveState(final ToolPanelServices toolPanelServices) {
        // Counterpart of loadState in start: writes the table settings through the service's
        // property writer.
        logMessageTable.saveState(toolPanelServices::writeProperty);
    }

    /**
     * A null selection clears the text. Otherwise the caret is moved to 0 after setText, so the
     * scroll pane opens at the first line of a long wrapped message, and the text takes the same
     * severity colour as its table row.
     */
    private void selectedItem(final LogMessage logMessage) {
        if (logMessage == null) {
            textAreaLogMessage.setText("");
        } else {
            textAreaLogMessage.setText(logMessage.text());
            textAreaLogMessage.setCaretPosition(0);
            setForegroundForMessage(textAreaLogMessage, logMessage);
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated
    // Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds a vertical split: the table goes in the top (left) slot and the panel with the
        // message area and buttons goes in the bottom (right) slot.
        jSplitPane1 = new JSplitPane();
        jPanel1 = new JPanel();
        buttonClearHistory = new JButton();
        buttonReloadHistory = new JButton();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        textAreaLogMessage = new JTextArea();
        logMessageTable = new FilteredTablePanel();

        // The divider starts 400 pixels from the top, which sets the table's initial height.
        jSplitPane1.setDividerLocation(400);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);

        buttonClearHistory.setText("clear history");
        buttonClearHistory.addActionListener(evt -> buttonClearHistoryActionPerformed(evt));

        buttonReloadHistory.setText("reload history");
        buttonReloadHistory.addActionListener(evt -> buttonReloadHistoryActionPerformed(evt));

        jLabel1.setText("Message");

        textAreaLogMessage.setColumns(20);
        // Wrapping lines lets long log text be read without horizontal scrolling.
        textAreaLogMessage.setLineWrap(true);
        textAreaLogMessage.setRows(5);
        jScrollPane1.setViewportView(textAreaLogMessage);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addComponent(jLabel1)
                            .addPreferredGap(ComponentPlacement.UNRELATED)
                            .addComponent(jScrollPane1))
                        .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                            .addGap(0, 0, Short.MAX_VALUE)
                            .addComponent(buttonClearHistory, GroupLayout.PREFERRED_SIZE, 123, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(buttonReloadHistory)))
                    .addContainerGap())
        );

        // Both history buttons are given the same width, which is the larger of their two
        // preferred widths.
        jPanel1Layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {buttonClearHistory, buttonReloadHistory});

        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jLabel1)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                    .addGap(10, 10, 10)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(buttonClearHistory)
                        .addComponent(buttonReloadHistory))
                    .addContainerGap())
        );

        jSplitPane1.setRightComponent(jPanel1);
        // In a VERTICAL_SPLIT, the left component is the one drawn on top.
        jSplitPane1.setLeftComponent(logMessageTable);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 596, Short.MAX_VALUE)
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE)
                    .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void buttonReloadHistoryActionPerformed(ActionEvent evt) {// GEN-FIRST:event_buttonReloadHistoryActionPerformed
        // Replaces the rows with the history the model's REST endpoint answers, a list of log
        // messages.
        restHelper.get(r -> {
            try {
                // The response body is parsed as a JSON array of LogMessage and handed to setData
                // in a single call. If parsing fails, the error is only logged and setData is not
                // called, so the current rows remain.
                monitorLogModel.setData(new ObjectMapper().readerForListOf(LogMessage.class).readValue(r.body().toString()));
            } catch (JsonProcessingException e) {
                LOGGER.error("problem parsing log history", e);
            }
        });
    }// GEN-LAST:event_buttonReloadHistoryActionPerformed

    private void buttonClearHistoryActionPerformed(ActionEvent evt) {// GEN-FIRST:event_buttonClearHistoryActionPerformed
        // Empties the shared model; reload history can refill it from the endpoint.
        monitorLogModel.clear();
    }// GEN-LAST:event_buttonClearHistoryActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton buttonClearHistory;
    private JButton buttonReloadHistory;
    private FilteredTablePanel logMessageTable;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JSplitPane jSplitPane1;
    private JTextArea textAreaLogMessage;
    // End of variables declaration//GEN-END:variables
}

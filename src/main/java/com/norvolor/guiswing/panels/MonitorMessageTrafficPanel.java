/*
 * Shows captured server traffic in a sortable table, with a detail area below that holds the
 * selected entry as pretty-printed JSON; both are coloured by message type. start binds the table
 * read-only to the traffic model from the data cache, sets column widths, installs the colouring
 * renderer and restores saved settings. It then puts the model into the LOGIN process state. The
 * record, pause and clear buttons only switch the model's process state, to RECORD, PAUSE and STOP
 * respectively, and the model decides what each state does. stop detaches the table and saveState
 * persists its settings.
 */
package com.norvolor.guiswing.panels;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvolor.guiswing.cache.ColumnDictionary;
import com.norvolor.guiswing.cache.MessageTrafficLogTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.ServerTraffic;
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

public class MonitorMessageTrafficPanel extends AbstractToolPanel {
    /**
     * Shared traffic model, assigned in start. The renderer and all three button handlers read it,
     * so start must run before any of them is used.
     */
    private MessageTrafficLogTableModel monitorTrafficModel;
    /**
     * A single mapper is reused for every detail rendering in selectedItem.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public MonitorMessageTrafficPanel() {
        initComponents();
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(final ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting MonitorMessageTrafficPanel");
        monitorTrafficModel = toolPanelServices.getDataCache().getMonitorTrafficModel();
        bindReadOnly(monitorTrafficModel, messageTable, this::selectedItem);
        // The default sort on timestamp makes view order differ from model order, hence the index
        // conversion in the renderer.
        SwingHelpers.setDefaultSortColumn(messageTable, ColumnDictionary.timestamp);
        // The Sequence and Message type columns are addressed by literal header text, while the
        // others go through ColumnDictionary.
        SwingHelpers.setFixedColumnWidth(messageTable, 70, "Sequence");
        SwingHelpers.setMaximumColumnWidth(messageTable, 170, ColumnDictionary.timestamp);
        SwingHelpers.setPreferredColumnWidth(messageTable, 350, ColumnDictionary.streamedMessage);
        SwingHelpers.setPreferredColumnWidth(messageTable, 150, "Message type");
        // Colours each cell's foreground by the row's message type, using the same four RGB values
        // as selectedItem; keep the two switches in step. Any other type leaves the component's
        // foreground untouched.
        messageTable.setCellRenderer((component, row, column, isSelected, hasFocus, value) -> {
            // Converts the view row to a model row before reading, e.g. view row 3 may be model
            // row 17 after sorting or filtering, and get(3) would then return the wrong traffic
            // entry.
            int modelIndex = messageTable.getTable().convertRowIndexToModel(row);
            final ServerTraffic serverTraffic = monitorTrafficModel.get(modelIndex);
            switch (serverTraffic.messageType()) {
                case REST_REQUEST -> component.setForeground(new Color(226, 212, 121));
                case REST_RESPONSE -> component.setForeground(new Color(226, 176, 121));
                case STREAMED_REQUEST -> component.setForeground(new Color(124, 232, 150));
                case STREAMED_RESPONSE -> component.setForeground(new Color(34, 217, 49));
                default -> {
                }
            }
            return component;
        });
        messageTable.loadState(toolPanelServices::readProperty);
        // LOGIN is set every time the panel starts, regardless of any state left by a previous run
        // or by the buttons.
        monitorTrafficModel.setProcessState(MessageTrafficLogTableModel.ProcessState.LOGIN);
    }

    @Override
    public void stop(final ToolPanelServices toolPanelServices) {
        LOGGER.debug("stopping MonitorMessageTrafficPanel");
        // An empty DefaultTableModel unhooks the table from the shared traffic model; start binds
        // it again.
        messageTable.setModel(new DefaultTableModel());
    }

    @Override
    public void saveState(final ToolPanelServices toolPanelServices) {
        messageTable.saveState(toolPanelServices::writeProperty);
    }

    /**
     * A null selection returns early, so the detail area keeps the entry that was shown last.
     */
    private void selectedItem(final ServerTraffic serverTraffic) {
        if (serverTraffic == null) {
            return;
        }
        try {
            // Serializes the whole ServerTraffic record with indentation, so the detail shows the
            // object as JSON rather than as table cells.
            String formattedOutput = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(serverTraffic);
            // If the new text equals the current text, ignoring case (as when the same row is
            // selected again), setText and recolouring are skipped.
            if (formattedOutput.equalsIgnoreCase(textAreaLogMessage.getText())) {
                return;
            }
            textAreaLogMessage.setText(formattedOutput);
            // Uses the renderer's colours, but here the default branch restores the look-and-feel
            // text colour, so an entry of another type does not keep the previous entry's colour.
            switch (serverTraffic.messageType()) {
                case REST_REQUEST -> textAreaLogMessage.setForeground(new Color(226, 212, 121));
                case REST_RESPONSE -> textAreaLogMessage.setForeground(new Color(226, 176, 121));
                case STREAMED_REQUEST -> textAreaLogMessage.setForeground(new Color(124, 232, 150));
                case STREAMED_RESPONSE -> textAreaLogMessage.setForeground(new Color(34, 217, 49));
                default -> textAreaLogMessage.setForeground(UIManager.getColor("TextArea.foreground"));
            }
        } catch (JsonProcessingException e) {
            // A serialization failure surfaces as an unchecked exception thrown from the selection
            // callback.
            throw new RuntimeException("problem parsing to string");
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated
    // Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Same split arrangement as the log view: the table on top and the JSON detail with three
        // buttons below.
        jSplitPane1 = new JSplitPane();
        jPanel1 = new JPanel();
        buttonClearHistory = new JButton();
        buttonRecord = new JButton();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        textAreaLogMessage = new JTextArea();
        buttonPause = new JButton();
        messageTable = new FilteredTablePanel();

        // The divider starts 400 pixels from the top.
        jSplitPane1.setDividerLocation(400);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);

        buttonClearHistory.setText("clear");
        buttonClearHistory.addActionListener(evt -> buttonClearHistoryActionPerformed(evt));

        buttonRecord.setText("record");
        buttonRecord.addActionListener(evt -> buttonRecordActionPerformed(evt));

        jLabel1.setText("Message");

        textAreaLogMessage.setColumns(20);
        textAreaLogMessage.setLineWrap(true);
        textAreaLogMessage.setRows(5);
        jScrollPane1.setViewportView(textAreaLogMessage);

        buttonPause.setText("pause");
        buttonPause.addActionListener(evt -> buttonPauseActionPerformed(evt));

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
                            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 676, Short.MAX_VALUE))
                        .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                            .addGap(0, 0, Short.MAX_VALUE)
                            .addComponent(buttonClearHistory, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(buttonPause, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(buttonRecord)))
                    .addContainerGap())
        );

        // clear and record share one width, while pause stays at its own preferred width of 100
        // pixels.
        jPanel1Layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {buttonClearHistory, buttonRecord});

        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jLabel1)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 113, Short.MAX_VALUE))
                    .addGap(10, 10, 10)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(buttonClearHistory)
                        .addComponent(buttonRecord)
                        .addComponent(buttonPause))
                    .addContainerGap())
        );

        jSplitPane1.setRightComponent(jPanel1);
        // In a VERTICAL_SPLIT, the left component is the top one, so the table sits above the
        // detail panel.
        jSplitPane1.setLeftComponent(messageTable);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jSplitPane1)
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 563, Short.MAX_VALUE)
                    .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void buttonRecordActionPerformed(ActionEvent evt) {// GEN-FIRST:event_buttonRecordActionPerformed
        // Switches the model to RECORD; what recording does with incoming traffic is decided
        // inside MessageTrafficLogTableModel.
        monitorTrafficModel.setProcessState(MessageTrafficLogTableModel.ProcessState.RECORD);
    }// GEN-LAST:event_buttonRecordActionPerformed

    private void buttonClearHistoryActionPerformed(ActionEvent evt) {// GEN-FIRST:event_buttonClearHistoryActionPerformed
        // Sets STOP. Any effect on the rows already shown comes from the model's handling of that
        // state, not from this handler.
        monitorTrafficModel.setProcessState(MessageTrafficLogTableModel.ProcessState.STOP);
    }// GEN-LAST:event_buttonClearHistoryActionPerformed

    private void buttonPauseActionPerformed(ActionEvent evt) {// GEN-FIRST:event_buttonPauseActionPerformed
        // Sets PAUSE; the record button later sets RECORD again.
        monitorTrafficModel.setProcessState(MessageTrafficLogTableModel.ProcessState.PAUSE);
    }// GEN-LAST:event_buttonPauseActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton buttonClearHistory;
    private JButton buttonPause;
    private JButton buttonRecord;
    private FilteredTablePanel messageTable;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JSplitPane jSplitPane1;
    private JTextArea textAreaLogMessage;
    // End of variables declaration//GEN-END:variables
}

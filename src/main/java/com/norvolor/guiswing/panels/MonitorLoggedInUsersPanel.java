/*
 * Lists current user sessions from the shared data cache and lets the operator send either a
 * logout request or a forced disconnect for the selected user. start binds the session table
 * read-only, with selectedItem as the callback, and creates one REST helper for each action.
 * selectedItem records the chosen user in userName and enables or disables the two buttons. Each
 * button handler serializes an event naming that user and passes it to its helper's putJson, so
 * both handlers depend on start having run and on a row being selected.
 */
package com.norvolor.guiswing.panels;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvolor.guiswing.cache.StreamingIdentifiableTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.events.ForceDisconnectEvent;
import com.norvolor.guiswing.events.RequestLogoutEvent;
import com.norvolor.guiswing.events.SessionState;
import com.norvolor.guiswing.net.RestHelper;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.table.DefaultTableModel;

import lombok.SneakyThrows;

public class MonitorLoggedInUsersPanel extends AbstractToolPanel {
    /**
     * Shared session model, assigned in start.
     */
    private StreamingIdentifiableTableModel<SessionState> monitorLoggedInUserModel;
    /**
     * Helpers for the logout and disconnect prefixes. Like the model, they are assigned only in
     * start.
     */
    private RestHelper logoutRestCaller;
    private RestHelper disconnectRestCaller;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * User of the selected session, or null when nothing is selected; both button handlers send
     * nothing while it is null.
     */
    private String userName;

    public MonitorLoggedInUsersPanel() {
        initComponents();
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(final ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting MonitorLoggedInUsersPanel");
        monitorLoggedInUserModel = toolPanelServices.getDataCache().getMonitorLoggedInUserModel();
        bindReadOnly(monitorLoggedInUserModel, sessionTable, this::selectedItem);
        // Saved table settings are restored immediately after binding, before the two helpers are
        // created.
        sessionTable.loadState(toolPanelServices::readProperty);
        logoutRestCaller = toolPanelServices.getRestHelperWithPrefix("/api/monitor/logout");
        disconnectRestCaller = toolPanelServices.getRestHelperWithPrefix("/api/monitor/disconnect");
    }

    @Override
    public void stop(final ToolPanelServices toolPanelServices) {
        LOGGER.debug("stopping MonitorLoggedInUsersPanel");
        // Replacing the model detaches the table from the shared session model until the next
        // start.
        sessionTable.setModel(new DefaultTableModel());
    }

    @Override
    public void saveState(final ToolPanelServices toolPanelServices) {
        sessionTable.saveState(toolPanelServices::writeProperty);
    }

    /**
     * A null selection clears userName and disables both buttons. A session stores its user, shows
     * it in the label and enables both actions for that user.
     */
    private void selectedItem(final SessionState sessionState) {
        if (sessionState == null) {
            userName = null;
            labelUserName.setText("select user");
            buttonDisconnect.setEnabled(false);
            buttonLogout.setEnabled(false);
        } else {
            userName = sessionState.getUser();
            labelUserName.setText(userName);
            buttonDisconnect.setEnabled(true);
            buttonLogout.setEnabled(true);
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated
    // Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        sessionTable = new FilteredTablePanel();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        labelUserName = new JLabel();
        buttonLogout = new JButton();
        buttonDisconnect = new JButton();

        // The table fills the centre, and the row with the label, the user name and the buttons is
        // added to the south at the end.
        setLayout(new BorderLayout());
        add(sessionTable, BorderLayout.CENTER);

        jLabel1.setText("User:");

        labelUserName.setText("no user selected");

        buttonLogout.setText("logout");
        buttonLogout.addActionListener(evt -> buttonLogoutActionPerformed(evt));

        buttonDisconnect.setText("disconnect");
        buttonDisconnect.addActionListener(evt -> buttonDisconnectActionPerformed(evt));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The user name label takes the spare width, which keeps both buttons at the right edge.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabel1)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(labelUserName, GroupLayout.DEFAULT_SIZE, 378, Short.MAX_VALUE)
                    .addGap(18, 18, 18)
                    .addComponent(buttonLogout)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(buttonDisconnect)
                    .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel1)
                        .addComponent(labelUserName)
                        .addComponent(buttonLogout)
                        .addComponent(buttonDisconnect))
                    .addContainerGap())
        );

        add(jPanel1, BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * SneakyThrows lets the JsonProcessingException from writeValueAsString leave the method
     * without a throws clause, so it propagates out of the action listener.
     */
    @SneakyThrows
    private void buttonLogoutActionPerformed(ActionEvent evt) {// GEN-FIRST:event_buttonLogoutActionPerformed
        if (userName != null) {
            // The request body is a RequestLogoutEvent for the selected user, serialized to JSON
            // by the shared mapper.
            logoutRestCaller.putJson(mapper.writeValueAsString(new RequestLogoutEvent(userName)));
        }
    }// GEN-LAST:event_buttonLogoutActionPerformed

    @SneakyThrows
    private void buttonDisconnectActionPerformed(ActionEvent evt) {// GEN-FIRST:event_buttonDisconnectActionPerformed
        if (userName != null) {
            // Same pattern as logout, but a ForceDisconnectEvent is sent through the disconnect
            // helper.
            disconnectRestCaller.putJson(mapper.writeValueAsString(new ForceDisconnectEvent(userName)));
        }
    }// GEN-LAST:event_buttonDisconnectActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private FilteredTablePanel sessionTable;
    private JButton buttonDisconnect;
    private JButton buttonLogout;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JLabel labelUserName;
    // End of variables declaration//GEN-END:variables
}

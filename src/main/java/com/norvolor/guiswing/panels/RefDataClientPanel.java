/*
 * Shows the client reference data held in the shared data cache in a filterable table, and lets
 * the user add a client or rename the selected one. start binds the cache's client model to the
 * table through the inherited setupCRUDBinding, with selectedItem as the selection callback, and
 * then restores the table's saved state. stop detaches the table and saveState writes its state
 * back through the services. The two buttons read the name field, build a MutableClient and pass
 * it to restHelper, which sends the create or update.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.MutableClient;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.TimeUnit;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class RefDataClientPanel extends AbstractToolPanel {

    /**
     * The client most recently passed to selectedItem. It is null before any selection and after
     * the selection clears, and the update handler copies it.
     */
    private MutableClient selectedClient;

    private JButton buttonNewClient;
    private JButton buttonUpdate;
    private FilteredTablePanel clientTable;
    private JLabel jLabel1;
    private JTextField textFieldClientName;

    public RefDataClientPanel() {
        initComponents();
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting RefDataEndClientPanel");
        // selectedItem is passed as the callback, so table selection drives the update button and
        // the name field. The table's saved state is loaded after the model is bound.
        setupCRUDBinding(toolPanelServices, toolPanelServices.getDataCache().getRefDataClientModel(), clientTable, this::selectedItem);
        clientTable.loadState(toolPanelServices::readProperty);
    }

    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.debug("stopping RefDataExchangePanel");
        // An empty DefaultTableModel detaches the table from the cache model while the panel is
        // stopped. start binds it again.
        clientTable.setModel(new DefaultTableModel());
    }

    @Override
    public void saveState(ToolPanelServices toolPanelServices) {
        clientTable.saveState(toolPanelServices::writeProperty);
    }

    /**
     * On null the update button is disabled and labelled "--", but the name field keeps its text,
     * so a new client can still be made from it. For a client with id 7, the button reads "update
     * id:7" and the field shows that client's name.
     */
    private void selectedItem(MutableClient mutableClient) {
        selectedClient = mutableClient;
        if (mutableClient == null) {
            buttonUpdate.setEnabled(false);
            buttonUpdate.setText("--");
        } else {
            buttonUpdate.setEnabled(true);
            buttonUpdate.setText("update id:" + mutableClient.getId());
            textFieldClientName.setText(mutableClient.getName());
        }
    }

    private void initComponents() {

        buttonNewClient = new JButton();
        jLabel1 = new JLabel();
        textFieldClientName = new JTextField();
        buttonUpdate = new JButton();
        clientTable = new FilteredTablePanel();

        buttonNewClient.setText("new client");
        buttonNewClient.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonNewClientActionPerformed(evt);
            }
        });

        jLabel1.setText("client name");

        buttonUpdate.setText("update");
        // The button stays disabled until selectedItem receives a non-null client, so the update
        // handler never runs without a selection.
        buttonUpdate.setEnabled(false);
        buttonUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonUpdateActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(clientTable, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 463, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabel1)
                                                .addGap(18, 18, 18)
                                                .addComponent(textFieldClientName))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(buttonUpdate, GroupLayout.PREFERRED_SIZE, 93, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(buttonNewClient, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap())
        );

        // Both buttons are given the same width, the larger of their two widths.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{buttonNewClient, buttonUpdate});

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(clientTable, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(textFieldClientName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(buttonUpdate)
                                        .addComponent(buttonNewClient))
                                .addContainerGap())
        );
    }

    private void buttonNewClientActionPerformed(ActionEvent evt) {
        if (SwingHelpers.validTextFields(textFieldClientName)) {
            // The wall-clock milliseconds are scaled to nanoseconds: 1,500 ms becomes
            // 1,500,000,000 ns. The value only has millisecond precision.
            long timestamp = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
            // The id comes from the inherited nextIdSupplier, the next two arguments are the fixed
            // values -1 and 0, and the name is taken as typed.
            restHelper.createItem(new MutableClient(nextIdSupplier.get(), -1L, (short)0, timestamp, textFieldClientName.getText()));
        } else {
            GuiMain.showError(RefDataClientPanel.this, "Missing field values", "please provide exchange name");
        }
    }

    private void buttonUpdateActionPerformed(ActionEvent evt) {
        if (SwingHelpers.validTextFields(textFieldClientName)) {
            // The copy keeps every field of the selected client except the name, which is
            // replaced. The update button is enabled only while selectedClient is non-null, so the
            // copy has a source.
            MutableClient updatedClient = new MutableClient(selectedClient);
            updatedClient.setName(textFieldClientName.getText());
            restHelper.updateItem(updatedClient);
        } else {
            GuiMain.showError(RefDataClientPanel.this, "Missing field values", "please provide exchange name");
        }
    }

}

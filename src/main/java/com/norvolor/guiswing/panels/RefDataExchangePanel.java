/*
 * Lists the exchange reference data held in the shared data cache in a filterable table, and lets
 * the user add an exchange or rename the selected one. start binds the cache's exchange model to
 * the table through the inherited setupCRUDBinding, with selectedItem as the selection callback,
 * and then loads the table's saved state. stop detaches the table and saveState stores its state.
 * Both buttons need a valid name field, build a MutableExchange and send it through restHelper.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.MutableExchange;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.TimeUnit;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

public class RefDataExchangePanel extends AbstractToolPanel {
    /**
     * Set only by selectedItem, and null when nothing is selected. The update handler copies it.
     */
    private MutableExchange selectedExchange;

    private JButton buttonNewExchange;
    private JButton buttonUpdate;
    private FilteredTablePanel exchangeTable;
    private JLabel jLabel1;
    private JTextField textFieldExchangeName;

    public RefDataExchangePanel() {
        initComponents();
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting RefDataExchangePanel");
        // Selecting a row calls selectedItem, which drives the update button and the name field.
        setupCRUDBinding(toolPanelServices, toolPanelServices.getDataCache().getRefDataExchangeModel(), exchangeTable, this::selectedItem);
        exchangeTable.loadState(toolPanelServices::readProperty);
    }

    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.debug("stopping RefDataExchangePanel");
        // An empty model unhooks the table from the cache model until start binds it again.
        exchangeTable.setModel(new DefaultTableModel());
    }

    @Override
    public void saveState(ToolPanelServices toolPanelServices) {
        exchangeTable.saveState(toolPanelServices::writeProperty);
    }

    /**
     * A null selection disables update and shows "--", but the name field keeps its text for
     * creating a new exchange. A selected exchange with id 3 makes the button read "update id:3"
     * and fills the field.
     */
    private void selectedItem(MutableExchange mutableExchange) {
        selectedExchange = mutableExchange;
        if (mutableExchange == null) {
            buttonUpdate.setEnabled(false);
            buttonUpdate.setText("--");
        } else {
            buttonUpdate.setEnabled(true);
            buttonUpdate.setText("update id:" + mutableExchange.getId());
            textFieldExchangeName.setText(mutableExchange.getName());
        }
    }

    private void initComponents() {

        buttonNewExchange = new JButton();
        jLabel1 = new JLabel();
        textFieldExchangeName = new JTextField();
        buttonUpdate = new JButton();
        exchangeTable = new FilteredTablePanel();

        buttonNewExchange.setText("new exchange");
        buttonNewExchange.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonNewExchangeActionPerformed(evt);
            }
        });

        jLabel1.setText("exchange name");

        buttonUpdate.setText("update");
        // The button is enabled only from selectedItem with a non-null exchange, so the update
        // handler always has a selection to copy.
        buttonUpdate.setEnabled(false);
        buttonUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonUpdateActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // A stretchable gap pushes the two 152-pixel buttons to the right edge, and the name field
        // spans the same column above them.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(exchangeTable, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jLabel1)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(buttonUpdate, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(buttonNewExchange, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(textFieldExchangeName))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(exchangeTable, GroupLayout.DEFAULT_SIZE, 230, Short.MAX_VALUE)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(textFieldExchangeName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(buttonUpdate)
                                        .addComponent(buttonNewExchange))
                                .addContainerGap())
        );
    }

    private void buttonNewExchangeActionPerformed(ActionEvent evt) {
        if (SwingHelpers.validTextFields(textFieldExchangeName)) {
            // Milliseconds are scaled to nanoseconds, so 1 ms becomes 1,000,000 ns.
            long timestamp = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
            // The id comes from nextIdSupplier, the next two arguments are the fixed values -1 and
            // 0, and the name is taken from the field.
            restHelper.createItem(new MutableExchange(nextIdSupplier.get(), -1L, (short)0, timestamp, textFieldExchangeName.getText()));
        } else {
            GuiMain.showError(RefDataExchangePanel.this, "Missing field values", "please provide exchange name");
        }
    }

    private void buttonUpdateActionPerformed(ActionEvent evt) {
        if (SwingHelpers.validTextFields(textFieldExchangeName)) {
            // The copy keeps the selected exchange's other fields, and only the name is replaced
            // before the update is sent.
            MutableExchange updatedExchange = new MutableExchange(selectedExchange);
            updatedExchange.setName(textFieldExchangeName.getText());
            restHelper.updateItem(updatedExchange);
        } else {
            GuiMain.showError(RefDataExchangePanel.this, "Missing field values", "please provide exchange name");
        }
    }

}

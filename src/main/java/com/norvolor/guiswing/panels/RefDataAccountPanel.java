/*
 * Edits account reference data through a CRUD-bound filtered table of accounts, above name and
 * value fields and update and new-account buttons. start hands the cache's account model, the
 * table and the callback selectedItem to setupCRUDBinding: given an account, selectedItem fills
 * the fields and enables update, and given null it disables update. The new-account button sends
 * an account built from the fields with restHelper.createItem, and the update button sends a
 * MutableAccount built from the cached selection with the edited fields via restHelper.updateItem.
 * Both buttons refuse to send when validTextFields rejects the fields and show an error instead.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.MutableAccount;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.util.concurrent.TimeUnit;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

public class RefDataAccountPanel extends AbstractToolPanel {
    /**
     * Read only by the update handler; selectedItem sets this and the update button's enabled
     * state together, so the button is enabled exactly while this holds an account.
     */
    private MutableAccount selectedAccount; // let's cache the last selected account

    public RefDataAccountPanel() {
        initComponents();
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting RefDataAccountPanel");
        setupCRUDBinding(toolPanelServices, toolPanelServices.getDataCache().getRefDataAccountModel(), accountTable, this::selectedItem);
        accountTable.loadState(toolPanelServices::readProperty);
    }

    /**
     * On null the button is disabled and relabelled but the text fields keep their last values, so
     * a new account can still be made from them; a non-null account overwrites both fields, e.g.
     * account id 7 gives the label "update id:7".
     */
    private void selectedItem(MutableAccount mutableAccount) {
        selectedAccount = mutableAccount;
        if (mutableAccount == null) {
            buttonUpdate.setEnabled(false);
            buttonUpdate.setText("--");
        } else {
            buttonUpdate.setEnabled(true);
            buttonUpdate.setText("update id:" + mutableAccount.getId());
            textFieldName.setText(mutableAccount.getName());
            textFieldValue.setText(mutableAccount.getValue());
        }
    }


    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.info("stopping RefDataAccountPanel");
        accountTable.setModel(new DefaultTableModel()); // effectively releasing the model
    }

    @Override
    public void saveState(ToolPanelServices toolPanelServices) {
        accountTable.saveState(toolPanelServices::writeProperty);
    }

    private JButton buttonNewAccount;
    private JButton buttonUpdate;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JTextField textFieldName;
    private JTextField textFieldValue;
    private FilteredTablePanel accountTable;

    /**
     * Generated layout: the table spans the top, below it a row of name label, name field, value
     * label and value field, and under that the update and new-account buttons pushed right by a
     * flexible gap, each 145 wide.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        buttonNewAccount = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        textFieldName = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        textFieldValue = new javax.swing.JTextField();
        buttonUpdate = new javax.swing.JButton();
        accountTable = new FilteredTablePanel();

        buttonNewAccount.setText("new account");
        buttonNewAccount.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonNewAccountActionPerformed(evt);
            }
        });

        jLabel1.setText("name");

        jLabel2.setText("value");

        buttonUpdate.setText("update");
        // Starts disabled and is only enabled by selectedItem, so the update handler has no cached
        // account to work from until one is selected.
        buttonUpdate.setEnabled(false);
        buttonUpdate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonUpdateActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(accountTable, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addContainerGap()
                                                .addComponent(jLabel1)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(textFieldName)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jLabel2)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(textFieldValue))
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(buttonUpdate, GroupLayout.PREFERRED_SIZE, 145, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(buttonNewAccount, GroupLayout.PREFERRED_SIZE, 145, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap())
        );
        // Vertically the table takes a preferred height of 289 and any extra space, followed by
        // fixed 18-pixel gaps, the labels and fields aligned on one baseline, then both buttons on
        // another baseline.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(accountTable, GroupLayout.DEFAULT_SIZE, 289, Short.MAX_VALUE)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jLabel1)
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(jLabel2)
                                                .addComponent(textFieldValue, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(textFieldName, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(buttonNewAccount)
                                        .addComponent(buttonUpdate))
                                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void buttonNewAccountActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonNewAccountActionPerformed
        // Both fields must pass validTextFields before anything is sent; otherwise an error dialog
        // is shown and nothing is created.
        if (SwingHelpers.validTextFields(textFieldName, textFieldValue)) {
            // Converts wall-clock milliseconds to nanoseconds by multiplying by 1,000,000, e.g.
            // 1,500 ms becomes 1,500,000,000 ns, so the value keeps only millisecond resolution.
            long timestamp = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
            // The id comes from nextIdSupplier and the remaining fixed arguments are passed as
            // given; the table is not changed here directly.
            restHelper.createItem(new MutableAccount(nextIdSupplier.get(), -1L, (short) 0, timestamp, textFieldName.getText(), textFieldValue.getText()));
        } else {
            GuiMain.showError(this, "Missing field values", "please provide name and value");
        }
    }//GEN-LAST:event_buttonNewAccountActionPerformed

    private void buttonUpdateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonUpdateActionPerformed
        if (SwingHelpers.validTextFields(textFieldName, textFieldValue)) {
            // The edits go onto the new instance built from selectedAccount rather than onto
            // selectedAccount itself.
            MutableAccount account = new MutableAccount(selectedAccount);
            account.setName(textFieldName.getText());
            account.setValue(textFieldValue.getText());
            // The selection is cleared only after the name and value have been read from the
            // fields and set on the new instance, so the update carries what was typed.
            accountTable.getTable().clearSelection();
            restHelper.updateItem(account);
        } else {
            GuiMain.showError(this, "Missing field values", "please provide name and value");
        }
    }//GEN-LAST:event_buttonUpdateActionPerformed
}

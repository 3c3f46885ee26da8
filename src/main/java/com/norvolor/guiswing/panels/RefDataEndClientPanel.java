/*
 * Edits end-client reference data: a filterable table bound to the cache's end-client model, plus
 * a form with a name, a client tag, a client id, a category and a dropdown of clients. The
 * dropdown is filled from the cache's client model. A table-model listener added in start
 * refreshes it, and stop removes that listener. Choosing a client in the dropdown writes that
 * client's id into the client-id field. Create and update read the form only after the text fields
 * pass the SwingHelpers checks, and they send a MutableEndClient through restHelper.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.cache.StreamingRefDataTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.ClientCategory;
import com.norvolor.guiswing.events.MutableClient;
import com.norvolor.guiswing.events.MutableEndClient;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

public class RefDataEndClientPanel extends AbstractToolPanel {
    /**
     * Set only by selectedItem. The update button is enabled only while this is non-null.
     */
    private MutableEndClient selectedEndClient;

    /**
     * One model lives for the panel's lifetime and is not cleared in stop. rebuildDropDown only
     * appends to it, so entries persist across restarts.
     */
    private final DefaultComboBoxModel<MutableClient> clientComboModel = new DefaultComboBoxModel<>();
    /**
     * The listener is kept in a field so stop can remove the same instance that start added. A
     * fresh lambda there would not match it, and the listener would stay attached.
     */
    private final TableModelListener rebuildListener = l -> rebuildDropDown();

    /**
     * Assigned in start; rebuildDropDown and the non-null branch of selectedItem dereference it,
     * so they rely on start having run.
     */
    private StreamingRefDataTableModel<MutableClient> clientModel;
    private JButton buttonNewEndClient;
    private JButton buttonUpdate;
    private JComboBox<String> comboBoxClientCategory;
    private JComboBox<MutableClient> comboBoxClientName;
    private FilteredTablePanel endClientTable;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JTextField textFieldClientId;
    private JTextField textFieldClientTag;

    private JTextField textFieldName;

    public RefDataEndClientPanel() {
        initComponents();

        // NULL_VAL is left out. The dropdown holds enum names in declaration order, so
        // ClientCategory.valueOf in the button handlers turns the selection back into a constant.
        Arrays.stream(ClientCategory.values())
                .filter(i -> i != ClientCategory.NULL_VAL)
                .map(Enum::name)
                .forEach(comboBoxClientCategory::addItem);
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(final ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting RefDataEndClientPanel");
        setupCRUDBinding(toolPanelServices, toolPanelServices.getDataCache().getRefDataEndClientModel(), endClientTable, this::selectedItem);
        endClientTable.loadState(toolPanelServices::readProperty);
        clientModel = toolPanelServices.getDataCache().getRefDataClientModel();
        // This fills the dropdown with the clients already cached. The listener added next
        // refreshes it on every later change to the client model.
        rebuildDropDown();
        clientModel.addTableModelListener(rebuildListener);
    }

    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.debug("stopping RefDataExchangePanel");
        // The table is detached from the cache by giving it an empty model, and the listener added
        // to the client model in start is removed.
        endClientTable.setModel(new DefaultTableModel());
        toolPanelServices.getDataCache().getRefDataClientModel().removeTableModelListener(rebuildListener);
    }

    @Override
    public void saveState(final ToolPanelServices toolPanelServices) {
        endClientTable.saveState(toolPanelServices::writeProperty);
    }

    /**
     * The table-selection callback. It either clears the form and resets both dropdowns, or copies
     * the chosen end client into every field.
     */
    private void selectedItem(MutableEndClient endClient) {
        selectedEndClient = endClient;
        if (endClient == null) {
            buttonUpdate.setEnabled(false);
            buttonUpdate.setText("--");
            textFieldName.setText("");
            textFieldClientTag.setText("");
            textFieldClientId.setText("");
            // Selecting index 0 fires no item event when it is already selected, so the first
            // client's id is written into textFieldClientId here; the field is only empty when
            // the dropdown has no entries.
            if (comboBoxClientName.getItemCount() > 0) {
                comboBoxClientName.setSelectedIndex(0);
                comboBoxClientNameItemStateChanged(null);
            }
            if (comboBoxClientCategory.getItemCount() > 0) {
                comboBoxClientCategory.setSelectedIndex(0);
            }
        } else {
            buttonUpdate.setEnabled(true);
            buttonUpdate.setText("update id:" + endClient.getId());
            textFieldName.setText(endClient.getName());
            textFieldClientTag.setText(endClient.getClientTag());
            // The id is written directly first. If the dropdown's selection does not change to a
            // client below, the listener does not overwrite it and this stored value stays.
            textFieldClientId.setText("" + endClient.getClientId());
            // The client is looked up by the id the end client stores. Setting it fires the item
            // listener, which rewrites textFieldClientId from the looked-up client's id.
            comboBoxClientName.setSelectedItem(clientModel.lookup(endClient.getClientId()));
            // This selects by enum name, matching the strings the constructor added.
            comboBoxClientCategory.setSelectedItem(endClient.getCategory().name());
        }

    }

    /**
     * Each client-model row is appended unless an equal element is already present. For rows A and
     * B with A already listed, only B is added. Nothing is removed or reordered. When the first
     * element goes into an empty DefaultComboBoxModel with no selection, it becomes selected, and
     * the item listener fills the client-id field.
     */
    private void rebuildDropDown() {
        for (int i = 0; i < clientModel.getRowCount(); i++) {
            MutableClient client = clientModel.get(i);
            if (clientComboModel.getIndexOf(client) < 0) {
                clientComboModel.addElement(client);
            }
        }
    }

    private void initComponents() {

        buttonNewEndClient = new JButton();
        jLabel1 = new JLabel();
        textFieldName = new JTextField();
        buttonUpdate = new JButton();
        endClientTable = new FilteredTablePanel();
        jLabel2 = new JLabel();
        textFieldClientTag = new JTextField();
        jLabel3 = new JLabel();
        comboBoxClientName = new JComboBox<>();
        jLabel4 = new JLabel();
        textFieldClientId = new JTextField();
        comboBoxClientCategory = new JComboBox<>();
        jLabel5 = new JLabel();

        buttonNewEndClient.setText("new end client");
        buttonNewEndClient.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonNewEndClientActionPerformed(evt);
            }
        });

        jLabel1.setText("name");

        buttonUpdate.setText("update");
        buttonUpdate.setEnabled(false);
        buttonUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonUpdateActionPerformed(evt);
            }
        });

        jLabel2.setText("client tag");

        jLabel3.setText("category");

        // Sharing clientComboModel means rebuildDropDown updates this dropdown directly.
        comboBoxClientName.setModel(clientComboModel);
        // The listener keeps textFieldClientId in step with the chosen client.
        comboBoxClientName.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                comboBoxClientNameItemStateChanged(evt);
            }
        });

        jLabel4.setText("client name");

        jLabel5.setText("client id");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(endClientTable, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 617, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(buttonUpdate, GroupLayout.PREFERRED_SIZE, 123, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(buttonNewEndClient))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup().addComponent(jLabel1).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(textFieldName))
                                                        .addGroup(layout.createSequentialGroup().addComponent(jLabel4).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(comboBoxClientName, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                                .addGap(18, 18, 18)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(jLabel2)
                                                        .addComponent(jLabel5))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(textFieldClientId)
                                                        .addComponent(textFieldClientTag))
                                                .addGap(18, 18, 18)
                                                .addComponent(jLabel3)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(comboBoxClientCategory, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGap(12, 12, 12)))
                                .addContainerGap())
        );

        // The name and client-name labels share one width, so the fields beside them start in the
        // same column.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{jLabel1, jLabel4});

        // Both buttons are given the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{buttonNewEndClient, buttonUpdate});

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(endClientTable, GroupLayout.DEFAULT_SIZE, 296, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(textFieldName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel2)
                                        .addComponent(textFieldClientTag, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel3)
                                        .addComponent(comboBoxClientCategory, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(textFieldClientId, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel4)
                                        .addComponent(comboBoxClientName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel5))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(buttonNewEndClient)
                                        .addComponent(buttonUpdate))
                                .addContainerGap())
        );
    }

    private void buttonNewEndClientActionPerformed(ActionEvent evt) {
        // All three text fields must pass validTextFields, and the client id must also pass the
        // digits-only check before Long.parseLong reads it.
        if (SwingHelpers.validTextFields(textFieldName, textFieldClientTag, textFieldClientId)
                && SwingHelpers.validTextFieldsIsDigitsOnly(textFieldClientId)) {
            // Milliseconds are scaled to nanoseconds, so 2,000 ms becomes 2,000,000,000 ns.
            long timestamp = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
            // The client id is read from the text field, not from the dropdown, so a typed value
            // wins. The category cast is needed because the category dropdown is a JComboBox of
            // String.
            MutableEndClient endClient = new MutableEndClient(nextIdSupplier.get(), -1L, (short) 0, timestamp,
                    textFieldName.getText(), textFieldClientTag.getText(),
                    ClientCategory.valueOf((String) comboBoxClientCategory.getSelectedItem()),
                    Long.parseLong(textFieldClientId.getText()));
            restHelper.createItem(endClient);
        } else {
            GuiMain.showError(RefDataEndClientPanel.this, "Missing field values", "please provide all fields");
        }
    }

    private void buttonUpdateActionPerformed(ActionEvent evt) {
        if (SwingHelpers.validTextFields(textFieldName, textFieldClientTag, textFieldClientId)
                && SwingHelpers.validTextFieldsIsDigitsOnly(textFieldClientId)) {
            // The copy keeps the selected end client's other fields. Name, client id, tag and
            // category are replaced from the form. The button is enabled only when
            // selectedEndClient is non-null.
            MutableEndClient endClient = new MutableEndClient(selectedEndClient);
            endClient.setName(textFieldName.getText());
            endClient.setClientId(Long.parseLong(textFieldClientId.getText()));
            endClient.setClientTag(textFieldClientTag.getText());
            endClient.setCategory(ClientCategory.valueOf((String) comboBoxClientCategory.getSelectedItem()));
            restHelper.updateItem(endClient);
        } else {
            GuiMain.showError(RefDataEndClientPanel.this, "Missing field values", "please provide all fields");
        }
    }

    /**
     * The event argument is never read, so selectedItem can call this with null. The handler reads
     * whatever the dropdown currently shows.
     */
    private void comboBoxClientNameItemStateChanged(ItemEvent evt) {
        MutableClient client = (MutableClient) comboBoxClientName.getSelectedItem();
        // A null selection means an empty dropdown or no choice. The client-id field is then left
        // as it is.
        if (client != null) {
            textFieldClientId.setText("" + client.getId());
        }
    }

}

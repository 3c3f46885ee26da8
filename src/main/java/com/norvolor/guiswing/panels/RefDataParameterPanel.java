/*
 * Shows the parameters of one cache shard in a filterable table and lets the user create, edit and
 * export them. start binds the table to the shard's streaming model, sends row selections to
 * selectedItem and subscribes to parameter updates; stop detaches the table and unsubscribes. The
 * update and export handlers read that model, so start must run before them. Selecting a row fills
 * the name, type and value fields. The type combo drives updateTrueFalseButton, which swaps typed
 * values for a true/false toggle on Boolean parameters. The new and update buttons build a
 * MutableParameter from the form and send it through restHelper, and export copies the visible
 * rows to the clipboard.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.cache.ColumnDictionary;
import com.norvolor.guiswing.cache.StreamingParameterTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.MutableParameter;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class RefDataParameterPanel extends AbstractToolPanel {
    /**
     * Row most recently passed in by the table binding. It is null when nothing is selected, which
     * is also the only time the update button is disabled.
     */
    private MutableParameter selectedParameter;
    /**
     * Last non-null selection. It is kept across a null selection so selectedItem can tell a
     * reselection from a real change, and it is never reset to null.
     */
    private MutableParameter lastSelectedParameter;
    /**
     * Shard whose parameters this panel shows. It is also written into each new parameter and
     * fills the first column of every exported line.
     */
    private final String parameterCacheShard;
    /**
     * Set in start and null before that, so the lookup in the update handler and the get in the
     * export handler both depend on start having run.
     */
    private StreamingParameterTableModel parameterTableModel;

    public RefDataParameterPanel(String parameterCacheShard) {
        initComponents();
        // The combo is filled after initComponents has registered its item listener. Adding the
        // first item to the empty combo selects it, which fires that listener, so the toggle and
        // the value field already match the first type when construction ends.
        Arrays.stream(MutableParameter.Type.values()).map(Enum::name).forEach(comboBoxParamType::addItem);
        this.parameterCacheShard = parameterCacheShard;
        // Keeps the value field and the toggle's label in step with its state: selected gives
        // "true" and deselected gives "false". Item events fire only on a state change, so
        // updateTrueFalseButton also sets both texts itself.
        toggleTrueFalse.addItemListener(e -> {
            textFieldParamValue.setText("" + toggleTrueFalse.isSelected());
            toggleTrueFalse.setText("" + toggleTrueFalse.isSelected());
        });
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting RefDataParameterPanel:{}", parameterCacheShard);
        // The data cache hands out the model for this shard, and the table, the update lookup and
        // the export all read from this one instance.
        parameterTableModel = toolPanelServices.getDataCache().getParameterModelForTable(parameterCacheShard);
        // Routes each row selection, or null when the selection is cleared, to selectedItem.
        setupCRUDBinding(toolPanelServices, parameterTableModel, parameterTable, this::selectedItem);
        // The default ascending sort on name is set before the saved table state is loaded through
        // the services' properties.
        SwingHelpers.setDefaultSortColumn(parameterTable, ColumnDictionary.name, SortOrder.ASCENDING);
        parameterTable.loadState(toolPanelServices::readProperty);
        // Subscribing comes last, after the table is already bound to the model.
        toolPanelServices.getDataCache().subscribe("PARAMETER", parameterCacheShard);
    }

    @Override
    public void viewable(ToolPanelServices guiServices) {
        LOGGER.trace("viewable RefDataParameterPanel:{}", parameterCacheShard);
    }

    @Override
    public void hidden(ToolPanelServices guiServices) {
        LOGGER.trace("hidden RefDataParameterPanel:{}", parameterCacheShard);
    }

    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.info("stopping RefDataParameterPanel:{}", parameterCacheShard);
        // An empty model detaches the table from the streaming model before the shard subscription
        // is dropped.
        parameterTable.setModel(new DefaultTableModel());
        toolPanelServices.getDataCache().unsubscribeToParameterTable(parameterCacheShard);
    }

    @Override
    public void saveState(ToolPanelServices toolPanelServices) {
        parameterTable.saveState(toolPanelServices::writeProperty);
    }

    /**
     * While Boolean is the chosen type, the toggle is shown and the value field is locked, so the
     * value can only come from the toggle. Any other type hides the toggle and enables typing
     * again. The value field's text is overwritten only in the Boolean case.
     */
    private void updateTrueFalseButton() {
        if (Objects.equals(comboBoxParamType.getSelectedItem(), MutableParameter.Type.Boolean.name())) {
            // With no selection the toggle starts at true. Otherwise it takes the selected
            // parameter's stored value through asBoolean, not whatever text is in the value field.
            boolean isTrue = selectedParameter == null || selectedParameter.asBoolean();
            toggleTrueFalse.setText(isTrue ? "true" : "false");
            toggleTrueFalse.setSelected(isTrue);
            textFieldParamValue.setText(isTrue ? "true" : "false");
            toggleTrueFalse.setVisible(true);
            textFieldParamValue.setEnabled(false);
        } else {
            toggleTrueFalse.setVisible(false);
            textFieldParamValue.setEnabled(true);
        }
    }

    /**
     * Called by the CRUD binding on each selection change, with null when the selection is
     * cleared. A null leaves the form's text untouched and only disables update.
     */
    private void selectedItem(MutableParameter mutableParameter) {
        selectedParameter = mutableParameter;
        if (mutableParameter == null) {
            buttonUpdateParam.setEnabled(false);
        } else {
            buttonUpdateParam.setEnabled(true);
            // The label names the stored id the update will target, for example "update id:42".
            buttonUpdateParam.setText("update id:" + mutableParameter.getId());
            // The form fields and the toggle are refilled only when the selection changes;
            // reselecting the same parameter, as a table refresh does after clearing the
            // selection, leaves the user's edits in place.
            if (!mutableParameter.equals(lastSelectedParameter)) {
                textFieldParamName.setText(mutableParameter.getName());
                textFieldParamValue.setText(mutableParameter.getValue());
                // Setting the type fires the combo listener, which calls updateTrueFalseButton
                // only when the type changes; the call below sets the toggle in any case.
                comboBoxParamType.setSelectedItem(mutableParameter.getParamType().name());
                updateTrueFalseButton();
            }
            // Stored after the comparison, so the next call compares against this parameter.
            lastSelectedParameter = mutableParameter;
        }
    }

    /**
     * Creates the form components and lays them out.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLabel2 = new JLabel();
        textFieldParamName = new JTextField();
        jLabel3 = new JLabel();
        comboBoxParamType = new JComboBox<>();
        buttonUpdateParam = new JButton();
        buttonNewParam = new JButton();
        jLabel1 = new JLabel();
        textFieldParamValue = new JTextField();
        parameterTable = new FilteredTablePanel();
        toggleTrueFalse = new JToggleButton();
        buttonExportParamToCsv = new JButton();

        jLabel2.setText("name");

        jLabel3.setText("param type");

        comboBoxParamType.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                comboBoxParamTypeItemStateChanged(evt);
            }
        });

        buttonUpdateParam.setText("update");
        buttonUpdateParam.setEnabled(false);
        buttonUpdateParam.addActionListener(evt -> buttonUpdateParamActionPerformed(evt));

        buttonNewParam.setText("new parameter");
        buttonNewParam.addActionListener(evt -> buttonNewParamActionPerformed(evt));

        jLabel1.setText("value");

        toggleTrueFalse.setText("true");
        toggleTrueFalse.addActionListener(evt -> toggleTrueFalseActionPerformed(evt));

        buttonExportParamToCsv.setText("export csv");
        buttonExportParamToCsv.addActionListener(evt -> buttonExportParamToCsvActionPerformed(evt));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(parameterTable, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 716, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 102, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(textFieldParamName))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 76, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(comboBoxParamType, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(toggleTrueFalse, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                                .addComponent(textFieldParamValue))))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(buttonExportParamToCsv, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(buttonUpdateParam, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(buttonNewParam, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap())
        );

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jLabel1, jLabel2, jLabel3});

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {buttonNewParam, buttonUpdateParam});

        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(parameterTable, GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel2)
                                        .addComponent(textFieldParamName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(comboBoxParamType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel3))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(textFieldParamValue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel1)
                                        .addComponent(toggleTrueFalse))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(buttonUpdateParam)
                                        .addComponent(buttonNewParam)
                                        .addComponent(buttonExportParamToCsv))
                                .addContainerGap())
        );
    }

    /**
     * Builds a new parameter from the form and sends it through restHelper; user id -1, version 0
     * and the current time in nanoseconds mark it as a new record; the id is from nextIdSupplier.
     */
    private void buttonNewParamActionPerformed(ActionEvent evt) {
        // Name and value must both pass the helper's check before anything is sent. Otherwise an
        // error dialog is shown and nothing is created.
        if (SwingHelpers.validTextFields(textFieldParamName, textFieldParamValue)) {
            // The timestamp is millisecond time scaled to nanoseconds, so a clock reading of 1,500
            // ms becomes 1,500,000,000 ns and the last six digits are always zero. The type is
            // parsed back from the enum name held in the combo.
            MutableParameter mutableParameter = new MutableParameter(
                    nextIdSupplier.get(), // id
                    -1, // last modified user id
                    parameterCacheShard, // shard
                    (short) 0, // version
                    TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()), //timestamp
                    MutableParameter.Type.valueOf((String) comboBoxParamType.getSelectedItem()), // param type
                    textFieldParamName.getText(), // param name
                    textFieldParamValue.getText()); // param value
            restHelper.createItem(mutableParameter);
        } else {
            GuiMain.showError(this, "Missing field values", "please provide instrument name");
        }
    }

    /**
     * Needs a selection, since the button is enabled only after selectedItem receives a non-null
     * parameter. The record is rebuilt from the model's current entry for the selected id rather
     * than from selectedParameter, so fields the form does not edit come from that entry.
     */
    private void buttonUpdateParamActionPerformed(ActionEvent evt) {
        if (SwingHelpers.validTextFields(textFieldParamName, textFieldParamValue)) {
            MutableParameter updatedParameter = new MutableParameter(parameterTableModel.lookup(selectedParameter.getId()));
            // Type, name and value are all taken from the form and replace the looked-up record's
            // values.
            updatedParameter.setParamType(MutableParameter.Type.valueOf((String) comboBoxParamType.getSelectedItem()));
            updatedParameter.setName(textFieldParamName.getText());
            updatedParameter.setValue(textFieldParamValue.getText());
            restHelper.updateItem(updatedParameter);
        } else {
            GuiMain.showError(this, "Missing field values", "please provide instrument name");
        }
    }

    /**
     * A type change fires both a deselect and a select event, and the combo already holds the new
     * type during both. updateTrueFalseButton therefore runs twice with the same result.
     */
    private void comboBoxParamTypeItemStateChanged(ItemEvent evt) {
        updateTrueFalseButton();
    }

    private void toggleTrueFalseActionPerformed(ActionEvent evt) {
    }

    /**
     * Walks the table's view rows and maps each one to its model index, so the export follows the
     * current filter and sort. With 10 parameters and a filter showing 3, three lines are copied
     * in on-screen order. Each line is shard,name,value,type, and lines are joined by newlines
     * with none after the last.
     */
    private void buttonExportParamToCsvActionPerformed(ActionEvent evt) {
        StringJoiner joiner = new StringJoiner("\n");
        JTable table = parameterTable.getTable();
        for (int i = 0; i < table.getRowCount(); i++) {
            MutableParameter m = parameterTableModel.get(table.convertRowIndexToModel(i));
            joiner.add("%s,%s,%s,%s".formatted(m.getShard(), m.getName(), m.getValue(), m.getParamType().name()));
        }
        // The joined text goes to the clipboard through SwingHelpers, and the dialog then reports
        // the number of view rows.
        SwingHelpers.writeToClipboard(joiner.toString(), null);
        GuiMain.showInfo(this, "Export parameter " + parameterCacheShard,
                table.getRowCount() + " instruments copied to clipboard");
    }

    private JButton buttonExportParamToCsv;
    private JButton buttonNewParam;
    private JButton buttonUpdateParam;
    /**
     * Holds the enum names of MutableParameter.Type as strings, which the handlers turn back into
     * types with valueOf.
     */
    private JComboBox<String> comboBoxParamType;
    private FilteredTablePanel parameterTable;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JTextField textFieldParamName;
    private JTextField textFieldParamValue;
    /**
     * Visible only while Boolean is the chosen type.
     */
    private JToggleButton toggleTrueFalse;
}

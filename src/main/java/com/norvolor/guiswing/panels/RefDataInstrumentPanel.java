/*
 * A Swing tool panel for viewing and editing instrument reference data, with an "edit" tab and a
 * "batch" tab. The edit tab shows a filterable table bound to the streaming instrument model and a
 * form whose name, type and lot size feed create and update requests through the inherited REST
 * helper. The batch tab parses pasted multi-document YAML into MutableInstrument rows and either
 * only checks them or sends each one as a create or an update. start must run before the table,
 * the export or the batch send are used, because it fetches the model and wires the
 * table-selection callback; stop detaches the table again.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.cache.StreamingRefInstrumentTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.InstrumentType;
import com.norvolor.guiswing.events.MutableInstrument;
import com.norvolor.guiswing.service.ToolPanelServices;
import com.norvolor.guiswing.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class RefDataInstrumentPanel extends AbstractToolPanel {

    /**
     * Builds the components first so the combo box exists, then fills it with every InstrumentType
     * name except NULL_VAL, in enum declaration order; the combo holds plain names, which the
     * button handlers turn back into enum values with InstrumentType.valueOf.
     */
    public RefDataInstrumentPanel() {
        initComponents();
        Arrays.stream(InstrumentType.values())
                .filter(i -> i != InstrumentType.NULL_VAL)
                .map(Enum::name)
                .forEach(comboBoxInstrumentType::addItem);
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting RefDataInstrumentPanel");
        // The model is kept in a field because both the YAML export and the batch send read it
        // directly, so neither works before start has run.
        refDataInstrumentModel = toolPanelServices.getDataCache().getRefDataInstrumentModel();
        // Binds the table to the model and routes each selection change to selectedItem, which
        // keeps the form and the update button in step with the chosen row.
        setupCRUDBinding(toolPanelServices, refDataInstrumentModel, instrumentTable, this::selectedItem);
        // Column state is restored only after binding, so it applies to the table as it stands
        // once bound to the live model.
        instrumentTable.loadState(toolPanelServices::readProperty);

        // Only the batch send button is gated on the admin role; validate stays usable by anyone,
        // since it sends nothing.
        SwingHelpers.enableOnRole(buttonSend, "admin", toolPanelServices);
    }

    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.debug("stopping RefDataInstrumentPanel");
        // An empty DefaultTableModel is swapped in so the table no longer refers to the streaming
        // model; a later start fetches the model and binds it again.
        instrumentTable.setModel(new DefaultTableModel());
    }

    @Override
    public void saveState(ToolPanelServices toolPanelServices) {
        instrumentTable.saveState(toolPanelServices::writeProperty);
    }

    /**
     * Selection callback: a null argument means no row is selected, which disables the update
     * button and resets the type to Currency, but leaves the name and lot size fields unchanged; a
     * row fills all three fields and labels the button with its id.
     */
    private void selectedItem(MutableInstrument mutableInstrument) {
        selectedInstrument = mutableInstrument;
        if (mutableInstrument == null) {
            buttonUpdateInstrument.setEnabled(false);
            buttonUpdateInstrument.setText("--");
            comboBoxInstrumentType.setSelectedItem(InstrumentType.Currency.name());
        } else {
            buttonUpdateInstrument.setEnabled(true);
            buttonUpdateInstrument.setText("update id:" + mutableInstrument.getId());
            textFieldInstrumentName.setText(mutableInstrument.getName());
            textFieldCfdQtyMultiplier.setText(mutableInstrument.getLotSize());
            comboBoxInstrumentType.setSelectedItem(mutableInstrument.getInstrumentType().name());
        }
    }

    /**
     * Shared check for the new and update handlers: shows an error dialog and returns false if
     * either text field fails SwingHelpers.validTextFields, or if the lot size is not a number;
     * the name only has to pass the first check.
     */
    private boolean validateAllInputFields() {
        if (!SwingHelpers.validTextFields(textFieldInstrumentName, textFieldCfdQtyMultiplier)) {
            GuiMain.showError(this, "Missing field data", "please complete all fields");
            return false;
        }

        if (!SwingHelpers.validTextFieldsIsAnyNumber(textFieldCfdQtyMultiplier)) {
            GuiMain.showError(this, "Bad number values", "please provide valid decimal values");
            return false;
        }
        return true;
    }

    // @formatter:off
    @SuppressWarnings("unchecked")
    private void initComponents() {
        jTabbedPane1 = new JTabbedPane();
        jPanel1 = new JPanel();
        jLabel2 = new JLabel();
        textFieldInstrumentName = new JTextField();
        jLabel3 = new JLabel();
        comboBoxInstrumentType = new JComboBox<>();
        buttonUpdateInstrument = new JButton();
        buttonNewInstrument = new JButton();
        instrumentTable = new FilteredTablePanel();
        buttonExportToYaml = new JButton();
        textFieldCfdQtyMultiplier = new JTextField();
        jLabel4 = new JLabel();
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        buttonValidate = new JButton();
        buttonSend = new JButton();
        jPanel4 = new JPanel();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        textPaneBatchUpdate = new JTextPane();

        jLabel2.setText("name");

        jLabel3.setText("type");

        buttonUpdateInstrument.setText("update");
        buttonUpdateInstrument.setEnabled(false);
        buttonUpdateInstrument.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                buttonUpdateInstrumentActionPerformed(evt);
            }
        });

        buttonNewInstrument.setText("new instrument");
        buttonNewInstrument.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                buttonNewInstrumentActionPerformed(evt);
            }
        });

        buttonExportToYaml.setText("export to yaml");
        buttonExportToYaml.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                buttonExportToYamlActionPerformed(evt);
            }
        });

        jLabel4.setText("lot size");

        // The edit tab stacks the instrument table above a row of labelled inputs and a row of
        // three buttons; the table is the only part that grows vertically.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(instrumentTable, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(buttonExportToYaml)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(buttonUpdateInstrument, GroupLayout.PREFERRED_SIZE, 109, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(buttonNewInstrument))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(textFieldInstrumentName, GroupLayout.PREFERRED_SIZE, 129, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(comboBoxInstrumentType, GroupLayout.PREFERRED_SIZE, 172, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(jLabel4)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(textFieldCfdQtyMultiplier, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Gives the three action buttons one shared width, and the next call does the same for the
        // three inputs, so the two rows line up.
        jPanel1Layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {buttonExportToYaml, buttonNewInstrument, buttonUpdateInstrument});

        jPanel1Layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {comboBoxInstrumentType, textFieldCfdQtyMultiplier, textFieldInstrumentName});

        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(instrumentTable, GroupLayout.DEFAULT_SIZE, 421, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(textFieldInstrumentName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3)
                    .addComponent(comboBoxInstrumentType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(textFieldCfdQtyMultiplier, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(buttonNewInstrument)
                    .addComponent(buttonUpdateInstrument)
                    .addComponent(buttonExportToYaml))
                .addContainerGap())
        );

        jTabbedPane1.addTab("edit", jPanel1);

        jPanel2.setLayout(new BorderLayout());

        buttonValidate.setText("validate");
        buttonValidate.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                buttonValidateActionPerformed(evt);
            }
        });

        buttonSend.setText("send");
        buttonSend.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                buttonSendActionPerformed(evt);
            }
        });

        // The validate and send buttons sit in a strip pinned to the bottom of the batch tab, and
        // the label and YAML text pane fill the centre.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addComponent(buttonValidate)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(buttonSend)
                .addContainerGap(594, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(buttonValidate)
                    .addComponent(buttonSend))
                .addContainerGap())
        );

        jPanel2.add(jPanel3, BorderLayout.PAGE_END);

        jLabel1.setText("add batch yaml to update the instrument reference data");

        jScrollPane1.setViewportView(textPaneBatchUpdate);

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addGroup(jPanel4Layout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jLabel1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 742, Short.MAX_VALUE)
                    .addComponent(jScrollPane1))
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 446, Short.MAX_VALUE))
        );

        jPanel2.add(jPanel4, BorderLayout.CENTER);

        jTabbedPane1.addTab("batch", jPanel2);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jTabbedPane1, Alignment.TRAILING)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jTabbedPane1, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 546, Short.MAX_VALUE)
        );
    }

    /**
     * Builds a fresh instrument from the form and asks the REST helper to create it; the id comes
     * from the inherited nextIdSupplier rather than from the table, so nothing needs to be
     * selected first.
     */
    private void buttonNewInstrumentActionPerformed(ActionEvent evt) {
        if (!validateAllInputFields()) {
            return;
        }

        // The timestamp is the current wall-clock time in milliseconds converted to nanoseconds,
        // so it only has millisecond precision: 1,500 ms becomes 1,500,000,000 ns, and the last
        // six digits are always zero.
        MutableInstrument newInstrument = new MutableInstrument(
                nextIdSupplier.get(),
                -1,
                (short) 0,
                TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()),
                textFieldInstrumentName.getText(),
                InstrumentType.valueOf((String) comboBoxInstrumentType.getSelectedItem()),
                textFieldCfdQtyMultiplier.getText());
        restHelper.createItem(newInstrument);
    }

    /**
     * Reachable only while a row is selected, because selectedItem disables this button whenever
     * the selection is null.
     */
    private void buttonUpdateInstrumentActionPerformed(ActionEvent evt) {
        if (!validateAllInputFields()) {
            return;
        }

        // The edits go onto a new object built from the selected instrument, not onto the selected
        // instance that the table shows.
        MutableInstrument updatedInstrument = new MutableInstrument(selectedInstrument);
        updatedInstrument.setInstrumentType(InstrumentType.valueOf((String) comboBoxInstrumentType.getSelectedItem()));
        updatedInstrument.setName(textFieldInstrumentName.getText());
        updatedInstrument.setLotSize(textFieldCfdQtyMultiplier.getText());
        restHelper.updateItem(updatedInstrument);
    }

    private void buttonValidateActionPerformed(ActionEvent evt) {
        validateBatchUpdate(textPaneBatchUpdate.getText(), false);
    }

    private void buttonSendActionPerformed(ActionEvent evt) {
        validateBatchUpdate(textPaneBatchUpdate.getText(), true);
    }

    /**
     * Walks the rows in view order and maps each to its model index, so the export follows the
     * table's current filter and sort: with 3 of 10 rows visible, 3 instruments are dumped and the
     * dialog says "3 instruments copied to clipboard".
     */
    private void buttonExportToYamlActionPerformed(ActionEvent evt) {
        JTable table = instrumentTable.getTable();
        List<MutableInstrument> list = new ArrayList<>();
        for (int i = 0; i < table.getRowCount(); i++) {
            int modelIndex = table.convertRowIndexToModel(i);
            list.add(refDataInstrumentModel.get(modelIndex));
        }
        // The whole list is written to the clipboard as one YAML string, which is the format the
        // batch tab reads back in.
        SwingHelpers.writeToClipboard(Utils.dumpToYaml(list, MutableInstrument.class), null);
        GuiMain.showInfo(this, "Export instrument", list.size() + " instruments copied to clipboard");

    }

    /**
     * Parses the batch text as one MutableInstrument per YAML document; in send mode each row is
     * created or updated, otherwise the rows are only built. Any exception, from parsing or from
     * sending, ends the loop and is shown in one error dialog.
     */
    private void validateBatchUpdate(String batchString, boolean sendToServer) {
        // Counts rows sent so far, so the info dialog only reports a total once the loop has
        // finished without an error.
        short countSent = 0;
        try {
            Yaml yaml = new Yaml(new Constructor(MutableInstrument.class, new LoaderOptions()));
            // loadAll parses lazily: a row is only built when iterated, so validate mode iterates
            // every row, while in send mode a bad row surfaces after earlier rows were sent.
            Iterable<MutableInstrument> iter = (Iterable) yaml.loadAll(batchString.trim());
            if (sendToServer) {
                for (MutableInstrument instrument : iter) {
                    System.out.println(instrument);
                    // A row whose id already exists in the local model becomes an update at that
                    // row's next version; an unknown id becomes a create at version 0 with
                    // last-modified user -1.
                    MutableInstrument lookup = refDataInstrumentModel.lookup(instrument.getId());
                    if (lookup != null) {
                        // The version is taken from the cached row, not from the YAML, so a row
                        // exported earlier still gets the version after the current one when sent
                        // back.
                        instrument.setVersion(lookup.nextVersion());
                        restHelper.updateItem(instrument);
                    } else {
                        instrument.setVersion((short) 0);
                        instrument.setLastModifiedUserId(-1);
                        restHelper.createItem(instrument);
                    }

                    countSent++;
                }
                GuiMain.showInfo("Instrument batch update", "sent count:" + countSent);
            } else {
                // The empty consumer still forces every document to be built, which is what makes
                // a bad row throw here in validate mode.
                iter.forEach(instrument -> { });
                GuiMain.showInfo("Instrument batch update", "all rows valid");
            }
        } catch (Exception e) {
            GuiMain.showError("problem parsing instrument data", e);
        }

    }

    // @formatter:on
    private MutableInstrument selectedInstrument;
    /**
     * Fetched in start from the data cache; used for the export's row lookup and the batch send's
     * id lookup and next version.
     */
    private StreamingRefInstrumentTableModel refDataInstrumentModel;
    private JButton buttonExportToYaml;
    private JButton buttonNewInstrument;
    /**
     * Enabled only for the admin role in start, so users without it can validate a batch but
     * cannot send one.
     */
    private JButton buttonSend;
    private JButton buttonUpdateInstrument;
    private JButton buttonValidate;
    /**
     * Holds enum names as strings, not InstrumentType values, so selection and reading both go
     * through name and valueOf.
     */
    private JComboBox<String> comboBoxInstrumentType;
    /**
     * The filtered table panel, whose inner JTable is read by the export and whose column state is
     * saved and loaded through the tool panel properties.
     */
    private FilteredTablePanel instrumentTable;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JScrollPane jScrollPane1;
    private JTabbedPane jTabbedPane1;
    /**
     * Edits the instrument's lot size; it must hold a number, checked by validateAllInputFields
     * before any create or update.
     */
    private JTextField textFieldCfdQtyMultiplier;
    private JTextField textFieldInstrumentName;
    /**
     * Holds the pasted batch YAML that both the validate and send buttons read; it is trimmed
     * before parsing.
     */
    private JTextPane textPaneBatchUpdate;
}

/*
 * Swing tool panel for browsing, creating and updating symbol reference data, with an "edit" tab
 * built around a filtered symbol table and a "batch" tab that accepts multi-document YAML. start
 * pulls the symbol, exchange and instrument models from the data cache and binds the symbol table
 * through setupCRUDBinding. It also attaches listeners that rebuild the exchange and contra
 * drop-downs whenever those models change; stop detaches them again. Selecting a row fills the
 * form through selectedItem, and each edit of the legs text area re-parses its lines into
 * legCollection, which the new and update buttons copy into the symbol. Every single-symbol write
 * passes validateAllInputFields first and then goes through restHelper.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.cache.ColumnDictionary;
import com.norvolor.guiswing.cache.StreamingRefDataTableModel;
import com.norvolor.guiswing.cache.StreamingRefInstrumentTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.MutableExchange;
import com.norvolor.guiswing.events.MutableInstrument;
import com.norvolor.guiswing.events.MutableSymbol;
import com.norvolor.guiswing.events.MutableSymbolLeg;
import com.norvolor.guiswing.service.ToolPanelServices;
import com.norvolor.guiswing.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * Panel class that keeps all the symbol form's widgets, the two drop-down models and the parsed
 * legs as instance state. The reference-data models stay null until start runs, so the panel must
 * be started before any code that reads them is reached.
 */
@SuppressWarnings("CyclicClassDependency")
public class RefDataSymbolPanel extends AbstractToolPanel {
  /**
   * Symbol most recently passed to selectedItem, or null when no row is selected.
   * processInputLegString reads it to decide whether the update button may be enabled.
   */
  private MutableSymbol selectedSymbol;
  /**
   * Resolves a leg's instrument name to an instrument. Until start replaces it, it returns null
   * for every name, so every non-blank leg line counts as invalid.
   */
  private Function<String, MutableInstrument> instrumentLookupByName = name -> null;

  /**
   * Resolves an instrument id to an instrument, used to turn a stored symbol's legs back into
   * "name:multiplier" text. It returns null until start points it at the instrument model.
   */
  private LongFunction<MutableInstrument> instrumentLookupById = id -> null;
  /**
   * Backing model of the exchange combo box. rebuildExchangeDropDown refills it whenever the
   * exchange table model changes.
   */
  private final DefaultComboBoxModel<MutableExchange> exchangeComboModel =
      new DefaultComboBoxModel<>();
  /**
   * Backing model of the contra combo box, refilled from the instrument model by
   * rebuildContraDropDown.
   */
  private final DefaultComboBoxModel<MutableInstrument> contraComboModel =
      new DefaultComboBoxModel<>();
  private StreamingRefDataTableModel<MutableExchange> exchangeModel;
  /**
   * Held in a final field so that stop can remove the same listener instance that start added to
   * the exchange model.
   */
  private final TableModelListener exchangeListener = l -> rebuildExchangeDropDown();
  /**
   * Same role as exchangeListener, but for the instrument model and the contra drop-down.
   */
  private final TableModelListener contraListener = l -> rebuildContraDropDown();

  private StreamingRefInstrumentTableModel instrumentModel;

  /**
   * Legs parsed from the legs text area, filled as a side effect of isValidLegString. The new and
   * update handlers turn this list into the symbol's leg array, so it must reflect the current
   * text when either button is pressed.
   */
  private final List<MutableSymbolLeg> legCollection = new ArrayList<>();
  private StreamingRefDataTableModel<MutableSymbol> refDataSymbolModel;

  /**
   * The constructor only builds the widgets. Models and lookups are wired later in start.
   */
  public RefDataSymbolPanel() {
    initComponents();
  }

  @Override
  public JPanel panel() {
    return this;
  }

  @Override
  public void start(final ToolPanelServices toolPanelServices) {
    LOGGER.debug("starting RefDataSymbolPanel");
    exchangeModel = toolPanelServices.getDataCache().getRefDataExchangeModel();
    instrumentModel = toolPanelServices.getDataCache().getRefDataInstrumentModel();
    instrumentLookupByName = instrumentModel::findByName;
    instrumentLookupById = instrumentModel::lookup;
    SwingHelpers.addChangeListener(
        textAreaLegsInput,
        (l) -> processInputLegString(l));
    // The batch "send" button is enabled according to the "admin" role. The "validate" button is
    // left untouched.
    SwingHelpers.enableOnRole(buttonSend,"admin", toolPanelServices);

    refDataSymbolModel = toolPanelServices.getDataCache().getRefDataSymbolModel();
    // this::selectedItem is handed to the CRUD binding as the callback for the symbol table's
    // selected row.
    setupCRUDBinding(toolPanelServices, refDataSymbolModel,symbolTable,this::selectedItem);
    // Clearing the area and calling processInputLegString directly resets the output area and the
    // new/update buttons. An empty input leaves legCollection empty and both buttons disabled.
    textAreaLegsInput.setText("");
    processInputLegString("");

    // The expiry column gets a fixed width of 60, and the exchange and contra id columns 85,
    // before the two id columns are hidden. Saved table state is loaded last, so it is applied
    // after these defaults.
    SwingHelpers.setFixedColumnWidth(
        symbolTable.getTable(), 60, ColumnDictionary.expiry);
    SwingHelpers.setFixedColumnWidth(
        symbolTable.getTable(), 85, ColumnDictionary.exchangeId,ColumnDictionary.contraId);
    symbolTable.hideColumns(ColumnDictionary.contraId,ColumnDictionary.exchangeId);

    symbolTable.loadState(toolPanelServices::readProperty);
    rebuildExchangeDropDown();
    rebuildContraDropDown();
    exchangeModel.addTableModelListener(exchangeListener);
    instrumentModel.addTableModelListener(contraListener);
  }

  @Override
  public void stop(final ToolPanelServices toolPanelServices) {
    LOGGER.debug("stopping RefDataInstrumentPanel");
    symbolTable.setModel(new DefaultTableModel());
    toolPanelServices.getDataCache().getRefDataExchangeModel().removeTableModelListener(exchangeListener);
    toolPanelServices.getDataCache().getRefDataInstrumentModel().removeTableModelListener(contraListener);
  }
  @Override
  public void saveState(final ToolPanelServices toolPanelServices) {
    symbolTable.saveState(toolPanelServices::writeProperty);
  }

  /**
   * Runs the leg check twice, and the order matters. The first pass builds the per-line echo text
   * and also adds legs. Clearing legCollection next throws those away. The second pass then
   * re-adds each leg once. That second pass stops at the first invalid line, because findAny
   * short-circuits. For "ABC\nBAD\nXYZ" only ABC's leg is added, and both buttons are disabled.
   */
  private void processInputLegString(final String legs) {
    textAreaLegsParsedOutput.setText(
        legs.lines()
            .map(this::convertValidationOutput)
            .collect(Collectors.joining("\n")));
    legCollection.clear();
    // Blank input short-circuits the && before the second pass runs. legCollection therefore stays
    // empty and the new button is disabled. Blank lines inside otherwise valid input pass without
    // adding a leg.
    final boolean validLegString =
        !(legs.isBlank())
            && legs.lines().filter(s -> !isValidLegString(s)).findAny().isEmpty();
    // Update also needs a selected symbol. New only needs a valid leg list.
    buttonUpdateSymbol.setEnabled(
        selectedSymbol != null
            && validLegString);
    buttonNewSymbol.setEnabled(validLegString);
  }

  /**
   * Valid lines are echoed unchanged, and invalid ones are prefixed. For example, "XYZ:abc" shows
   * as "BAD INPUT:XYZ:abc".
   */
  private String convertValidationOutput(final String input) {
    return isValidLegString(input) ? input : "BAD INPUT:" + input;
  }

  // a leg is "instrumentName" or "instrumentName:multiplier"; valid legs are added to legCollection
  private boolean isValidLegString(final String legString) {
    // Blank lines are accepted and add nothing, so empty lines between legs do not invalidate the
    // input.
    if (legString.isBlank()) {
      return true;
    }
    // Traces: "ABC" splits to one element with no colon, so it becomes a leg with multiplier 1.
    // "ABC:" also splits to one element, because String.split drops trailing empty strings. It
    // fails the contains(":") test, then fails the two-element test, so it is rejected. "ABC:2:3"
    // has three elements and is rejected. An unknown name is rejected because the lookup returns
    // null.
    final String[] elements = legString.split(":");
    final MutableInstrument instrument = instrumentLookupByName.apply(elements[0]);
    if (elements.length == 1 && instrument != null && !legString.contains(":")) {
      legCollection.add(new MutableSymbolLeg(instrument.getId(), (byte) 1));
      return true;
    }
    // Removing minus signs lets negative multipliers such as "ABC:-3" pass the digits-only test. A
    // lone "-" becomes empty, which StringUtils.isNumeric reports as non-numeric.
    if (elements.length == 2
        && instrument != null
        && StringUtils.isNumeric(elements[1].replace("-", ""))) {
      // The multiplier is a byte: a value outside -128..127, such as "ABC:300", or a misplaced
      // minus, such as "ABC:1-2", does not parse and is rejected.
      try {
        legCollection.add(new MutableSymbolLeg(instrument.getId(), Byte.parseByte(elements[1])));
      } catch (NumberFormatException e) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Fills or clears the form for the selected symbol. selectedSymbol is assigned first because
   * processInputLegString, reached when the legs text changes, reads it to enable the update
   * button.
   */
  private void selectedItem(final MutableSymbol mutableSymbol) {
    selectedSymbol = mutableSymbol;
    // No selection: the update button is disabled and relabelled "--", and every field is emptied.
    if (mutableSymbol == null) {
      buttonUpdateSymbol.setEnabled(false);
      buttonUpdateSymbol.setText("--");
      textFieldContraID.setText("");
      textFieldExchangeID.setText("");
      textFieldExchangeSymbol.setText("");
      textFieldExpiry.setText("");
      textFieldSettlementDate.setText("");
      textFieldPriceTickSize.setText("");
      textFieldQtyStepSize.setText("");
      textFieldQtyMinSize.setText("");
      textFieldQtyMaxSize.setText("");
      textFieldName.setText("");
      textAreaLegsInput.setText("");
      textAreaLegsParsedOutput.setText("");
      // Index 0 is chosen only when the model has entries. If this changes the selection, the item
      // listener writes that entry's id into the ID field that was just cleared.
      if ( comboBoxExchange.getItemCount() > 0) {
        comboBoxExchange.setSelectedIndex(0);
      }
      if ( comboBoxContra.getItemCount() > 0) {
        comboBoxContra.setSelectedIndex(0);
      }
    } else {
      // The button label carries the id of the symbol an update will target.
      buttonUpdateSymbol.setText("update id:" + mutableSymbol.getId());
      textFieldContraID.setText("" + mutableSymbol.getContraId());
      textFieldExchangeID.setText("" + mutableSymbol.getExchangeId());
      textFieldExchangeSymbol.setText(mutableSymbol.getExchangeSymbol());
      textFieldExpiry.setText("" + mutableSymbol.getExpiry());
      textFieldSettlementDate.setText(""+ mutableSymbol.getSettlementDate());
      textFieldPriceTickSize.setText(mutableSymbol.getPriceTickSize());
      textFieldQtyStepSize.setText(mutableSymbol.getQtyStepSize());
      textFieldQtyMinSize.setText(mutableSymbol.getQtyMinSize());
      textFieldQtyMaxSize.setText(mutableSymbol.getQtyMaxSize());
      textFieldName.setText(mutableSymbol.getName());
      // Each stored leg is written back as "name:multiplier", always with an explicit multiplier.
      // That is the two-part form isValidLegString accepts, so a loaded symbol's legs re-parse
      // into legCollection.
      textAreaLegsInput.setText(
          Arrays.stream(mutableSymbol.getLegs())
              .map(
                  m ->
                      instrumentLookupById.apply(m.getInstrumentId()).getName()
                          + ":"
                          + m.getMultiplier())
              .collect(Collectors.joining("\n")));
      // Setting the combo selections fires their item listeners, which rewrite the exchange and
      // contra ID fields from the chosen entries.
      comboBoxExchange.setSelectedItem(exchangeModel.lookup(mutableSymbol.getExchangeId()));
      comboBoxContra.setSelectedItem(instrumentModel.lookup(mutableSymbol.getContraId()));
    }
  }

  /**
   * Rebuilds the exchange combo sorted by name while keeping the current choice. For example, rows
   * named "Z", "A" and "M" appear as A, M, Z.
   */
  private void rebuildExchangeDropDown() {
    final List<MutableExchange> sortedList = new ArrayList<>();
    for (int i = 0; i < exchangeModel.getRowCount(); i++) {
      sortedList.add(exchangeModel.get(i));
    }
    // The selection must be read before removeAllElements, which clears it.
    MutableExchange selectedItem = (MutableExchange) exchangeComboModel.getSelectedItem();
    exchangeComboModel.removeAllElements();
    sortedList.sort(Comparator.comparing(MutableExchange::getName));
    sortedList.forEach(exchangeComboModel::addElement);
    // With no earlier choice, the first sorted entry is selected. On an empty model
    // getElementAt(0) gives null, so nothing is selected.
    if ( selectedItem == null) {
      exchangeComboModel.setSelectedItem(exchangeComboModel.getElementAt(0));
    } else {
      // The earlier choice is re-resolved by id, so the combo holds the object now in the exchange
      // model rather than the instance it held before the rebuild.
      selectedItem = exchangeModel.lookup(selectedItem.getId());
      exchangeComboModel.setSelectedItem(selectedItem);
    }
  }

  /**
   * Same rebuild as rebuildExchangeDropDown, applied to the instrument model and the contra combo.
   * It sorts by instrument name and keeps the current choice by id.
   */
  private void rebuildContraDropDown() {
    final List<MutableInstrument> sortedList = new ArrayList<>();
    for (int i = 0; i < instrumentModel.getRowCount(); i++) {
      sortedList.add(instrumentModel.get(i));
    }
    MutableInstrument selectedItem = (MutableInstrument) contraComboModel.getSelectedItem();
    contraComboModel.removeAllElements();
    sortedList.sort(Comparator.comparing(MutableInstrument::getName));
    sortedList.forEach(contraComboModel::addElement);
    if ( selectedItem == null) {
      contraComboModel.setSelectedItem(contraComboModel.getElementAt(0));
    } else {
      selectedItem  = instrumentModel.lookup(selectedItem.getId());
      contraComboModel.setSelectedItem(selectedItem);
    }
  }

  /**
   * Runs three checks in order and stops at the first failing group, showing one error dialog. The
   * checks are: all fields non-empty; the two ids, expiry and settlement date digits only; the
   * four size fields any number. The handlers' Long.parseLong calls rely on the digits-only step
   * having passed.
   */
  private boolean validateAllInputFields() {
    if (!SwingHelpers.validTextFields(
        textFieldContraID,
        textFieldExchangeID,
        textFieldExchangeSymbol,
        textFieldExpiry,
        textFieldSettlementDate,
        textFieldName,
        textFieldPriceTickSize,
        textFieldQtyStepSize,
        textFieldQtyMinSize,
        textFieldQtyMaxSize
        )) {
      GuiMain.showError(this, "Missing field data", "please complete all fields");
      return false;
    }
    if (!SwingHelpers.validTextFieldsIsDigitsOnly(
        textFieldContraID,
        textFieldExchangeID,
        textFieldExpiry,
        textFieldSettlementDate
        )) {
      GuiMain.showError(this, "Bad field data", "integer only data required");
      return false;
    }
    if (!SwingHelpers.validTextFieldsIsAnyNumber(
        textFieldPriceTickSize,
        textFieldQtyStepSize,
        textFieldQtyMinSize,
        textFieldQtyMaxSize)) {
      GuiMain.showError(this, "Bad number values", "please provide valid decimal values");
      return false;
    }

    return true;
  }

  /**
   * Generated layout code. It builds an "edit" tab (symbol table, form fields, legs input and
   * validator output, action buttons) and a "batch" tab (YAML text pane with validate and send
   * buttons), and connects each button and combo to its handler method.
   */
  @SuppressWarnings({"unchecked", "PMD.ExcessiveMethodLength"})
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    jTabbedPane1 = new JTabbedPane();
    editPanel = new JPanel();
    jLabel2 = new JLabel();
    textFieldName = new JTextField();
    jLabel3 = new JLabel();
    buttonUpdateSymbol = new JButton();
    buttonNewSymbol = new JButton();
    jLabel4 = new JLabel();
    jLabel5 = new JLabel();
    jLabel6 = new JLabel();
    textFieldExchangeSymbol = new JTextField();
    textFieldExchangeID = new JTextField();
    textFieldContraID = new JTextField();
    textFieldExpiry = new JTextField();
    jLabel1 = new JLabel();
    jScrollPane2 = new JScrollPane();
    textAreaLegsParsedOutput = new JTextArea();
    jLabel7 = new JLabel();
    jScrollPane3 = new JScrollPane();
    textAreaLegsInput = new JTextArea();
    symbolTable = new FilteredTablePanel();
    comboBoxExchange = new JComboBox<MutableExchange>();
    jLabel9 = new JLabel();
    comboBoxContra = new JComboBox<MutableInstrument>();
    jLabel10 = new JLabel();
    buttonExportToYaml = new JButton();
    jLabel13 = new JLabel();
    textFieldPriceTickSize = new JTextField();
    jLabel12 = new JLabel();
    textFieldSettlementDate = new JTextField();
    jLabel14 = new JLabel();
    textFieldQtyStepSize = new JTextField();
    jLabel15 = new JLabel();
    textFieldQtyMinSize = new JTextField();
    jLabel16 = new JLabel();
    textFieldQtyMaxSize = new JTextField();
    jPanel2 = new JPanel();
    jPanel3 = new JPanel();
    jScrollPane1 = new JScrollPane();
    textPaneBatchUpdate = new JTextPane();
    jLabel11 = new JLabel();
    jPanel4 = new JPanel();
    buttonValidate = new JButton();
    buttonSend = new JButton();

    jLabel2.setText("name");

    jLabel3.setText("exchange symbol");

    buttonUpdateSymbol.setText("update");
    buttonUpdateSymbol.setEnabled(false);
    buttonUpdateSymbol.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        buttonUpdateSymbolActionPerformed(evt);
      }
    });

    buttonNewSymbol.setText("new symbol");
    buttonNewSymbol.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        buttonNewSymbolActionPerformed(evt);
      }
    });

    jLabel4.setText("exchange");

    jLabel5.setText("contra ID");

    jLabel6.setText("expiry");

    jLabel1.setText("legs");

    textAreaLegsParsedOutput.setEditable(false);
    textAreaLegsParsedOutput.setColumns(20);
    textAreaLegsParsedOutput.setRows(5);
    jScrollPane2.setViewportView(textAreaLegsParsedOutput);

    jLabel7.setText("leg validator");

    textAreaLegsInput.setColumns(20);
    textAreaLegsInput.setRows(5);
    jScrollPane3.setViewportView(textAreaLegsInput);


    // The combo uses the panel's own model, so rebuildExchangeDropDown's changes show up in it
    // directly.
    comboBoxExchange.setModel(exchangeComboModel);
    comboBoxExchange.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        comboBoxExchangeItemStateChanged(evt);
      }
    });

    jLabel9.setText("ID");

    // Bound to contraComboModel, which rebuildContraDropDown refills.
    comboBoxContra.setModel(contraComboModel);
    comboBoxContra.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        comboBoxContraItemStateChanged(evt);
      }
    });

    jLabel10.setText("ID");

    buttonExportToYaml.setText("export to yaml");
    buttonExportToYaml.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        buttonExportToYamlActionPerformed(evt);
      }
    });

    jLabel13.setText("price tick size");

    jLabel12.setText("settlement date");

    jLabel14.setText("qty step size");

    jLabel15.setText("qty min size");

    jLabel16.setText("qty max size");

    GroupLayout editPanelLayout = new GroupLayout(editPanel);
    editPanel.setLayout(editPanelLayout);
    editPanelLayout.setHorizontalGroup(
      editPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(editPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(symbolTable, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addGroup(GroupLayout.Alignment.TRAILING, editPanelLayout.createSequentialGroup()
            .addComponent(buttonExportToYaml)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(buttonUpdateSymbol, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(buttonNewSymbol, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE))
          .addGroup(editPanelLayout.createSequentialGroup()
            .addGap(12, 12, 12)
            .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addGroup(editPanelLayout.createSequentialGroup()
                .addComponent(jLabel13, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(textFieldPriceTickSize, GroupLayout.PREFERRED_SIZE, 226, GroupLayout.PREFERRED_SIZE))
              .addGroup(editPanelLayout.createSequentialGroup()
                .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                  .addGroup(editPanelLayout.createSequentialGroup()
                    .addComponent(jLabel15, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(textFieldQtyMinSize))
                  .addGroup(editPanelLayout.createSequentialGroup()
                    .addComponent(jLabel14, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(textFieldQtyStepSize))
                  .addGroup(editPanelLayout.createSequentialGroup()
                    .addComponent(jLabel12, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(textFieldSettlementDate))
                  .addGroup(GroupLayout.Alignment.LEADING, editPanelLayout.createSequentialGroup()
                    .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                      .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                      .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                      .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                      .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                      .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                      .addComponent(textFieldExpiry, GroupLayout.Alignment.LEADING)
                      .addComponent(textFieldExchangeSymbol, GroupLayout.Alignment.LEADING)
                      .addComponent(textFieldName, GroupLayout.Alignment.LEADING)
                      .addGroup(editPanelLayout.createSequentialGroup()
                        .addComponent(comboBoxExchange, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel9)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(textFieldExchangeID, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE))
                      .addGroup(editPanelLayout.createSequentialGroup()
                        .addComponent(comboBoxContra, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel10)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(textFieldContraID, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE))))
                  .addGroup(editPanelLayout.createSequentialGroup()
                    .addComponent(jLabel16, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(textFieldQtyMaxSize)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel1)))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(jLabel7)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE)))
        .addContainerGap())
    );
    // Gives the export, new and update buttons one shared width.
    editPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {buttonExportToYaml, buttonNewSymbol, buttonUpdateSymbol});

    editPanelLayout.setVerticalGroup(
      editPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(editPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(symbolTable, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
          .addGroup(editPanelLayout.createSequentialGroup()
            .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(jLabel1)
              .addComponent(jLabel7))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jLabel13))
          .addComponent(jScrollPane3)
          .addComponent(jScrollPane2)
          .addGroup(editPanelLayout.createSequentialGroup()
            .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(jLabel2)
              .addComponent(textFieldName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(jLabel3)
              .addComponent(textFieldExchangeSymbol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(textFieldExchangeID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
              .addComponent(jLabel4)
              .addComponent(comboBoxExchange, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
              .addComponent(jLabel9))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(textFieldContraID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
              .addComponent(jLabel5)
              .addComponent(comboBoxContra, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
              .addComponent(jLabel10))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(textFieldExpiry, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
              .addComponent(jLabel6))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(jLabel12)
              .addComponent(textFieldSettlementDate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(jLabel14)
              .addComponent(textFieldQtyStepSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(jLabel15)
              .addComponent(textFieldQtyMinSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(jLabel16)
              .addComponent(textFieldQtyMaxSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGap(3, 3, 3)
            .addComponent(textFieldPriceTickSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(editPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(buttonUpdateSymbol)
          .addComponent(buttonNewSymbol)
          .addComponent(buttonExportToYaml))
        .addContainerGap())
    );

    // The edit form becomes the first tab.
    jTabbedPane1.addTab("edit", editPanel);

    jPanel2.setLayout(new BorderLayout());

    jScrollPane1.setViewportView(textPaneBatchUpdate);

    jLabel11.setText("add batch yaml to update the symbol reference data");

    GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
    jPanel3.setLayout(jPanel3Layout);
    jPanel3Layout.setHorizontalGroup(
      jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel3Layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(jScrollPane1)
          .addComponent(jLabel11, GroupLayout.DEFAULT_SIZE, 1033, Short.MAX_VALUE))
        .addContainerGap())
    );
    jPanel3Layout.setVerticalGroup(
      jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel3Layout.createSequentialGroup()
        .addComponent(jLabel11, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 471, Short.MAX_VALUE)
        .addContainerGap())
    );

    jPanel2.add(jPanel3, BorderLayout.CENTER);

    buttonValidate.setText("validate");
    buttonValidate.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        buttonValidateActionPerformed(evt);
      }
    });

    buttonSend.setText("send");
    buttonSend.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        buttonSendActionPerformed(evt);
      }
    });

    GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
    jPanel4.setLayout(jPanel4Layout);
    jPanel4Layout.setHorizontalGroup(
      jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel4Layout.createSequentialGroup()
        .addComponent(buttonValidate)
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addComponent(buttonSend)
        .addGap(0, 885, Short.MAX_VALUE))
    );
    jPanel4Layout.setVerticalGroup(
      jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(buttonValidate)
          .addComponent(buttonSend))
        .addContainerGap())
    );

    jPanel2.add(jPanel4, BorderLayout.SOUTH);

    // The batch YAML pane becomes the second tab, with validate and send in a strip along its
    // bottom edge.
    jTabbedPane1.addTab("batch", jPanel2);

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(jTabbedPane1, GroupLayout.Alignment.TRAILING)
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(jTabbedPane1, GroupLayout.Alignment.TRAILING)
    );
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Builds a new symbol from the form, using the legs already parsed into legCollection. The
   * button is only enabled while the legs text is valid.
   */
  private void buttonNewSymbolActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_buttonNewSymbolActionPerformed
    if (!validateAllInputFields()) {
      return;
    }
    // Arguments are positional, so their order must match the MutableSymbol constructor. The
    // timestamp is wall-clock milliseconds scaled to nanoseconds, keeping millisecond precision.
    // For example, 1,500 ms becomes 1,500,000,000 ns.
    final MutableSymbol newSymbol =
        new MutableSymbol(
            nextIdSupplier.get(),
           -1L,
            (short) 0,
            TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()),
            Long.parseLong(textFieldContraID.getText()),
            textFieldName.getText(),
            Long.parseLong(textFieldExchangeID.getText()),
            textFieldExchangeSymbol.getText(),
            Long.parseLong(textFieldExpiry.getText()),
            Long.parseLong(textFieldSettlementDate.getText()),
            textFieldPriceTickSize.getText(),
            textFieldQtyStepSize.getText(),
            textFieldQtyMinSize.getText(),
            textFieldQtyMaxSize.getText(),
            legCollection.toArray(new MutableSymbolLeg[0]));
    restHelper.createItem(newSymbol);
  } //GEN-LAST:event_buttonNewSymbolActionPerformed

  /**
   * Copies the selected symbol and overwrites only the form-backed fields and legs. Fields not set
   * here, such as the id, come from the copy.
   */
  private void buttonUpdateSymbolActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_buttonUpdateSymbolActionPerformed
    if (!validateAllInputFields()) {
      return;
    }
    final MutableSymbol updatedSymbol = new MutableSymbol(selectedSymbol);
    updatedSymbol.setContraId(Long.parseLong(textFieldContraID.getText()));
    updatedSymbol.setName(textFieldName.getText());
    updatedSymbol.setExchangeSymbol(textFieldExchangeSymbol.getText());
    updatedSymbol.setExchangeId(Long.parseLong(textFieldExchangeID.getText()));
    updatedSymbol.setExpiry(Long.parseLong(textFieldExpiry.getText()));
    updatedSymbol.setSettlementDate(Long.parseLong(textFieldSettlementDate.getText()));
    updatedSymbol.setPriceTickSize(textFieldPriceTickSize.getText());
    updatedSymbol.setQtyStepSize(textFieldQtyStepSize.getText());
    updatedSymbol.setQtyMinSize(textFieldQtyMinSize.getText());
    updatedSymbol.setQtyMaxSize(textFieldQtyMaxSize.getText());
    updatedSymbol.setLegs(legCollection.toArray(new MutableSymbolLeg[0]));
    restHelper.updateItem(updatedSymbol);
  } //GEN-LAST:event_buttonUpdateSymbolActionPerformed

  /**
   * Copies the chosen exchange's id into the ID text field, which is what validation and the
   * handlers actually read. Null is skipped, as happens when the model is emptied during a
   * rebuild.
   */
  private void comboBoxExchangeItemStateChanged(final ItemEvent evt) {//GEN-FIRST:event_comboBoxExchangeItemStateChanged
    final MutableExchange exchange = (MutableExchange) comboBoxExchange.getSelectedItem();
    if ( exchange != null) {
      textFieldExchangeID.setText("" + exchange.getId());
    }
  } //GEN-LAST:event_comboBoxExchangeItemStateChanged

  /**
   * Mirrors the exchange handler for the contra drop-down and its ID field.
   */
  private void comboBoxContraItemStateChanged(final ItemEvent evt) {//GEN-FIRST:event_comboBoxContraItemStateChanged
    final MutableInstrument contra = (MutableInstrument) comboBoxContra.getSelectedItem();
    if ( contra != null) {
      textFieldContraID.setText("" + contra.getId());
    }
  } //GEN-LAST:event_comboBoxContraItemStateChanged

  /**
   * Parses the batch text without sending anything.
   */
  private void buttonValidateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonValidateActionPerformed
    validateBatchUpdate(textPaneBatchUpdate.getText(), false);
  } //GEN-LAST:event_buttonValidateActionPerformed

  /**
   * Parses the batch text and sends each symbol.
   */
  private void buttonSendActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonSendActionPerformed
    validateBatchUpdate(textPaneBatchUpdate.getText(), true);
  } //GEN-LAST:event_buttonSendActionPerformed

  /**
   * Exports the rows visible in the table in their displayed order. Each view index is converted
   * to a model index, so the current filter and sort decide which symbols are written.
   */
  private void buttonExportToYamlActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_buttonExportToYamlActionPerformed
    final JTable table = symbolTable.getTable();
    final List<MutableSymbol> list = new ArrayList<>();
    for (int  i = 0; i < table.getRowCount(); i ++) {
      final int modelIndex = table.convertRowIndexToModel(i);
      list.add(refDataSymbolModel.get(modelIndex));
    }
    // The YAML is placed on the clipboard, and the dialog reports how many rows were copied.
    SwingHelpers.writeToClipboard(Utils.dumpToYaml(list,MutableSymbol.class),null);
    GuiMain.showInfo(this,"Export instrument", list.size() + " instruments copied to clipboard");
  } //GEN-LAST:event_buttonExportToYamlActionPerformed

  @SuppressWarnings("unchecked")
  private void validateBatchUpdate(String batchString, boolean sendToServer) {
    // countSent is a short, so a batch of more than 32,767 documents wraps the reported count to a
    // negative number.
    short countSent = 0;
    try {
      // Binding the constructor to MutableSymbol makes each document load as that type.
      // Surrounding whitespace is trimmed from the text before loading.
      final Yaml yaml = new Yaml(new Constructor(MutableSymbol.class, new LoaderOptions()));
      final Iterable<MutableSymbol> iter = (Iterable) yaml.loadAll(batchString.trim());
      if ( sendToServer) {
        for (MutableSymbol symbol : iter) {
          // The version comes from the cached copy rather than from the YAML, so an update carries
          // the next version whatever value the document held.
          MutableSymbol lookup = refDataSymbolModel.lookup(symbol.getId());
          if (lookup != null) {
            symbol.setVersion(lookup.nextVersion());
            restHelper.updateItem(symbol);
          } else {
            symbol.setVersion((short) 0);
            symbol.setLastModifiedUserId(-1L);
            restHelper.createItem(symbol);
          }
          countSent++;
        }
        GuiMain.showInfo("Symbol batch update", "sent count:" + countSent);
      } else {
        // loadAll is lazy, so each document is built, and so checked, only when iterated.
        iter.forEach(symbol -> { });
        GuiMain.showInfo("Symbol batch update","all rows valid");
      }
    } catch (Exception e) {
      GuiMain.showError("problem parsing symbol data", e);
    }
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton buttonExportToYaml;
  private JButton buttonNewSymbol;
  private JButton buttonSend;
  private JButton buttonUpdateSymbol;
  private JButton buttonValidate;
  private JComboBox<MutableInstrument> comboBoxContra;
  private JComboBox<MutableExchange> comboBoxExchange;
  private JPanel editPanel;
  private FilteredTablePanel symbolTable;
  private JLabel jLabel1;
  private JLabel jLabel10;
  private JLabel jLabel11;
  private JLabel jLabel12;
  private JLabel jLabel13;
  private JLabel jLabel14;
  private JLabel jLabel15;
  private JLabel jLabel16;
  private JLabel jLabel2;
  private JLabel jLabel3;
  private JLabel jLabel4;
  private JLabel jLabel5;
  private JLabel jLabel6;
  private JLabel jLabel7;
  private JLabel jLabel9;
  private JPanel jPanel2;
  private JPanel jPanel3;
  private JPanel jPanel4;
  private JScrollPane jScrollPane1;
  private JScrollPane jScrollPane2;
  private JScrollPane jScrollPane3;
  private JTabbedPane jTabbedPane1;
  private JTextArea textAreaLegsInput;
  private JTextArea textAreaLegsParsedOutput;
  private JTextField textFieldContraID;
  private JTextField textFieldExchangeID;
  private JTextField textFieldExchangeSymbol;
  private JTextField textFieldExpiry;
  private JTextField textFieldName;
  private JTextField textFieldPriceTickSize;
  private JTextField textFieldQtyMaxSize;
  private JTextField textFieldQtyMinSize;
  private JTextField textFieldQtyStepSize;
  private JTextField textFieldSettlementDate;
  private JTextPane textPaneBatchUpdate;
  // End of variables declaration//GEN-END:variables
}

/*
 * A Swing panel for viewing, creating and updating client-symbol records. It shows a table of
 * records above a form with three drop-downs (client, venue, symbol), two spread fields and four
 * override rows, each a checkbox with a text field. Choosing a table row calls selectedItem, which
 * fills the form; the buttons read the form back into a record for restHelper. Listeners on four
 * cache models call refresh, which rebuilds the drop-downs once all four are loaded. The symbol
 * list holds only symbols of the chosen venue. start must run before any data method, because
 * dataCache is set there, and stop removes what start added.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.IIdentifiable;
import com.norvolor.guiswing.events.MutableClient;
import com.norvolor.guiswing.events.MutableClientSymbol;
import com.norvolor.guiswing.events.MutableExchange;
import com.norvolor.guiswing.events.MutableSymbol;
import com.norvolor.guiswing.service.StreamingCache;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * LOGGER, restHelper, nextIdSupplier and setupCRUDBinding are not declared here and so come from
 * AbstractToolPanel.
 */
public class RefDataClientSymbolPanel extends AbstractToolPanel {
  /**
   * Text stored in an override field that has no override; every comparison with it ignores case,
   * so "nan" counts as no override too.
   */
  private static final String NaN = "NaN";
  /**
   * Null until start assigns it; refresh, selectedItem and the drop-down rebuilds all dereference
   * it, so none of them may run before start.
   */
  private StreamingCache dataCache;
  /**
   * The record chosen in the table, or null when none is; the update button copies it, and
   * refreshOverride reads its stored overrides.
   */
  private MutableClientSymbol selectedClientSymbol;

  /**
   * The combos keep these model objects for their whole life; each rebuild empties them and
   * refills them in place instead of swapping in new models.
   */
  private final DefaultComboBoxModel<MutableClient> clientComboModel = new DefaultComboBoxModel<>();
  private final DefaultComboBoxModel<MutableExchange> exchangeComboModel =
      new DefaultComboBoxModel<>();

  private final DefaultComboBoxModel<MutableSymbol> symbolComboModel = new DefaultComboBoxModel<>();
  /**
   * One listener instance is shared so that stop can remove the very object start added to each
   * model; a fresh lambda there would not match and would stay attached.
   */
  private final TableModelListener refreshListener = t -> refresh();

  /**
   * Builds the widgets only; the drop-downs and table stay empty until start supplies the cache.
   */
  public RefDataClientSymbolPanel() {
    initComponents();
  }

  @Override
  public JPanel panel() {
    return this;
  }

  @Override
  public void start(ToolPanelServices toolPanelServices) {
    LOGGER.debug("starting RefDataClientSymbolPanel");
    // Must be set first: setupCRUDBinding, the listeners and refresh below all reach the cache
    // through this field.
    this.dataCache = toolPanelServices.getDataCache();

    // selectedItem is passed as the callback, so it receives the record chosen in the table, or
    // null when there is none.
    setupCRUDBinding(
        toolPanelServices,
        dataCache.getRefDataClientSymbolModel(),
        clientSymbolTable,
        this::selectedItem);

    // Any change in any of the four reference models rebuilds every drop-down. refresh chooses
    // the same client, venue and symbol again, so an edit in progress keeps its choice.
    dataCache.getRefDataSymbolModel().addTableModelListener(refreshListener);
    dataCache.getRefDataExchangeModel().addTableModelListener(refreshListener);
    dataCache.getRefDataClientModel().addTableModelListener(refreshListener);
    dataCache.getRefDataClientSymbolModel().addTableModelListener(refreshListener);

    // Restores the saved table state through readProperty before the first refresh; saveState
    // writes the same state back through writeProperty.
    clientSymbolTable.loadState(toolPanelServices::readProperty);
    // If any of the four models is still loading, this call does nothing, and a later change event
    // from a model calls refresh again.
    refresh();
  }

  /**
   * Rebuilds all three drop-downs from the cache while keeping the user's current choices where
   * they still exist.
   */
  private void refresh() {
    // Until all four models are loaded, the drop-downs keep their previous contents rather than
    // being built from partial data.
    if (!areCachesLoaded()) {
      return;
    }

    // The choices are read before the rebuilds, which move each combo to its first entry.
    final Object client = comboBoxClientName.getSelectedItem();
    final Object venue = comboBoxVenue.getSelectedItem();
    final Object symbol = comboBoxSymbol.getSelectedItem();
    // Client and venue are rebuilt before the symbols, because rebuildSymbolDropDown filters by
    // whatever the venue combo then holds.
    rebuildClientDropDown();
    rebuildExchangeDropDown();
    rebuildSymbolDropDown();
    // Choosing the venue again rebuilds the symbol list for it before the symbol is chosen.
    reselect(comboBoxClientName, client);
    reselect(comboBoxVenue, venue);
    reselect(comboBoxSymbol, symbol);
  }

  /** Chooses the entry with the id of the one chosen before; when that is gone, the choice stays. */
  private static void reselect(JComboBox<? extends IIdentifiable> comboBox, Object before) {
    // The null check sits in the loop condition, so a combo that had nothing chosen is left at the
    // first entry set by the rebuild. Every entry is tested with no break, so if two shared an id
    // the later one would win. Example: before has id 7 and the entries have ids 3, 7 and 9, so
    // index 1 is chosen.
    for (int i = 0; before != null && i < comboBox.getItemCount(); i++) {
      // The cast holds because before was read from the same combo, whose entries are all
      // IIdentifiable.
      if (comboBox.getItemAt(i).getId() == ((IIdentifiable) before).getId()) {
        comboBox.setSelectedIndex(i);
      }
    }
  }

  /**
   * Each of the four must report loaded; the symbol filter and the lookups in selectedItem need
   * all of them at once.
   */
  private boolean areCachesLoaded() {
    return dataCache.getRefDataSymbolModel().isLoaded()
        && dataCache.getRefDataExchangeModel().isLoaded()
        && dataCache.getRefDataClientModel().isLoaded()
        && dataCache.getRefDataClientSymbolModel().isLoaded();
  }

  /**
   * Copies every client row out of the cache model, sorts the copies by name and loads them into
   * the client combo.
   */
  private void rebuildClientDropDown() {
    final List<MutableClient> clients = new ArrayList<>();
    for (int i = 0; i < dataCache.getRefDataClientModel().getRowCount(); i++) {
      clients.add(dataCache.getRefDataClientModel().get(i));
    }
    // Emptying first means a deleted client disappears from the list instead of lingering beside
    // the new rows.
    clientComboModel.removeAllElements();
    // Sorted by name, so clients "beta", "alpha" and "gamma" are listed as alpha, beta, gamma
    // whatever their row order.
    clientComboModel.addAll(
        clients.stream().sorted(Comparator.comparing(MutableClient::getName)).toList());
    // With no clients the combo stays empty and nothing is chosen; otherwise the first name is
    // chosen, for refresh to replace if it can.
    if (comboBoxClientName.getItemCount() > 0) {
      comboBoxClientName.setSelectedIndex(0);
    }
  }

  /**
   * The same copy, sort and select-first steps as for clients, applied to the venue rows.
   */
  private void rebuildExchangeDropDown() {
    final List<MutableExchange> exchanges = new ArrayList<>();
    for (int i = 0; i < dataCache.getRefDataExchangeModel().getRowCount(); i++) {
      exchanges.add(dataCache.getRefDataExchangeModel().get(i));
    }
    exchangeComboModel.removeAllElements();
    exchangeComboModel.addAll(
        exchanges.stream().sorted(Comparator.comparing(MutableExchange::getName)).toList());
    if (comboBoxVenue.getItemCount() > 0) {
      comboBoxVenue.setSelectedIndex(0);
    }
  }

  /**
   * Fills the symbol combo with only the symbols listed under the chosen venue, sorted by name.
   */
  private void rebuildSymbolDropDown() {
    // Cleared before any check, so with no venues the symbol list is left empty rather than
    // holding an earlier venue's symbols.
    symbolComboModel.removeAllElements();
    // With no venue chosen but venues present, the first venue is taken so that a list can still
    // be built; with no venues at all the method stops here.
    if (comboBoxVenue.getSelectedItem() == null) {
      if (comboBoxVenue.getItemCount() == 0) {
        return;
      }
      comboBoxVenue.setSelectedIndex(0);
    }

    final MutableExchange exchange = (MutableExchange) comboBoxVenue.getSelectedItem();
    final ArrayList<MutableSymbol> symbols = new ArrayList<>();
    for (int i = 0; i < dataCache.getRefDataSymbolModel().getRowCount(); i++) {
      final MutableSymbol symbol = dataCache.getRefDataSymbolModel().get(i);
      // Matches by exchange id. Example: the chosen venue has id 2, so only symbols whose exchange
      // id is 2 are kept.
      if (symbol.getExchangeId() == exchange.getId()) {
        symbols.add(symbol);
      }
    }
    symbolComboModel.addAll(symbols.stream().sorted(Comparator.comparing(MutableSymbol::getName)).toList());
    // The first symbol is chosen when any match; callers that want another one, such as
    // selectedItem, choose it afterwards.
    if (comboBoxSymbol.getItemCount() > 0) {
      comboBoxSymbol.setSelectedIndex(0);
    }
  }

  /**
   * Swapping in an empty model detaches the table from the cache model, and the listeners added in
   * start are removed.
   */
  @Override
  public void stop(ToolPanelServices toolPanelServices) {
    LOGGER.debug("stopping RefDataClientSymbolPanel");
    // The cache model is asked afresh from the services here rather than taken from the dataCache
    // field.
    clientSymbolTable.setModel(new DefaultTableModel());
    final StreamingCache cache = toolPanelServices.getDataCache();
    cache.getRefDataSymbolModel().removeTableModelListener(refreshListener);
    cache.getRefDataExchangeModel().removeTableModelListener(refreshListener);
    cache.getRefDataClientModel().removeTableModelListener(refreshListener);
    cache.getRefDataClientSymbolModel().removeTableModelListener(refreshListener);
  }

  @Override
  public void saveState(ToolPanelServices toolPanelServices) {
    // Stores the table state through writeProperty, so that the loadState call in start can bring
    // it back.
    clientSymbolTable.saveState(toolPanelServices::writeProperty);
  }

  /**
   * Table-selection callback. With null, it resets the form and disables update; otherwise it
   * loads the record's client, venue, symbol, spreads and overrides into the form.
   */
  private void selectedItem(MutableClientSymbol mutableClientSymbol) {
    selectedClientSymbol = mutableClientSymbol;
    if (mutableClientSymbol == null) {
      // Update works on a copy of selectedClientSymbol, so it stays disabled while no record is
      // chosen.
      buttonUpdate.setEnabled(false);
      buttonUpdate.setText("--");

      // Each combo returns to its first entry only when it has entries; an empty combo is left
      // alone.
      if (comboBoxClientName.getItemCount() > 0) {
        comboBoxClientName.setSelectedIndex(0);
      }
      if (comboBoxSymbol.getItemCount() > 0) {
        comboBoxSymbol.setSelectedIndex(0);
      }

      if (comboBoxVenue.getItemCount() > 0) {
        comboBoxVenue.setSelectedIndex(0);
      }
      textFieldSalesSpread.setText("");
      textFieldSalesSpreadBps.setText("");
      // Disabled fields make parseOverride give NaN for all four overrides if a new record is
      // created from this cleared form.
      textFieldPriceTickSizeOverride.setEnabled(false);
      textFieldQtyStepSizeOverride.setEnabled(false);
      textFieldQtyMinSizeOverride.setEnabled(false);
      textFieldQtyMaxSizeOverride.setEnabled(false);

      // Unticked boxes match the disabled fields, so ticking one later runs refreshOverride from a
      // consistent start.
      checkboxPriceTickSize.setSelected(false);
      checkboxQtyStepSize.setSelected(false);
      checkboxQtyMinSize.setSelected(false);
      checkboxQtyMaxSize.setSelected(false);

      textFieldPriceTickSizeOverride.setText("");
      textFieldQtyStepSizeOverride.setText("");
      textFieldQtyMinSizeOverride.setText("");
      textFieldQtyMaxSizeOverride.setText("");
      return;
    }

    // Client and symbol are found by the ids in the record. The venue is found through the
    // symbol's exchange id, because the record holds no venue of its own.
    final MutableClient client =
        dataCache.getRefDataClientModel().lookup(mutableClientSymbol.getClientId());
    final MutableSymbol symbol =
        dataCache.getRefDataSymbolModel().lookup(mutableClientSymbol.getSymbolId());
    final MutableExchange exchange =
        dataCache.getRefDataExchangeModel().lookup(symbol.getExchangeId());

    buttonUpdate.setEnabled(true);
    // The button shows which record it will change, for example "update id:42".
    buttonUpdate.setText("update id:" + mutableClientSymbol.getId());
    comboBoxClientName.setSelectedItem(client);
    // The venue must be chosen and its symbols rebuilt before the symbol is chosen, or the
    // record's symbol may not be in the list to choose.
    comboBoxVenue.setSelectedItem(exchange);
    rebuildSymbolDropDown();

    comboBoxSymbol.setSelectedItem(symbol);
    textFieldSalesSpread.setText(mutableClientSymbol.getSalesSpread());
    textFieldSalesSpreadBps.setText(mutableClientSymbol.getSalesSpreadBps());

    // A box is ticked when its stored override is anything but NaN. For example, "0.5" ticks it,
    // while "NaN" or "nan" leaves it clear.
    checkboxPriceTickSize.setSelected(!mutableClientSymbol.getPriceTickSizeOverride().equalsIgnoreCase(NaN));
    checkboxQtyStepSize.setSelected(!mutableClientSymbol.getQtyStepSizeOverride().equalsIgnoreCase(NaN));
    checkboxQtyMinSize.setSelected(!mutableClientSymbol.getQtyMinSizeOverride().equalsIgnoreCase(NaN));
    checkboxQtyMaxSize.setSelected(!mutableClientSymbol.getQtyMaxSizeOverride().equalsIgnoreCase(NaN));

    // These calls must follow the checkbox updates above, because refreshOverride decides what to
    // show from each box's state.
    refreshOverride(textFieldPriceTickSizeOverride, checkboxPriceTickSize, MutableSymbol::getPriceTickSize, MutableClientSymbol::getPriceTickSizeOverride);
    refreshOverride(textFieldQtyStepSizeOverride,checkboxQtyStepSize, MutableSymbol::getQtyStepSize, MutableClientSymbol::getQtyStepSizeOverride);
    refreshOverride(textFieldQtyMinSizeOverride,checkboxQtyMinSize, MutableSymbol::getQtyMinSize, MutableClientSymbol::getQtyMinSizeOverride);
    refreshOverride(textFieldQtyMaxSizeOverride,checkboxQtyMaxSize, MutableSymbol::getQtyMaxSize, MutableClientSymbol::getQtyMaxSizeOverride);

  }

  /**
   * Keeps one override row in step with its checkbox. An unticked box disables the field and shows
   * the chosen symbol's own value for comparison; a ticked one enables it and shows the selected
   * record's override. Called by selectedItem and by each checkbox handler.
   */
  private void refreshOverride(JTextField textField, JCheckBox checkbox, Function<MutableSymbol, Object> symbolMethod, Function<MutableClientSymbol, Object> overrideMethod) {
    textField.setEnabled(checkbox.isSelected());
    if (!checkbox.isSelected()) {
      final MutableSymbol symbol = (MutableSymbol) comboBoxSymbol.getSelectedItem();
      // With no symbol chosen, the field is blanked; otherwise string concatenation turns the
      // symbol's value into its text.
      textField.setText(symbol == null ? "" : ("" + symbolMethod.apply(symbol)));
    } else {
      // When a box is ticked with no record selected, as on a form being filled for a new record,
      // the field starts empty.
      if (selectedClientSymbol == null) {
        textField.setText("");
      } else {
        final String text = "" + overrideMethod.apply(selectedClientSymbol);
        // A stored NaN shows as an empty field. Example: ticking the box on a record whose
        // override is NaN gives a blank field to type into, not the text "NaN".
        textField.setText(text.equalsIgnoreCase(NaN) ? "" : text);
      }
    }
  }

  /**
   * Checks the two spread fields in two stages: first presence, then that they are numbers. The
   * first failing stage shows its own dialog and returns false, so callers only need to stop.
   */
  private boolean validateAllInputFields() {
    if (!SwingHelpers.validTextFields(textFieldSalesSpread, textFieldSalesSpreadBps)) {
      GuiMain.showError(this, "Missing field data", "please complete all required fields");
      return false;
    }

    if (!SwingHelpers.validTextFieldsIsAnyNumber(
        textFieldSalesSpread, textFieldSalesSpreadBps)) {
      GuiMain.showError(this, "Bad number values", "please provide valid numbers for spreads");
      return false;
    }
    return true;
  }

  /**
   * Creates every widget and wires its listener, then lays out the action buttons, the form grid
   * and the whole panel. The constructor calls it first, so all component fields are set before
   * start runs.
   */
  private void initComponents() {
    clientSymbolTable = new FilteredTablePanel();
    actions = new JPanel();
    buttonUpdate = new JButton();
    buttonNewClientSymbol = new JButton();
    fields = new JPanel();
    jLabel2 = new JLabel();
    comboBoxClientName = new JComboBox<>();
    jLabel3 = new JLabel();
    jLabel1 = new JLabel();
    textFieldSalesSpread = new JTextField();
    jLabel4 = new JLabel();
    textFieldSalesSpreadBps = new JTextField();
    // A fixed 10-pixel vertical gap that separates the spread rows from the override rows.
    filler1 = new Box.Filler(new Dimension(0, 10), new Dimension(0, 10), new Dimension(32767, 10));
    jLabel5 = new JLabel();
    checkboxPriceTickSize = new JCheckBox();
    textFieldPriceTickSizeOverride = new JTextField();
    jLabel6 = new JLabel();
    checkboxQtyStepSize = new JCheckBox();
    textFieldQtyStepSizeOverride = new JTextField();
    jLabel7 = new JLabel();
    checkboxQtyMinSize = new JCheckBox();
    textFieldQtyMinSizeOverride = new JTextField();
    comboBoxVenue = new JComboBox<>();
    comboBoxSymbol = new JComboBox<>();
    jLabel8 = new JLabel();
    checkboxQtyMaxSize = new JCheckBox();
    textFieldQtyMaxSizeOverride = new JTextField();

    // Starts disabled; selectedItem turns it on only when a record is chosen.
    buttonUpdate.setText("update");
    buttonUpdate.setEnabled(false);
    buttonUpdate.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            buttonUpdateActionPerformed(evt);
          }
        });

    buttonNewClientSymbol.setText("new client symbol");
    buttonNewClientSymbol.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            buttonNewClientSymbolActionPerformed(evt);
          }
        });

    // Sets the update button to a fixed 126-pixel width, with the create button beside it; both
    // buttons share one baseline.
    final GroupLayout actionsLayout = new GroupLayout(actions);
    actions.setLayout(actionsLayout);
    actionsLayout.setHorizontalGroup(
        actionsLayout
            .createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(
                actionsLayout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addComponent(buttonUpdate, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(buttonNewClientSymbol)
                    .addContainerGap()));
    actionsLayout.setVerticalGroup(
        actionsLayout
            .createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(
                actionsLayout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        actionsLayout
                            .createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(buttonNewClientSymbol)
                            .addComponent(buttonUpdate))
                    .addContainerGap()));

    final GridBagLayout jPanel3Layout = new GridBagLayout();
    // The even columns and rows hold components, and the odd ones are 5-pixel gaps between them.
    // Only columns 4 and 6 take extra width, half each, so the combos and fields grow with the
    // panel while the labels and checkboxes do not.
    jPanel3Layout.columnWidths = new int[] {0, 5, 0, 5, 0, 5, 0};
    jPanel3Layout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
    jPanel3Layout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.5, 0.0, 0.5};
    fields.setLayout(jPanel3Layout);

    jLabel2.setText("client");
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(jLabel2, gridBagConstraints);

    // Binds the combos to the shared models here, so the rebuilds change what the combos show
    // without touching the combos themselves.
    comboBoxClientName.setModel(clientComboModel);
    comboBoxClientName.setToolTipText("Select Client");
    // Its handler is empty; a client choice takes effect only when a button reads the combo.
    comboBoxClientName.addItemListener(
        new ItemListener() {
          @Override
          public void itemStateChanged(ItemEvent evt) {
            comboBoxClientNameItemStateChanged(evt);
          }
        });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    // gridwidth 5 spans columns 2 to 6, so the client combo runs the full width of the form.
    gridBagConstraints.gridwidth = 5;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(comboBoxClientName, gridBagConstraints);

    jLabel3.setText("symbol");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(jLabel3, gridBagConstraints);

    jLabel1.setText("sales spread");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(jLabel1, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.gridwidth = 5;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(textFieldSalesSpread, gridBagConstraints);

    jLabel4.setText("sales spread bps");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(jLabel4, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.gridwidth = 5;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(textFieldSalesSpreadBps, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 8;
    fields.add(filler1, gridBagConstraints);

    jLabel5.setText("price tick size");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 10;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(jLabel5, gridBagConstraints);

    checkboxPriceTickSize.setToolTipText("override?");
    checkboxPriceTickSize.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    checkboxPriceTickSize.setHorizontalTextPosition(SwingConstants.LEADING);
    checkboxPriceTickSize.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            checkboxPriceTickSizeActionPerformed(evt);
          }
        });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 10;
    fields.add(checkboxPriceTickSize, gridBagConstraints);

    // Each override field starts disabled, to match its unticked checkbox.
    textFieldPriceTickSizeOverride.setEnabled(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 4;
    gridBagConstraints.gridy = 10;
    // Columns 4 to 6 hold the override field, with the checkbox alone in column 2.
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(textFieldPriceTickSizeOverride, gridBagConstraints);

    jLabel6.setText("qty step size");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 12;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(jLabel6, gridBagConstraints);

    checkboxQtyStepSize.setToolTipText("override?");
    checkboxQtyStepSize.setHorizontalTextPosition(SwingConstants.LEADING);
    checkboxQtyStepSize.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            checkboxQtyStepSizeActionPerformed(evt);
          }
        });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 12;
    fields.add(checkboxQtyStepSize, gridBagConstraints);

    textFieldQtyStepSizeOverride.setEnabled(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 4;
    gridBagConstraints.gridy = 12;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(textFieldQtyStepSizeOverride, gridBagConstraints);

    jLabel7.setText("qty min size");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 14;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(jLabel7, gridBagConstraints);

    checkboxQtyMinSize.setToolTipText("override?");
    checkboxQtyMinSize.setHorizontalTextPosition(SwingConstants.LEADING);
    checkboxQtyMinSize.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            checkboxQtyMinSizeActionPerformed(evt);
          }
        });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 14;
    fields.add(checkboxQtyMinSize, gridBagConstraints);

    textFieldQtyMinSizeOverride.setEnabled(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 4;
    gridBagConstraints.gridy = 14;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(textFieldQtyMinSizeOverride, gridBagConstraints);

    comboBoxVenue.setModel(exchangeComboModel);
    comboBoxVenue.setToolTipText("Select Exchange");
    // Every venue change, including one made in code such as a rebuild or reselect, rebuilds the
    // symbol list for the new venue.
    comboBoxVenue.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        comboBoxVenueActionPerformed(evt);
      }
    });

    // Venue and symbol share row 2: the venue spans columns 2 to 4 and the symbol takes column 6.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    fields.add(comboBoxVenue, gridBagConstraints);

    comboBoxSymbol.setModel(symbolComboModel);
    comboBoxSymbol.setToolTipText("Select Symbol");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 6;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    fields.add(comboBoxSymbol, gridBagConstraints);

    jLabel8.setText("qty max size");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 16;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(jLabel8, gridBagConstraints);

    checkboxQtyMaxSize.setToolTipText("override?");
    checkboxQtyMaxSize.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            checkboxQtyMaxSizeActionPerformed(evt);
          }
        });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 16;
    fields.add(checkboxQtyMaxSize, gridBagConstraints);

    textFieldQtyMaxSizeOverride.setToolTipText("");
    textFieldQtyMaxSizeOverride.setEnabled(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 4;
    gridBagConstraints.gridy = 16;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    fields.add(textFieldQtyMaxSizeOverride, gridBagConstraints);

    // Stacks the table, which takes any spare height, above the form and the button row; the form
    // and buttons keep their preferred heights.
    final GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
        layout
            .createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(
                layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        layout
                            .createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(clientSymbolTable, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 603, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup().addComponent(actions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(fields, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))));
    layout.setVerticalGroup(
        layout
            .createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(
                layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addComponent(clientSymbolTable, GroupLayout.DEFAULT_SIZE, 277, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(fields, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(actions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap()));
  }

  /**
   * Creates a record from the form. After validation it requires both a client and a symbol, takes
   * the next id from nextIdSupplier and passes the record to restHelper.createItem.
   */
  private void buttonNewClientSymbolActionPerformed(ActionEvent evt) {
    // validateAllInputFields has already shown its own error.
    if (!validateAllInputFields()) {
      return;
    }

    final MutableClient client = (MutableClient) comboBoxClientName.getSelectedItem();
    if (client == null) {
      GuiMain.showError(this, "Null field value", "client field is null");
      return;
    }

    final MutableSymbol symbol = (MutableSymbol) comboBoxSymbol.getSelectedItem();
    if (symbol == null) {
      GuiMain.showError(this, "Null field value", "symbol field is null");
      return;
    }
    // Wall-clock milliseconds are converted to nanoseconds, so 1,000 ms becomes 1,000,000,000 ns.
    long timestamp = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
    // The second and third arguments are fixed as -1L and (short) 0; the spreads are sent as the
    // text typed, and each override as parseOverride returns it.
    MutableClientSymbol mutableClientSymbol =
        new MutableClientSymbol(
            nextIdSupplier.get(),
            -1L,
            (short) 0,
            timestamp,
            client.getId(),
            symbol.getId(),
            textFieldSalesSpread.getText(),
            textFieldSalesSpreadBps.getText(),
            parseOverride(textFieldPriceTickSizeOverride),
            parseOverride( textFieldQtyStepSizeOverride ),
            parseOverride( textFieldQtyMinSizeOverride ),
            parseOverride( textFieldQtyMaxSizeOverride ));
    restHelper.createItem(mutableClientSymbol);
  }

  /**
   * Sends a changed copy of the chosen record. It is reachable only through the update button,
   * which selectedItem enables only when selectedClientSymbol is not null.
   */
  private void buttonUpdateActionPerformed(ActionEvent evt) {
    if (!validateAllInputFields()) {
      return;
    }

    final MutableClient client = (MutableClient) comboBoxClientName.getSelectedItem();
    if (client == null) {
      GuiMain.showError(this, "Null field value", "client field is null");
      return;
    }

    final MutableSymbol symbol = (MutableSymbol) comboBoxSymbol.getSelectedItem();
    if (symbol == null) {
      GuiMain.showError(this, "Null field value", "symbol field is null");
      return;
    }
    // Copies selectedClientSymbol and overwrites only the form's fields on the copy, so its other
    // values are carried over as they are.
    final MutableClientSymbol updatedClientSymbol = new MutableClientSymbol(selectedClientSymbol);
    updatedClientSymbol.setClientId(client.getId());
    updatedClientSymbol.setSymbolId(symbol.getId());
    updatedClientSymbol.setSalesSpread(textFieldSalesSpread.getText());
    updatedClientSymbol.setSalesSpreadBps(textFieldSalesSpreadBps.getText());
    updatedClientSymbol.setPriceTickSizeOverride(parseOverride(textFieldPriceTickSizeOverride));
    updatedClientSymbol.setQtyStepSizeOverride(parseOverride(textFieldQtyStepSizeOverride));
    updatedClientSymbol.setQtyMinSizeOverride(parseOverride(textFieldQtyMinSizeOverride));
    updatedClientSymbol.setQtyMaxSizeOverride(parseOverride(textFieldQtyMaxSizeOverride));
    restHelper.updateItem(updatedClientSymbol);
  }

  // a disabled override field means "no override", stored as NaN
  private String parseOverride(JTextField textField) {
    // The field's enabled state decides, not the checkbox. Both are kept in step by
    // refreshOverride, and after a reset all four fields are disabled. Example: a disabled field
    // holding "0.01" still gives NaN.
    if (textField.isEnabled()) {
      return textField.getText();
    } else {
      return NaN;
    }
  }

  /**
   * Empty handler: a change of client alters nothing else in the form.
   */
  private void comboBoxClientNameItemStateChanged(ItemEvent evt) {
  }

  /**
   * Each checkbox handler reruns refreshOverride for its own row, enabling or disabling the field
   * and swapping in the override or the symbol's value.
   */
  private void checkboxPriceTickSizeActionPerformed(ActionEvent evt) {
    refreshOverride(textFieldPriceTickSizeOverride,checkboxPriceTickSize, MutableSymbol::getPriceTickSize, MutableClientSymbol::getPriceTickSizeOverride);
  }

  private void checkboxQtyStepSizeActionPerformed(ActionEvent evt) {
    refreshOverride(textFieldQtyStepSizeOverride,checkboxQtyStepSize, MutableSymbol::getQtyStepSize, MutableClientSymbol::getQtyStepSizeOverride);
  }

  private void checkboxQtyMinSizeActionPerformed(ActionEvent evt) {
    refreshOverride(textFieldQtyMinSizeOverride,checkboxQtyMinSize, MutableSymbol::getQtyMinSize, MutableClientSymbol::getQtyMinSizeOverride);
  }

  /**
   * Each time the venue changes, the symbol list is rebuilt and its first symbol chosen.
   */
  private void comboBoxVenueActionPerformed(ActionEvent evt) {
    rebuildSymbolDropDown();
  }

  private void checkboxQtyMaxSizeActionPerformed(ActionEvent evt) {
    refreshOverride(textFieldQtyMaxSizeOverride,checkboxQtyMaxSize, MutableSymbol::getQtyMaxSize, MutableClientSymbol::getQtyMaxSizeOverride);
  }

  /**
   * All of these are assigned in initComponents, which the constructor runs before anything else.
   */
  private JPanel actions;
  private JButton buttonUpdate;
  private JButton buttonNewClientSymbol;
  private JPanel fields;
  private FilteredTablePanel clientSymbolTable;
  private JLabel jLabel2;
  private JLabel jLabel3;
  private JLabel jLabel1;
  private JLabel jLabel4;
  private JComboBox<MutableClient> comboBoxClientName;
  private JTextField textFieldSalesSpread;
  private JTextField textFieldSalesSpreadBps;
  private Box.Filler filler1;
  private JLabel jLabel5;
  private JCheckBox checkboxPriceTickSize;
  private JTextField textFieldPriceTickSizeOverride;
  private JLabel jLabel6;
  private JCheckBox checkboxQtyStepSize;
  private JTextField textFieldQtyStepSizeOverride;
  private JLabel jLabel7;
  private JCheckBox checkboxQtyMinSize;
  private JTextField textFieldQtyMinSizeOverride;
  private JComboBox<MutableExchange> comboBoxVenue;
  private JComboBox<MutableSymbol> comboBoxSymbol;
  private JLabel jLabel8;
  private JCheckBox checkboxQtyMaxSize;
  private JTextField textFieldQtyMaxSizeOverride;
}

/*
 * Runs the instrument and symbol panels through create, update, delete, input checks, YAML export
 * and the batch tab. It also holds the static helpers that ParametersUserSchedulerTest reuses.
 * open logs in, shows a panel by menu path and waits until its table has rows. row and item look
 * items up by name, converting between view and model row indexes. delete presses the X in the
 * Delete column and confirms the dialog. Exported YAML is read back from the system clipboard and
 * pasted into the batch pane, where the batch buttons validate it or send it.
 */
package com.norvolor.guiswing.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvolor.guiswing.Gui;
import com.norvolor.guiswing.cache.StreamingRefDataTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.events.IMutableReferenceDataItem;
import com.norvolor.guiswing.events.InstrumentType;
import com.norvolor.guiswing.events.MutableExchange;
import com.norvolor.guiswing.events.MutableInstrument;
import com.norvolor.guiswing.events.MutableSymbol;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Instrument and symbol panels against the stand-in: edit, delete, export and batch. */
class RefDataInstrumentSymbolTest {

  /**
   * Logging out after each test frees the next test to log in as a different user.
   */
  @AfterEach
  void logout() throws Exception {
    Gui.logout();
  }

  @Test
  void instrumentIsCreatedUpdatedAndDeleted() throws Exception {
    RefDataInstrumentPanel panel = open("admin", "admin123", "/ref data/instrument", RefDataInstrumentPanel.class);
    JTable table = table(panel, "instrumentTable");
    type(panel, "textFieldInstrumentName", "H5B-SOL");
    // The CFD quantity multiplier typed here is what the item later reports as its lot size.
    type(panel, "textFieldCfdQtyMultiplier", "0.1");
    // The type is chosen by name, and the created item must report InstrumentType.Perpetual.
    Gui.edt(() -> {
      ((JComboBox<?>) Gui.field(panel, "comboBoxInstrumentType")).setSelectedItem("Perpetual");
      return null;
    });
    Gui.click(Gui.button(panel, "new instrument"));
    Gui.await(() -> row(table, "H5B-SOL") >= 0);
    assertEquals(InstrumentType.Perpetual, ((MutableInstrument) item(table, "H5B-SOL")).getInstrumentType());

    select(table, "H5B-SOL");
    // An update that renames the item replaces the row: the old name must be gone and the new one
    // present with lot size "0.5".
    type(panel, "textFieldInstrumentName", "H5B-SOL2");
    type(panel, "textFieldCfdQtyMultiplier", "0.5");
    Gui.click(button(panel, "buttonUpdateInstrument"));
    Gui.await(() -> row(table, "H5B-SOL2") >= 0);
    assertEquals("0.5", ((MutableInstrument) item(table, "H5B-SOL2")).getLotSize());
    assertEquals(-1, row(table, "H5B-SOL"));

    delete(table, "H5B-SOL2");
  }

  @Test
  void instrumentInputChecksRefuseBlankAndNonNumericFields() throws Exception {
    RefDataInstrumentPanel panel = open("admin", "admin123", "/ref data/instrument", RefDataInstrumentPanel.class);
    // A blank name is refused with a missing-data dialog, and a non-numeric multiplier with a
    // bad-number dialog. Neither creates a row.
    type(panel, "textFieldInstrumentName", "");
    type(panel, "textFieldCfdQtyMultiplier", "1");
    Gui.click(Gui.button(panel, "new instrument"));
    assertEquals("please complete all fields", Gui.closeDialog("Missing field data"));
    type(panel, "textFieldInstrumentName", "H5B-BAD");
    type(panel, "textFieldCfdQtyMultiplier", "lots");
    Gui.click(Gui.button(panel, "new instrument"));
    assertEquals("please provide valid decimal values", Gui.closeDialog("Bad number values"));
    assertEquals(-1, row(table(panel, "instrumentTable"), "H5B-BAD"));
  }

  @Test
  void instrumentExportsYamlThatTheBatchTabValidatesAndSends() throws Exception {
    RefDataInstrumentPanel panel = open("admin", "admin123", "/ref data/instrument", RefDataInstrumentPanel.class);
    JTable table = table(panel, "instrumentTable");
    // The row count is read before exporting, so the dialog's count can be checked against the
    // rows shown.
    int rows = Gui.edt(table::getRowCount);
    Gui.click(Gui.button(panel, "export to yaml"));
    assertEquals(rows + " instruments copied to clipboard", Gui.closeDialog("Export instrument"));
    String yaml = clipboard();
    // The YAML text itself is the failure message, so a failing run shows what was exported.
    assertTrue(yaml.contains("name: BTC") && yaml.contains("instrumentType: CryptoCurrency"), yaml);

    // The exported YAML, validated as it stands, must parse back with every row valid.
    batch(panel, "buttonValidate", yaml);
    assertEquals("all rows valid", Gui.closeDialog("Instrument batch update"));
    // a row that cannot be built is caught by validate, before anything is sent
    batch(panel, "buttonValidate", yaml + "--- {id: 9, name: H5B-X, instrumentType: Bond, lotSize: '1'}");
    // Validation names the offending value in its message and sends nothing. The same holds for
    // the unknown key "colour", and the check for "H5B-X" confirms no row was added.
    assertTrue(Gui.closeDialog("problem parsing instrument data").contains("Bond"));
    batch(panel, "buttonValidate", "--- {id: 9, colour: red}");
    assertTrue(Gui.closeDialog("problem parsing instrument data").contains("colour"));
    assertEquals(-1, row(table, "H5B-X"));

    batch(panel, "buttonSend", "--- {id: 90, name: H5B-BATCH, instrumentType: Future, lotSize: '2'}");
    // A new id sends one item, which then comes back into the table as a row.
    assertEquals("sent count:1", Gui.closeDialog("Instrument batch update"));
    Gui.await(() -> row(table, "H5B-BATCH") >= 0);
    // a known id is sent as an update of the cached row
    batch(panel, "buttonSend", "--- {id: 90, name: H5B-BATCH2, instrumentType: Future, lotSize: '3'}");
    assertEquals("sent count:1", Gui.closeDialog("Instrument batch update"));
    Gui.await(() -> row(table, "H5B-BATCH2") >= 0);
    // The second send reuses id 90 under a new name, so the old name's row must disappear.
    assertEquals(-1, row(table, "H5B-BATCH"));
    delete(table, "H5B-BATCH2");
  }

  @Test
  void batchSendIsForAdminsOnly() throws Exception {
    // A trader's first window also holds a symbol panel, found by type whether or not it is
    // showing.
    RefDataInstrumentPanel instruments = open("trader", "trader123", "/ref data/instrument", RefDataInstrumentPanel.class);
    RefDataSymbolPanel symbols = Gui.find(Gui.appWindows().get(0), c -> c instanceof RefDataSymbolPanel);
    for (Container panel : List.of(instruments, symbols)) {
      // The trader may validate a batch on either panel but not send one.
      assertFalse(button(panel, "buttonSend").isEnabled());
      assertTrue(button(panel, "buttonValidate").isEnabled());
    }
    Gui.logout();
    RefDataInstrumentPanel admin = open("admin", "admin123", "/ref data/instrument", RefDataInstrumentPanel.class);
    // The admin's send button is polled rather than checked once, so it may be enabled after the
    // panel first shows.
    Gui.await(() -> button(admin, "buttonSend").isEnabled());
  }

  @Test
  void symbolWithLegsIsCreatedUpdatedAndDeleted() throws Exception {
    RefDataSymbolPanel panel = open("admin", "admin123", "/ref data/symbol", RefDataSymbolPanel.class);
    JTable table = table(panel, "symbolTable");
    fillSymbol(panel, "H5B/SPREAD", "10", "0.5");
    // Each line of the legs input is an instrument name with an optional ":multiplier".
    type(panel, "textAreaLegsInput", "BTC:2\nETH:-1");
    // The exchange combo holds MutableExchange objects, so the entry is found by name. The created
    // symbol must carry that exchange's id, 2.
    Gui.edt(() -> {
      JComboBox<?> exchanges = (JComboBox<?>) Gui.field(panel, "comboBoxExchange");
      for (int i = 0; i < exchanges.getItemCount(); i++) {
        if (((MutableExchange) exchanges.getItemAt(i)).getName().equals("XFX")) {
          exchanges.setSelectedIndex(i);
        }
      }
      return null;
    });
    Gui.click(Gui.button(panel, "new symbol"));
    Gui.await(() -> row(table, "H5B/SPREAD") >= 0);
    MutableSymbol created = (MutableSymbol) item(table, "H5B/SPREAD");
    assertEquals(2, created.getLegs().length);
    assertEquals(-1, created.getLegs()[1].getMultiplier());
    assertEquals(2L, created.getExchangeId());
    assertEquals("0.5", created.getPriceTickSize());

    select(table, "H5B/SPREAD");
    // Selecting the row rebuilds the legs text in the same "name:multiplier" form, one leg per
    // line.
    assertEquals("BTC:2\nETH:-1", text(panel, "textAreaLegsInput"));
    type(panel, "textFieldName", "H5B/BTC");
    // A leg with no multiplier is stored with multiplier 1.
    type(panel, "textAreaLegsInput", "BTC");
    Gui.click(button(panel, "buttonUpdateSymbol"));
    Gui.await(() -> row(table, "H5B/BTC") >= 0);
    MutableSymbol updated = (MutableSymbol) item(table, "H5B/BTC");
    assertEquals(1, updated.getLegs().length);
    assertEquals(1, updated.getLegs()[0].getMultiplier());

    delete(table, "H5B/BTC");
  }

  @Test
  void symbolInputChecksRefuseBadLegsAndFields() throws Exception {
    RefDataSymbolPanel panel = open("admin", "admin123", "/ref data/symbol", RefDataSymbolPanel.class);
    AbstractButton create = Gui.button(panel, "new symbol");
    // setText fires the document events that re-parse the legs, so the parsed output updates at
    // once. Lines that fail are echoed with a "BAD INPUT:" prefix, and any such line disables the
    // create button.
    type(panel, "textAreaLegsInput", "BTC\nNOPE\nETH:1.5");
    assertEquals("BTC\nBAD INPUT:NOPE\nBAD INPUT:ETH:1.5", text(panel, "textAreaLegsParsedOutput"));
    assertFalse(create.isEnabled());
    type(panel, "textAreaLegsInput", "BTC");
    assertTrue(create.isEnabled());

    // Each bad input is checked in turn: a blank name, an expiry that is not an integer, and a
    // tick size that is not a decimal. Each gets its own dialog, and nothing is created.
    fillSymbol(panel, "", "10", "0.5");
    Gui.click(create);
    assertEquals("please complete all fields", Gui.closeDialog("Missing field data"));
    fillSymbol(panel, "H5B/BAD", "soon", "0.5");
    Gui.click(create);
    assertEquals("integer only data required", Gui.closeDialog("Bad field data"));
    fillSymbol(panel, "H5B/BAD", "10", "half");
    Gui.click(create);
    assertEquals("please provide valid decimal values", Gui.closeDialog("Bad number values"));
    assertEquals(-1, row(table(panel, "symbolTable"), "H5B/BAD"));
  }

  @Test
  void legMultiplierThatIsNoByteIsABadLeg() throws Exception {
    RefDataSymbolPanel panel = open("admin", "admin123", "/ref data/symbol", RefDataSymbolPanel.class);
    // A multiplier must parse as a byte. "1-2" is not a number and 300 is above 127, so both are
    // bad, while -128 is the lowest byte and is accepted.
    type(panel, "textAreaLegsInput", "BTC:1-2\nETH:300\nBTC:-128");
    assertEquals("BAD INPUT:BTC:1-2\nBAD INPUT:ETH:300\nBTC:-128", text(panel, "textAreaLegsParsedOutput"));
    assertFalse(Gui.button(panel, "new symbol").isEnabled());
  }

  @Test
  void symbolExportsYamlThatTheBatchTabValidatesAndSends() throws Exception {
    RefDataSymbolPanel panel = open("admin", "admin123", "/ref data/symbol", RefDataSymbolPanel.class);
    JTable table = table(panel, "symbolTable");
    int rows = Gui.edt(table::getRowCount);
    Gui.click(Gui.button(panel, "export to yaml"));
    // The symbol panel's export uses the same dialog title and wording as the instrument panel's.
    assertEquals(rows + " instruments copied to clipboard", Gui.closeDialog("Export instrument"));
    String yaml = clipboard();
    assertTrue(yaml.contains("name: BTC-ETH") && yaml.contains("multiplier: -1"), yaml);

    batch(panel, "buttonValidate", yaml);
    assertEquals("all rows valid", Gui.closeDialog("Symbol batch update"));
    batch(panel, "buttonValidate", yaml + "--- {id: 9, name: H5B/X, expiry: never}");
    // An expiry of "never" fails parsing, and the message names the value.
    assertTrue(Gui.closeDialog("problem parsing symbol data").contains("never"));

    batch(panel, "buttonSend", "--- {id: 90, name: H5B/BATCH, exchangeId: 1, contraId: 3, exchangeSymbol: HB,"
        + " legs: [{instrumentId: 2, multiplier: 3}]}");
    assertEquals("sent count:1", Gui.closeDialog("Symbol batch update"));
    Gui.await(() -> row(table, "H5B/BATCH") >= 0);
    // The leg's multiplier of 3 from the YAML must reach the created symbol unchanged.
    assertEquals(3, ((MutableSymbol) item(table, "H5B/BATCH")).getLegs()[0].getMultiplier());
    delete(table, "H5B/BATCH");
  }

  // ------------------------------------------------------------------ helpers

  /** Logs in, shows the panel at path and waits for its model's snapshot. */
  static <P extends Container> P open(String user, String password, String path, Class<P> type) throws Exception {
    // Gui.login returns the app's windows, and the panel is looked for in the first one.
    JFrame window = Gui.login(user, password).get(0);
    Gui.show(window, path);
    // Waits until a panel of the wanted type is showing, so that find then returns that panel
    // rather than another instance held in a tab that is not showing.
    Gui.await(() -> !Gui.findAll(window, c -> type.isInstance(c) && c.isShowing()).isEmpty());
    P panel = Gui.find(window, c -> type.isInstance(c) && c.isShowing());
    // The panel's table is the one inside the first FilteredTablePanel found under it.
    JTable table = ((FilteredTablePanel) Gui.find(panel, c -> c instanceof FilteredTablePanel)).getTable();
    // a parameter table's model is new at each login, and is never marked loaded
    Gui.await(() -> table.getModel() instanceof StreamingRefDataTableModel<?> m
        && (m.isLoaded() || panel instanceof RefDataParameterPanel) && table.getRowCount() > 0);
    return panel;
  }

  /**
   * Reflective failures become an AssertionError, so button can be called from inside await and
   * edt lambdas without declaring exceptions.
   */
  static AbstractButton button(Object panel, String field) {
    try {
      return (AbstractButton) Gui.field(panel, field);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * The named field holds a FilteredTablePanel, and the JTable is taken from it.
   */
  static JTable table(Object panel, String field) throws Exception {
    return ((FilteredTablePanel) Gui.field(panel, field)).getTable();
  }

  /**
   * The text is set on the event thread, and the field's document listeners react as they do to
   * typing.
   */
  static void type(Object panel, String field, String text) throws Exception {
    Gui.edt(() -> {
      ((JTextComponent) Gui.field(panel, field)).setText(text);
      return null;
    });
  }

  /**
   * The text is read on the event thread so that it sees every edit queued before the read.
   */
  static String text(Object panel, String field) throws Exception {
    return Gui.edt(() -> ((JTextComponent) Gui.field(panel, field)).getText());
  }

  /** The view row of the item with that name, or -1. */
  static int row(JTable table, String name) {
    // Walks the view rows and converts each to its model index before reading the item. This keeps
    // the lookup right when the table is sorted or filtered. Any failure becomes an
    // AssertionError, so row can be polled from await lambdas.
    try {
      return Gui.edt(() -> {
        for (int i = 0; i < table.getRowCount(); i++) {
          if (name.equals(model(table).get(table.convertRowIndexToModel(i)).getName())) {
            return i;
          }
        }
        return -1;
      });
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static IMutableReferenceDataItem item(JTable table, String name) {
    // The row must already exist, which callers ensure by waiting for it first; for a missing name
    // row is -1.
    int row = row(table, name);
    try {
      return Gui.edt(() -> model(table).get(table.convertRowIndexToModel(row)));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /**
   * The selection is on view rows, which is the index that row returns.
   */
  static void select(JTable table, String name) throws Exception {
    int row = row(table, name);
    Gui.edt(() -> {
      table.setRowSelectionInterval(row, row);
      return null;
    });
  }

  /** Presses the row's X in the Delete column, confirms and waits for the row to go. */
  static void delete(JTable table, String name) throws Exception {
    // The row is selected first, then looked up again, before the Delete cell is edited.
    select(table, name);
    int row = row(table, name);
    AbstractButton x = Gui.edt(() -> {
      // The Delete column is looked up in the model and converted to its view position. Starting
      // an edit there makes the cell's editor the X button.
      table.editCellAt(row, table.convertColumnIndexToView(table.getColumn("Delete").getModelIndex()));
      return (AbstractButton) table.getEditorComponent();
    });
    Gui.click(x);
    // Confirms the delete dialog that the X button opens, then waits until the row is gone.
    Gui.answerDialog("Delete cached item", "OK");
    Gui.await(() -> row(table, name) < 0);
  }

  @SuppressWarnings("unchecked")
  private static StreamingRefDataTableModel<? extends IMutableReferenceDataItem> model(JTable table) {
    return (StreamingRefDataTableModel<? extends IMutableReferenceDataItem>) table.getModel();
  }

  static String clipboard() throws Exception {
    // Reads the clipboard as plain text, which is how both exports place their output there.
    return Gui.edt(() -> (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
  }

  /**
   * Replaces the batch pane's whole text before pressing the named batch button.
   */
  private static void batch(Object panel, String button, String yaml) throws Exception {
    type(panel, "textPaneBatchUpdate", yaml);
    Gui.click(button(panel, button));
  }

  /**
   * Fills the symbol form with fixed values, apart from the name, expiry and tick size, which the
   * tests vary.
   */
  private static void fillSymbol(RefDataSymbolPanel panel, String name, String expiry, String tick) throws Exception {
    type(panel, "textFieldName", name);
    type(panel, "textFieldExchangeSymbol", "H5B");
    type(panel, "textFieldExpiry", expiry);
    type(panel, "textFieldSettlementDate", "0");
    type(panel, "textFieldPriceTickSize", tick);
    type(panel, "textFieldQtyStepSize", "0.01");
    type(panel, "textFieldQtyMinSize", "0.01");
    type(panel, "textFieldQtyMaxSize", "100");
  }
}

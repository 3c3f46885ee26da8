/*
 * Runs the account, book, client, end client, exchange, venue and client symbol panels through
 * create, update, delete and refused input. Every test logs in as admin. open and show set the
 * window, panel and table fields, and every other helper works on those. Rows are addressed by
 * model index and found by a cell's text under a column name. create, update and delete each press
 * a button and then poll until the table shows the change coming back. Deletes are done with
 * synthetic mouse clicks on the Delete cell, and the confirm dialog is answered from the test
 * thread.
 */
package com.norvolor.guiswing.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvolor.guiswing.Gui;
import com.norvolor.guiswing.components.FilteredTablePanel;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The reference data panels for account, book, client, client symbol, end client, exchange and
 * venue, driven through their own fields and buttons against the stand-in: every change comes back
 * over the websocket into the panel's table.
 */
class RefDataPanelsTest {

  /**
   * The window, panel and table are set by open and show; every helper reads them, so one of those
   * must run first.
   */
  private JFrame window;
  private Container panel;
  private JTable table;

  @AfterEach
  void logout() throws Exception {
    // Logging out after every test lets the next test's login start from the login frame.
    Gui.logout();
  }

  @Test
  void accountIsCreatedUpdatedAndDeleted() throws Exception {
    open("/ref data/account", RefDataAccountPanel.class);
    type("textFieldName", "ACC-T1", "textFieldValue", "first");
    // create returns a model row index, which cell, select, update and delete all expect.
    int row = create("new account", "account name", "ACC-T1");
    assertEquals("first", cell(row, "value"));
    select(row);
    assertEquals("first", text("textFieldValue"));
    type("textFieldValue", "second");
    update(row, "value", "second");
    delete(row, "account name", "ACC-T1");
  }

  @Test
  void bookIsCreatedUpdatedAndDeleted() throws Exception {
    open("/ref data/book", RefDataBookPanel.class);
    type("textFieldBookName", "BOOK-T1");
    int row = create("new book", "book name", "BOOK-T1");
    select(row);
    type("textFieldBookName", "BOOK-T2");
    update(row, "book name", "BOOK-T2");
    delete(row, "book name", "BOOK-T2");
  }

  @Test
  void clientIsCreatedUpdatedAndDeleted() throws Exception {
    open("/ref data/client", RefDataClientPanel.class);
    type("textFieldClientName", "CLI-T1");
    int row = create("new client", "name", "CLI-T1");
    select(row);
    type("textFieldClientName", "CLI-T2");
    update(row, "name", "CLI-T2");
    delete(row, "name", "CLI-T2");
  }

  @Test
  void exchangeIsCreatedUpdatedAndDeleted() throws Exception {
    open("/ref data/exchange", RefDataExchangePanel.class);
    type("textFieldExchangeName", "EXC-T1");
    int row = create("new exchange", "exchange name", "EXC-T1");
    select(row);
    type("textFieldExchangeName", "EXC-T2");
    update(row, "exchange name", "EXC-T2");
    delete(row, "exchange name", "EXC-T2");
  }

  @Test
  void venueIsCreatedWithItsExchangesUpdatedAndDeleted() throws Exception {
    open("/ref data/venue", RefDataVenuePanel.class);
    // The exchange list takes ids. "1, 2" shows in the table as the names "XCRY,XFX", and the form
    // shows "1, 2" again when the row is selected.
    type("textFieldVenueName", "VEN-T1", "textFieldExchangeList", "1, 2");
    int row = create("new venue", "name", "VEN-T1");
    assertEquals("XCRY,XFX", cell(row, "exchanges"));
    select(row);
    assertEquals("1, 2", text("textFieldExchangeList"));
    type("textFieldExchangeList", "2");
    update(row, "exchanges", "XFX");
    delete(row, "name", "VEN-T1");
  }

  @Test
  void venueWithoutExchangesIsCreatedAndRenamed() throws Exception {
    open("/ref data/venue", RefDataVenuePanel.class);
    // An empty exchange list is accepted, so a venue can exist with no exchanges.
    type("textFieldVenueName", "VEN-T2", "textFieldExchangeList", "");
    int row = create("new venue", "name", "VEN-T2");
    select(row);
    type("textFieldVenueName", "VEN-T3");
    update(row, "name", "VEN-T3");
    delete(row, "name", "VEN-T3");
  }

  @Test
  void endClientIsCreatedForTheChosenClientUpdatedAndDeleted() throws Exception {
    open("/ref data/end client", RefDataEndClientPanel.class);
    type("textFieldName", "END-T1", "textFieldClientTag", "TAG-1");
    // Choosing a client fills in that client's id, "2" here. Switching to the other client later
    // changes it to "1".
    choose("comboBoxClientName", "Beta Capital");
    choose("comboBoxClientCategory", "Sharp");
    assertEquals("2", text("textFieldClientId"));
    int row = create("new end client", "name", "END-T1");
    assertEquals(List.of("TAG-1", "Sharp", "Beta Capital", "2"),
                 cells(row, "endClientTag", "category", "client", "clientId"));

    select(row);
    assertEquals("TAG-1", text("textFieldClientTag"));
    assertEquals("Beta Capital", chosen("comboBoxClientName"));
    assertEquals("Sharp", chosen("comboBoxClientCategory"));
    choose("comboBoxClientName", "ACME Fund");
    choose("comboBoxClientCategory", "Dummy");
    update(row, "client", "ACME Fund");
    assertEquals(List.of("Dummy", "1"), cells(row, "category", "clientId"));
    delete(row, "name", "END-T1");
  }

  @Test
  void clientSymbolIsCreatedFromTheFilledCombosUpdatedAndDeleted() throws Exception {
    open("/ref data/client symbol", RefDataClientSymbolPanel.class);
    // The client combo fills in asynchronously, so the test waits for at least two entries before
    // choosing.
    Gui.await(() -> items("comboBoxClientName").size() >= 2);
    // The symbol combo is rebuilt from the chosen venue: three symbols for XCRY and one for XFX.
    choose("comboBoxVenue", "XCRY");
    assertEquals(List.of("BTC-ETH", "BTC/USD", "ETH/USD"), items("comboBoxSymbol"));
    choose("comboBoxClientName", "Beta Capital");
    choose("comboBoxVenue", "XFX");
    assertEquals(List.of("EUR/USD"), items("comboBoxSymbol"));
    type("textFieldSalesSpread", "0.25", "textFieldSalesSpreadBps", "2.5");
    // Ticking the checkbox lets the quantity maximum override be used; the price tick override is
    // left unset and shows as NaN.
    Gui.click((AbstractButton) Gui.field(panel, "checkboxQtyMaxSize"));
    type("textFieldQtyMaxSizeOverride", "50");
    int row = create("new client symbol", "sales spread", "0.25");
    assertEquals(List.of("Beta Capital", "EUR/USD", "2.5", "NaN", "50"),
                 cells(row, "client", "name", "sales spread bps", "price tick size override", "qty max size override"));

    select(row);
    assertEquals(List.of("Beta Capital", "XFX", "EUR/USD"),
                 List.of(chosen("comboBoxClientName"), chosen("comboBoxVenue"), chosen("comboBoxSymbol")));
    assertEquals("50", text("textFieldQtyMaxSizeOverride"));
    type("textFieldSalesSpread", "0.75");
    update(row, "sales spread", "0.75");
    // The update changes only the sales spread, and the quantity override of 50 must survive it.
    assertEquals("50", cell(row, "qty max size override"));
    delete(row, "sales spread", "0.75");
  }

  @Test
  void clientSymbolEditKeepsItsCombosWhenOtherReferenceDataChanges() throws Exception {
    open("/ref data/client symbol", RefDataClientSymbolPanel.class);
    Gui.await(() -> items("comboBoxClientName").size() >= 2);
    select(0);
    choose("comboBoxClientName", "Beta Capital");
    choose("comboBoxVenue", "XFX");
    show("/ref data/exchange", RefDataExchangePanel.class);
    type("textFieldExchangeName", "EXC-T17");
    delete(create("new exchange", "exchange name", "EXC-T17"), "exchange name", "EXC-T17");
    show("/ref data/client symbol", RefDataClientSymbolPanel.class);
    assertEquals(List.of("Beta Capital", "XFX", "EUR/USD"),
                 List.of(chosen("comboBoxClientName"), chosen("comboBoxVenue"), chosen("comboBoxSymbol")));
  }

  @Test
  void missingOrBadFieldsAreRefusedWithAMessage() throws Exception {
    open("/ref data/account", RefDataAccountPanel.class);
    // A value of one space counts as missing.
    type("textFieldName", "ACC-T9", "textFieldValue", " ");
    assertEquals("please provide name and value", refused("new account", "Missing field values"));
    select(0);
    type("textFieldName", "");
    // The update button is matched by the prefix "update id:", since its full text includes the
    // selected id.
    assertEquals("please provide name and value", refused("update id:", "Missing field values"));

    show("/ref data/book", RefDataBookPanel.class);
    type("textFieldBookName", "");
    assertEquals("please provide book name", refused("new book", "Missing field values"));

    show("/ref data/client", RefDataClientPanel.class);
    type("textFieldClientName", " ");
    assertEquals("please provide exchange name", refused("new client", "Missing field values"));

    show("/ref data/venue", RefDataVenuePanel.class);
    type("textFieldVenueName", "", "textFieldExchangeList", "1");
    assertEquals("please provide Venue name", refused("new venue", "Missing field values"));

    show("/ref data/end client", RefDataEndClientPanel.class);
    type("textFieldName", "END-T9", "textFieldClientTag", "");
    assertEquals("please provide all fields", refused("new end client", "Missing field values"));
    // A client id that is not a number, such as "1x", is refused with the same missing-fields
    // message.
    type("textFieldClientTag", "TAG-9", "textFieldClientId", "1x");
    assertEquals("please provide all fields", refused("new end client", "Missing field values"));

    // an exchange without symbols leaves the client symbol's symbol combo empty
    show("/ref data/exchange", RefDataExchangePanel.class);
    type("textFieldExchangeName", "");
    assertEquals("please provide exchange name", refused("new exchange", "Missing field values"));
    type("textFieldExchangeName", "EXC-EMPTY");
    int exchange = create("new exchange", "exchange name", "EXC-EMPTY");

    show("/ref data/client symbol", RefDataClientSymbolPanel.class);
    // The new exchange reaches the client symbol panel's venue combo asynchronously, so the test
    // waits for it.
    Gui.await(() -> items("comboBoxVenue").contains("EXC-EMPTY"));
    // The checks are hit in turn: an empty spread gives missing data, "wide" gives a bad number,
    // and an exchange without symbols leaves no symbol to use.
    type("textFieldSalesSpread", "", "textFieldSalesSpreadBps", "1");
    assertEquals("please complete all required fields", refused("new client symbol", "Missing field data"));
    type("textFieldSalesSpread", "wide");
    assertEquals("please provide valid numbers for spreads", refused("new client symbol", "Bad number values"));
    type("textFieldSalesSpread", "1");
    choose("comboBoxVenue", "EXC-EMPTY");
    assertEquals("symbol field is null", refused("new client symbol", "Null field value"));

    show("/ref data/exchange", RefDataExchangePanel.class);
    // Deletes the exchange created for this test, from the exchange panel where its row index was
    // taken.
    delete(exchange, "exchange name", "EXC-EMPTY");
  }

  @Test
  void updateButtonsStayDisabledUntilARowIsSelected() throws Exception {
    Gui.login("admin", "admin123");
    Gui.logout();
    // with a saved layout the panels not shown start a moment after the window opens
    window = Gui.login("admin", "admin123").get(0);
    // Searches the whole window, including panels that are not showing, for an enabled button
    // whose text is exactly "update"; there must be none.
    List<AbstractButton> enabled = Gui.edt(() -> Gui.findAll(window, c -> c instanceof AbstractButton b && b.isEnabled()
        && "update".equals(b.getText())));
    assertEquals(List.of(), enabled);
  }

  /**
   * Every test here logs in as admin and keeps the first window the login returns.
   */
  private void open(String path, Class<?> type) throws Exception {
    window = Gui.login("admin", "admin123").get(0);
    show(path, type);
  }

  /**
   * Waits for the panel to show, then points panel and table at it. It then waits for rows, so
   * later lookups do not run against an empty table.
   */
  private void show(String path, Class<?> type) throws Exception {
    Gui.show(window, path);
    Gui.await(() -> !Gui.findAll(window, c -> type.isInstance(c) && c.isShowing()).isEmpty());
    panel = Gui.find(window, c -> type.isInstance(c) && c.isShowing());
    table = ((FilteredTablePanel) Gui.find(panel, c -> c instanceof FilteredTablePanel)).getTable();
    Gui.await(() -> table.getRowCount() > 0);
  }

  /**
   * The arguments alternate field name and text, so their count must be even; an odd count runs
   * past the end of the array.
   */
  private void type(String... fieldsAndTexts) throws Exception {
    Gui.edt(() -> {
      for (int i = 0; i < fieldsAndTexts.length; i += 2) {
        ((JTextComponent) Gui.field(panel, fieldsAndTexts[i])).setText(fieldsAndTexts[i + 1]);
      }
      return null;
    });
  }

  private String text(String field) throws Exception {
    return Gui.edt(() -> ((JTextComponent) Gui.field(panel, field)).getText());
  }

  /** Picks the combo entry shown with that text, as a user's pick does. */
  private void choose(String combo, String entry) throws Exception {
    // Entries are compared through String.valueOf, so combos holding objects can be matched by
    // their shown text. A missing entry throws an AssertionError out of the event-thread call.
    Gui.edt(() -> {
      JComboBox<?> box = (JComboBox<?>) Gui.field(panel, combo);
      for (int i = 0; i < box.getItemCount(); i++) {
        if (entry.equals(String.valueOf(box.getItemAt(i)))) {
          box.setSelectedIndex(i);
          return null;
        }
      }
      throw new AssertionError(entry + " not in " + combo);
    });
  }

  private String chosen(String combo) throws Exception {
    return Gui.edt(() -> String.valueOf(((JComboBox<?>) Gui.field(panel, combo)).getSelectedItem()));
  }

  /**
   * Goes through now, which throws no checked exceptions, so items can be polled inside await.
   */
  private List<String> items(String combo) {
    return now(() -> {
      JComboBox<?> box = (JComboBox<?>) Gui.field(panel, combo);
      List<String> items = new ArrayList<>();
      for (int i = 0; i < box.getItemCount(); i++) {
        items.add(String.valueOf(box.getItemAt(i)));
      }
      return items;
    });
  }

  /** The panel's button whose text starts with that text. */
  private AbstractButton button(String text) {
    // Matching by prefix lets "update id:" find the update button whatever id it shows; the first
    // match that find returns is used.
    return Gui.find(panel, c -> c instanceof AbstractButton b && b.getText() != null && b.getText().startsWith(text));
  }

  /** Presses the button and returns the message of the dialog it opens. */
  private String refused(String button, String title) throws Exception {
    // The button's dialog is closed by title and its message returned for the assertion.
    Gui.click(button(button));
    return Gui.closeDialog(title);
  }

  /** Presses the create button and waits for the new row to come back; returns its model row. */
  private int create(String button, String column, String value) throws Exception {
    // The row is looked up again after the wait, because the wait only says that it exists.
    Gui.click(button(button));
    Gui.await(() -> row(column, value) >= 0);
    return row(column, value);
  }

  /** Presses the update button and waits for the row's cell to show the value. */
  private void update(int row, String column, String value) throws Exception {
    // Waits on the model row's cell rather than the selection, since the change arrives from the
    // server.
    Gui.click(button("update id:"));
    Gui.await(() -> value.equals(cell(row, column)));
  }

  /** Selects the model row as a user's click on it does. */
  private void select(int row) throws Exception {
    // Converts the model row to its view row before selecting, since the table may be sorted.
    Gui.edt(() -> {
      int view = table.convertRowIndexToView(row);
      table.setRowSelectionInterval(view, view);
      return null;
    });
  }

  /** Presses the X in the row's Delete column with the mouse, confirms and waits for the row to go. */
  private void delete(int row, String column, String value) throws Exception {
    // The cell's bounds are found on the event thread from the view row and the Delete column's
    // view index; the centre of those bounds is clicked.
    Rectangle x = Gui.edt(() -> table.getCellRect(table.convertRowIndexToView(row), table.getColumnModel().getColumnIndex("Delete"), false));
    // The clicks are posted with invokeLater and not run through Gui.edt. The click opens a modal
    // confirm dialog, which blocks the event thread's task until it is answered, and the test
    // thread must stay free to answer it.
    SwingUtilities.invokeLater(() -> {
      for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
        table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                                           (int) x.getCenterX(), (int) x.getCenterY(), 1, false, MouseEvent.BUTTON1));
      }
    });
    Gui.answerDialog("Delete cached item", "OK");
    Gui.await(() -> row(column, value) < 0);
  }

  /**
   * Returns null for a row past the model's end, for example while a delete is under way, so
   * value.equals(null) is false during the waits in update.
   */
  private String cell(int row, String column) {
    return now(() -> {
      AbstractTableModel model = (AbstractTableModel) table.getModel();
      return row < model.getRowCount() ? String.valueOf(model.getValueAt(row, model.findColumn(column))) : null;
    });
  }

  private List<String> cells(int row, String... columns) {
    List<String> cells = new ArrayList<>();
    for (String column : columns) {
      cells.add(cell(row, column));
    }
    return cells;
  }

  /**
   * Compares the text of each cell in the column and returns the first matching model row, or -1.
   */
  private int row(String column, String value) {
    return now(() -> {
      AbstractTableModel model = (AbstractTableModel) table.getModel();
      int col = model.findColumn(column);
      for (int r = 0; r < model.getRowCount(); r++) {
        if (value.equals(String.valueOf(model.getValueAt(r, col)))) {
          return r;
        }
      }
      return -1;
    });
  }

  /**
   * Wraps Gui.edt so that failures surface as an AssertionError, which lets these helpers be
   * called from lambdas that declare no exceptions.
   */
  private static <T> T now(Callable<T> call) {
    try {
      return Gui.edt(call);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}

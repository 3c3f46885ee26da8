/*
 * Drives the trading panels of a Swing client end to end. Each test logs in before it runs and
 * logs out after it, opens a panel through the window's navigation, and feeds market and reference
 * data by posting JSON events to the local server's publish endpoint. It then waits, by polling on
 * the event dispatch thread, until tables, charts, combos or labels show the result. Helpers read
 * panel internals by reflected field name and compare table columns as strings in view order.
 * Tests that change server or client state put it back in finally blocks, because later logins in
 * the same run reuse that state.
 */
package com.norvolor.guiswing.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvolor.guiswing.Gui;
import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.MarketDepthPanel;
import com.norvolor.guiswing.components.TimeStampCellRenderer;
import com.norvolor.guiswing.laf.Colours;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.sound.sampled.Clip;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.knowm.xchart.XYChart;

/** The trading panels against the stand-in: market data, price graph, order entry, blotters, positions, sounds, paging. */
class TradingPanelsTest {

  /**
   * Full book for symbol 4 on SIMEX: one bid at 60600.0, one ask at 60601.0, status OPEN. Tests
   * build variants with string replace and republish this original to restore it.
   */
  private static final String BOOK4 = "{\"eventName\":\"full_book\",\"instance\":\"SIMEX\",\"item\":{\"symbolId\":4,"
      + "\"bids\":[{\"price\":\"60600.0\",\"quantity\":\"0.5\"}],\"asks\":[{\"price\":\"60601.0\",\"quantity\":\"0.5\"}],\"status\":\"OPEN\"}}";
  /**
   * Reference data for symbol 4, named BTC-ETH, with two legs. Tests change settlementDate to make
   * it expired, or change id and exchangeId to clone it onto another exchange.
   */
  private static final String SYMBOL4 = "{\"eventName\":\"symbol\",\"item\":{\"id\":4,\"lastModifiedUserId\":1,\"version\":1,"
      + "\"timestamp\":1767225600000000000,\"contraId\":3,\"name\":\"BTC-ETH\",\"exchangeId\":1,\"exchangeSymbol\":\"BTCETH-SPR\","
      + "\"expiry\":0,\"settlementDate\":0,\"priceTickSize\":\"0.5\",\"qtyStepSize\":\"0.001\",\"qtyMinSize\":\"0.001\","
      + "\"qtyMaxSize\":\"10\",\"legs\":[{\"instrumentId\":1,\"multiplier\":1},{\"instrumentId\":2,\"multiplier\":-1}]}}";
  /**
   * Counter appended to System.nanoTime() in order(), so two tags differ even if nanoTime repeats.
   * It is static because order() is static.
   */
  private static int tags;
  /**
   * First window returned by login. Tests that log out and in again replace it.
   */
  private JFrame window;

  @BeforeEach
  void login() throws Exception {
    // Login returns the opened windows, and every test works on the first one.
    window = Gui.login("admin", "admin123").get(0);
  }

  @AfterEach
  void logout() throws Exception {
    Gui.logout();
  }

  // ---------------------------------------------------------------- market data

  @Test
  void marketDataSubscribesAndShowsTheBookItsDepthAndStatus() throws Exception {
    MarketDataPanel panel = marketData();
    JTable table = table(panel);
    try {
      choose(panel, "comboBoxSymbol", "BTC-ETH (XCRY)");
      press(panel, "buttonSubscribe");
      // Subscribing is asynchronous, so the test waits for the book's bid to show before it checks
      // the server's subscription list.
      Gui.await(() -> column(table, "bid price").equals(List.of("60600.0")));
      // serverSubscriptions() returns raw response text, so this is a substring check on
      // "FULL_BOOK SIMEX:4".
      assertTrue(serverSubscriptions().contains("FULL_BOOK SIMEX:4"));
      assertEquals(Colours.OPEN.getColor(), foreground(table, "status"));

      // Closes the book and inserts a new first level on each side: bid 60610.0 qty 2 ahead of
      // 60600.0, ask 60590.5 qty 3 ahead of 60601.0. The inserted levels become top of book, and
      // the original levels move down to level 1.
      publish(BOOK4.replace("\"OPEN\"", "\"CLOSED\"").replace("\"bids\":[", "\"bids\":[{\"price\":\"60610.0\",\"quantity\":\"2\"},")
                   .replace("\"asks\":[", "\"asks\":[{\"price\":\"60590.5\",\"quantity\":\"3\"},"));
      // The whole book comes in one event, so once status reads CLOSED the bid column already
      // holds the new top.
      Gui.await(() -> column(table, "status").equals(List.of("CLOSED")));
      assertEquals(List.of("60610.0"), column(table, "bid price"));
      assertEquals(Colours.CLOSED.getColor(), foreground(table, "status"));
      MarketDepthPanel depth = Gui.find(panel, c -> c instanceof MarketDepthPanel);
      // Expected order: header of symbol and status; top bid price and quantity; level 1 bid as
      // quantity@price; then the same three for the ask side.
      assertEquals(List.of("BTC-ETH (XCRY) CLOSED", "60610.0", "2", "0.5@60600.0", "60590.5", "3", "0.5@60601.0"),
                   texts(depth, "marketDepthLabel", "bidTobLabel", "bidQuantityTobLabel", "bidLevel1", "askTobLabel",
                         "askQuantityTobLabel", "askLevel1"));

      press(panel, "buttonUnsubscribe");
      Gui.await(() -> table.getRowCount() == 0);
      assertTrue(Gui.findAll(panel, c -> c instanceof MarketDepthPanel).isEmpty());
      Gui.await(() -> !serverSubscriptions().contains("FULL_BOOK SIMEX:4"));
    } finally {
      // Republishing the original book puts symbol 4 back to OPEN at 60600.0 for later tests.
      publish(BOOK4);
    }
  }

  @Test
  void marketDataVenueButtonsAndARowsXSubscribeAndUnsubscribe() throws Exception {
    MarketDataPanel panel = marketData();
    JTable table = table(panel);
    // Venue subscribe covers every symbol of the venue, giving four rows and one depth panel per
    // row.
    press(panel, "buttonVenueSubscribe");
    Gui.await(() -> table.getRowCount() == 4);
    assertEquals(4, Gui.findAll(panel, c -> c instanceof MarketDepthPanel).size());
    assertTrue(serverSubscriptions().contains("FULL_BOOK SIMEX:1"));

    // The X in BTC/USD's row asks for confirmation. Once confirmed, it removes the row and its
    // depth panel and unsubscribes SIMEX:1 on the server.
    clickX(table, column(table, "name").indexOf("BTC/USD"));
    Gui.answerDialog("Delete cached item", "OK");
    Gui.await(() -> table.getRowCount() == 3);
    assertFalse(column(table, "name").contains("BTC/USD"));
    assertEquals(3, Gui.findAll(panel, c -> c instanceof MarketDepthPanel).size());
    Gui.await(() -> !serverSubscriptions().contains("FULL_BOOK SIMEX:1"));

    press(panel, "buttonVenueUnsubscribe");
    Gui.await(() -> table.getRowCount() == 0);
    assertTrue(Gui.findAll(panel, c -> c instanceof MarketDepthPanel).isEmpty());
    // No FULL_BOOK subscription of any venue may remain after venue unsubscribe.
    Gui.await(() -> !serverSubscriptions().contains("FULL_BOOK"));
  }

  @Test
  void marketDataHidesExpiredSymbolsWhileTheMenuSaysSo() throws Exception {
    MarketDataPanel panel = marketData();
    JTable table = table(panel);
    // A past settlement date marks BTC-ETH as expired.
    publish(SYMBOL4.replace("\"settlementDate\":0", "\"settlementDate\":20200101"));
    try {
      press(panel, "buttonVenueSubscribe");
      // The model still holds all four rows. Only the view's filter drops the expired one, so the
      // view row count is 3.
      Gui.await(() -> table.getModel().getRowCount() == 4);
      Gui.await(() -> table.getRowCount() == 3);
      assertFalse(column(table, "name").contains("BTC-ETH"));
      // The "off" menu item stops hiding expired symbols, and "on" hides them again.
      menu("off");
      Gui.await(() -> table.getRowCount() == 4);
      menu("on");
      Gui.await(() -> table.getRowCount() == 3);
    } finally {
      // Restoring the symbol and unsubscribing everything leaves later tests with four live
      // symbols and an empty table.
      publish(SYMBOL4);
      press(panel, "buttonAllUnsubscribe");
    }
  }

  @Test
  void aNewWindowKeepsTheConfigurationChosenAndUntickingTheLogLevelFallsBackToInfo() throws Exception {
    MarketDataPanel panel = marketData();
    publish(SYMBOL4.replace("\"settlementDate\":0", "\"settlementDate\":20200101"));
    try {
      // Shows expired symbols and picks microsecond timestamps before opening a second window,
      // which should copy both choices.
      menu("off");
      menu("microseconds");
      press(panel, "buttonVenueSubscribe");
      Gui.await(() -> table(panel).getRowCount() == 4);
      Gui.menu(window, "New window");
      Gui.await(() -> Gui.appWindows().size() == 2);
      JFrame second = Gui.appWindows().stream().filter(w -> w != window).findFirst().orElseThrow();
      MarketDataPanel secondPanel = Gui.find(second, c -> c instanceof MarketDataPanel);
      // The second panel is usable only once it shows and its model field is set.
      Gui.await(() -> secondPanel.isShowing() && get(secondPanel, "marketDataModel") != null);
      press(secondPanel, "buttonVenueSubscribe");
      // Both tables show four rows, because hiding of expired symbols is off in both windows.
      assertEquals(4, table(panel).getRowCount());
      assertEquals(4, table(secondPanel).getRowCount());
      assertTrue(Gui.button(second.getJMenuBar(), "off").isSelected() && !Gui.button(second.getJMenuBar(), "on").isSelected());
      assertTrue(Gui.button(second.getJMenuBar(), "microseconds").isSelected());
      // Timestamp precision is read from a static getter, so one setting covers every window.
      assertEquals(TimeStampCellRenderer.Precision.MICROSECONDS, TimeStampCellRenderer.getPrecision());

      // Clicking the ticked log level again unticks it. The level falls back to INFO, and the
      // second window's menu ticks "Log with info".
      menu("Log with warn");
      menu("Log with warn");
      assertEquals(Level.INFO, GuiMain.getLogLevel());
      assertTrue(Gui.button(second.getJMenuBar(), "Log with info").isSelected());
    } finally {
      // the next login opens as many windows as this logout leaves
      for (JFrame other : Gui.appWindows()) {
        if (other != window) {
          Gui.close(other);
        }
      }
      // Puts back hiding of expired symbols, millisecond timestamps and the unexpired symbol.
      menu("on");
      menu("milliseconds");
      publish(SYMBOL4);
      press(panel, "buttonAllUnsubscribe");
    }
  }

  @Test
  void marketDataSymbolButtonsDoNothingWhileTheFeedHasNoSymbols() throws Exception {
    MarketDataPanel panel = marketData();
    // Exchange event for XCRY with id 1. xfx is the same event with id 2 and name XFX.
    String xcry = "{\"eventName\":\"exchange\",\"item\":{\"id\":1,\"lastModifiedUserId\":1,\"version\":1,"
        + "\"timestamp\":1767225600000000000,\"name\":\"XCRY\"}}";
    String xfx = xcry.replace("\"id\":1", "\"id\":2").replace("XCRY", "XFX");
    try {
      // Swapping the leading "{" for an opening that carries "operation":"DELETE" turns the event
      // into a deletion of that exchange.
      publish("{\"operation\":\"DELETE\"," + xcry.substring(1));
      publish("{\"operation\":\"DELETE\"," + xfx.substring(1));
      // With both exchanges gone, the symbol combo empties.
      Gui.await(() -> ((JComboBox<?>) get(panel, "comboBoxSymbol")).getItemCount() == 0);
      for (String button : List.of("buttonSubscribe", "buttonUnsubscribe")) {
        // doClick runs on the EDT. With no symbol selected, both buttons must leave the table
        // empty.
        Gui.edt(() -> {
          ((AbstractButton) Gui.field(panel, button)).doClick();
          return null;
        });
      }
      assertEquals(0, table(panel).getModel().getRowCount());
    } finally {
      // Republishing both exchanges brings the four symbols back for later tests.
      publish(xcry);
      publish(xfx);
      Gui.await(() -> ((JComboBox<?>) get(panel, "comboBoxSymbol")).getItemCount() == 4);
    }
  }

  // ---------------------------------------------------------------- price graph

  @Test
  void priceGraphPlotsPausesClearsAndRemovesASeries() throws Exception {
    MarketDataPlotPanel plot = show("/trading/price graph", MarketDataPlotPanel.class);
    XYChart chart = (XYChart) Gui.field(plot, "chart");
    try {
      choose(plot, "comboBoxSymbol", "BTC-ETH (XCRY)");
      Gui.click(Gui.button(plot, "add to plot"));
      Gui.await(() -> chart.getSeriesMap().containsKey("BTC-ETH (XCRY) bid"));
      // tick() republishes symbol 4's book with only the bid changed.
      tick(60610);
      Gui.await(() -> bids(chart).contains(60610.0));

      Gui.click(Gui.button(plot, "pause/unpause"));
      tick(60620);
      // The first live pair keeps collecting ticks while the graph is paused. Its bids are read on
      // the EDT.
      InstrumentPair pair = edt(() -> ((java.util.Set<InstrumentPair>) Gui.field(plot, "liveSubscriptions")).iterator().next());
      Gui.await(() -> edt(() -> pair.bids().contains(60620.0)));
      // While paused, 60620 reaches the pair but not the chart.
      assertFalse(bids(chart).contains(60620.0));
      Gui.click(Gui.button(plot, "pause/unpause"));
      tick(60630);
      Gui.await(() -> bids(chart).contains(60630.0));
      // After unpausing, the next tick brings the held 60620 onto the chart along with 60630.
      assertTrue(bids(chart).contains(60620.0));

      Gui.click(Gui.button(plot, "clear plot"));
      tick(60640);
      // Clearing empties the series, so only the tick published after the clear remains.
      Gui.await(() -> bids(chart).equals(List.of(60640.0)));

      // The legend button named after the pair removes both its bid and ask series.
      Gui.click(Gui.button(plot, "BTC-ETH (XCRY)"));
      Gui.await(() -> !chart.getSeriesMap().containsKey("BTC-ETH (XCRY) bid"));
      assertFalse(chart.getSeriesMap().containsKey("BTC-ETH (XCRY) ask"));
    } finally {
      publish(BOOK4);
    }
  }

  @Test
  void priceGraphPlotsOneSymbolNameOnTwoExchangesAsTwoPairs() throws Exception {
    MarketDataPlotPanel plot = show("/trading/price graph", MarketDataPlotPanel.class);
    XYChart chart = (XYChart) Gui.field(plot, "chart");
    // Clone of symbol 4 with id 5 on exchange 2, so the same name appears as BTC-ETH (XFX).
    String symbol5 = SYMBOL4.replace("\"id\":4", "\"id\":5").replace("\"exchangeId\":1", "\"exchangeId\":2");
    publish(symbol5);
    try {
      for (String pair : List.of("BTC-ETH (XCRY)", "BTC-ETH (XFX)")) {
        choose(plot, "comboBoxSymbol", pair);
        Gui.click(Gui.button(plot, "add to plot"));
      }
      Gui.await(() -> legends(plot).size() == 2);
      // Four series in total: a bid and an ask for each pair.
      assertEquals(4, chart.getSeriesMap().size());
    } finally {
      // Clicking each legend removes its pair before the clone is deleted.
      legends(plot).forEach(Gui::click);
      publish("{\"operation\":\"DELETE\"," + symbol5.substring(1));
      // the reference data kept over the next login must not hold it
      Gui.await(() -> edt(() -> Gui.start().getDataCache().getRefDataSymbolModel().lookup(5) == null));
    }
  }

  private static List<AbstractButton> legends(Container plot) {
    // Legend buttons are the only buttons whose text starts with "BTC-ETH (". String.valueOf turns
    // a null text into "null", so null never matches.
    return edt(() -> Gui.findAll(plot, c -> c instanceof AbstractButton b && String.valueOf(b.getText()).startsWith("BTC-ETH (")));
  }

  // ---------------------------------------------------------------- orders

  @Test
  void tradeAccessSendsLimitAndMarketOrdersThatShowInItsBlotter() throws Exception {
    ExecutionsPanel panel = tradeAccess("SIMEX");
    JTable blotter = table(panel);
    String limitBuy = order(panel, "BTC/USD", "BUY", "LIMIT", "0.01", "64100", "MAIN");
    String limitSell = order(panel, "BTC/USD", "SELL", "LIMIT", "0.01", "63000", "MAIN");
    String marketBuy = order(panel, "ETH/USD", "BUY", "MARKET", "0.1", "", "MAIN");
    String marketSell = order(panel, "ETH/USD", "SELL", "MARKET", "0.1", "", "MAIN");
    for (String tag : List.of(limitBuy, limitSell, marketBuy, marketSell)) {
      // Each order is found by its unique user data and must reach FILLED.
      Gui.await(() -> "FILLED".equals(cell(blotter, "userData", tag, "status")));
    }
    assertEquals("SELL", cell(blotter, "userData", limitSell, "side"));
    assertEquals("LIMIT", cell(blotter, "userData", limitSell, "ordType"));
    assertEquals("64100.0", cell(blotter, "userData", limitBuy, "price"));
    assertEquals("MARKET", cell(blotter, "userData", marketBuy, "ordType"));
    assertEquals("ETH/USD", cell(blotter, "userData", marketSell, "symbol"));
    // The trade access panel of SIMEX lists only SIMEX orders.
    assertEquals(List.of("SIMEX"), column(blotter, "venue").stream().distinct().toList());
  }

  @Test
  void tradeAccessKeepsTheSavedChoiceWhenReferenceDataChanges() throws Exception {
    ExecutionsPanel panel = tradeAccess("SIMEX");
    // The account choice must survive a logout and login, because the restored panel selects it
    // again.
    choose(panel, "comboAccount", "CLIENT-ACME");
    Gui.logout();
    window = Gui.login("admin", "admin123").get(0);
    ExecutionsPanel restored = tradeAccess("SIMEX");
    Gui.await(() -> "CLIENT-ACME".equals(selected(restored, "comboAccount")));

    choose(restored, "comboAccount", "HOUSE");
    // Saves layout with HOUSE chosen, then counts change events on the account model.
    menu("Save layout");
    java.util.concurrent.atomic.AtomicInteger events = new java.util.concurrent.atomic.AtomicInteger();
    Gui.edt(() -> {
      controller().getDataCache().getRefDataAccountModel().addTableModelListener(e -> events.incrementAndGet());
      return null;
    });
    // Re-sends account id 1, HOUSE, which makes the account model fire.
    publish("{\"eventName\":\"account\",\"item\":{\"id\":1,\"lastModifiedUserId\":1,\"version\":1,"
            + "\"timestamp\":1767225600000000000,\"name\":\"HOUSE\",\"value\":\"house account\"}}");
    Gui.await(() -> events.get() > 0);
    // After the model changed, the combo still holds the saved choice.
    assertEquals("HOUSE", selected(restored, "comboAccount"));
  }

  @Test
  void orderBlottersShowEachVenuesOrdersAndCancelThroughX() throws Exception {
    // A sell limit at 99999 does not fill and stays NEW.
    String resting = order(tradeAccess("SIMEX"), "BTC/USD", "SELL", "LIMIT", "0.01", "99999", "MAIN");
    JTable all = table(show("/trading/order blotter", VenueOrderBlotterPanel.class));
    Gui.await(() -> "NEW".equals(cell(all, "userData", resting, "status")));
    // The combined blotter lists orders of both venues, and each venue's own blotter lists only
    // its own.
    assertTrue(column(all, "venue").containsAll(List.of("SIMEX", "SIMEX_UAT")));
    for (String venue : List.of("SIMEX", "SIMEX_UAT")) {
      JTable one = table(show("/venue/" + venue + "/order blotter", VenueOrderBlotterPanel.class));
      Gui.await(() -> one.getRowCount() > 0);
      assertEquals(List.of(venue), column(one, "venue").stream().distinct().toList());
    }

    JTable blotter = table(show("/trading/order blotter", VenueOrderBlotterPanel.class));
    // Clicking the X cancels the resting order after confirmation.
    clickX(blotter, column(blotter, "userData").indexOf(resting));
    Gui.answerDialog("Delete cached item", "OK");
    // a DAY order cancelled with nothing filled leaves the blotter
    Gui.await(() -> !column(blotter, "userData").contains(resting));
  }

  @Test
  void tradeBlottersShowEachVenuesExecutionsSummariseAndExport() throws Exception {
    VenueTradeBlotter all = show("/trading/trade blotter", VenueTradeBlotter.class);
    Gui.await(() -> table(all).getRowCount() >= 2);
    assertTrue(column(table(all), "venue").containsAll(List.of("SIMEX", "SIMEX_UAT")));
    for (String venue : List.of("SIMEX", "SIMEX_UAT")) {
      JTable one = table(show("/venue/" + venue + "/trade blotter", VenueTradeBlotter.class));
      Gui.await(() -> one.getRowCount() > 0);
      assertEquals(List.of(venue), column(one, "venue").stream().distinct().toList());
    }

    VenueTradeBlotter blotter = show("/venue/SIMEX_UAT/trade blotter", VenueTradeBlotter.class);
    JTable table = table(blotter);
    JTextComponent summary = (JTextComponent) Gui.field(blotter, "textFieldTradeSummary");
    // Row of execution 2 in view order. It is selected on the EDT, and the selection drives the
    // summary field.
    int row = column(table, "execId").indexOf("2");
    Gui.edt(() -> {
      table.setRowSelectionInterval(row, row);
      return null;
    });
    // execution 2 sells 1 ETH/USD at 3400; ETH's lot size is 0.001
    assertTrue(summary.getText().startsWith("tradeCount:1 buyCount:0 buyPosition:0.0000 avgPriceBought:NaN sellCount:1 "
                                            + "sellPosition:0.0010 avgPriceSold:3400.00"), summary.getText());
    // Select all selects every view row, so the trade count equals the view row count.
    Gui.click(Gui.button(blotter, "select all"));
    Gui.await(() -> summary.getText().startsWith("tradeCount:" + table.getRowCount() + " "));

    // CSV export covers every model row, copies it to the clipboard, and reports the count in a
    // message dialog.
    Gui.click(Gui.button(blotter, "csv export"));
    int rows = table.getModel().getRowCount();
    assertEquals(rows + " Trades copied to clipboard", Gui.closeDialog("Message"));
    String csv = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    List<String> lines = csv.lines().toList();
    // One header line plus one line per model row.
    assertEquals(rows + 1, lines.size());
    assertTrue(lines.get(0).contains("execId"), lines.get(0));
  }

  @Test
  void positionsShowTheStandInsAndMoveWithFills() throws Exception {
    JTable positions = table(show("/trading/positions", PositionsPanel.class));
    Gui.await(() -> position(positions, "HEDGING", "ETH") != null);
    // Position before the buy. After a market buy of 0.02, MAIN's BTC must rise by 0.02, within
    // 1e-9 for floating point error.
    Double before = position(positions, "MAIN", "BTC");
    order(tradeAccess("SIMEX"), "BTC/USD", "BUY", "MARKET", "0.02", "", "MAIN");
    Gui.await(() -> Math.abs(position(positions, "MAIN", "BTC") - before - 0.02) < 1e-9);
  }

  @Test
  void alertSoundsPlayTheirClipAtTheLevelTheMenuSets() throws Exception {
    Object player = Gui.field(controller(), "alertPlayer");
    // The player's static sound executor is read by reflection. Submitting an empty task and
    // waiting drains sounds that are already queued.
    ExecutorService sounds = (ExecutorService) Gui.field(player.getClass(), null, "SOUND_EXEC_THREAD");
    sounds.submit(() -> null).get();
    List<String> played = Collections.synchronizedList(new ArrayList<>());
    String[] clips = {"arcadeBonus", "industryAlarm", "jingleClip", "policeWhistle"};
    for (String clip : clips) {
      set(player, clip, Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] {Clip.class}, (proxy, method, args) -> {
        if (method.getName().equals("start")) {
          played.add(clip);
        }
        // Methods returning boolean answer false, and other methods return null.
        return method.getReturnType() == boolean.class ? false : null;
      }));
    }
    ExecutionsPanel panel = tradeAccess("SIMEX");
    try {
      // Quantity 1 fills and quantity 0 is rejected. Under ON: fill in MAIN plays arcadeBonus,
      // fill in HEDGING plays jingleClip, reject in MAIN plays policeWhistle, reject in HEDGING
      // plays industryAlarm.
      sound("alert sound ON", "ON", player);
      assertEquals(List.of("arcadeBonus"), played(panel, "1", "MAIN", sounds, played));
      assertEquals(List.of("jingleClip"), played(panel, "1", "HEDGING", sounds, played));
      assertEquals(List.of("policeWhistle"), played(panel, "0", "MAIN", sounds, played));
      assertEquals(List.of("industryAlarm"), played(panel, "0", "HEDGING", sounds, played));
      // Rejects-only silences fills but still plays the reject clip. OFF silences both.
      sound("alert sound ON (rejects only)", "ON_REJECTS_ONLY", player);
      assertEquals(List.of(), played(panel, "1", "MAIN", sounds, played));
      assertEquals(List.of("policeWhistle"), played(panel, "0", "MAIN", sounds, played));
      sound("alert sound OFF", "OFF", player);
      assertEquals(List.of(), played(panel, "0", "MAIN", sounds, played));
    } finally {
      // Puts the sound level back to ON and clears the proxy clips.
      sound("alert sound ON", "ON", player);
      for (String clip : clips) {
        set(player, clip, null);
      }
    }
  }

  @Test
  void historyPagingLoadsEachVenuesStoredOrdersAndExecutionsPageByPage() throws Exception {
    // 55 more orders on SIMEX_UAT make its order history two pages long
    for (int i = 0; i < 55; i++) {
      // Posts orders straight to the server's REST endpoint, bypassing the panel.
      http("POST", "/api/trading/create", "{\"venueName\":\"SIMEX_UAT\",\"symbolId\":1,\"direction\":\"BUY\",\"ordTyp\":\"LIMIT\","
                                         + "\"timeType\":\"DAY\",\"quantity\":\"0\",\"price\":\"1\",\"userData\":\"paging\"}");
    }
    // Logging in again makes the client page through the stored history anew.
    Gui.logout();
    window = Gui.login("admin", "admin123").get(0);
    Object paging = Gui.field(controller().getDataCache(), "snapshotPagingProcessor");
    // Paging is done once its running flag is false.
    Gui.await(() -> !((java.util.concurrent.atomic.AtomicBoolean) get(paging, "running")).get());
    // each venue's orders, then each venue's executions, 50 a page, each ended by an empty page
    Object state = Gui.field(Gui.server, "state");
    long items = 0;
    int pages = 0;
    for (String history : List.of("orders", "executions")) {
      for (List<?> stored : ((java.util.Map<String, List<?>>) Gui.field(state, history)).values()) {
        items += stored.size();
        // Pages for one list are full pages, plus one partial page, plus the empty page that ends
        // it. For example, 105 items give 2 + 1 + 1 = 4 pages, and 50 items give 1 + 0 + 1 = 2.
        pages += stored.size() / 50 + (stored.size() % 50 > 0 ? 1 : 0) + 1;
      }
    }
    assertTrue(pages > 8);
    // The client's totals must match the item and page counts worked out from the server's stored
    // lists.
    assertEquals(items, Gui.field(paging, "overallTotal"));
    assertEquals(pages, Gui.field(paging, "overallPages"));
  }

  // ---------------------------------------------------------------- error paths

  @Test
  void orderEntryChecksNumbersAndReportsRejectsAndFailedCancels() throws Exception {
    ExecutionsPanel panel = tradeAccess("SIMEX");
    JTable blotter = table(panel);
    String check = "please provide valid numbers for price and quantity";
    // A price of "x" fails the number check before anything is sent.
    fill(panel, "BTC/USD", "BUY", "LIMIT", "1", "x", "MAIN", "");
    Gui.click(Gui.button(panel, "place order"));
    assertEquals(check, Gui.closeDialog("Bad number values"));
    // A market order with an empty quantity fails the same check.
    fill(panel, "BTC/USD", "BUY", "MARKET", "", "", "MAIN", "");
    Gui.click(Gui.button(panel, "place order"));
    assertEquals(check, Gui.closeDialog("Bad number values"));
    fill(panel, "BTC/USD", "BUY", "LIMIT", "1", "1", "MAIN", "");
    Gui.edt(() -> {
      ((JTextComponent) Gui.field(panel, "txtFieldMinQuantity")).setText("one");
      return null;
    });
    Gui.click(Gui.button(panel, "place order"));
    assertEquals("please provide valid number for min quantity", Gui.closeDialog("Bad number values"));
    Gui.edt(() -> {
      ((JTextComponent) Gui.field(panel, "txtFieldMinQuantity")).setText("");
      return null;
    });

    // Quantity 0 passes the local checks, but the server rejects it with a reason shown in
    // rejectDetail.
    String rejected = order(panel, "BTC/USD", "BUY", "LIMIT", "0", "1", "MAIN");
    Gui.await(() -> "REJECTED".equals(cell(blotter, "userData", rejected, "status")));
    assertEquals("quantity must be above zero", cell(blotter, "userData", rejected, "rejectDetail"));

    clickX(blotter, column(blotter, "userData").indexOf(rejected));
    Gui.answerDialog("Delete cached item", "OK");
    // Cancelling an order that is already rejected fails, and a failure dialog names its status.
    assertTrue(Gui.closeDialog("Order cancel failure").contains("is REJECTED"));
  }

  // ---------------------------------------------------------------- helpers

  private MarketDataPanel marketData() throws Exception {
    // Waits until the four symbols are offered, then unsubscribes everything. It checks model
    // rows, not view rows, so filtered rows are counted too.
    MarketDataPanel panel = show("/trading/market data", MarketDataPanel.class);
    Gui.await(() -> ((JComboBox<?>) get(panel, "comboBoxSymbol")).getItemCount() == 4);
    press(panel, "buttonAllUnsubscribe");
    Gui.await(() -> table(panel).getModel().getRowCount() == 0);
    return panel;
  }

  private ExecutionsPanel tradeAccess(String venue) throws Exception {
    ExecutionsPanel panel = show("/venue/" + venue + "/trade access", ExecutionsPanel.class);
    // The panel can send orders only once its restHelper is set.
    Gui.await(() -> get(panel, "restHelper") != null);
    return panel;
  }

  private <T extends Component> T show(String path, Class<T> type) throws Exception {
    Gui.show(window, path);
    // Only a showing instance counts, so panels of the same type from earlier navigation are
    // skipped.
    Gui.await(() -> !Gui.findAll(window, c -> type.isInstance(c) && c.isShowing()).isEmpty());
    return Gui.find(window, c -> type.isInstance(c) && c.isShowing());
  }

  /** Places an order through the panel's fields and button; returns its unique user data. */
  private static String order(ExecutionsPanel panel, String symbol, String side, String type, String quantity, String price,
                              String book) throws Exception {
    // Unique user data lets every later lookup find this order's row.
    String tag = "t" + System.nanoTime() + "-" + tags++;
    fill(panel, symbol, side, type, quantity, price, book, tag);
    Gui.click(Gui.button(panel, "place order"));
    // Returns only once the panel's own blotter lists the tag.
    Gui.await(() -> column(table(panel), "userData").contains(tag));
    return tag;
  }

  private static void fill(ExecutionsPanel panel, String symbol, String side, String type, String quantity, String price,
                           String book, String tag) throws Exception {
    choose(panel, "comboBoxSymbol", symbol);
    choose(panel, "comboSide", side);
    choose(panel, "comboOrderType", type);
    // Time type is always DAY.
    choose(panel, "comboTimeType", "DAY");
    choose(panel, "comboBook", book);
    Gui.edt(() -> {
      ((JTextComponent) Gui.field(panel, "txtFieldQuantity")).setText(quantity);
      ((JTextComponent) Gui.field(panel, "txtFieldPrice")).setText(price);
      ((JTextComponent) Gui.field(panel, "txtFieldUserData")).setText(tag);
      return null;
    });
  }

  /** Places a MARKET BTC/USD order of that quantity in that book and returns the clips it played. */
  private static List<String> played(ExecutionsPanel panel, String quantity, String book, ExecutorService sounds,
                                     List<String> played) throws Exception {
    Thread.sleep(250); // plays closer than 200 ms collapse into one
    int before = played.size();
    String tag = order(panel, "BTC/USD", "BUY", "MARKET", quantity, "", book);
    // Either outcome counts, because tests here place both filling and rejected orders.
    Gui.await(() -> List.of("FILLED", "REJECTED").contains(cell(table(panel), "userData", tag, "status")));
    // An empty EDT task, then an empty task on the sound executor, make sure the play request has
    // been queued and run before clips are read.
    Gui.edt(() -> null);
    sounds.submit(() -> null).get();
    // Returns a copy of only the clips played since this order.
    return List.copyOf(played.subList(before, played.size()));
  }

  private void sound(String item, String level, Object player) throws Exception {
    menu(item);
    // Waits until the player's soundLevel field reflects the clicked menu item.
    Gui.await(() -> level.equals(String.valueOf(get(player, "soundLevel"))));
  }

  private void tick(double bid) throws Exception {
    // Only the bid text 60600.0 is replaced, so the ask and status stay as in BOOK4.
    publish(BOOK4.replace("60600.0", String.valueOf(bid)));
  }

  private static List<Double> bids(XYChart chart) {
    return edt(() -> {
      var series = chart.getSeriesMap().get("BTC-ETH (XCRY) bid");
      List<Double> values = new ArrayList<>();
      // Returns an empty list until the bid series exists.
      if (series != null) {
        for (double v : series.getYData()) {
          values.add(v);
        }
      }
      return values;
    });
  }

  private static Double position(JTable table, String book, String instrument) {
    List<String> books = column(table, "book");
    List<String> instruments = column(table, "instrument");
    List<String> values = column(table, "position");
    // Stops at the shortest column, returns the first row matching both book and instrument, and
    // returns null when none matches, so await keeps polling.
    for (int i = 0; i < Math.min(books.size(), Math.min(instruments.size(), values.size())); i++) {
      if (books.get(i).equals(book) && instruments.get(i).equals(instrument)) {
        return Double.valueOf(values.get(i));
      }
    }
    return null;
  }

  /** Selects the item shown as text, once the combo offers it. */
  private static void choose(Object panel, String combo, String text) throws Exception {
    JComboBox<?> box = (JComboBox<?>) Gui.field(panel, combo);
    // Returns false until the combo offers the text, so await retries while the items load.
    Gui.await(() -> edt(() -> {
      for (int i = 0; i < box.getItemCount(); i++) {
        if (String.valueOf(box.getItemAt(i)).equals(text)) {
          box.setSelectedIndex(i);
          return true;
        }
      }
      return false;
    }));
  }

  private static String selected(Object panel, String combo) {
    return edt(() -> String.valueOf(((JComboBox<?>) Gui.field(panel, combo)).getSelectedItem()));
  }

  private void menu(String text) throws Exception {
    // Finds the menu item by its exact text. The empty EDT task afterwards lets the click's
    // effects run.
    Gui.click(Gui.find(window.getJMenuBar(), c -> c instanceof AbstractButton b && text.equals(b.getText())));
    Gui.edt(() -> null);
  }

  private static void press(Object panel, String button) throws Exception {
    Gui.click((AbstractButton) Gui.field(panel, button));
    Gui.edt(() -> null);
  }

  private static JTable table(Container panel) {
    // First FilteredTablePanel inside the container.
    return ((FilteredTablePanel) Gui.find(panel, c -> c instanceof FilteredTablePanel)).getTable();
  }

  /** The shown values of a column, in view order. */
  private static List<String> column(JTable table, String name) {
    return edt(() -> {
      // Column index is looked up by name in the model. Values are read from the model through
      // each view row's model index, so the list follows the view's sort and filter. A null value
      // becomes "null".
      int c = ((javax.swing.table.AbstractTableModel) table.getModel()).findColumn(name);
      List<String> values = new ArrayList<>();
      for (int i = 0; i < table.getRowCount(); i++) {
        values.add(String.valueOf(table.getModel().getValueAt(table.convertRowIndexToModel(i), c)));
      }
      return values;
    });
  }

  private static <T> T edt(java.util.concurrent.Callable<T> call) {
    try {
      // Wraps checked exceptions in AssertionError so the call can sit inside lambdas and await
      // conditions.
      return Gui.edt(call);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static String cell(JTable table, String keyColumn, String key, String column) {
    int row = column(table, keyColumn).indexOf(key);
    // Returns null when the key is missing. Each column is read in its own EDT call.
    return row < 0 ? null : column(table, column).get(row);
  }

  private static Color foreground(JTable table, String column) throws Exception {
    return Gui.edt(() -> {
      int c = table.getColumnModel().getColumnIndex(column);
      // Renders row 0, so the table needs at least one row. The returned color is what the
      // renderer sets for that cell.
      return table.prepareRenderer(table.getCellRenderer(0, c), 0, c).getForeground();
    });
  }

  private static List<String> texts(Object owner, String... labels) throws Exception {
    List<String> texts = new ArrayList<>();
    for (String label : labels) {
      texts.add(Gui.edt(() -> ((JLabel) Gui.field(owner, label)).getText()));
    }
    return texts;
  }

  /** Selects the row and presses the button of its Delete column, as a click on its X does. */
  private static void clickX(JTable table, int row) throws Exception {
    assertTrue(row >= 0);
    AbstractButton x = Gui.edt(() -> {
      table.setRowSelectionInterval(row, row);
      int c = table.getColumnModel().getColumnIndex("Delete");
      // Starting an edit in the Delete column makes the cell's X button the editor component,
      // which is then clicked like a user would.
      table.editCellAt(row, c);
      return (AbstractButton) table.getEditorComponent();
    });
    Gui.click(x);
  }

  private static com.norvolor.guiswing.service.GuiController controller() throws Exception {
    // The controller is a static field of GuiMain, read by reflection.
    return (com.norvolor.guiswing.service.GuiController) Gui.field(com.norvolor.guiswing.GuiMain.class, null, "guiServices");
  }

  private static Object get(Object owner, String name) {
    try {
      return Gui.field(owner, name);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static void set(Object owner, String name, Object value) throws Exception {
    // Looks only at fields declared on the object's runtime class.
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(owner, value);
  }

  private static void publish(String event) throws Exception {
    // Publishing succeeds only when the server's reply contains "OK".
    assertTrue(http("POST", "/stub/publish", event).contains("\"OK\""));
  }

  /** What the stand-in's sessions are subscribed to, through its admin command. */
  private static String serverSubscriptions() {
    return http("POST", "/api/admin/subscriptions", "{\"engine\":\"stub-trading\",\"args\":[]}");
  }

  private static String http(String method, String path, String body) {
    // Every request goes to the local server's port with fixed admin headers and a string body.
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Gui.server.port() + path))
                                     .header("user", "admin").header("signature", "admin123").header("env", "dev")
                                     .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
    try {
      return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}

/*
 * Drives the monitor and support panels of a logged-in admin GUI. Server state is changed by
 * posting JSON events to the server's /stub/publish endpoint, and the tables are polled until they
 * reflect the change. show() waits until a panel's table has its streaming model before navigating
 * to it. The table helpers read cells through the model, map view rows with
 * convertRowIndexToModel, and run on the event thread. Some tests open a second websocket as user
 * trader to act on another session. Several tests publish the starting values again at the end so
 * later tests see the same state.
 */
package com.norvolor.guiswing.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvolor.guiswing.Gui;
import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.laf.Colours;
import com.norvolor.guiswing.service.GuiController;

import java.awt.Color;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The monitor and support panels against the stand-in, which the tests change through /stub/publish. */
class MonitorPanelsTest {

  /**
   * One client serves all publishes and the trader websocket.
   */
  private static final HttpClient HTTP = HttpClient.newHttpClient();
  /**
   * Identity of the latency alert, used both to find its row and to publish it again.
   */
  private static final String LATENCY = "{\"service\":\"com.norvolor.stub.MarketData\",\"instance\":\"SIMEX\",\"scope\":\"stub\",\"topicName\":\"feed.latency\"}";
  /**
   * The text the alert carries before the test changes it; it must stay shown after the alert is
   * cleared.
   */
  private static final String RAISED_TEXT = "SIMEX feed latency above 250 ms";
  private JFrame window;

  @BeforeEach
  void login() throws Exception {
    window = Gui.login("admin", "admin123").get(0);
  }

  @AfterEach
  void logout() throws Exception {
    Gui.logout();
  }

  @Test
  void serviceStatusRowsAreColouredUpImpairedDown() throws Exception {
    JTable table = table(show("/monitor/service status", MonitorServiceStatusPanel.class), "serviceStatusTable");
    Gui.await(() -> row(table, "service", "Monitor") >= 0 && row(table, "service", "Trading") >= 0);
    publishStatus("RefData", "IMPAIRED");
    publishStatus("Monitor", "DOWN");
    // Both statuses are awaited before colours are read, because each publish arrives separately.
    Gui.await(() -> "DOWN".equals(cell(table, "service", "Monitor", "status")) && "IMPAIRED".equals(cell(table, "service", "RefData", "status")));
    // colour reads the foreground that the renderer gives column 0 of the row, so the status
    // colour must reach that cell.
    assertEquals(Colours.DOWN.getColor(), colour(table, row(table, "service", "Monitor")));
    assertEquals(Colours.IMPAIRED.getColor(), colour(table, row(table, "service", "RefData")));
    assertEquals(Colours.UP.getColor(), colour(table, row(table, "service", "Trading")));
    // Puts both services back to UP so later tests start from the same statuses.
    publishStatus("RefData", "UP");
    publishStatus("Monitor", "UP");
  }

  @Test
  void aClearedAlertKeepsTheTextItWasRaisedWith() throws Exception {
    MonitorAlertPanel panel = show("/monitor/alert", MonitorAlertPanel.class);
    JTable table = table(panel, "alertTable");
    JTextComponent detail = (JTextComponent) Gui.field(panel, "textAreaAlertMessage");
    Gui.await(() -> row(table, "name", "feed.latency") >= 0);
    select(table, row(table, "name", "feed.latency"));
    // endsWith allows the detail text to carry a prefix before the alert text.
    assertTrue(detail.getText().endsWith(RAISED_TEXT), detail.getText());
    assertEquals(Colours.RED.getColor(), detail.getForeground());

    // The clear carries different text, yet the message column and the detail must keep the raised
    // text; only the raised flag and the colour change.
    publish("{\"eventName\":\"ALERT\",\"item\":{\"identity\":" + LATENCY + ",\"raised\":false,\"text\":\"latency back to 20 ms\"}}");
    Gui.await(() -> "false".equals(cell(table, "name", "feed.latency", "raised")));
    assertEquals(RAISED_TEXT, cell(table, "name", "feed.latency", "message"));
    // The detail colour updates asynchronously, so it is awaited rather than read once.
    Gui.await(() -> Colours.GREEN.getColor().equals(detail.getForeground()));
    assertTrue(detail.getText().endsWith(RAISED_TEXT), detail.getText());

    // Raises the alert again so later tests find it in its starting state.
    publish("{\"eventName\":\"ALERT\",\"item\":{\"identity\":" + LATENCY + ",\"raised\":true,\"text\":\"" + RAISED_TEXT + "\"}}");
    Gui.await(() -> "true".equals(cell(table, "name", "feed.latency", "raised")));
  }

  @Test
  void logLinesArriveAndContinuationChunksJoinInOneRow() throws Exception {
    MonitorLogPanel panel = show("/monitor/log", MonitorLogPanel.class);
    JTable table = table(panel, "logMessageTable");
    publish("{\"eventName\":\"LOG\",\"item\":{\"text\":\"a warning from the test\",\"severity\":\"WARN\"}}");
    // Three chunks, and only the last is flagged lastChunk.
    publishChunks("first chunk, ", "second chunk, ", "last chunk");
    Gui.await(() -> row(table, "message", "first chunk, second chunk, last chunk") >= 0 && row(table, "message", "a warning from the test") >= 0);
    // The first chunk never stands as a row of its own, exact text included.
    assertEquals(-1, row(table, "message", "first chunk, "));
    // A WARN line gets its own foreground colour, read through the renderer.
    assertEquals(new Color(226, 176, 121), colour(table, row(table, "message", "a warning from the test")));
    select(table, row(table, "message", "first chunk, second chunk, last chunk"));
    // The detail area shows the joined text in full.
    assertEquals("first chunk, second chunk, last chunk", ((JTextComponent) Gui.field(panel, "textAreaLogMessage")).getText());
  }

  @Test
  void clearAndReloadTheLogHistory() throws Exception {
    JTable table = table(show("/monitor/log", MonitorLogPanel.class), "logMessageTable");
    publish("{\"eventName\":\"LOG\",\"item\":{\"text\":\"kept in the history\"}}");
    publishChunks("one ", "joined ", "line");
    Gui.await(() -> row(table, "message", "one joined line") >= 0);
    Gui.click(Gui.button(window, "clear history"));
    Gui.await(() -> table.getRowCount() == 0);
    Gui.click(Gui.button(window, "reload history"));
    // After clear and reload, the history brings back lines published earlier, and the chunked
    // line comes back joined.
    Gui.await(() -> row(table, "message", "kept in the history") >= 0 && row(table, "message", "one joined line") >= 0);
    // The reload must not split the joined line back into its chunks.
    assertEquals(-1, row(table, "message", "one "));
  }

  @Test
  void propertiesShowTheirChangedValue() throws Exception {
    JTable table = table(show("/monitor/property", MonitorPropertyPanel.class), "propertyTable");
    // Waits for the initial properties before changing one.
    Gui.await(() -> "true".equals(cell(table, "name", "trading.enabled", "value")) && row(table, "name", "data.version") >= 0);
    publishProperty("false");
    Gui.await(() -> "false".equals(cell(table, "name", "trading.enabled", "value")));
    // Publishes true again so later tests see the starting value.
    publishProperty("true");
  }

  @Test
  void disconnectClosesThatUsersConnection() throws Exception {
    JTable table = table(show("/monitor/gui users", MonitorLoggedInUsersPanel.class), "sessionTable");
    CompletableFuture<Integer> closed = new CompletableFuture<>();
    // closed completes with the close status once the server closes the trader's socket.
    traderSocket(new CopyOnWriteArrayList<>(), closed);
    Gui.await(() -> row(table, "name", "trader") >= 0);
    select(table, row(table, "name", "trader"));
    Gui.click(Gui.button(window, "disconnect"));
    Gui.await(closed::isDone);
    Gui.await(() -> row(table, "name", "trader") < 0);
    // Disconnecting another user's session leaves this GUI's windows open.
    assertFalse(Gui.appWindows().isEmpty());
  }

  @Test
  void logoutMakesThatUsersGuiLogOut() throws Exception {
    JTable table = table(show("/monitor/gui users", MonitorLoggedInUsersPanel.class), "sessionTable");
    Gui.await(() -> row(table, "name", "admin") >= 0);
    select(table, row(table, "name", "admin"));
    Gui.click(Gui.button(window, "logout"));
    // Logging out the session this GUI itself uses raises the forced-logout dialog and closes
    // every app window.
    assertEquals("user:admin must logout", Gui.closeDialog("Forced logout"));
    assertTrue(Gui.appWindows().isEmpty());
  }

  @Test
  void messageTrafficRecordsPausesAndClears() throws Exception {
    JTable table = table(show("/support/message traffic", MonitorMessageTrafficPanel.class), "messageTable");
    Gui.click(Gui.button(window, "pause"));
    // traffic already on its way to the event thread when paused still lands
    int paused;
    // Loops until the row count holds steady across 500 ms, because traffic sent before the pause
    // may still be reaching the table.
    do {
      paused = Gui.edt(table::getRowCount);
      Thread.sleep(500);
    } while (paused != Gui.edt(table::getRowCount));
    traffic("while paused");
    // traffic returns only after its work is handled, so an unchanged count shows nothing was
    // recorded while paused.
    assertEquals(paused, (int) Gui.edt(table::getRowCount));

    Gui.click(Gui.button(window, "record"));
    traffic("while recording");
    // Waits for two rows naming the property endpoint and for the line streamed while recording.
    Gui.await(() -> rows(table, "rest endpoint").stream().filter(e -> e.endsWith("/api/monitor/property")).count() == 2
        && rows(table, "streamed message").stream().anyMatch(m -> m.contains("while recording")));
    // The line streamed while paused must never be recorded, even after recording resumes.
    assertTrue(rows(table, "streamed message").stream().noneMatch(m -> m.contains("while paused")));

    Gui.click(Gui.button(window, "clear"));
    Gui.await(() -> table.getRowCount() == 0);
    traffic("after clear");
    // After clear, traffic that has already been handled adds no rows.
    assertEquals(0, (int) Gui.edt(table::getRowCount));
  }

  @Test
  void adminControlLoadsEnginesAndRunsCommands() throws Exception {
    AdminCommandPanel panel = show("/support/admin control", AdminCommandPanel.class);
    JTable commands = (JTable) Gui.field(panel, "tableCommands");
    JTextComponent output = (JTextComponent) Gui.field(panel, "textAreaOutput");
    Gui.click(Gui.button(window, "refresh"));
    // The first engine's five commands load after the refresh.
    Gui.await(() -> commands.getRowCount() == 5);
    assertEquals(List.of("stub-refdata", "stub-trading"), Gui.edt(() -> {
      JList<?> engines = (JList<?>) Gui.field(panel, "listEngine");
      return List.of(engines.getModel().getElementAt(0), engines.getModel().getElementAt(1));
    }));

    runCommand(panel, commands, "count", "order");
    // Cleared output filling again shows the command ran.
    Gui.await(() -> output.getText().startsWith("order: "));
    runCommand(panel, commands, "sessions", "");
    Gui.await(() -> output.getText().contains("user admin"));
    runCommand(panel, commands, "log", "");
    // log with empty arguments ends in an error dialog with this text.
    assertEquals("log needs some text", Gui.closeDialog("Admin command error"));
  }

  @Test
  void adminControlCachesEachEnginesCommandsUnderThatEngine() throws Exception {
    AdminCommandPanel panel = show("/support/admin control", AdminCommandPanel.class);
    JTable commands = (JTable) Gui.field(panel, "tableCommands");
    JList<?> engines = (JList<?>) Gui.field(panel, "listEngine");
    Gui.click(Gui.button(window, "refresh"));
    Gui.await(() -> commands.getRowCount() == 5);
    // the selection moves on before the second engine's commands are loaded
    Gui.edt(() -> {
      // Selecting then clearing in one task moves the selection away before the second engine's
      // commands arrive.
      engines.setSelectedIndex(1);
      engines.clearSelection();
      return null;
    });
    // The commands must still be cached under stub-trading, the engine they were asked for, and
    // not under whatever is selected when they land.
    Gui.await(() -> edt(() -> ((java.util.Map<?, ?>) Gui.field(panel, "engineCommandMap")).containsKey("stub-trading")));
    Gui.edt(() -> {
      engines.setSelectedIndex(1);
      return null;
    });
    // Selecting the engine again shows the five cached commands.
    assertEquals(5, (int) Gui.edt(commands::getRowCount));
  }

  @Test
  void guiUsersActOnlyOnTheSelectedUser() throws Exception {
    MonitorLoggedInUsersPanel panel = show("/monitor/gui users", MonitorLoggedInUsersPanel.class);
    JTable table = table(panel, "sessionTable");
    // With no user selected, both actions start disabled.
    assertFalse(Gui.button(window, "logout").isEnabled());
    assertFalse(Gui.button(window, "disconnect").isEnabled());

    // a logout of another user reaches that user's connection and leaves this GUI logged in
    List<String> received = new CopyOnWriteArrayList<>();
    WebSocket trader = traderSocket(received, new CompletableFuture<>());
    Gui.await(() -> row(table, "name", "trader") >= 0);
    select(table, row(table, "name", "trader"));
    Gui.click(Gui.button(window, "logout"));
    // The logout reaches the trader as a message on its own socket, not as a closed connection.
    Gui.await(() -> received.stream().anyMatch(m -> m.contains("\"logoutRequested\":true")));
    // The trader closes its own socket, after which its row must disappear.
    trader.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    Gui.await(() -> row(table, "name", "trader") < 0);
    assertFalse(Gui.appWindows().isEmpty());
  }

  // ---------------------------------------------------------------- helpers

  /** Shows the panel once the window has started it (panels after the first start 1.5 s after login). */
  private <T extends JComponent> T show(String path, Class<T> type) throws Exception {
    T panel = Gui.find(window, type::isInstance);
    // Waits until some table inside the panel has more than a plain DefaultTableModel, because
    // panels are filled after they are built.
    Gui.await(() -> !Gui.findAll(panel, c -> c instanceof JTable t && t.getModel().getClass() != DefaultTableModel.class).isEmpty());
    Gui.show(window, path);
    // Returns only once the panel is on screen.
    Gui.await(panel::isShowing);
    return panel;
  }

  private static JTable table(Object panel, String field) throws Exception {
    return ((com.norvolor.guiswing.components.FilteredTablePanel) Gui.field(panel, field)).getTable();
  }

  /** The view row whose column shows that value, or -1. */
  private static int row(JTable table, String column, String value) {
    // indexOf gives the first matching view row, or -1 when none matches.
    return rows(table, column).indexOf(value);
  }

  /** The column's values in view order. */
  private static List<String> rows(JTable table, String column) {
    return edt(() -> {
      int c = ((DefaultTableModel) table.getModel()).findColumn(column);
      List<String> values = new java.util.ArrayList<>();
      for (int r = 0; r < table.getRowCount(); r++) {
        values.add(String.valueOf(table.getModel().getValueAt(table.convertRowIndexToModel(r), c)));
      }
      return values;
    });
  }

  /** The value in one column of the row whose key column shows key, or null. */
  private static String cell(JTable table, String keyColumn, String key, String column) {
    int r = row(table, keyColumn, key);
    // Both lookups use the same view-order list, so index r points at the same row in every
    // column.
    return r < 0 ? null : rows(table, column).get(r);
  }

  /** Gui.edt for conditions, which cannot throw checked exceptions. */
  private static <T> T edt(java.util.concurrent.Callable<T> call) {
    try {
      return Gui.edt(call);
    } catch (Exception e) {
      // Checked exceptions become AssertionError so lambdas passed to Gui.await can call this.
      throw new AssertionError(e);
    }
  }

  private static Color colour(JTable table, int row) throws Exception {
    // prepareRenderer applies the table's row styling, which the plain cell renderer alone would
    // not show.
    return Gui.edt(() -> table.prepareRenderer(table.getCellRenderer(row, 0), row, 0).getForeground());
  }

  private static void select(JTable table, int row) throws Exception {
    Gui.edt(() -> {
      table.setRowSelectionInterval(row, row);
      return null;
    });
  }

  private void runCommand(AdminCommandPanel panel, JTable commands, String command, String arguments) throws Exception {
    Gui.edt(() -> {
      // Selects each row whose first column matches; when none matches, the earlier selection
      // stays.
      for (int r = 0; r < commands.getRowCount(); r++) {
        if (command.equals(commands.getValueAt(r, 0))) {
          commands.setRowSelectionInterval(r, r);
        }
      }
      ((JTextComponent) Gui.field(panel, "textFieldArguments")).setText(arguments);
      ((JTextComponent) Gui.field(panel, "textAreaOutput")).setText("");
      return null;
    });
    Gui.click(Gui.button(window, "run command"));
  }

  /** A streamed log line and a REST call of the program, both handled once this returns. */
  private void traffic(String text) throws Exception {
    publish("{\"eventName\":\"LOG\",\"item\":{\"text\":\"" + text + "\"}}");
    GuiController controller = (GuiController) Gui.field(GuiMain.class, null, "guiServices");
    var log = controller.getDataCache().getMonitorLogModel();
    // Waits until the line is in the log model itself, not just in a table view.
    Gui.await(() -> edt(() -> {
      for (int r = 0; r < log.getRowCount(); r++) {
        if (text.equals(log.get(r).text())) {
          return true;
        }
      }
      return false;
    }));
    // One GET on the property endpoint, so a REST call appears in the traffic.
    controller.getRestHelperWithPrefix("/api/monitor/property").get(r -> { });
    // An empty event-thread task lets work already queued there finish before this returns.
    Gui.edt(() -> null);
  }

  private static WebSocket traderSocket(List<String> received, CompletableFuture<Integer> closed) {
    // Connects as trader with credentials in the headers, so the server lists a second session.
    return HTTP.newWebSocketBuilder().header("user", "trader").header("signature", "trader123").header("env", "DEV")
               .buildAsync(URI.create("ws://127.0.0.1:" + Gui.server.port() + "/ws/"), new WebSocket.Listener() {
                 @Override
                 public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                   received.add(data.toString());
                   // Each received message must request the next one, or the socket delivers
                   // nothing further.
                   socket.request(1);
                   return null;
                 }

                 @Override
                 public CompletionStage<?> onClose(WebSocket socket, int status, String reason) {
                   closed.complete(status);
                   return null;
                 }
               }).join();
  }

  private static void publishStatus(String service, String status) throws Exception {
    // Every status is published under the stub-refdata instance and owner; only the service name
    // changes.
    publish("{\"eventName\":\"service_status\",\"item\":{\"identity\":{\"service\":\"com.norvolor.stub." + service
        + "\",\"instance\":\"stub-refdata\",\"scope\":\"stub\",\"topicName\":\"status\"},"
        + "\"owner\":{\"host\":\"localhost\",\"engine\":\"stub-refdata\",\"purpose\":\"reference data, monitor and admin\"},\"status\":\"" + status + "\"}}");
  }

  private static void publishProperty(String value) throws Exception {
    publish("{\"eventName\":\"PROPERTY\",\"item\":{\"identity\":{\"service\":\"com.norvolor.stub.Trading\",\"instance\":\"SIMEX\","
        + "\"scope\":\"stub\",\"topicName\":\"trading.enabled\"},\"value\":\"" + value + "\"}}");
  }

  private static void publishChunks(String... texts) throws Exception {
    for (int i = 0; i < texts.length; i++) {
      // lastChunk is true only for the final text.
      publish("{\"eventName\":\"LOG\",\"item\":{\"text\":\"" + texts[i] + "\",\"continuation\":true,\"lastChunk\":" + (i == texts.length - 1) + "}}");
    }
  }

  private static void publish(String event) throws Exception {
    HttpResponse<String> reply = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Gui.server.port() + "/stub/publish"))
                                                      .POST(HttpRequest.BodyPublishers.ofString(event)).build(),
                                           HttpResponse.BodyHandlers.ofString());
    // A reply other than 200 fails the test, with the reply body as the message.
    assertEquals(200, reply.statusCode(), reply.body());
  }
}

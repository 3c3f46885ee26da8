package com.norvolor.guiswing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.MutableAccount;
import com.norvolor.guiswing.net.ConnectionStatus;
import com.norvolor.guiswing.service.ToolPanel;
import com.norvolor.stub.StubServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The application window: navigation, status, menus, layout, table panel and reconnect. */
class WindowTest {

  @AfterEach
  void logout() throws Exception {
    Gui.logout();
  }

  @Test
  void theNavigationTreeListsAndShowsEachRegisteredPanel() throws Exception {
    JFrame window = Gui.login("admin", "admin123").get(0);
    @SuppressWarnings("unchecked")
    Map<String, ToolPanel> panels = (Map<String, ToolPanel>) Gui.field(appWindows().get(0), "toolPanelList");
    JTree tree = Gui.find(window, c -> c instanceof JTree);
    List<String> treePaths = Gui.edt(() -> {
      List<String> paths = new ArrayList<>();
      var nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
      while (nodes.hasMoreElements()) {
        paths.add(((IdAction) ((DefaultMutableTreeNode) nodes.nextElement()).getUserObject()).path());
      }
      return paths;
    });
    assertTrue(treePaths.containsAll(panels.keySet()), treePaths.toString());
    assertTrue(panels.keySet().containsAll(List.of("/ref data/account", "/monitor/alert", "/venue/SIMEX/trade access")),
               panels.keySet().toString());
    for (String path : List.of("/ref data/account", "/monitor/alert", "/venue/SIMEX/trade access", "/support/scheduler")) {
      Gui.show(window, path);
      Gui.await(() -> panels.get(path).panel().isShowing());
    }
  }

  @Test
  void theStatusPanelShowsTheConnectionAndHidesTheTree() throws Exception {
    JFrame window = Gui.login("admin", "admin123").get(0);
    Gui.await(() -> statusText(window).equals("status: CONNECTED"));
    JScrollPane tree = navigation(window);
    assertTrue(tree.isVisible());
    Gui.click(Gui.button(window, "nav"));
    Gui.await(() -> !tree.isVisible());
    Gui.click(Gui.button(window, "nav"));
    Gui.await(tree::isVisible);
  }

  @Test
  void aboutShowsTheVersionAndTheLogFileAndTheLogLevelChanges() throws Exception {
    JFrame window = Gui.login("admin", "admin123").get(0);
    Gui.menu(window, "About");
    String about = Gui.closeDialog("About Asgard GUI");
    assertTrue(about.contains("version:  1.0.0") && about.contains("asgard-dev-process.log"), about);
    Gui.menu(window, "Log with debug");
    Gui.await(() -> GuiMain.getLogLevel() == Level.DEBUG);
    Gui.menu(window, "Log with info");
    Gui.await(() -> GuiMain.getLogLevel() == Level.INFO);
    Gui.logout();
    Gui.menu(Gui.loginFrame(), "About");
    assertTrue(Gui.closeDialog("About Asgard GUI").contains("version:  1.0.0"));
  }

  @Test
  void configurationMenusSetSoundFilterAndTimestampPrecision() throws Exception {
    JFrame window = Gui.login("admin", "admin123").get(0);
    List<Object> broadcasts = new ArrayList<>();
    Gui.start().addBroadcastListener(broadcasts::add);
    Gui.menu(window, "alert sound OFF");
    Gui.await(() -> "OFF".equals(properties().path("alertSounds").asText()));
    Gui.menu(window, "alert sound ON (rejects only)");
    Gui.await(() -> "ON_REJECTS_ONLY".equals(properties().path("alertSounds").asText()));
    Gui.menu(window, "off");
    Gui.await(() -> broadcasts.stream().anyMatch(m -> m.getClass().getSimpleName().equals("FilterExpiredSymbolsOff")));
    Gui.menu(window, "on");
    Gui.await(() -> broadcasts.stream().anyMatch(m -> m.getClass().getSimpleName().equals("FilterExpiredSymbolsOn")));
    String millis = SwingHelpers.formatTimeStamp(1_767_225_600_123_456_789L);
    Gui.menu(window, "microseconds");
    Gui.await(() -> SwingHelpers.formatTimeStamp(1_767_225_600_123_456_789L).length() > millis.length());
    Gui.menu(window, "milliseconds");
    Gui.await(() -> SwingHelpers.formatTimeStamp(1_767_225_600_123_456_789L).equals(millis));
    Gui.menu(window, "alert sound ON");
    Gui.await(() -> "ON".equals(properties().path("alertSounds").asText()));
  }

  @Test
  void newWindowSaveLayoutAndClosingWindows() throws Exception {
    JFrame first = Gui.login("admin", "admin123").get(0);
    Gui.menu(first, "New window");
    Gui.await(() -> Gui.appWindows().size() == 2);
    Gui.menu(first, "Save layout");
    Gui.await(() -> connection().path("windowStates").size() == 2);
    // a property written after the layout keeps the saved layout
    Gui.menu(first, "alert sound OFF");
    Gui.await(() -> "OFF".equals(properties().path("alertSounds").asText()) && connection().path("windowStates").size() == 2);
    Gui.menu(first, "alert sound ON");

    // closing a window stops its panels: the log panel lets go of the shared log model
    FilteredTablePanel log = Gui.find(Gui.find(first, c -> c instanceof com.norvolor.guiswing.panels.MonitorLogPanel),
                                      c -> c instanceof FilteredTablePanel);
    Gui.await(() -> log.getTable().getColumnCount() > 0);
    Gui.close(first);
    Gui.await(() -> Gui.appWindows().size() == 1);
    assertEquals(0, log.getTable().getModel().getColumnCount());
    Gui.await(() -> connection().path("windowStates").size() == 1);
    Gui.close(Gui.appWindows().get(0));
    Gui.await(() -> Gui.appWindows().isEmpty() && Gui.loginFrame() != null);
  }

  @Test
  void theLayoutComesBackAtTheNextLogin() throws Exception {
    JFrame window = Gui.login("admin", "admin123").get(0);
    Gui.show(window, "/ref data/account");
    FilteredTablePanel table = shownTable(window);
    Gui.edt(() -> {
      window.setSize(910, 640);
      ((JTextComponent) Gui.field(table, "textFieldTableFilter")).setText("acme");
      return null;
    });
    Gui.click(Gui.button(window, "nav"));
    Gui.await(() -> !navigation(window).isVisible());
    Gui.menu(window, "Logout");
    Gui.await(() -> Gui.appWindows().isEmpty());

    List<JFrame> again = Gui.login("admin", "admin123");
    assertEquals(1, again.size());
    JFrame restored = again.get(0);
    Gui.await(() -> restored.getWidth() == 910 && restored.getHeight() == 640);
    assertFalse(navigation(restored).isVisible());
    JTree tree = Gui.find(restored, c -> c instanceof JTree);
    assertEquals("/ref data/account", Gui.edt(() -> ((IdAction) ((DefaultMutableTreeNode) tree.getSelectionPath()
                                                                  .getLastPathComponent()).getUserObject()).path()));
    FilteredTablePanel restoredTable = shownTable(restored);
    assertEquals("acme", Gui.edt(() -> ((JTextComponent) Gui.field(restoredTable, "textFieldTableFilter")).getText()));
    Gui.await(() -> restoredTable.getTable().getRowCount() == 1);
    Gui.edt(() -> {
      ((JTextComponent) Gui.field(restoredTable, "textFieldTableFilter")).setText("");
      return null;
    });
    Gui.click(Gui.button(restored, "nav"));
    Gui.await(() -> navigation(restored).isVisible());
  }

  @Test
  void theTablePanelFiltersSortsAndHidesColumns() throws Exception {
    JFrame window = Gui.login("admin", "admin123").get(0);
    Gui.show(window, "/ref data/account");
    FilteredTablePanel panel = shownTable(window);
    JTable table = panel.getTable();
    Gui.await(() -> table.getRowCount() >= 2);
    int all = table.getRowCount();
    JTextComponent filter = (JTextComponent) Gui.field(panel, "textFieldTableFilter");
    String nameColumn = "account name";

    // the row count is read on the event thread, where a streamed update re-applies the filter
    assertEquals(1, (int) Gui.edt(() -> {
      filter.setText("acme");
      return table.getRowCount();
    }));
    assertEquals(1, (int) Gui.edt(() -> {
      filter.setText("where \"account name\" == HOUSE");
      return table.getRowCount();
    }));
    assertEquals("HOUSE", valueAt(table, nameColumn, 0));
    assertEquals(0, (int) Gui.edt(() -> {
      filter.setText("where value ==");
      return table.getRowCount();
    }));
    Gui.click(Gui.button(panel, "clear filter"));
    Gui.await(() -> table.getRowCount() == all);

    int column = Gui.edt(() -> table.convertColumnIndexToModel(table.getColumnModel().getColumnIndex(nameColumn)));
    Gui.edt(() -> {
      table.getRowSorter().toggleSortOrder(column);
      return null;
    });
    String first = valueAt(table, nameColumn, 0);
    Gui.edt(() -> {
      table.getRowSorter().toggleSortOrder(column);
      return null;
    });
    assertFalse(first.equals(valueAt(table, nameColumn, 0)));

    Gui.click(Gui.button(panel, "columns"));
    javax.swing.JCheckBox visible = Gui.find(panel, c -> c instanceof javax.swing.JCheckBox b && b.getParent() != null
                                                        && nameColumn.equals(Gui.edt0(() -> ((com.norvolor.guiswing.components.ColumnVisibleContolPanel) b.getParent()).getColumnName())));
    Gui.click(visible);
    Gui.await(() -> Gui.edt0(() -> columnNames(table)).stream().noneMatch(nameColumn::equals));
    Gui.click(visible);
    Gui.await(() -> Gui.edt0(() -> columnNames(table)).contains(nameColumn));
    Gui.click(Gui.button(panel, "columns"));
  }

  @Test
  void theConnectionComesBackAfterTheServerRestarts() throws Exception {
    JFrame window = Gui.login("admin", "admin123").get(0);
    Gui.show(window, "/ref data/account");
    FilteredTablePanel panel = shownTable(window);
    Gui.await(() -> panel.getTable().getRowCount() == 2);
    int port = Gui.server.port();
    Gui.server.stop();
    Gui.await(() -> statusText(window).matches("status: (DISCONNECTED|RECONNECTING)"));
    Gui.server = StubServer.start(port, null);
    Gui.await(() -> statusText(window).equals("status: CONNECTED"));
    // the subscriptions are sent again: a change on the new server reaches the table
    String account = "{\"id\":77,\"lastModifiedUserId\":1,\"version\":0,\"timestamp\":0,\"name\":\"NEW\",\"value\":\"v\"}";
    assertTrue(rest("POST", "/api/refdata/account", account).contains("OK"));
    Gui.await(() -> panel.getTable().getRowCount() == 3);
    assertTrue(rest("DELETE", "/api/refdata/account", account).contains("OK"));
    Gui.await(() -> panel.getTable().getRowCount() == 2);
  }

  @Test
  void loggingOutWhileReconnectingEndsTheRetries() throws Exception {
    JFrame window = Gui.login("admin", "admin123").get(0);
    int port = Gui.server.port();
    Gui.server.stop();
    try {
      Gui.await(() -> statusText(window).equals("status: RECONNECTING"));
      Gui.logout();
      List<Object> statuses = Collections.synchronizedList(new ArrayList<>());
      Consumer<Object> listener = statuses::add;
      Gui.start().addBroadcastListener(listener);
      Thread.sleep(8000); // longer than the 6 s between retries
      Gui.start().removeBroadcastListener(listener);
      assertFalse(statuses.contains(ConnectionStatus.RECONNECTING), statuses.toString());
    } finally {
      Gui.server = StubServer.start(port, null);
    }
  }

  @Test
  void anUpdateLeavesTheVersionOfTheItemSent() throws Exception {
    Gui.login("admin", "admin123");
    MutableAccount account = new MutableAccount(1, 1, (short) 1, 1767225600000000000L, "HOUSE", "house account");
    Gui.start().getRestHelper("http://127.0.0.1:" + Gui.server.port() + "/api/refdata/account").updateItem(account);
    assertEquals(1, account.getVersion());
  }

  private static String rest(String method, String path, String body) throws Exception {
    return HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Gui.server.port() + path))
                   .header("user", "admin").header("env", "dev").header("signature", "admin123")
                   .method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString()).body();
  }

  private static List<String> columnNames(JTable table) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < table.getColumnCount(); i++) {
      names.add(table.getColumnName(i));
    }
    return names;
  }

  private static String valueAt(JTable table, String column, int row) throws Exception {
    return Gui.edt(() -> String.valueOf(table.getValueAt(row, table.getColumnModel().getColumnIndex(column))));
  }

  private static FilteredTablePanel shownTable(JFrame window) throws Exception {
    Gui.await(() -> !Gui.findAll(window, c -> c instanceof FilteredTablePanel && c.isShowing()).isEmpty());
    return Gui.<FilteredTablePanel>findAll(window, c -> c instanceof FilteredTablePanel && c.isShowing()).get(0);
  }

  private static String statusText(JFrame window) {
    return Gui.edt0(() -> Gui.<JLabel>findAll(window, c -> c instanceof JLabel l && l.getText() != null
                                                           && l.getText().startsWith("status:")).get(0).getText());
  }

  private static JScrollPane navigation(JFrame window) {
    JTree tree = Gui.find(window, c -> c instanceof JTree);
    return (JScrollPane) tree.getParent().getParent();
  }

  private static List<Object> appWindows() throws Exception {
    @SuppressWarnings("unchecked")
    List<Object> windows = (List<Object>) Gui.field(Gui.field(GuiMain.class, null, "guiServices"), "openWindows");
    Gui.await(() -> Gui.edt0(windows::size) > 0);
    return windows;
  }

  private static JsonNode connection() {
    try {
      return new ObjectMapper().readTree(Gui.home.resolve(".norvolor-gui-dev/preference.json").toFile())
                               .path("connections").path(Gui.CONNECTION);
    } catch (Exception e) {
      return new ObjectMapper().createObjectNode();
    }
  }

  private static JsonNode properties() {
    return connection().path("properties");
  }
}

package com.norvolor.guiswing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvolor.guiswing.components.FilteredTablePanel;

import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Login and the connections kept in the login window. */
class LoginTest {

  @AfterEach
  void logout() throws Exception {
    Gui.logout();
  }

  @Test
  void goodCredentialsOpenTheWindowWithTheReferenceData() throws Exception {
    List<JFrame> windows = Gui.login("admin", "admin123");
    assertEquals(1, windows.size());
    Gui.show(windows.get(0), "/ref data/account");
    Gui.await(() -> {
      List<FilteredTablePanel> tables = Gui.findAll(windows.get(0), c -> c instanceof FilteredTablePanel && c.isShowing());
      return !tables.isEmpty() && tables.get(0).getTable().getRowCount() > 0;
    });
  }

  @Test
  void aWrongPasswordGivesBadCredentials() throws Exception {
    Gui.login("admin", "wrong");
    assertEquals("bad credentials", Gui.closeDialog("login error"));
    assertTrue(Gui.appWindows().isEmpty());
    assertNotNull(Gui.loginFrame());
  }

  @Test
  void anErrorStatusFromTheRoleCheckRefusesTheLogin() throws Exception {
    // without the trailing slash the REST calls go to /ws/api/..., which the server answers with 404
    Object controller = Gui.start();
    Gui.addConnection("No roles", "ws://127.0.0.1:" + Gui.server.port() + "/ws", "dev", false, "22", "");
    Gui.login("No roles", "admin", "admin123");
    assertEquals("user not authorised", Gui.closeDialog("Login error"));
    assertTrue(Gui.appWindows().isEmpty());
    assertTrue(((WebSocket) Gui.field(Gui.field(controller, "streamingConnection"), "web_socket")).isOutputClosed());
  }

  @Test
  void missingLoginFieldsAreReported() throws Exception {
    Gui.login("admin", "admin123");
    Gui.logout();
    Object panel = Gui.loginPanel();
    assertEquals("provide environment", loginWith(panel, "", "admin", "admin123"));
    assertEquals("provide environment", loginWith(panel, "DEV", "admin", "admin123"));
    assertEquals("provide username", loginWith(panel, "dev", "", "admin123"));
    assertEquals("provide password", loginWith(panel, "dev", "admin", ""));
    assertTrue(Gui.appWindows().isEmpty());
  }

  @Test
  void connectionsAreAddedAndRemovedInThePreferenceFile() throws Exception {
    Gui.start();
    Path preferences = Gui.home.resolve(".norvolor-gui-dev/preference.json");
    Gui.addConnection("Extra", "ws://127.0.0.1:1/ws/", "uat_mm", false, "22", "");
    assertTrue(Gui.comboItems(Gui.loginFrame()).contains("Extra"));
    assertTrue(Files.readString(preferences).contains("Extra"));

    // removing a default connection keeps the ones the user added
    select("Asgard UAT Office");
    Gui.click((AbstractButton) Gui.field(Gui.loginPanel(), "btnRemoveConnection"));
    Gui.edt(() -> null);
    assertTrue(Gui.comboItems(Gui.loginFrame()).contains("Extra"));
    assertTrue(Files.readString(preferences).contains("Extra"));

    select("Extra");
    Gui.click((AbstractButton) Gui.field(Gui.loginPanel(), "btnRemoveConnection"));
    Gui.edt(() -> null);
    assertFalse(Gui.comboItems(Gui.loginFrame()).contains("Extra"));
    assertFalse(Files.readString(preferences).contains("Extra"));
  }

  @Test
  void addingAConnectionChecksItsDetails() throws Exception {
    String problem = "Connection admin problem";
    Gui.addConnection("", "ws://127.0.0.1:1/ws/", "dev", false, "22", "");
    assertEquals("provide connection name to add to connection list", Gui.closeDialog(problem));
    Gui.addConnection("Bad", "", "dev", false, "22", "");
    assertEquals("provide connection Url to add to connection list", Gui.closeDialog(problem));
    Gui.addConnection("Bad", "ws://127.0.0.1:1/ws/", "", false, "22", "");
    assertEquals("provide environment to add to connection list", Gui.closeDialog(problem));
    Gui.addConnection("Bad", "ws://127.0.0.1:1/ws/", "test", false, "22", "");
    assertEquals("provide valid environment to add to connection list", Gui.closeDialog(problem));
    Gui.addConnection("Bad", "ws://127.0.0.1:1/ws/", "prod", false, "22", "");
    assertEquals("Can only use default prod, uat_client, uat connections", Gui.closeDialog(problem));
    Gui.addConnection("Bad", "ws://127.0.0.1:1/ws/", "dev", true, "22", "");
    assertEquals("provide key file location for ssh connections", Gui.closeDialog(problem));
    Gui.addConnection("Bad", "ws://127.0.0.1:1/ws/", "dev", true, "", "key.pem");
    assertEquals("provide ssh port for ssh connections", Gui.closeDialog(problem));
    Gui.addConnection("Bad", "ws://127.0.0.1:1/ws/", "dev", false, "x", "");
    assertEquals("no ssh port specified, default is 22", Gui.closeDialog(problem));
    assertEquals("22", Gui.edt(() -> ((JTextComponent) Gui.field(Gui.loginPanel(), "textFieldSshPort")).getText()));
    assertFalse(Gui.comboItems(Gui.loginFrame()).contains("Bad"));
  }

  private static String loginWith(Object panel, String env, String user, String password) throws Exception {
    Gui.edt(() -> {
      ((javax.swing.JComboBox<?>) Gui.field(panel, "comboBoxConnectionList")).setSelectedItem(Gui.CONNECTION);
      ((JTextComponent) Gui.field(panel, "textFieldEnvironment")).setText(env);
      ((JTextComponent) Gui.field(panel, "textFieldUserName")).setText(user);
      ((JTextComponent) Gui.field(panel, "passwordField")).setText(password);
      return null;
    });
    Gui.click((AbstractButton) Gui.field(panel, "btnConnect"));
    return Gui.closeDialog("Login problem");
  }

  private static void select(String connection) throws Exception {
    Object panel = Gui.loginPanel();
    Gui.edt(() -> {
      ((javax.swing.JComboBox<?>) Gui.field(panel, "comboBoxConnectionList")).setSelectedItem(connection);
      return null;
    });
  }
}

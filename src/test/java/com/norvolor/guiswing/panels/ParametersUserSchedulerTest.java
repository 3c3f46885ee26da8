/*
 * Drives the parameter, user and scheduler panels from end to end. Each test logs in through the
 * static helpers of RefDataInstrumentSymbolTest, fills the panel's widgets on the event dispatch
 * thread and presses a button. It then polls with Gui.await until the change comes back into the
 * panel's table, because the server answers asynchronously. Widgets are reached by their field
 * names through Gui.field, so the field names in the panels are part of what these tests rely on.
 * Tests that create a row delete it again through the table's Delete column, so the data each test
 * opens is the same for the next.
 */
package com.norvolor.guiswing.panels;

import static com.norvolor.guiswing.panels.RefDataInstrumentSymbolTest.button;
import static com.norvolor.guiswing.panels.RefDataInstrumentSymbolTest.clipboard;
import static com.norvolor.guiswing.panels.RefDataInstrumentSymbolTest.delete;
import static com.norvolor.guiswing.panels.RefDataInstrumentSymbolTest.item;
import static com.norvolor.guiswing.panels.RefDataInstrumentSymbolTest.open;
import static com.norvolor.guiswing.panels.RefDataInstrumentSymbolTest.row;
import static com.norvolor.guiswing.panels.RefDataInstrumentSymbolTest.select;
import static com.norvolor.guiswing.panels.RefDataInstrumentSymbolTest.table;
import static com.norvolor.guiswing.panels.RefDataInstrumentSymbolTest.text;
import static com.norvolor.guiswing.panels.RefDataInstrumentSymbolTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvolor.guiswing.Gui;
import com.norvolor.guiswing.events.MutableParameter;
import com.norvolor.guiswing.events.MutableSchedule;
import com.norvolor.guiswing.events.MutableUser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Parameter tables, users and the scheduler against the stand-in. */
class ParametersUserSchedulerTest {

  /**
   * Runs after every test, whether it passed or failed, so the next test's open can log in with
   * its own user.
   */
  @AfterEach
  void logout() throws Exception {
    Gui.logout();
  }

  @Test
  void booleanParameterIsCreatedToggledUpdatedAndDeleted() throws Exception {
    // The path picks the pricing shard, which is why the created parameter must report shard
    // "pricing".
    RefDataParameterPanel panel = open("admin", "admin123", "/params/pricing", RefDataParameterPanel.class);
    JTable table = table(panel, "parameterTable");
    type(panel, "textFieldParamName", "h5b.flag");
    // Choosing Boolean shows the toggle and disables the value text field, which starts at "true";
    // each toggle click flips that text.
    choose(panel, "comboBoxParamType", "Boolean");
    assertTrue(button(panel, "toggleTrueFalse").isVisible());
    assertFalse(Gui.edt(() -> ((java.awt.Component) Gui.field(panel, "textFieldParamValue")).isEnabled()));
    assertEquals("true", text(panel, "textFieldParamValue"));
    // doClick runs inside Gui.edt because Swing components are touched only on the event thread;
    // the null is there because Gui.edt takes a call that returns a value.
    Gui.edt(() -> {
      button(panel, "toggleTrueFalse").doClick();
      return null;
    });
    assertEquals("false", text(panel, "textFieldParamValue"));
    // Gui.button finds a button by its text, while button reads a named field.
    Gui.click(Gui.button(panel, "new parameter"));
    // The new row shows up only once the created parameter comes back from the server, so the test
    // waits for it instead of reading the table at once.
    Gui.await(() -> row(table, "h5b.flag") >= 0);
    MutableParameter created = (MutableParameter) item(table, "h5b.flag");
    assertEquals("pricing", created.getShard());
    assertEquals("false", created.getValue());

    // Selecting the row loads its stored "false" into the form, so the toggle must show as
    // unselected.
    select(table, "h5b.flag");
    assertFalse(button(panel, "toggleTrueFalse").isSelected());
    Gui.edt(() -> {
      button(panel, "toggleTrueFalse").doClick();
      return null;
    });
    Gui.click(button(panel, "buttonUpdateParam"));
    // The update is only seen once the cached item in the table holds the new value "true".
    Gui.await(() -> "true".equals(((MutableParameter) item(table, "h5b.flag")).getValue()));

    delete(table, "h5b.flag");
  }

  @Test
  void flippedToggleOutlivesATableRefreshThatSelectsTheSameParameter() throws Exception {
    RefDataParameterPanel panel = open("admin", "admin123", "/params/pricing", RefDataParameterPanel.class);
    JTable table = table(panel, "parameterTable");
    select(table, "quoting.enabled");
    Gui.edt(() -> {
      button(panel, "toggleTrueFalse").doClick();
      return null;
    });
    // a parameter made elsewhere sorts before it, so the table selects its row again
    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Gui.server.port() + "/api/refdata/parameter/pricing"))
        .header("user", "admin").header("signature", "admin123").header("env", "dev")
        .POST(HttpRequest.BodyPublishers.ofString("{\"id\":917,\"shard\":\"pricing\",\"paramType\":\"String\",\"name\":\"a.h5b\",\"value\":\"x\"}"))
        .build(), HttpResponse.BodyHandlers.ofString());
    // The parameter posted over HTTP above arrives through the same update path as the panel's own
    // changes; its row appearing shows the refresh has happened. The flipped "false" must still be
    // in the form.
    Gui.await(() -> row(table, "a.h5b") >= 0);
    assertEquals("false", text(panel, "textFieldParamValue"));
    assertFalse(button(panel, "toggleTrueFalse").isSelected());
    delete(table, "a.h5b");
  }

  @Test
  void parameterInputChecksRefuseBlankNameOrValue() throws Exception {
    RefDataParameterPanel panel = open("admin", "admin123", "/params/pricing", RefDataParameterPanel.class);
    choose(panel, "comboBoxParamType", "String");
    type(panel, "textFieldParamName", "");
    type(panel, "textFieldParamValue", "x");
    Gui.click(Gui.button(panel, "new parameter"));
    assertEquals("please provide instrument name", Gui.closeDialog("Missing field values"));
    select(table(panel, "parameterTable"), "quoting.mode");
    // A single space counts as blank, so this update is refused and "quoting.mode" keeps its
    // stored "passive".
    type(panel, "textFieldParamValue", " ");
    Gui.click(button(panel, "buttonUpdateParam"));
    assertEquals("please provide instrument name", Gui.closeDialog("Missing field values"));
    assertEquals("passive", ((MutableParameter) item(table(panel, "parameterTable"), "quoting.mode")).getValue());
  }

  @Test
  void parameterCsvExportCopiesAndCountsTheRowsShown() throws Exception {
    RefDataParameterPanel panel = open("admin", "admin123", "/params/risk", RefDataParameterPanel.class);
    // The filter text field belongs to the FilteredTablePanel itself, not to its JTable, so it is
    // typed into through this object.
    Object tablePanel = Gui.field(panel, "parameterTable");
    JTable table = table(panel, "parameterTable");
    type(tablePanel, "textFieldTableFilter", "kill");
    // The finally clears the filter even when an assertion fails.
    try {
      Gui.await(() -> table.getRowCount() == 1);
      Gui.click(Gui.button(panel, "export csv"));
      assertEquals("1 instruments copied to clipboard", Gui.closeDialog("Export parameter risk"));
      // Each exported line holds the shard, name, value and type, separated by commas.
      assertEquals("risk,kill.switch,false,Boolean", clipboard());
    } finally {
      type(tablePanel, "textFieldTableFilter", "");
    }
  }

  @Test
  void userIsCreatedUpdatedAndDeleted() throws Exception {
    RefDataUserPanel panel = open("admin", "admin123", "/ref data/user", RefDataUserPanel.class);
    JTable table = table(panel, "userTable");
    fillUser(panel, "h5b-user", "h5b-api", "h5b-secret", "trader");
    Gui.click(Gui.button(panel, "new user"));
    Gui.await(() -> row(table, "h5b-user") >= 0);
    // The cached item never holds the real secret, only six stars.
    assertEquals("******", ((MutableUser) item(table, "h5b-user")).getSecretKey());

    select(table, "h5b-user");
    assertEquals("******", text(panel, "textFieldSecretKey"));
    // The roles are split at commas and trimmed, so " trader , admin " becomes two roles, with
    // "admin" second.
    type(panel, "textAreaRoles", " trader , admin ");
    Gui.click(button(panel, "buttonUpdate"));
    Gui.await(() -> ((MutableUser) item(table, "h5b-user")).getRoles().length == 2);
    assertEquals("admin", ((MutableUser) item(table, "h5b-user")).getRoles()[1].getName());
    // The updated user is not the one logged in, so no logout dialog may appear.
    assertNull(Gui.dialog("Logout Notification"));

    delete(table, "h5b-user");
  }

  @Test
  void userInputChecksRefuseABlankName() throws Exception {
    RefDataUserPanel panel = open("admin", "admin123", "/ref data/user", RefDataUserPanel.class);
    // A name of one space counts as blank and is refused the same way as an empty one.
    fillUser(panel, " ", "k", "s", "trader");
    Gui.click(Gui.button(panel, "new user"));
    assertEquals("please provide user name", Gui.closeDialog("Missing field values"));
    select(table(panel, "userTable"), "trader");
    type(panel, "textFieldUserName", "");
    Gui.click(button(panel, "buttonUpdate"));
    assertEquals("please provide user name", Gui.closeDialog("Missing field values"));
    // The refused update leaves the existing "trader" row in place.
    assertTrue(row(table(panel, "userTable"), "trader") >= 0);
  }

  @Test
  void changingOwnSecretKeyLogsOut() throws Exception {
    RefDataUserPanel admin = open("admin", "admin123", "/ref data/user", RefDataUserPanel.class);
    fillUser(admin, "h5b-self", "self-api", "key-one", "trader");
    Gui.click(Gui.button(admin, "new user"));
    JTable users = table(admin, "userTable");
    Gui.await(() -> row(users, "h5b-self") >= 0);
    // The admin logs out so that the new user can log in with the secret "key-one".
    Gui.logout();

    RefDataUserPanel panel = open("h5b-self", "key-one", "/ref data/user", RefDataUserPanel.class);
    JTable table = table(panel, "userTable");
    // the masked key is left as shown: no logout
    select(table, "h5b-self");
    // Only the API key changes, so the update is kept and the session stays open.
    type(panel, "textFieldApiKey", "self-api-2");
    Gui.click(button(panel, "buttonUpdate"));
    Gui.await(() -> "self-api-2".equals(((MutableUser) item(table, "h5b-self")).getApiKey()));
    Gui.edt(() -> null);
    assertNull(Gui.dialog("Logout Notification"));
    assertFalse(Gui.appWindows().isEmpty());

    // Replacing the masked text with a real key changes the logged-in user's own secret, which
    // brings up the logout dialog.
    type(panel, "textFieldSecretKey", "key-two");
    Gui.click(button(panel, "buttonUpdate"));
    assertTrue(Gui.closeDialog("Logout Notification").contains("logged out"));
    // Waits until every app window has closed and the login frame is back.
    Gui.await(() -> Gui.appWindows().isEmpty() && Gui.loginFrame() != null);

    // Logging in with "key-two" shows that the new secret was stored.
    open("h5b-self", "key-two", "/ref data/user", RefDataUserPanel.class);
    Gui.logout();
    // Only an admin session is used to remove the test user.
    RefDataUserPanel cleanup = open("admin", "admin123", "/ref data/user", RefDataUserPanel.class);
    delete(table(cleanup, "userTable"), "h5b-self");
  }

  @Test
  void scheduleIsCreatedUpdatedAndDeleted() throws Exception {
    SchedulerPanel panel = open("admin", "admin123", "/support/scheduler", SchedulerPanel.class);
    JTable table = table(panel, "schedulesTable");
    type(panel, "textFieldJobName", "h5b job");
    type(panel, "textFieldJobHour", "7");
    type(panel, "textFieldJobMinute", "15");
    type(panel, "textFieldJobSecond", "0");
    type(panel, "textFieldJobDaysOfWeek", "SAT");
    type(panel, "textFieldJobCommand", "report");
    choose(panel, "comboBoxJobTimezone", "Japan");
    // The active combo holds "1" or "0", and these come back as the integers 1 and 0 on the
    // schedule.
    choose(panel, "comboBoxActive", "1");
    Gui.click(Gui.button(panel, "new job"));
    Gui.await(() -> row(table, "h5b job") >= 0);
    MutableSchedule created = (MutableSchedule) item(table, "h5b job");
    assertEquals("Japan", created.getTimezone());
    assertEquals(1, created.getActive());

    select(table, "h5b job");
    // Selecting the row loads its stored values back into the form's text fields.
    assertEquals("15", text(panel, "textFieldJobMinute"));
    type(panel, "textFieldJobHour", "8");
    choose(panel, "comboBoxActive", "0");
    Gui.click(button(panel, "buttonUpdate"));
    // The hour is stored as text, so the wait compares it with the string "8".
    Gui.await(() -> "8".equals(((MutableSchedule) item(table, "h5b job")).getHour()));
    assertEquals(0, ((MutableSchedule) item(table, "h5b job")).getActive());
    Gui.edt(() -> {
      // The clear button empties the form, which is checked on the job name.
      Gui.button(panel, "clear fields").doClick();
      return null;
    });
    assertEquals("", text(panel, "textFieldJobName"));

    delete(table, "h5b job");
  }

  // ------------------------------------------------------------------ helpers

  private static void choose(Object panel, String combo, String item) throws Exception {
    // For a non-editable JComboBox, setSelectedItem with an object not in its list leaves the
    // selection unchanged and raises no error. The item passed must therefore equal one of the
    // combo's entries.
    Gui.edt(() -> {
      ((JComboBox<?>) Gui.field(panel, combo)).setSelectedItem(item);
      return null;
    });
  }

  /**
   * Fills the user form: the name, the API key, the secret key and a comma-separated list of
   * roles.
   */
  private static void fillUser(RefDataUserPanel panel, String name, String apiKey, String secret, String roles) throws Exception {
    type(panel, "textFieldUserName", name);
    type(panel, "textFieldApiKey", apiKey);
    type(panel, "textFieldSecretKey", secret);
    type(panel, "textAreaRoles", roles);
  }
}

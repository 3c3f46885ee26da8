package com.norvolor.guiswing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvolor.guiswing.components.FilteredTablePanel;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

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
}

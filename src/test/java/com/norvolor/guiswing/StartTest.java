package com.norvolor.guiswing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class StartTest {

  @Test
  void startsToTheLoginWindowWithTheDefaultConnections() throws Exception {
    Gui.start();
    JFrame login = Gui.loginFrame();
    assertEquals("Asgard Login - version:1.0.0", login.getTitle());
    List<String> connections = Gui.comboItems(login);
    assertTrue(connections.containsAll(List.of("Asgard Development", "Asgard UAT", "Asgard UAT Office",
                                               "Asgard UAT MM", "Asgard UAT Client")), connections.toString());
    assertTrue(Gui.home.resolve(".norvolor-gui-dev/preference.json").toFile().isFile());
  }

  @Test
  void aMissingVersionFileGivesAnUnknownVersion() throws Exception {
    Path file = Path.of(GuiMain.class.getResource("/VERSION.properties").toURI());
    Path away = file.resolveSibling("VERSION.properties.away");
    Files.move(file, away);
    try {
      assertEquals("unknown version", GuiMain.getVersion());
    } finally {
      Files.move(away, file);
    }
  }
}

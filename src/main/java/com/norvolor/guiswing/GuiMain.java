/*
 * Starts the Swing client: it applies the FlatLaf dark theme, logs build details from
 * VERSION.properties, then hands a window factory to a GuiController and starts it. buildWindow
 * registers every tool panel under a slash-separated path, and AppWindow uses those paths as card
 * names and navigation entries. The static controller field assigned in main is shared by
 * buildWindow and forceLogout, so both depend on main having run first. The remaining static
 * helpers show dialogs, report version and log file, and read or change Log4j levels at runtime.
 */
package com.norvolor.guiswing;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.norvolor.guiswing.panels.AdminCommandPanel;
import com.norvolor.guiswing.panels.LabelToolPanel;
import com.norvolor.guiswing.panels.MarketDataPanel;
import com.norvolor.guiswing.panels.MarketDataPlotPanel;
import com.norvolor.guiswing.panels.MonitorAlertPanel;
import com.norvolor.guiswing.panels.MonitorLogPanel;
import com.norvolor.guiswing.panels.MonitorLoggedInUsersPanel;
import com.norvolor.guiswing.panels.MonitorMessageTrafficPanel;
import com.norvolor.guiswing.panels.MonitorPropertyPanel;
import com.norvolor.guiswing.panels.MonitorServiceStatusPanel;
import com.norvolor.guiswing.panels.PositionsPanel;
import com.norvolor.guiswing.panels.RefDataAccountPanel;
import com.norvolor.guiswing.panels.RefDataBookPanel;
import com.norvolor.guiswing.panels.RefDataClientPanel;
import com.norvolor.guiswing.panels.RefDataClientSymbolPanel;
import com.norvolor.guiswing.panels.RefDataEndClientPanel;
import com.norvolor.guiswing.panels.RefDataExchangePanel;
import com.norvolor.guiswing.panels.RefDataInstrumentPanel;
import com.norvolor.guiswing.panels.RefDataSymbolPanel;
import com.norvolor.guiswing.panels.RefDataUserPanel;
import com.norvolor.guiswing.panels.RefDataVenuePanel;
import com.norvolor.guiswing.panels.SchedulerPanel;
import com.norvolor.guiswing.panels.VenueOrderBlotterPanel;
import com.norvolor.guiswing.panels.VenueTradeBlotter;
import com.norvolor.guiswing.service.GuiController;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import lombok.SneakyThrows;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class GuiMain
{
  private static final Logger LOGGER = LogManager.getLogger(GuiMain.class);
  private static GuiController guiServices;

  public static void main(String[] args)
  {
    LOGGER.warn("starting Asgard swing gui");
    // The look and feel is installed before any component is created, so every window picks it up.
    defaultLAF();
    Properties version_props = new Properties();
    try (InputStream versionStream = GuiMain.class.getClassLoader()
                                                  .getResourceAsStream("VERSION.properties"))
    {
      // A missing resource yields a null stream; it is reported below like a read failure.
      if (versionStream == null)
      {
        throw new FileNotFoundException("VERSION.properties");
      }
      version_props.load(versionStream);
      // Keys absent from the file are logged as null.
      LOGGER.warn("Branch:        {}", version_props.getProperty("norvolor.core.version.branch"));
      LOGGER.warn("Commit:        {}", version_props.getProperty("norvolor.core.version.commit"));
      LOGGER.warn("Version:       {}", getVersion());
    }
    catch (IOException e)
    {
      // Any IOException, including the FileNotFoundException thrown for a missing resource, lands
      // here and startup carries on.
      LOGGER.warn("could not load version information - missing VERSION.properties from classpath");
    }
    // The method reference reads guiServices when it is invoked, so the window it builds receives
    // this controller.
    guiServices = new GuiController(GuiMain::buildWindow);
    guiServices.start();
  }

  public static String getVersion()
  {
    Properties prop = new Properties();
    try (InputStream versionStream = GuiMain.class.getClassLoader()
                                                  .getResourceAsStream("VERSION.properties"))
    {
      if (versionStream == null)
      {
        throw new FileNotFoundException("VERSION.properties");
      }
      prop.load(versionStream);
      String major = prop.getProperty("norvolor.core.version.major");
      String minor = prop.getProperty("norvolor.core.version.minor");
      String hotfix = prop.getProperty("norvolor.core.version.hotfix");
      // Joins the parts with dots: 1, 4 and 2 give "1.4.2"; a missing key appears as "null", so a
      // file without these keys gives "null.null.null".
      return major + '.' + minor + '.' + hotfix;
    }
    catch (IOException e)
    {
      // Used in place of a version number whenever the properties resource is missing or cannot
      // be read.
      return "unknown version";
    }
  }

  /**
   * Precondition: main has already created the controller in guiServices.
   */
  public static void forceLogout()
  {
    guiServices.loggedOut();
  }

  @SneakyThrows
  public static void showAbout()
  {
    Properties version_props = new Properties();
    // The log file name is built from the norvolor.gui.env system property, defaulting to "dev",
    // relative to the working directory.
    File logFile = new File("asgard-" + System.getProperty("norvolor.gui.env", "dev") + "-process.log");

    try (InputStream versionStream = GuiMain.class.getClassLoader()
                                                  .getResourceAsStream("VERSION.properties"))
    {
      // A missing resource shows branch and commit as null, as getVersion shows its version.
      if (versionStream != null)
      {
        version_props.load(versionStream);
      }
    }
    String branch = "branch:   " + version_props.getProperty("norvolor.core.version.branch");
    String commit = "commit:   " + version_props.getProperty("norvolor.core.version.commit");
    String version = "version:  " + GuiMain.getVersion();
    String logName = "log file:   " + logFile.getCanonicalPath();
    GuiMain.showInfo("About Asgard GUI", version + '\n' + branch + '\n' + commit + '\n' + logName + '\n');
  }

  public static void showError(String title, String message)
  {
    showError(null, title, message);
  }

  public static void showError(String title, Exception e)
  {
    // The dialog text is whatever getMessage returns, which can be null for an exception created
    // without a message.
    showError(null, title, e.getMessage());
  }

  public static void showInfo(String title, String message)
  {
    showInfo(null, title, message);
  }

  public static void showError(Component parent, String title, String message)
  {
    // With a null parent, JOptionPane places the dialog on a default frame instead of over an
    // application window.
    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
  }

  public static void showInfo(Component parent, String title, String message)
  {
    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  public static void changeLogLevel(Level logLevel)
  {
    // getContext(false) returns the context currently in use, and its configuration is changed in
    // place; updateLoggers is needed afterwards so existing loggers pick up the new levels.
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    Configuration config = ctx.getConfiguration();

    LoggerConfig rootLoggerConfig = config.getLoggerConfig(""); // get root
    rootLoggerConfig.setLevel(logLevel);

    // If no logger is configured under this exact name, Log4j returns the nearest configured
    // ancestor, which may be the root config set just above.
    LoggerConfig packageLoggerConfig = config.getLoggerConfig("com.norvolor.guiswing");
    packageLoggerConfig.setLevel(logLevel);
    ctx.updateLoggers();
  }

  public static Level getLogLevel()
  {
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    Configuration config = ctx.getConfiguration();
    // Only the root level is read; the package logger that changeLogLevel also sets is not
    // consulted.
    return config.getLoggerConfig("").getLevel(); // get root
  }

  private static AppWindow buildWindow()
  {
    // The full path is the card name and the key start looks up when restoring the selected tool,
    // while IdAction displays only its last segment, so "/trading/market data" shows as "market
    // data". The "/support" entries have no panel registered at "/support" itself, unlike
    // "/trading" or "/monitor".
    AppWindow appWindow = new AppWindow(guiServices)

      .registerToolPanel("/trading", new LabelToolPanel("Global view on trading"))
      .registerToolPanel("/trading/market data", new MarketDataPanel())
      .registerToolPanel("/trading/price graph", new MarketDataPlotPanel())
      .registerToolPanel("/trading/order blotter", new VenueOrderBlotterPanel())
      .registerToolPanel("/trading/trade blotter", new VenueTradeBlotter())
      .registerToolPanel("/trading/positions", new PositionsPanel())

      .registerToolPanel("/params", new LabelToolPanel("Dynamic parameters that control the trading system"))

      .registerToolPanel("/monitor", new LabelToolPanel("Realtime monitoring for the system"))
      .registerToolPanel("/monitor/service status", new MonitorServiceStatusPanel())
      .registerToolPanel("/monitor/alert", new MonitorAlertPanel())
      .registerToolPanel("/monitor/log", new MonitorLogPanel())
      .registerToolPanel("/monitor/property", new MonitorPropertyPanel())
      .registerToolPanel("/monitor/gui users", new MonitorLoggedInUsersPanel())

      .registerToolPanel("/venue", new LabelToolPanel("Venues that are available to trade"))

      .registerToolPanel("/ref data", new LabelToolPanel("Static data that drives the trading system"))
      .registerToolPanel("/ref data/account", new RefDataAccountPanel())
      .registerToolPanel("/ref data/book", new RefDataBookPanel())
      .registerToolPanel("/ref data/client", new RefDataClientPanel())
      .registerToolPanel("/ref data/client symbol", new RefDataClientSymbolPanel())
      .registerToolPanel("/ref data/end client", new RefDataEndClientPanel())
      .registerToolPanel("/ref data/exchange", new RefDataExchangePanel())
      .registerToolPanel("/ref data/instrument", new RefDataInstrumentPanel())
      .registerToolPanel("/ref data/symbol", new RefDataSymbolPanel())
      .registerToolPanel("/ref data/user", new RefDataUserPanel())
      .registerToolPanel("/ref data/venue", new RefDataVenuePanel())

      .registerToolPanel("/support/message traffic", new MonitorMessageTrafficPanel())
      .registerToolPanel("/support/admin control", new AdminCommandPanel())
      .registerToolPanel("/support/scheduler", new SchedulerPanel());

      LOGGER.info("all static panels registered");
      return appWindow;
  }

  private static void defaultLAF()
  {
    // The scale property is set before setup so FlatLaf sees it when it installs.
    System.setProperty("flatlaf.uiScale", "1.03");
    FlatDarculaLaf.setup();
    // These entries are put after setup, so they override the theme's own table defaults.
    UIManager.put("Table.alternateRowColor", new Color(89, 86, 86));
    UIManager.put("TableHeader.foreground", new Color(76, 176, 222));
    UIManager.put("Table.showHorizontalLines", true);
    UIManager.put("TableHeader.font", UIManager.getFont("semibold.font"));
    // On macOS this moves the menu bar into the screen menu bar; other platforms ignore the
    // property.
    System.setProperty("apple.laf.useScreenMenuBar", "true");
  }
}

/*
 * Builds the menu bar for a tool window and handles its log-level, alert-sound, expired-symbol
 * filter and timestamp-precision choices. The button models are static and created once. Every
 * menu bar therefore shares one selection state, and an item checked in one window shows checked
 * in all. Log levels go to GuiMain, sound and filter choices are broadcast through the AppService
 * last passed to buildMenuBar, and precision goes to TimeStampCellRenderer. buildMenuBar must have
 * run before any sound or filter action fires, since those handlers use the stored service.
 */
package com.norvolor.guiswing.service;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.commands.AlertSoundOff;
import com.norvolor.guiswing.commands.AlertSoundOn;
import com.norvolor.guiswing.commands.AlertSoundOnRejectsOnly;
import com.norvolor.guiswing.commands.FilterExpiredSymbolsOff;
import com.norvolor.guiswing.commands.FilterExpiredSymbolsOn;
import com.norvolor.guiswing.components.TimeStampCellRenderer;
import com.norvolor.guiswing.components.TimeStampCellRenderer.Precision;
import com.norvolor.guiswing.service.preferences.WindowState;

import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton.ToggleButtonModel;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MenuFactory {

    private static final Logger log = LogManager.getLogger(MenuFactory.class);

    /**
     * Shared by every menu bar; the items of each new bar are attached to these same models.
     */
    private static final ToggleButtonModel soundOffModel;
    private static final ToggleButtonModel soundOnModel;
    private static final ToggleButtonModel soundOnRejectsOnlyModel;
    private static final ToggleButtonModel filterExpiredSymbolsOffModel;
    private static final ToggleButtonModel filterExpiredSymbolsOnModel;
    private static final ToggleButtonModel tsPrecisionMicrosModel;
    private static final ToggleButtonModel tsPrecisionMillisModel;

    /**
     * One model per log level. They belong to no ButtonGroup, so logMenuAction enforces that one
     * level is checked.
     */
    private static final Map<Level, ButtonModel> logButtonModelMap = new HashMap<>();
    /**
     * Overwritten by each buildMenuBar call, so the handlers of every menu bar use the most
     * recently supplied service.
     */
    private static AppService guiServices;

    static {
        {
            // Each log model's action command is its Level name, which logMenuAction turns back
            // into a Level with Level.valueOf.
            ToggleButtonModel model = new ToggleButtonModel();
            model.setActionCommand(Level.OFF.name());
            model.addActionListener(MenuFactory::logMenuAction);
            logButtonModelMap.put(Level.OFF, model);
        }
        {
            ToggleButtonModel model = new ToggleButtonModel();
            model.setActionCommand(Level.ERROR.name());
            model.addActionListener(MenuFactory::logMenuAction);
            logButtonModelMap.put(Level.ERROR, model);
        }
        {
            ToggleButtonModel model = new ToggleButtonModel();
            model.setActionCommand(Level.WARN.name());
            model.addActionListener(MenuFactory::logMenuAction);
            logButtonModelMap.put(Level.WARN, model);
        }
        {
            ToggleButtonModel model = new ToggleButtonModel();
            model.setActionCommand(Level.INFO.name());
            model.addActionListener(MenuFactory::logMenuAction);
            logButtonModelMap.put(Level.INFO, model);
        }
        {
            ToggleButtonModel model = new ToggleButtonModel();
            model.setActionCommand(Level.DEBUG.name());
            model.addActionListener(MenuFactory::logMenuAction);
            logButtonModelMap.put(Level.DEBUG, model);
        }
        {
            ToggleButtonModel model = new ToggleButtonModel();
            model.setActionCommand(Level.TRACE.name());
            model.addActionListener(MenuFactory::logMenuAction);
            logButtonModelMap.put(Level.TRACE, model);
        }
        // These action commands are the strings the handlers below match. The filter models reuse
        // "OFF" and "ON", but they go to a different listener, so they do not reach the sound
        // handler.
        soundOffModel = new ToggleButtonModel();
        soundOffModel.setActionCommand("OFF");
        soundOffModel.addActionListener(MenuFactory::processSoundConfigCommand);
        soundOnModel = new ToggleButtonModel();
        soundOnModel.setActionCommand("ON");
        soundOnModel.addActionListener(MenuFactory::processSoundConfigCommand);
        soundOnRejectsOnlyModel = new ToggleButtonModel();
        soundOnRejectsOnlyModel.setActionCommand("ON_REJ_ONLY");
        soundOnRejectsOnlyModel.addActionListener(MenuFactory::processSoundConfigCommand);
        filterExpiredSymbolsOffModel = new ToggleButtonModel();
        filterExpiredSymbolsOffModel.setActionCommand("OFF");
        filterExpiredSymbolsOffModel.addActionListener(MenuFactory::processFilterExpiredConfigCommand);
        filterExpiredSymbolsOnModel = new ToggleButtonModel();
        filterExpiredSymbolsOnModel.setActionCommand("ON");
        filterExpiredSymbolsOnModel.addActionListener(MenuFactory::processFilterExpiredConfigCommand);
        tsPrecisionMicrosModel = new ToggleButtonModel();
        tsPrecisionMicrosModel.setActionCommand("MICRO");
        tsPrecisionMicrosModel.addActionListener(MenuFactory::processTsPrecisionConfigCommand);
        tsPrecisionMillisModel = new ToggleButtonModel();
        tsPrecisionMillisModel.setActionCommand("MILLI");
        tsPrecisionMillisModel.addActionListener(MenuFactory::processTsPrecisionConfigCommand);
    }

    public static JMenuBar buildMenuBar(AppService guiServices, Supplier<WindowState> windowStateSupplier) {
        MenuFactory.guiServices = guiServices;
        JMenuBar menuBar = new JMenuBar();
        JMenu appMenu = new JMenu("Application");
        JMenuItem logoutMenuItem = new JMenuItem("Logout");
        logoutMenuItem.setMnemonic('L');
        logoutMenuItem.addActionListener(e -> guiServices.loggedOut());
        JMenuItem newToolWindow = new JMenuItem("New window");
        // The new window gets a clone of the current window's state, so it opens with a copy of
        // this layout rather than a shared object.
        newToolWindow.addActionListener(e -> guiServices.newToolWindow(windowStateSupplier.get().cloneState()));
        JMenuItem saveLayout = new JMenuItem("Save layout");
        saveLayout.addActionListener(e -> guiServices.writeWindowState());
        JMenuItem about = new JMenuItem("About");
        about.addActionListener(e -> GuiMain.showAbout());
        JMenu logMenu = new JMenu("log control");
        JMenuItem logDirectory = new JMenuItem("open log directory");
        logDirectory.addActionListener(e -> {
            try {
                // Opens the process working directory (user.dir) in the desktop file browser;
                // failure is only logged.
                Desktop.getDesktop().open(new File(System.getProperty("user.dir")));
            } catch (IOException ex) {
                log.error("could not locate working directory");
            }
        });
        // Each call sets its model from GuiMain.getLogLevel(). If the level is WARN, only the WARN
        // item is checked after these six calls.
        addLogMenu(logMenu, "Logging off", Level.OFF);
        addLogMenu(logMenu, "Log with error", Level.ERROR);
        addLogMenu(logMenu, "Log with warn", Level.WARN);
        addLogMenu(logMenu, "Log with info", Level.INFO);
        addLogMenu(logMenu, "Log with debug", Level.DEBUG);
        addLogMenu(logMenu, "Log with trace", Level.TRACE);
        appMenu.add(newToolWindow);
        appMenu.add(saveLayout);
        appMenu.add(logoutMenuItem);
        appMenu.add(new JSeparator());
        appMenu.add(logMenu);
        appMenu.add(logDirectory);
        appMenu.add(new JSeparator());
        appMenu.add(about);
        JMenu controlMenu = new JMenu("Configuration");
        JMenu soundMenu = new JMenu("sound control");
        // The sound items are radio buttons on the shared models, grouped by a new ButtonGroup for
        // this menu bar.
        JRadioButtonMenuItem soundOff = new JRadioButtonMenuItem("alert sound OFF");
        soundOff.setModel(soundOffModel);
        JRadioButtonMenuItem soundOn = new JRadioButtonMenuItem("alert sound ON");
        soundOn.setModel(soundOnModel);
        JRadioButtonMenuItem soundOnRejectsOnly = new JRadioButtonMenuItem("alert sound ON (rejects only)");
        soundOnRejectsOnly.setModel(soundOnRejectsOnlyModel);
        ButtonGroup soundGroup = new ButtonGroup();
        soundGroup.add(soundOff);
        soundGroup.add(soundOn);
        soundGroup.add(soundOnRejectsOnly);
        // "OFF" selects off and "ON_REJECTS_ONLY" selects rejects only, ignoring case. Any other
        // value, including a missing one, selects on. setSelected fires no action, so unlike the
        // doClick calls below nothing is broadcast here.
        String pref = guiServices.readProperty("alertSounds");
        if ("OFF".equalsIgnoreCase(pref)) {
            soundOff.setSelected(true);
        } else if ("ON_REJECTS_ONLY".equalsIgnoreCase(pref)) {
            soundOnRejectsOnly.setSelected(true);
        } else {
            soundOn.setSelected(true);
        }
        soundMenu.add(soundOff);
        soundMenu.add(soundOn);
        soundMenu.add(soundOnRejectsOnly);
        JMenu filterExpiredMenu = new JMenu("filter expired symbols");
        // Plain check boxes with no ButtonGroup; processFilterExpiredConfigCommand keeps only one
        // of the pair checked.
        JCheckBoxMenuItem filterExpiredOff = new JCheckBoxMenuItem("off");
        filterExpiredOff.setModel(filterExpiredSymbolsOffModel);
        JCheckBoxMenuItem filterExpiredOn = new JCheckBoxMenuItem("on");
        filterExpiredOn.setModel(filterExpiredSymbolsOnModel);
        // doClick fires the action listener, so building each menu bar broadcasts the choice already
        // made ("on" while none was made); panels that start later read it at construction.
        (filterExpiredSymbolsOffModel.isSelected() ? filterExpiredOff : filterExpiredOn).doClick();
        filterExpiredMenu.add(filterExpiredOff);
        filterExpiredMenu.add(filterExpiredOn);
        JMenu tsPrecisionMenu = new JMenu("timestamp precision");
        JCheckBoxMenuItem tsPrecisionMicros = new JCheckBoxMenuItem("microseconds");
        tsPrecisionMicros.setModel(tsPrecisionMicrosModel);
        JCheckBoxMenuItem tsPrecisionMillis = new JCheckBoxMenuItem("milliseconds");
        tsPrecisionMillis.setModel(tsPrecisionMillisModel);
        // Likewise each new menu bar re-applies the timestamp precision chosen (milliseconds while
        // none was).
        (tsPrecisionMicrosModel.isSelected() ? tsPrecisionMicros : tsPrecisionMillis).doClick();
        tsPrecisionMenu.add(tsPrecisionMicros);
        tsPrecisionMenu.add(tsPrecisionMillis);
        controlMenu.add(soundMenu);
        controlMenu.add(new JSeparator());
        controlMenu.add(filterExpiredMenu);
        controlMenu.add(new JSeparator());
        controlMenu.add(tsPrecisionMenu);
        menuBar.add(appMenu);
        menuBar.add(controlMenu);
        return menuBar;
    }

    /**
     * The expired-symbol filter chosen in the menu ("on" while none was chosen), for panels that
     * start after the choice was broadcast.
     */
    public static boolean isFilterExpiredSymbolsOn() {
        return !filterExpiredSymbolsOffModel.isSelected();
    }

    /**
     * Attaches the shared model for the level to a new check box, so the item reflects the level
     * that is currently active.
     */
    private static JCheckBoxMenuItem addLogMenu(JMenu parentMenu, String text, Level level) {
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(text);
        ButtonModel buttonModel = logButtonModelMap.get(level);
        buttonModel.setSelected(level == GuiMain.getLogLevel());
        menuItem.setModel(buttonModel);
        parentMenu.add(menuItem);
        return menuItem;
    }

    private static void logMenuAction(ActionEvent actionEvent) {
        // The action command is the Level name set in the static block.
        Level level = Level.valueOf(actionEvent.getActionCommand());
        ButtonModel buttonModel = logButtonModelMap.get(level);
        // Checking a level makes it the only one selected. Unchecking the current level falls back
        // to INFO and marks INFO as selected.
        if (buttonModel.isSelected()) {
            GuiMain.changeLogLevel(level);
            // Clears every other level. If DEBUG is checked while INFO is checked, INFO is
            // cleared. Unchecking INFO itself takes the else branch and re-checks INFO, so INFO
            // cannot be left unchecked.
            logButtonModelMap.values().stream().filter(m -> m != buttonModel).forEach(m -> m.setSelected(false));
        } else {
            GuiMain.changeLogLevel(Level.INFO);
            logButtonModelMap.get(Level.INFO).setSelected(true);
        }
    }

    private static void processSoundConfigCommand(ActionEvent e) {
        // Commands other than the three listed fall through the switch and broadcast nothing.
        switch (e.getActionCommand()) {
            case "OFF" -> guiServices.broadcastMessage(new AlertSoundOff());
            case "ON" -> guiServices.broadcastMessage(new AlertSoundOn());
            case "ON_REJ_ONLY" -> guiServices.broadcastMessage(new AlertSoundOnRejectsOnly());
        }
    }


    /**
     * doClick toggles a check box before this runs, so the handler sets both models explicitly. On
     * the first build neither is checked; clicking "on" checks it, then "ON" leaves on checked and
     * broadcasts FilterExpiredSymbolsOn. On a later build "on" is already checked, so the click
     * unchecks it, and this handler checks it again and broadcasts once more.
     */
    private static void processFilterExpiredConfigCommand(ActionEvent actionEvent) {
        if (actionEvent.getActionCommand().equalsIgnoreCase("OFF")) {
            filterExpiredSymbolsOffModel.setSelected(true);
            filterExpiredSymbolsOnModel.setSelected(false);
            if (filterExpiredSymbolsOffModel.isSelected())
                guiServices.broadcastMessage(new FilterExpiredSymbolsOff());
        } else if (actionEvent.getActionCommand().equalsIgnoreCase("ON")) {
            filterExpiredSymbolsOffModel.setSelected(false);
            filterExpiredSymbolsOnModel.setSelected(true);
            if (filterExpiredSymbolsOnModel.isSelected())
                guiServices.broadcastMessage(new FilterExpiredSymbolsOn());
        }
    }

    /**
     * Same toggle-then-set pattern as the filter handler, so each buildMenuBar click re-applies
     * the current precision instead of flipping it.
     */
    private static void processTsPrecisionConfigCommand(ActionEvent actionEvent) {
        // MICRO and MILLI exclude each other the same way. The precision is global to
        // TimeStampCellRenderer, not to one window, so every open window is repainted.
        if (actionEvent.getActionCommand().equalsIgnoreCase("MICRO")) {
            tsPrecisionMicrosModel.setSelected(true);
            tsPrecisionMillisModel.setSelected(false);
            if (tsPrecisionMicrosModel.isSelected())
                TimeStampCellRenderer.setPrecision(Precision.MICROSECONDS);
        } else if (actionEvent.getActionCommand().equalsIgnoreCase("MILLI")) {
            tsPrecisionMicrosModel.setSelected(false);
            tsPrecisionMillisModel.setSelected(true);
            if (tsPrecisionMillisModel.isSelected())
                TimeStampCellRenderer.setPrecision(Precision.MILLISECONDS);
        }
        for (Window window : Window.getWindows())
            window.repaint();
    }

}

/*
 * Builds and shows the login window. showLoginPanel creates a new JFrame with an "Application"
 * menu (about, three log-level choices, opening the working directory), shows it, adds a
 * LoginPanel, packs and centres the frame, and then starts the panel. The frame is held in a
 * field, so dispose and getLoginFrame only work after showLoginPanel has run. Each later call
 * replaces that field with a fresh frame.
 */
package com.norvolor.guiswing.service.login;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.panels.LoginPanel;
import com.norvolor.guiswing.service.AppService;
import com.norvolor.guiswing.service.ConnectionArgs;
import com.norvolor.guiswing.service.LoginService;
import com.norvolor.guiswing.service.preferences.LocalFilePreferenceStore;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginFrame {

	private static final Logger log = LogManager.getLogger(LoginFrame.class);
	
	private JFrame loginFrame;
	
	public LoginFrame() {
		
	}	
	
	public void showLoginPanel(LoginService loginService, String user, String password) {
		log.info("show login");
		
		loginFrame = new JFrame("Asgard Login - version:" + GuiMain.getVersion());
		// Closing this window ends the whole JVM, not just the login screen.
		loginFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JMenuBar menuBar = new JMenuBar();
		JMenu appMenu = new JMenu("Application");
		
		
		JMenuItem about = new JMenuItem("About");
		about.addActionListener(e -> GuiMain.showAbout());
		
		JMenuItem logInfoLevel = new JMenuItem("Log with info");
		// Each of the three log-level items passes its log4j Level to GuiMain.changeLogLevel.
		logInfoLevel.addActionListener(e -> GuiMain.changeLogLevel(Level.INFO));
		
		JMenuItem logDebugLevel = new JMenuItem("Log with debug");
		logDebugLevel.addActionListener(e -> GuiMain.changeLogLevel(Level.DEBUG));

		JMenuItem logTraceLevel = new JMenuItem("Log with trace");
		logTraceLevel.addActionListener(e -> GuiMain.changeLogLevel(Level.TRACE));

		
		JMenuItem logDirectory = new JMenuItem("open log directory");
		logDirectory.addActionListener(e -> {
			try {
				// Opens the process working directory taken from "user.dir". A failure to open is
				// only logged, so the menu action never throws an IOException to Swing.
				Desktop.getDesktop().open(new File(System.getProperty("user.dir")));
			} catch (IOException ex) {
				log.error("could not locate working directory");
			}
		});

		
		appMenu.add(about);
		appMenu.add(logInfoLevel);
		appMenu.add(logDebugLevel);
		appMenu.add(logTraceLevel);
		appMenu.add(logDirectory);
		
		menuBar.add(appMenu);
		loginFrame.setJMenuBar(menuBar);
	    	
	    loginFrame.setVisible(true);

	    // The panel is told it runs in dev mode when the environment read from the
	    // "norvolor.gui.env" system property is dev.
	    LoginPanel loginPanel = new LoginPanel(loginService, user, password, 
	    		LocalFilePreferenceStore.ENV == ConnectionArgs.Environment.dev); 
	    
	    loginFrame.getContentPane().add(loginPanel);

		// pack sizes the frame to the panel just added, before it is centred.
		loginFrame.pack();
		
		AppService.centreWindow(loginFrame);
		// The panel is started last, after the frame is sized and placed.
		loginPanel.start();
	}
	
	public void dispose() {
		// Throws NullPointerException if showLoginPanel has not been called yet.
		loginFrame.dispose();
	}

	public JFrame getLoginFrame() {
		return loginFrame;
	}

}

/*
 * Keeps per-connection settings in a JSON file under the user's home directory, in a folder named
 * after the environment. readPreferences must run first, because it sets the file path and builds
 * connectionMap from the saved file plus built-in defaults for the environment.
 * getConnectionConfiguration then selects the current connection, which readProperty,
 * writeProperty and writeWindowState rely on. Every mutator replaces the affected immutable record
 * in connectionMap, rebuilds appState and rewrites the whole file at once.
 */
package com.norvolor.guiswing.service.preferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvolor.guiswing.AppWindow;
import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.service.ConnectionArgs;
import com.norvolor.guiswing.service.GuiController;
import com.norvolor.guiswing.service.login.LoginCredentials;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalFilePreferenceStore implements PreferenceStore {

	private static final Logger LOGGER = LogManager.getLogger(LocalFilePreferenceStore.class);
	
	private static final String NORVOLOR_ENV_PROP = "norvolor.gui.env";
	
	/**
	 * Read once at class load. A property value that is not an Environment constant name makes
	 * valueOf throw, which fails class initialisation.
	 */
	public static final ConnectionArgs.Environment ENV = ConnectionArgs.Environment.valueOf(System.getProperty(NORVOLOR_ENV_PROP, "dev"));
		
	/**
	 * Separates preference folders per environment, for example ".norvolor-gui-dev" in the user's
	 * home.
	 */
	private static final String PREFERENCE_HOME = ".norvolor-gui-" + ENV.name();
	private static final String PREFERENCE_FILE = PREFERENCE_HOME + "/preference.json";
	
	private static final String KEY_FILE_UAT = PREFERENCE_HOME + "/uat.pem";
	private static final String KEY_FILE_PROD = PREFERENCE_HOME + "/prod.pem";
	
	private AppState appState;
	/**
	 * Insertion-ordered map keyed by connection id, and the single source each write serialises.
	 */
	private Map<String, ConnectionConfiguration> connectionMap;
	
	/**
	 * Selected by getConnectionConfiguration; null until then, or when the id is unknown.
	 */
	private ConnectionConfiguration currentConnectionState;
	private File preferenceFile;
	
	private static final String keyPathUat;
	private static final String keyPathProd;

	
	static {
		// Key file paths are made absolute against the user's home directory.
		keyPathUat = new File(FileUtils.getUserDirectory(), KEY_FILE_UAT).getAbsolutePath();
		keyPathProd = new File(FileUtils.getUserDirectory(), KEY_FILE_PROD).getAbsolutePath();
	}
	
	/**
	 * Built-in connections. Only those that match ENV are offered, and dev gets the dev and four
	 * UAT entries.
	 */
	private static final ConnectionArgs dev = new ConnectionArgs("Asgard Development", "ws://127.0.0.1:8080/ws/", 
			ConnectionArgs.Environment.dev, false, 22, "");

	private static final ConnectionArgs uat = new ConnectionArgs("Asgard UAT", "ws://203.0.113.10:8080/ws/", 
			ConnectionArgs.Environment.uat, true, 22, keyPathUat);
	
	private static final ConnectionArgs uat_off = new ConnectionArgs("Asgard UAT Office", "ws://203.0.113.11:8080/ws/", 
			ConnectionArgs.Environment.uat_off, true, 22, keyPathUat);
	
	private static final ConnectionArgs uat_client = new ConnectionArgs("Asgard UAT Client", "ws://203.0.113.10:9080/ws/", 
			ConnectionArgs.Environment.uat_client, true, 22, keyPathUat);
	
	private static final ConnectionArgs uat_mm = new ConnectionArgs("Asgard UAT MM", "ws://203.0.113.12:8080/ws/", 
			ConnectionArgs.Environment.uat_mm, true, 22, keyPathUat);

	
	private static final ConnectionArgs prod = new ConnectionArgs("Asgard Production", "ws://203.0.113.13:8080/ws/", 
			ConnectionArgs.Environment.prod, true, 7867, keyPathProd);
	
	private static final ConnectionArgs prod_mm = new ConnectionArgs("Asgard Production MM", "ws://203.0.113.14:8080/ws/", 
			ConnectionArgs.Environment.prod_mm, true, 22, keyPathProd);
	
	@Override
	public AppState readPreferences() {
		// Resolved relative to the user's home directory; writePreferences relies on this path
		// being set here.
		preferenceFile = new File(FileUtils.getUserDirectory(), PREFERENCE_FILE);
		
		// Sentinel meaning the file could not be read. It is kept when the read throws, so no
		// parsing is attempted.
		String preferences = "missing";
		
		try {
			FileUtils.forceMkdirParent(preferenceFile);
		
			LOGGER.debug("reading preferences - " + preferenceFile);
			
		    preferences = Files.readString(preferenceFile.toPath());
		    
		} catch (IOException e) {
			GuiMain.showError("Profile problem", "Creating missing profile file:" + 
					preferenceFile.getAbsolutePath());
		}
		
		try {
			// appState stays null if the file was unreadable or its JSON does not parse.
			appState = null;
			if (!preferences.equals("missing")) {
				LOGGER.debug("preferences:" + preferences);
				
			    ObjectMapper mapper = new ObjectMapper();
			    
			    appState = mapper.readValue(preferences, AppState.class);
			}
		} catch (JsonProcessingException e) {
		}
		
		// Saved connections go in first, so adding a missing default keeps them in the file.
		connectionMap = new LinkedHashMap<>();
		if (appState != null) connectionMap.putAll(appState.connections());

		// Each default is added only if its id is not already saved, so user edits to a saved
		// entry survive.
		switch (ENV) {
			case dev  -> addDefaultConnections(dev, uat, uat_off, uat_mm, uat_client);
			case uat ->addDefaultConnections(uat);
			case uat_off ->addDefaultConnections(uat_off);
			case uat_mm -> addDefaultConnections(uat_mm);
			case uat_client -> addDefaultConnections(uat_client); 
			case prod -> addDefaultConnections(prod);
			case prod_mm -> addDefaultConnections(prod_mm);
		};
		
		// Needs appState to be non-null here. That holds when the file parsed or at least one
		// default was just added.
		connectionMap.putAll(appState.connections());
		
		LOGGER.debug("connection map:{}", connectionMap);
		return appState;
	}
	
	private void addDefaultConnections(ConnectionArgs ...args) {
		for (ConnectionArgs arg : args) {
		
			// After the first addition appState wraps connectionMap, so later checks in the same
			// loop see the saved entries too.
			if (appState == null || appState.connections().isEmpty() || 
					!appState.connections().containsKey(arg.id())) {
				
				addConnection(arg);
			}	
		}
	}
	
	public void addConnection(ConnectionArgs args) {
		LOGGER.debug("Adding connection connectionId:{} url:{} environmentName:{}",
				args.id(), args.url(), args.env());
		
		// A new entry starts with one default window state and an empty, mutable property map. An
		// existing id is overwritten.
		connectionMap.put(args.id(), new ConnectionConfiguration(
		List.of(GuiController.WINDOW_STATE), 
				args.id(), args.url(), args.env().name(), args.sshConnection(), 
				args.sshPort(), args.keyFile(), new HashMap<>()));
		
		appState = new AppState(connectionMap);
		
		// Persists immediately, so adding several defaults writes the file once per entry.
		writePreferences(appState);
	}

	public void removeConnection(String name) {
		// Removing an unknown name changes nothing, but the file is still rewritten.
		connectionMap.remove(name);
		
		appState = new AppState(connectionMap);
		
		writePreferences(appState);
	}
	
	public ConnectionConfiguration getConnectionConfiguration(LoginCredentials loginCredentials) {
		
		currentConnectionState = connectionMap.get(loginCredentials.connectionId());
						
		// Returns null when the id is not in connectionMap.
		return getCurrentConnectionState();
	}
	
	@Override
	public String readProperty(String key) {
		// Requires a current connection; returns null for an absent key.
		return currentConnectionState.properties().get(key);
	}

	@Override
	public void writeProperty(String key, String value) {
		// Copies the properties so the replaced record keeps its own map unchanged. All other
		// components carry over as they are.
		Map<String, String> properties = new HashMap<>(currentConnectionState.properties());
		properties.put(key, value);
		
		connectionMap.put(currentConnectionState.connectionId(), 
				new ConnectionConfiguration(
				currentConnectionState.windowStates(), 
				currentConnectionState.connectionId(), 
				currentConnectionState.connectionUrl(), 
				currentConnectionState.environmentName(), 
				currentConnectionState.sshConnection(),
				currentConnectionState.sshPort(),
				currentConnectionState.keyFileName(),
				properties));
		
		// Re-fetches the new record so later reads see the property just written.
		currentConnectionState = connectionMap.get(currentConnectionState.connectionId());
		
		appState = new AppState(connectionMap);
		
		writePreferences(appState);
	}

	public void writeWindowState(List<AppWindow> openWindows) {
		List<WindowState> windowStateList = new ArrayList<>();

		LOGGER.debug("loggedOut currentConnectionState:{}", currentConnectionState);
		
		// Keeps one state per open window, in list order. An empty list saves no windows.
		openWindows.stream().map(AppWindow::getWindowState).forEach(windowStateList::add);

		connectionMap.put(currentConnectionState.connectionId(), 
				new ConnectionConfiguration(
				windowStateList, 
				currentConnectionState.connectionId(), 
				currentConnectionState.connectionUrl(), 
				currentConnectionState.environmentName(), 
				currentConnectionState.sshConnection(),
				currentConnectionState.sshPort(),
				currentConnectionState.keyFileName(),
				currentConnectionState.properties()));
		
		currentConnectionState = connectionMap.get(currentConnectionState.connectionId());

		appState = new AppState(connectionMap);

		writePreferences(appState);
	}

	private void writePreferences(AppState appState) {
		final ObjectMapper mapper = new ObjectMapper();
		
		LOGGER.debug("writing appstate preference file:{}", preferenceFile);
		
		// The old file is removed first and then fully rewritten. An IOException is printed, not
		// rethrown.
		FileUtils.deleteQuietly(preferenceFile);
		
    	try (FileWriter writer = new FileWriter(preferenceFile);
    	      BufferedWriter bwr = new BufferedWriter(writer)) {
			mapper.writeValue(bwr, appState);

    	} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	@Override
	public ConnectionConfiguration getCurrentConnectionState() {
		return currentConnectionState;
	}
}

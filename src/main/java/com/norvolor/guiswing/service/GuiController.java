/*
 * Runs the client's session lifecycle. start() builds the streaming connection, message
 * dispatcher, data and panel caches and REST helper, then shows a login frame. login() connects
 * the websocket and checks the user's roles endpoint. On success it opens one tool window per
 * saved window state, or a default one. loggedOut() undoes this and shows the login frame again.
 * Broadcasts and listener changes are all queued onto the Swing event thread, so an add or remove
 * posted before a broadcast takes effect before that broadcast is delivered.
 */
package com.norvolor.guiswing.service;

import com.norvolor.guiswing.AppWindow;
import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.cache.ServiceNames;
import com.norvolor.guiswing.cache.StreamingDataCache;
import com.norvolor.guiswing.events.Event;
import com.norvolor.guiswing.events.SessionState;
import com.norvolor.guiswing.net.ConnectionStatus;
import com.norvolor.guiswing.net.Request;
import com.norvolor.guiswing.net.RestHelper;
import com.norvolor.guiswing.net.StreamingConnection;
import com.norvolor.guiswing.panels.ServicePanelCache;
import com.norvolor.guiswing.service.dispatch.EventMarshaller;
import com.norvolor.guiswing.service.dispatch.MessageDispatcher;
import com.norvolor.guiswing.service.login.LoginCredentials;
import com.norvolor.guiswing.service.login.LoginFrame;
import com.norvolor.guiswing.service.preferences.AppState;
import com.norvolor.guiswing.service.preferences.ConnectionConfiguration;
import com.norvolor.guiswing.service.preferences.LocalFilePreferenceStore;
import com.norvolor.guiswing.service.preferences.WindowState;
import com.norvolor.guiswing.sound.AlertPlayer;

import java.awt.Taskbar;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GuiController implements AppService, LoginService, ToolPanelServices {

    private static final Logger LOGGER = LogManager.getLogger(GuiController.class);
    private final Supplier<AppWindow> appWindowSupplier;
    /**
     * Layout used by newToolWindow when it is given null; the same shared instance is handed to
     * every such window.
     */
    public static final WindowState WINDOW_STATE = new WindowState(100, 200, 600, 350, "", new HashMap<>());

    private LoginFrame loginFrame;
    /**
     * Holds the immutable empty list set in start() until a successful login replaces it with an
     * ArrayList, so newToolWindow can add to it only after that replacement.
     */
    private List<AppWindow> openWindows;
    private StreamingDataCache dataCache;
    private StreamingConnection streamingConnection;
    private ServicePanelCache servicePanelCache;
    private final Set<Consumer<Object>> broadcastListeners = new HashSet<>();
    /**
     * Empty until the first login; showLoginPanel prefills the form from these, so after a logout
     * the previous user name and password are offered again.
     */
    private LoginCredentials loginCredentials = new LoginCredentials("", null, "", "");
    private final LocalFilePreferenceStore localFilePreferenceStore = new LocalFilePreferenceStore();
    private RestLookupHelper restLookupHelper;
    private final AlertPlayer alertPlayer = new AlertPlayer(localFilePreferenceStore);
    /**
     * Starts with no handlers; start() adds the alert player before init(), and
     * disconnectStreamingData resets it on logout.
     */
    private final MessageDispatcher messageDispatcher = new MessageDispatcher(List.of());

    public GuiController(Supplier<AppWindow> appWindowSupplier) {
        // Sets the pre-login taskbar icon; a successful connection lookup in login replaces it
        // with the icon named after the environment.
        setIcon("logon");
        this.appWindowSupplier = appWindowSupplier;
    }

    public void start() {
        readPreferences();
        broadcastListeners.clear();
        // The add is queued with invokeLater, so the alert player receives broadcasts only once
        // the event thread has run that task.
        addBroadcastListener(alertPlayer::processGuiBroadcastMessage);
        streamingConnection = new StreamingConnection(messageDispatcher, this::broadcastMessage, this);
        messageDispatcher.add(alertPlayer);
        messageDispatcher.init();
        // The data cache comes from the connection, so this must follow the connection's
        // construction; the alert player and REST helper below both depend on it.
        dataCache = streamingConnection.getReferenceDataCache();
        alertPlayer.setDataCache(dataCache);
        servicePanelCache = new ServicePanelCache(this);
        openWindows = Collections.emptyList();
        dataCache.start();
        servicePanelCache.start();
        // The REST helper pushes its results into dataCache::handleMessage, so it is built after
        // the data cache exists.
        restLookupHelper = new RestLookupHelper(localFilePreferenceStore, dataCache::handleMessage);
        // The login frame is shown last, once the caches and the REST helper that login() uses
        // are ready.
        showLoginPanel();
    }

    @Override
    public AppState readPreferences() {
        return localFilePreferenceStore.readPreferences();
    }

    @Override
    public String readProperty(String key) {
        return localFilePreferenceStore.readProperty(key);
    }

    @Override
    public void writeProperty(String key, String value) {
        localFilePreferenceStore.writeProperty(key, value);
    }

    @Override
    public void addConnection(ConnectionArgs args) {
        localFilePreferenceStore.addConnection(args);
    }


    @Override
    public void removeConnection(String name) {
        localFilePreferenceStore.removeConnection(name);
    }

    @Override
    public void writeWindowState() {
        localFilePreferenceStore.writeWindowState(openWindows);
    }

    @Override
    public void addBroadcastListener(Consumer<Object> listener) {
        // Add, remove and iteration over the plain HashSet all run as event-thread tasks. A
        // listener that adds or removes listeners from inside accept only queues that change, so
        // the forEach in progress is not modified under it.
        SwingUtilities.invokeLater(() -> broadcastListeners.add(listener));
    }

    @Override
    public void removeBroadcastListener(Consumer<Object> listener) {
        SwingUtilities.invokeLater(() -> broadcastListeners.remove(listener));
    }

    @Override
    public void broadcastMessage(Object message) {
        // Callers on any thread, such as the streaming connection, have their message delivered on
        // the event thread.
        SwingUtilities.invokeLater(() -> {
            LOGGER.debug("broadcast message:{}", message);
            broadcastListeners.forEach(c -> c.accept(message));
        });
    }

    @Override
    public void login(LoginCredentials loginCredentials) {
        this.loginCredentials = loginCredentials;
        ConnectionConfiguration currentConnectionState = localFilePreferenceStore.getConnectionConfiguration(loginCredentials);
        restLookupHelper.setLoginCredentials(loginCredentials);
        // An unknown connection id only logs a warning; no dialog is shown and the login frame
        // stays open.
        if (currentConnectionState == null) {
            LOGGER.warn("no connection with id:{}", loginCredentials.connectionId());
        } else {
            ConnectionArgs.Environment environment = loginCredentials.environment();
            System.setProperty("apple.awt.application.name", "Asgard " + environment);
            environment.setLAF(alertPlayer);
            setIcon(environment.name());
            String url = currentConnectionState.connectionUrl();
            LOGGER.info("logging in environment:{} user:{} url:{}", environment, loginCredentials.userName(), url);
            try {
                // Three outcomes: websocket failure shows a connection error, a failed roles check
                // shows an authorisation error, and otherwise the session is set up.
                if (!connectStreamingData(loginCredentials, currentConnectionState)) {
                    loginError("Connection error", "could not connect to streaming data server");
                } else if (!loginSuccess(currentConnectionState)) {
                    LOGGER.info("Invalid credentials");
                    // The websocket did connect here, so it is logged out before the error dialog
                    // and the next attempt starts from a closed connection.
                    streamingConnection.logout();
                    loginError("Login error", "user not authorised");
                } else {
                    loginFrame.dispose();
                    dataCache.login(currentConnectionState, restLookupHelper.lookupServiceNames());
                    // Sized to the saved layouts. With none saved, one default window is opened
                    // before the panel cache logs in; saved windows open after it.
                    openWindows = new ArrayList<>(currentConnectionState.windowStates().size());
                    if (currentConnectionState.windowStates().isEmpty()) {
                        newToolWindow(null);
                    }
                    servicePanelCache.login();
                    currentConnectionState.windowStates().forEach(this::newToolWindow);
                }
            } catch (Exception e) {
                LOGGER.error("Login Error: ", e);
                // Any exception during login tears down whatever was connected and shows a fresh
                // login frame in place of the current one.
                loginFrame.dispose();
                loggedOut();
            }
        }
    }

    @Override
    public void loggedOut() {
        LOGGER.info("loggedOut");
        disconnectStreamingData();
        writeWindowState();
        openWindows.forEach(AppWindow::stop);
        showLoginPanel();
    }

    @Override
    @SneakyThrows
    public boolean forceStreamLogout(String input) {
        // Parses the stream text as a LOGGED_ON_USER event; input that yields no event returns
        // false without acting.
        Event<SessionState> sessionEvent = EventMarshaller.toEvent(input, Request.Event.LOGGED_ON_USER);
        if (sessionEvent == null) return false;
        SessionState sessionState = sessionEvent.getItem();
        // The non-short-circuit & evaluates both sides. The logout is forced only when the message
        // names this user and asks for logout; a request naming another user returns false.
        boolean forceLogout = sessionState.getUser().equals(getUser()) & sessionState.isLogoutRequested();
        if (forceLogout) {
            LOGGER.info("force logout for user from stream message :" + sessionState);
            // invokeAndWait blocks this thread until loggedOut has finished on the event thread,
            // so the info dialog follows the teardown. Swing rejects invokeAndWait on the event
            // thread itself, so this must be called from another thread. @SneakyThrows lets its
            // checked exceptions escape undeclared.
            SwingUtilities.invokeAndWait(this::loggedOut);
            GuiMain.showInfo("Forced logout", "user:" + sessionState.getUser() + " must logout");
        }
        return forceLogout;
    }

    @Override
    public void loginError(String title, String message) {
        // The dialog is parented to the current login frame, so it appears over the form the user
        // just submitted.
        JOptionPane.showMessageDialog(loginFrame.getLoginFrame(), message, title, JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public String getUser() {
        return loginCredentials.userName();
    }

    @Override
    public String defaultConnection() {
        return loginCredentials.connectionId();
    }

    @Override
    public ConnectionArgs.Environment getEnvironment() {
        return loginCredentials.environment();
    }

    @Override
    public void newToolWindow(WindowState windowState) {
        // A null state means "use the default layout", as for the first window of a login with no
        // saved layouts.
        windowState = windowState == null ? WINDOW_STATE : windowState;
        AppWindow appWindow = appWindowSupplier.get();
        appWindow.setWindowState(windowState);
        // The service panels are registered on the window before start() and postServicePanels().
        // Each new window triggers a CONNECTED broadcast.
        servicePanelCache.addToolWindows(appWindow::registerToolPanel);
        appWindow.start();
        appWindow.postServicePanels();
        openWindows.add(appWindow);
        broadcastMessage(ConnectionStatus.CONNECTED);
    }

    @Override
    public void closeToolWindow(AppWindow appWindow) {
        // Closing the last window logs out instead. Closing through this method therefore never
        // leaves openWindows empty. With two windows, closing one saves a layout of the remaining
        // one.
        if (openWindows.size() > 1) {
            openWindows.remove(appWindow);
            appWindow.stop();
            writeWindowState();
        } else {
            loggedOut();
        }
    }

    @Override
    public StreamingCache getDataCache() {
        return dataCache;
    }

    @Override
    public ServiceNames getServiceNames() {
        return restLookupHelper.getServiceNames();
    }

    @Override
    public RestHelper getRestHelper(String restEndpoint) {
        return restLookupHelper.getRestHelper(restEndpoint);
    }

    @Override
    public RestHelper getRestHelperWithPrefix(String restEndpoint) {
        return restLookupHelper.getRestHelperWithPrefix(restEndpoint);
    }

    private void showLoginPanel() {
        loginFrame = new LoginFrame();
        loginFrame.showLoginPanel(this, loginCredentials.userName(), loginCredentials.password());
    }

    private boolean loginSuccess(ConnectionConfiguration currentConnectionState) {
        // Starts false, so the check fails if the callback has not run by the time get returns.
        AtomicBoolean isAuthorised = new AtomicBoolean();
        // The roles URL is the connection's REST end point followed by "/api/refdata/user/roles".
        // For example, status 200 with body "User Not Authorised" fails the check.
        RestHelper rolesEndpoint = getRestHelper(currentConnectionState.restEndPoint() + "/api/refdata/user/roles");
        // An HTTP error status fails, and so does any body containing "not authorised" in any case.
        rolesEndpoint.get(r -> isAuthorised.set(r.statusCode() < 400 && !r.body().toString().toLowerCase().contains("not authorised")));
        return isAuthorised.get();
    }

    private boolean connectStreamingData(LoginCredentials loginCredentials, ConnectionConfiguration currentConnectionState) {
        return streamingConnection.connectToWebsocket(currentConnectionState, loginCredentials);
    }


    /**
     * Closes the websocket, then clears the data and panel caches and resets the dispatcher so
     * that a later start of the dispatcher begins from an empty state.
     */
    private void disconnectStreamingData() {
        LOGGER.info("disconnectStreamingData");
        streamingConnection.logout();
        dataCache.logout();
        servicePanelCache.logout();
        messageDispatcher.reset();
    }

    private void setIcon(String name) {
        try {
            // The icon file is picked by name, e.g. environment "PROD" loads
            // "/com/norvolor/guiswing/PROD.png".
            URL url = getClass().getResource("/com/norvolor/guiswing/" + name + ".png");
            ImageIcon icon = new ImageIcon(url);
            Taskbar.getTaskbar().setIconImage(icon.getImage());
        } catch (Throwable ignore) {
            // taskbar icon is optional; missing image or unsupported platform is ignored
        }
    }

}

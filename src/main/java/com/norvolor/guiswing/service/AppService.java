package com.norvolor.guiswing.service;

import com.norvolor.guiswing.AppWindow;
import com.norvolor.guiswing.cache.ServiceNames;
import com.norvolor.guiswing.net.RestHelper;
import com.norvolor.guiswing.service.preferences.WindowState;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * The service implementation for users to interact with; this interface combines
 * the tool and system operations.
 */
public interface AppService extends ToolPanelServices {

    void loggedOut();

    void newToolWindow(WindowState windowState);

    public void closeToolWindow(AppWindow appWindow);

    ConnectionArgs.Environment getEnvironment();

    @Override
    StreamingCache getDataCache();

    ServiceNames getServiceNames();

    @Override
    public RestHelper getRestHelper(String name);

    void writeWindowState();

    /**
     * Centres the window on the primary screen size. If the window is larger than the screen, the
     * offsets go negative and the window starts off-screen to the left or top.
     */
    static void centreWindow(final Window frame) {
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        final int x = (int) ((dimension.getWidth() - frame.getWidth()) / 2);
        final int y = (int) ((dimension.getHeight() - frame.getHeight()) / 2);
        frame.setLocation(x, y);
    }

    /**
     * Returns true when the streamed message asked this user to log out, which has then been done.
     */
    boolean forceStreamLogout(String input);

}

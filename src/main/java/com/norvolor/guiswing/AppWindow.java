/*
 * Builds the main frame: a split pane holds a navigation tree beside a status panel, and the
 * status panel's inner holder shows one registered tool panel at a time through a CardLayout keyed
 * by path. Each registerToolPanel call adds a card plus a tree action that switches cards and
 * tells the affected panels they became viewable or hidden. start either lays the window out fresh
 * when no WindowState has been set, or restores geometry, divider, navigation visibility and the
 * selected tool from a state passed to setWindowState beforehand. getWindowState snapshots the
 * frame and lets every panel save into the shared panelStateMap, which stop and the menu bar also
 * rely on.
 */
package com.norvolor.guiswing;

import com.norvolor.guiswing.components.MapWrappingToolService;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.panels.NavigationTree;
import com.norvolor.guiswing.panels.StatusPanel;
import com.norvolor.guiswing.service.AppService;
import com.norvolor.guiswing.service.MenuFactory;
import com.norvolor.guiswing.service.ToolPanel;
import com.norvolor.guiswing.service.preferences.WindowState;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppWindow
{
  private static final Logger LOGGER = LogManager.getLogger(AppWindow.class);

  private final JFrame mainFrame;

  private final JPanel toolPanelHolder;
  private final NavigationTree navigationTree;
  private final CardLayout cardLayout;
  private final StatusPanel statusPanel;
  private final Map<String, ToolPanel> toolPanelList;
  private final AppService guiServices;
  private WindowState windowState;
  private JSplitPane splitPane;

  public AppWindow(AppService guiServices)
  {

    LOGGER.info("creating top level AppWindow");
    this.guiServices = guiServices;
    this.mainFrame = new JFrame("Asgard " + guiServices.getEnvironment());
    this.statusPanel = new StatusPanel(guiServices);
    // Cards go into the holder owned by the status panel, so the tool area lives inside the status
    // panel's layout rather than directly in the split pane.
    this.toolPanelHolder = statusPanel.getToolPanelHolder();

    this.cardLayout = new CardLayout();
    toolPanelHolder.setLayout(cardLayout);

    this.navigationTree = new NavigationTree();
    this.toolPanelList = new HashMap<>();
    guiServices.addBroadcastListener(statusPanel::processBroadcast);
    buildLayout();

    // The menu gets a supplier rather than a value, so each use takes a fresh snapshot through
    // getWindowState.
    mainFrame.setJMenuBar(MenuFactory.buildMenuBar(guiServices, this::getWindowState));
  }

  public AppWindow registerToolPanel(String path, ToolPanel toolPanel)
  {
    LOGGER.debug("register ToolPanel path:{}", path);
    // The path is both the card name and the map key; registering the same path again replaces the
    // map entry.
    toolPanelHolder.add(toolPanel.panel(), path);
    toolPanelList.put(path, toolPanel);
    //@formatter:off
    navigationTree.addAction(new IdAction(path, () ->
    {
      // The visible panel must be found before cardLayout.show, because showing the new card
      // changes which card is visible.
      Optional<ToolPanel> toolPanelToHide =                     // if there is a tool panel to hide
        toolPanelList.values()
          .stream()
          .filter(t -> t.panel().isVisible())
          .findFirst();
      cardLayout.show(toolPanelHolder, path);                   // show new tool panel
      toolPanel.viewable(guiServices);                          // notify new tool panel is viewable
      toolPanelToHide.ifPresent(panel -> {                      // notify tool panel hidden.
        // Reselecting the current tool finds that same panel here, so it is told it is viewable
        // again but is not told it is hidden.
        if (panel != toolPanel) {
          panel.hidden(guiServices);
        }
      });
    }));
    //@formatter:on
    return this;
  }

  public void start()
  {
    mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    mainFrame.addWindowListener(new WindowAdapter()
    {

      @Override
      public void windowClosing(WindowEvent e)
      {
        LOGGER.info("closing app window");
        guiServices.closeToolWindow(AppWindow.this);
      }
    });

    // No state was set through setWindowState, so this is a first launch: capture a default state,
    // start all panels, and size the window by pack.
    if (windowState == null)
    {
      getWindowState();
      toolPanelList.forEach((k, p) -> p.start(new MapWrappingToolService(guiServices, k, this.windowState)));

      mainFrame.pack();
      // Only a stored value containing "false" keeps the tree shown, and a missing key shows it;
      // "true" or any other text hides it.
      statusPanel.showNavigation(this.windowState.panelStateMap()
        .getOrDefault("hideNav", "false")
        .toLowerCase()
        .contains("false"));
      mainFrame.setVisible(true);

    }
    else
    {


      statusPanel.showNavigation(this.windowState.panelStateMap()
        .getOrDefault("hideNav", "false")
        .toLowerCase()
        .contains("false"));
      try
      {
        // A missing key gives 190; text that fails to parse is ignored and leaves the 190 set in
        // buildLayout.
        int dividerLocation = Integer.parseInt(this.windowState.panelStateMap()
          .getOrDefault("dividerLocation", "190"));
        splitPane.setDividerLocation(dividerLocation);
      }
      catch (Exception ignored)
      {
      }
      mainFrame.setVisible(true);
      // Coordinates below 50 and sizes below 200 are raised, so a stored 10,10 at 150x150 opens at
      // 50,50 with a size of 200x200.
      mainFrame.setLocation(Math.max(windowState.x(), 50), Math.max(windowState.y(), 50));
      mainFrame.setSize(Math.max(windowState.width(), 200), Math.max(windowState.height(), 200));

      final String initialToolPath = this.windowState.toolPath() == null ? "" : this.windowState.toolPath();
      // If no panel is registered under the stored path, nothing starts here and every panel is
      // started through the callback below.
      ToolPanel initialToolPanel = toolPanelList.get(initialToolPath);
      if (initialToolPanel != null)
      {
        initialToolPanel.start(new MapWrappingToolService(guiServices, initialToolPath, this.windowState));
        initialToolPanel.viewable(guiServices);
      }
      navigationTree.selectByPath(initialToolPath);
      LOGGER.info("started initial tool panel:{}", initialToolPath);
      //@formatter:off
      SwingHelpers.oneShotCallback(1500, () -> toolPanelList.forEach((k, p) -> { if (initialToolPanel != p)
        p.start(new MapWrappingToolService(guiServices, k, this.windowState));
      }));
      //@formatter:on
    }
  }

  public void postServicePanels()
  {
  }

  public void stop()
  {
    LOGGER.info("stop");
    // Each panel stops with a service over the current windowState, which is still null if neither
    // start nor setWindowState has set one.
    toolPanelList.forEach((k, p) -> p.stop(new MapWrappingToolService(guiServices, k, windowState)));
    mainFrame.dispose();
  }

  /**
   * Panels save first, into a service wrapping the previous state object; then the nav and divider
   * entries are written, and a new record is built from the clamped frame bounds and selected
   * path. The new record reuses the same panelStateMap, so saved entries carry over. On the first
   * call the previous state is null and a fresh empty map is used.
   */
  public WindowState getWindowState()
  {
    //@formatter:off
    toolPanelList.forEach((k, p) -> p.saveState(new MapWrappingToolService(guiServices, k, windowState)));
    if (this.windowState != null)
    {
      // Stored as the negation of tree visibility, which start reads back through its "false"
      // test.
      this.windowState.panelStateMap().put("hideNav",""+(!navigationTree.getScrollPane().isVisible()));
      this.windowState.panelStateMap().put("dividerLocation",""+(splitPane.getDividerLocation()));
    }
    return windowState = new WindowState(
      Math.max(mainFrame.getX(),50),
      Math.max(mainFrame.getY(),50),
      Math.max(mainFrame.getWidth(),200),
      Math.max(mainFrame.getHeight(),200),
      navigationTree.getSelectedPath(),
      windowState == null ? new HashMap<>() : windowState.panelStateMap()
    );
    //@formatter:on
  }

  private void buildLayout()
  {
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

    splitPane.setTopComponent(navigationTree.getScrollPane());
    splitPane.setBottomComponent(statusPanel);

    statusPanel.setNavDisplayAction(() ->
    {
      navigationTree.getScrollPane().setVisible(!navigationTree.getScrollPane().isVisible());
      if (navigationTree.getScrollPane().isVisible())
      {
        // Reopening restores the last divider position, but never left of 190.
        splitPane.setDividerLocation(Math.max(190, splitPane.getLastDividerLocation()));
      }
      else
      {
        splitPane.setDividerLocation(0);
      }
    });

    // Both sides keep at least 130x50 when the divider is dragged.
    Dimension minimumSize = new Dimension(130, 50);
    navigationTree.getScrollPane().setMinimumSize(minimumSize);
    toolPanelHolder.setMinimumSize(minimumSize);
    splitPane.setDividerLocation(190);
    splitPane.setPreferredSize(new Dimension(500, 300));

    mainFrame.getContentPane().add(splitPane);
  }

  /**
   * Must be called before start for start to take the restore branch.
   */
  public void setWindowState(WindowState windowState)
  {
    this.windowState = windowState;
  }
}

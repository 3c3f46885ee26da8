package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.laf.Colours;
import com.norvolor.guiswing.net.ConnectionStatus;
import com.norvolor.guiswing.service.AppService;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Right-hand side of the app window: the holder for the tool panels, with a status bar below it
 * that shows the connection status and carries the button that hides or shows the navigation
 * tree.
 */
public class StatusPanel extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger(StatusPanel.class);

    private final JPanel toolPanelHolder;
    private JPanel statusBar;
    private JToggleButton buttonNavigation;
    private JLabel labelConnectionStatus;
    /**
     * Toggles the navigation tree's visibility; set by the app window.
     */
    private Runnable navDisplayAction;
    /**
     * Whether the navigation tree is shown. The tree starts visible, and only this panel runs the
     * toggle action, so this follows the tree.
     */
    private boolean navigationShown = true;

    public StatusPanel(AppService appService) {
        // Made before initComponents, which places it in the centre; final, so the app window
        // always gets the same holder.
        this.toolPanelHolder = new JPanel();
        initComponents();
    }

    private void initComponents() {
        statusBar = new JPanel();
        buttonNavigation = new JToggleButton();
        labelConnectionStatus = new JLabel();

        buttonNavigation.setText("nav");
        buttonNavigation.setToolTipText("hide or show the navigation tree");
        // Starts selected because the tree is taken to start visible.
        buttonNavigation.setSelected(navigationShown);
        buttonNavigation.addActionListener(this::buttonNavigationActionPerformed);

        labelConnectionStatus.setText("status: ---");

        GroupLayout statusBarLayout = new GroupLayout(statusBar);
        statusBar.setLayout(statusBarLayout);
        statusBarLayout.setHorizontalGroup(
                statusBarLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(statusBarLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(buttonNavigation)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(labelConnectionStatus)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        statusBarLayout.setVerticalGroup(
                statusBarLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(statusBarLayout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addGroup(statusBarLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(buttonNavigation)
                .addComponent(labelConnectionStatus))
                .addGap(2, 2, 2))
        );

        setLayout(new BorderLayout());
        add(toolPanelHolder, BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);
    }

    private void buttonNavigationActionPerformed(ActionEvent evt) {
        // The button has already changed its own state; the tree is made to follow it.
        setNavigationShown(buttonNavigation.isSelected());
    }

    /**
     * The empty panel that holds the tool panels; the app window gives it its layout.
     */
    public JPanel getToolPanelHolder() {
        return toolPanelHolder;
    }

    /**
     * Shows connection status broadcasts; every other broadcast is ignored.
     */
    public void processBroadcast(Object message) {
        // A null message matches no pattern and is ignored.
        if (message instanceof ConnectionStatus connectionStatus) {
            LOGGER.debug("connection status:{}", connectionStatus);
            labelConnectionStatus.setText("status: " + connectionStatus);
            // The switch expression must cover every ConnectionStatus constant; a new constant
            // stops compiling here until it is given a colour.
            labelConnectionStatus.setForeground(switch (connectionStatus) {
                case CONNECTED -> Colours.GREEN.getColor();
                case CONNECTING, RECONNECTING -> Colours.ORANGE.getColor();
                case DISCONNECTED -> Colours.RED.getColor();
            });
        }
    }

    /**
     * Shows or hides the navigation tree; nothing is run when it is already in that state.
     */
    public void showNavigation(boolean show) {
        setNavigationShown(show);
    }

    /**
     * The action toggles the navigation tree between shown and hidden.
     */
    public void setNavDisplayAction(Runnable navDisplayAction) {
        this.navDisplayAction = navDisplayAction;
    }

    private void setNavigationShown(boolean show) {
        // The flag changes only when the action runs. With no action set, a click that clears the
        // button is undone by the setSelected below, so the button snaps back to selected.
        if (show != navigationShown && navDisplayAction != null) {
            navDisplayAction.run();
            navigationShown = show;
        }
        // Keeps the button in step with the tree, also when no action is set yet.
        buttonNavigation.setSelected(navigationShown);
    }
}

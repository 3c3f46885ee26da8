/*
 * Lists users in a filterable table and lets the user create and edit user records with a name,
 * roles, an api key and a secret key. start binds the table to the data cache's user model, routes
 * selections to selectedItem and records the logged-in username; stop detaches the table.
 * Selecting a row fills the form, with roles shown as a comma-separated list. The new and update
 * buttons read the form back, parse the roles through getRoles and send the record through
 * restHelper. Updating the entry that carries the logged-in user's name ends in a forced logout,
 * unless the secret key field holds the six-asterisk text.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.MutableUser;
import com.norvolor.guiswing.events.MutableUserRole;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.jetbrains.annotations.NotNull;

public class RefDataUserPanel extends AbstractToolPanel {
    /**
     * Set by selectedItem. It is null when nothing is selected, which is also when the update
     * button is disabled.
     */
    private MutableUser selectedUser;
    /**
     * Username of the logged-in user, read in start and null before that. Only the self-update
     * check in the update handler uses it.
     */
    private String currentUsername;

    public RefDataUserPanel() {
        initComponents();
    }

    @Override
    public JPanel panel() {
        return this;
    }

    @Override
    public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting RefDataUserPanel");
        // All users come from a single model in the data cache, with no shard, and each selection
        // change is passed to selectedItem.
        setupCRUDBinding(toolPanelServices, toolPanelServices.getDataCache().getRefDataUserModel(), userTable,
                this::selectedItem);
        userTable.loadState(toolPanelServices::readProperty);
        currentUsername = toolPanelServices.getUser();
    }

    @Override
    public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.debug("stopping RefDataBookPanel");
        // Replacing the model with an empty one detaches the table from the cache's user model.
        userTable.setModel(new DefaultTableModel());
    }

    @Override
    public void saveState(ToolPanelServices toolPanelServices) {
        userTable.saveState(toolPanelServices::writeProperty);
    }

    /**
     * A null selection disables update and shows "--", but it leaves the form text in place, so
     * the fields still hold the last user shown. Unlike the parameter panel, every non-null call
     * refills every field, which overwrites edits even when the same user is selected again.
     */
    private void selectedItem(MutableUser mutableUser) {
        selectedUser = mutableUser;
        if (mutableUser == null) {
            buttonUpdate.setEnabled(false);
            buttonUpdate.setText("--");
        } else {
            buttonUpdate.setEnabled(true);
            buttonUpdate.setText("update id:" + mutableUser.getId());
            // Roles are joined with ", " so getRoles can split them back; roles admin and trader
            // show as "admin, trader".
            String rolesString = Arrays.stream(mutableUser.getRoles())
                    .map(MutableUserRole::getName)
                    .collect(Collectors.joining(", "));
            textFieldUserName.setText(mutableUser.getName());
            textAreaRoles.setText(rolesString);
            // Both keys go into editable fields, and whatever text those fields hold at update
            // time is sent back.
            textFieldApiKey.setText(mutableUser.getApiKey());
            textFieldSecretKey.setText(mutableUser.getSecretKey());
        }
    }

    /**
     * Creates the form components and lays them out.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        buttonNewUser = new JButton();
        buttonUpdate = new JButton();
        jLabel1 = new JLabel();
        textFieldUserName = new JTextField();
        jLabel2 = new JLabel();
        userTable = new FilteredTablePanel();
        jLabel3 = new JLabel();
        textFieldSecretKey = new JTextField();
        jLabel4 = new JLabel();
        textFieldApiKey = new JTextField();
        jScrollPane1 = new JScrollPane();
        textAreaRoles = new JTextArea();

        buttonNewUser.setText("new user");
        buttonNewUser.addActionListener(evt -> buttonNewUserActionPerformed(evt));

        buttonUpdate.setText("update");
        buttonUpdate.setEnabled(false);
        buttonUpdate.addActionListener(evt -> buttonUpdateActionPerformed(evt));

        jLabel1.setText("username");

        jLabel2.setText("roles");

        jLabel3.setText("Secret key");

        jLabel4.setText("api key");

        textAreaRoles.setColumns(20);
        textAreaRoles.setLineWrap(true);
        textAreaRoles.setRows(5);
        textAreaRoles.setWrapStyleWord(true);
        // The roles area sits inside a scroll pane and wraps at word boundaries.
        jScrollPane1.setViewportView(textAreaRoles);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(userTable, GroupLayout.DEFAULT_SIZE, 672, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 56, GroupLayout.PREFERRED_SIZE)
                                                .addGap(18, 18, 18)
                                                .addComponent(textFieldApiKey))
                                        .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, 68, Short.MAX_VALUE)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(textFieldSecretKey))
                                        .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(textFieldUserName, GroupLayout.PREFERRED_SIZE, 241, GroupLayout.PREFERRED_SIZE)))
                                .addGap(18, 18, 18)
                                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jScrollPane1)
                                .addContainerGap())
                        .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(buttonUpdate, GroupLayout.PREFERRED_SIZE, 93, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(buttonNewUser, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
                                .addGap(5, 5, 5))
        );

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jLabel1, jLabel3});

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {buttonNewUser, buttonUpdate});

        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(userTable, GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(jLabel1)
                                                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                                                .addComponent(textFieldUserName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                .addComponent(jLabel2)))
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(textFieldSecretKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jLabel3))
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                                        .addComponent(jLabel4)
                                                        .addComponent(textFieldApiKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                        .addComponent(jScrollPane1))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(buttonUpdate)
                                        .addComponent(buttonNewUser))
                                .addContainerGap())
        );
    }

    private void buttonNewUserActionPerformed(ActionEvent evt) {
        // Only the username is required. The api key, the secret key and the roles text are sent
        // as they are, even when empty.
        if (SwingHelpers.validTextFields(textFieldUserName)) {
            // Current time in milliseconds scaled to nanoseconds; for example, 2,000 ms becomes
            // 2,000,000,000 ns.
            long timestamp = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
            // A fresh id from nextIdSupplier, a last-modified user id of -1 and version 0 are used
            // for every new user.
            MutableUser newUser = new MutableUser(
                    nextIdSupplier.get(), //id
                    -1, //last modified user id
                    (short)0, //version
                    timestamp, // timestamp
                    textFieldUserName.getText(), //name
                    textFieldApiKey.getText(), //api key
                    textFieldSecretKey.getText(), //secretKey
                    getRoles());
            LOGGER.debug("creating user:{}", newUser);
            restHelper.createItem(newUser);
        } else {
            GuiMain.showError(this, "Missing field values", "please provide user name");
        }
    }

    private void buttonUpdateActionPerformed(ActionEvent evt) {
        // Needs a selected user: the button is enabled only after selectedItem receives a non-null
        // user, and the new record is built from that user.
        if (SwingHelpers.validTextFields(textFieldUserName)) {
            // Fields not on the form come from the selected record, while the name, the roles and
            // both keys are replaced by the form's values.
            MutableUser updatedUser = new MutableUser(selectedUser);
            updatedUser.setName(textFieldUserName.getText());
            updatedUser.setRoles(getRoles());
            updatedUser.setApiKey(textFieldApiKey.getText());
            updatedUser.setSecretKey(textFieldSecretKey.getText());
            LOGGER.debug("updating user:{}", updatedUser);
            restHelper.updateItem(updatedUser);
            // The check runs after the update has been sent. It compares the form's name with the
            // username captured in start, so it fires only when the edited record carries the
            // logged-in user's name. A secret key field holding exactly "******" counts as
            // unchanged. Any other text, even an empty field, shows a notice and forces a logout.
            if (updatedUser.getName().equals(currentUsername) && !updatedUser.getSecretKey().equals("******")) {
                GuiMain.showInfo("Logout Notification", "As you are changing your own password, you will be " +
                        "logged out.");
                GuiMain.forceLogout();
            }
        } else {
            GuiMain.showError(this, "Missing field values", "please provide user name");
        }
    }

    /**
     * Trims the roles text, splits it on commas and trims each piece, so " admin ,trader " gives
     * roles admin and trader. Empty pieces in the middle are kept: an empty text gives one role
     * with an empty name, and "a,,b" gives three roles.
     */
    @NotNull
    private MutableUserRole[] getRoles() {
        return Arrays.stream(textAreaRoles.getText().trim().split(","))
                .map(String::trim)
                .map(MutableUserRole::new)
                .toArray(MutableUserRole[]::new);
    }

    private JButton buttonNewUser;
    private JButton buttonUpdate;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JScrollPane jScrollPane1;
    /**
     * Free text holding comma-separated role names, which only getRoles parses.
     */
    private JTextArea textAreaRoles;
    private JTextField textFieldApiKey;
    private JTextField textFieldSecretKey;
    private JTextField textFieldUserName;
    private FilteredTablePanel userTable;
}

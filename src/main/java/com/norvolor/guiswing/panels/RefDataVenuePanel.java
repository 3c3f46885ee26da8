/*
 * Lets the user browse reference-data venues in a filtered table, pick one, and create or edit a
 * venue from a name field and a comma-separated list of exchange ids. start hands the cache's
 * venue model, the table and selectedItem to the inherited setupCRUDBinding; selectedItem copies
 * the chosen venue into the fields and enables the update button. The two button handlers build a
 * MutableVenue from the fields and send it through the inherited restHelper. stop swaps in an
 * empty table model, and saveState and loadState carry the table's settings through the service
 * properties.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.MutableVenue;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class RefDataVenuePanel extends AbstractToolPanel {

    /**
     * Venue last passed to selectedItem, or null. buttonUpdateActionPerformed builds its edit from
     * it, and after construction this class enables the update button only while it is non-null.
     */
    private MutableVenue selectedVenue;

    public RefDataVenuePanel() {
        initComponents();
    }

    @Override public JPanel panel() {
        return this;
    }

    @Override public void start(ToolPanelServices toolPanelServices) {
        LOGGER.debug("starting RefDataVenuePanel");
        // selectedItem is handed over as the callback. In this class it is the only method that
        // sets selectedVenue and fills the edit fields.
        setupCRUDBinding(toolPanelServices, toolPanelServices.getDataCache()
                                                             .getRefDataVenueModel(), venueTable, this::selectedItem
        );
        // Restores the table settings that saveState wrote, reading them through the service's
        // property lookup after the model has been bound.
        venueTable.loadState(toolPanelServices::readProperty);
    }

    @Override public void stop(ToolPanelServices toolPanelServices) {
        LOGGER.debug("stopping RefDataVenuePanel");
        // The empty DefaultTableModel replaces the cache's venue model on the table while the
        // panel is stopped, and start binds it again.
        venueTable.setModel(new DefaultTableModel());
    }

    @Override public void saveState(ToolPanelServices toolPanelServices) {
        // Writes the table settings through the service's property writer so that a later start
        // can read them back with loadState.
        venueTable.saveState(toolPanelServices::writeProperty);
    }

    private void selectedItem(MutableVenue mutableVenue) {
        selectedVenue = mutableVenue;
        // On null only the button changes. The name and exchange fields keep their text, so a
        // following "new venue" click reuses it.
        if (mutableVenue == null) {
            buttonUpdate.setEnabled(false);
            buttonUpdate.setText("--");
        } else {
            buttonUpdate.setEnabled(true);
            // The label names the id that the update will target, for example "update id:42".
            buttonUpdate.setText("update id:" + mutableVenue.getId());
            textFieldVenueName.setText(mutableVenue.getName());
            // Exchange ids are joined with ", ", so {3, 7} shows as "3, 7", which is the form
            // strToLongArr reads back. An empty array shows as an empty field.
            textFieldExchangeList.setText(Arrays.stream(mutableVenue.getExchanges())
                                                .boxed()
                                                .map(Objects::toString)
                                                .collect(Collectors.joining(", "))
            );
        }
    }


    @SuppressWarnings({ "all", "unchecked" })
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonNewVenue = new JButton();
        jLabel1 = new JLabel();
        textFieldVenueName = new JTextField();
        buttonUpdate = new JButton();
        venueTable = new FilteredTablePanel();
        jLabel2 = new JLabel();
        textFieldExchangeList = new JTextField();

        buttonNewVenue.setText("new venue");
        buttonNewVenue.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonNewVenueActionPerformed(evt);
            }
        });

        jLabel1.setText("Venue name");

        buttonUpdate.setText("update");
        buttonUpdate.setEnabled(false);
        buttonUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonUpdateActionPerformed(evt);
            }
        });

        jLabel2.setText("Venue name");

        // The table fills the top and stretches both ways. Below it, one row holds a label, the
        // name field, a second label and the exchange field, and the last row holds the two
        // buttons against the right edge.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(venueTable, GroupLayout.DEFAULT_SIZE, 587, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(buttonUpdate, GroupLayout.PREFERRED_SIZE, 123, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(buttonNewVenue))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(18, 18, 18)
                        .addComponent(textFieldVenueName)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(textFieldExchangeList)))
                .addContainerGap())
        );

        // Both buttons take the same width, the larger of their two preferred widths.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {buttonNewVenue, buttonUpdate});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(venueTable, GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(textFieldVenueName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2)
                    .addComponent(textFieldExchangeList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(20, 20, 20)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonUpdate)
                    .addComponent(buttonNewVenue))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void buttonNewVenueActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonNewVenueActionPerformed
        // Only the name field is checked. A malformed exchange list reaches strToLongArr and can
        // throw there; an empty one gives a venue without exchanges.
        if (SwingHelpers.validTextFields(textFieldVenueName)) {
            // Milliseconds scaled to nanoseconds: 1,500 ms becomes 1,500,000,000, so the last six
            // digits are always zero.
            long timestamp = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
            // The id comes from the inherited nextIdSupplier. The exchange list is parsed while
            // the arguments are built, so a parse error is thrown before createItem is reached.
            restHelper.createItem(new MutableVenue(nextIdSupplier.get(),
                    -1L,
                    (short) 0,
                    timestamp,
                    textFieldVenueName.getText(),
                    strToLongArr(textFieldExchangeList.getText())
            ));
        } else {
            GuiMain.showError(this, "Missing field values", "please provide Venue name");
        }
    }//GEN-LAST:event_buttonNewVenueActionPerformed

    /**
     * Parses "3, 7" into {3, 7}. Whitespace around each entry is trimmed. A blank string gives no
     * ids, as selectedItem shows a venue without exchanges. A trailing comma inside an entry, or a
     * non-number throws NumberFormatException, which is not caught here.
     */
    private static long[] strToLongArr(String str) {
        // isBlank also catches whitespace-only input. Without it, "  " would split into one entry,
        // trim to "" and fail in parseLong.
        if (str.isBlank()) {
            return new long[0];
        }
        // split keeps inner empty entries, so "3,,7" yields an empty middle entry that parseLong
        // rejects. Trailing empty entries are dropped, so "3, 7," parses as {3, 7}.
        String[] strs = str.split(",");
        long[] ids = new long[strs.length];
        for (int i = 0; i < strs.length; ++i) {
            ids[i] = Long.parseLong(strs[i].trim());
        }
        return ids;
    }

    private void buttonUpdateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonUpdateActionPerformed
        if (SwingHelpers.validTextFields(textFieldVenueName)) {
            // The setters below change only name and exchanges on the new object. Every other
            // value is whatever the MutableVenue(selectedVenue) constructor gives, and
            // selectedVenue itself is not modified here.
            MutableVenue updateVenue = new MutableVenue(selectedVenue);
            updateVenue.setName(textFieldVenueName.getText());
            // The exchange field is parsed after the name check passes, with the same parse rules
            // and exceptions as for a new venue.
            updateVenue.setExchanges(strToLongArr(textFieldExchangeList.getText()));
            restHelper.updateItem(updateVenue);
        } else {
            GuiMain.showError(this, "Missing field values", "please provide Venue name");
        }
    }//GEN-LAST:event_buttonUpdateActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton buttonNewVenue;
    /**
     * Enabled only while a venue is selected; its label names the selected id, or shows "--" when
     * nothing is selected.
     */
    private JButton buttonUpdate;
    private JLabel jLabel1;
    private JLabel jLabel2;
    /**
     * Comma-separated exchange ids, read by strToLongArr on create and update.
     */
    private JTextField textFieldExchangeList;
    private JTextField textFieldVenueName;
    private FilteredTablePanel venueTable;
    // End of variables declaration//GEN-END:variables
}

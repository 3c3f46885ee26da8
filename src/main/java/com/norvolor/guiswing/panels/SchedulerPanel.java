/*
 * Lets the user browse scheduled jobs in a filtered table and create or edit one from inputs for
 * name, hour, minute, second, days of week, command, timezone and active flag. The constructor
 * builds the widgets and fills the two combo boxes. start gets a REST helper for the scheduler
 * path and the schedule model from the cache, binds them to the table through the inherited
 * setupCRUDBinding with selectedItem as callback, and sets column widths. selectedItem copies a
 * chosen schedule into the inputs or resets them. The three buttons clear the inputs, create a
 * schedule or send an edit through restHelperScheduler, which only start sets.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.cache.ColumnDictionary;
import com.norvolor.guiswing.cache.StreamingRefDataTableModel;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.SwingHelpers;
import com.norvolor.guiswing.events.MutableSchedule;
import com.norvolor.guiswing.events.TimeZone;
import com.norvolor.guiswing.net.RestHelper;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class SchedulerPanel extends AbstractToolPanel {

    /**
     * Schedule last passed to selectedItem, or null. updateJob builds its edit from it.
     */
    private MutableSchedule   selectedSchedule;
    /**
     * REST helper bound to the scheduler path prefix. It is null until start, so creating or
     * updating a job needs start to have run first.
     */
    private RestHelper          restHelperScheduler;
    /**
     * Schedule model taken from the data cache in start and bound to the table there.
     */
    private StreamingRefDataTableModel<MutableSchedule> scheduleModel;

    public SchedulerPanel() {
        // The combo boxes are created inside initComponents, so they can only be filled after it
        // returns.
        initComponents();
        // Adds the timezone names in enum declaration order, leaving out NULL_VAL. The first name
        // added becomes the initial selection, and selectedItem later resets the combo to it.
        Arrays.stream(TimeZone.values())
              .filter(i -> i != TimeZone.NULL_VAL)
              .map(TimeZone::getTimeZoneName)
              .forEach(comboBoxJobTimezone::addItem);
        // The active flag is offered only as "0" or "1", so Short.parseShort in createNewJob and
        // updateJob always parses one of these two. "0" is selected at first because it is added
        // first.
        comboBoxActive.addItem(String.valueOf(0));
        comboBoxActive.addItem(String.valueOf(1));
    }


    @SuppressWarnings("all")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        schedulesTable = new FilteredTablePanel();
        buttonNewJob = new JButton();
        buttonUpdate = new JButton();
        buttonClearFields = new JButton();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        textFieldJobDaysOfWeek = new JTextField();
        jLabel11 = new JLabel();
        jLabel12 = new JLabel();
        textFieldJobSecond = new JTextField();
        jLabel13 = new JLabel();
        textFieldJobCommand = new JTextField();
        jLabel14 = new JLabel();
        textFieldJobMinute = new JTextField();
        jLabel15 = new JLabel();
        textFieldJobName = new JTextField();
        jLabel16 = new JLabel();
        textFieldJobHour = new JTextField();
        comboBoxActive = new JComboBox<>();
        comboBoxJobTimezone = new JComboBox<>();

        buttonNewJob.setText("new job");
        buttonNewJob.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonNewJobActionPerformed(evt);
            }
        });

        buttonUpdate.setText("update");
        // Stays disabled until selectedItem receives a schedule.
        buttonUpdate.setEnabled(false);
        buttonUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonUpdateActionPerformed(evt);
            }
        });

        buttonClearFields.setText("clear fields");
        buttonClearFields.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonClearFieldsActionPerformed(evt);
            }
        });

        jLabel9.setText("active");
        // The left-column labels share a preferred width of 65, so the inputs after them start at
        // the same x in every row. The right-column labels get a width of 87 from the horizontal
        // group below.
        jLabel9.setPreferredSize(new Dimension(65, 17));

        jLabel10.setText("days of week");

        jLabel11.setText("timezone");
        jLabel11.setPreferredSize(new Dimension(65, 17));

        jLabel12.setText("second");
        jLabel12.setPreferredSize(new Dimension(79, 17));
        jLabel12.setRequestFocusEnabled(false);

        jLabel13.setText("command");
        jLabel13.setPreferredSize(new Dimension(65, 17));

        jLabel14.setText("minute");
        jLabel14.setPreferredSize(new Dimension(79, 17));

        jLabel15.setText("name");
        jLabel15.setPreferredSize(new Dimension(65, 17));

        jLabel16.setText("hour");
        jLabel16.setPreferredSize(new Dimension(79, 17));

        // Small preferred widths for the combos. The layout lets them grow up to Short.MAX_VALUE,
        // so they share their rows with the text fields.
        comboBoxActive.setPreferredSize(new Dimension(64, 23));

        comboBoxJobTimezone.setPreferredSize(new Dimension(64, 23));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The table spans the full width. Below it, four rows each hold a left label, a left
        // input, an 18-pixel gap, a right label 87 wide and a right input. The buttons clear,
        // update and new job sit on the right, each 109 wide.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(schedulesTable, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, 0)
                        .addComponent(buttonClearFields, GroupLayout.PREFERRED_SIZE, 109, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(buttonUpdate, GroupLayout.PREFERRED_SIZE, 109, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(buttonNewJob, GroupLayout.PREFERRED_SIZE, 109, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(comboBoxActive, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(textFieldJobDaysOfWeek))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabel11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(comboBoxJobTimezone, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel12, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(textFieldJobSecond))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabel13, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(textFieldJobCommand)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel14, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(textFieldJobMinute))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel15, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(textFieldJobName)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel16, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(textFieldJobHour)))
                .addContainerGap())
        );
        // From top to bottom: the table, then the rows name/hour, command/minute, timezone/second
        // and active/days of week, then the buttons. Each row lines its parts up on the text
        // baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(schedulesTable, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel15, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(textFieldJobName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel16, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(textFieldJobHour, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel13, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(textFieldJobCommand, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel14, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(textFieldJobMinute, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel12, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(textFieldJobSecond, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(comboBoxJobTimezone, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel10)
                    .addComponent(textFieldJobDaysOfWeek, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(comboBoxActive, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonNewJob)
                    .addComponent(buttonUpdate)
                    .addComponent(buttonClearFields))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void buttonUpdateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonUpdateActionPerformed
        updateJob();
    }//GEN-LAST:event_buttonUpdateActionPerformed

    private void buttonClearFieldsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonClearFieldsActionPerformed
        clearFields();
    }//GEN-LAST:event_buttonClearFieldsActionPerformed

    private void buttonNewJobActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonNewJobActionPerformed
        createNewJob();
    }//GEN-LAST:event_buttonNewJobActionPerformed

    @Override public JPanel panel() {
        return this;
    }

    @Override public void start(ToolPanelServices toolPanelServices) {
        // Scheduler calls go through a helper with its own "/api/refdata/scheduler" prefix.
        // createNewJob and updateJob both use it.
        restHelperScheduler = toolPanelServices.getRestHelperWithPrefix("/api/refdata/scheduler");
        scheduleModel = toolPanelServices.getDataCache().getScheduleModel();
        // selectedItem is handed over as the callback. After construction it is the only method
        // that sets selectedSchedule and the update button state.
        setupCRUDBinding(toolPanelServices, scheduleModel, schedulesTable, this::selectedItem);

        // Preferred pixel widths for four columns, found by their ColumnDictionary keys. Other
        // columns keep their widths. loadState runs after these calls, so whatever it restores is
        // applied last.
        SwingHelpers.setPreferredColumnWidth(schedulesTable,175, ColumnDictionary.jobName);
        SwingHelpers.setPreferredColumnWidth(schedulesTable,100, ColumnDictionary.jobDaysOfWeek);
        SwingHelpers.setPreferredColumnWidth(schedulesTable,300, ColumnDictionary.jobCommand);
        SwingHelpers.setPreferredColumnWidth(schedulesTable,125, ColumnDictionary.jobTimezone);

        schedulesTable.loadState(toolPanelServices::readProperty);
    }

    private void selectedItem(MutableSchedule schedule) {
        selectedSchedule = schedule;
        // With no timezone entries nothing is reset, and selectedSchedule is still cleared above.
        // Otherwise the text fields are emptied and the timezone combo returns to its first entry,
        // while the active combo keeps its selection.
        if (schedule == null) {
            if (comboBoxJobTimezone.getItemCount() > 0) {
                clearFields();
                comboBoxJobTimezone.setSelectedIndex(0);
                buttonUpdate.setEnabled(false);
                buttonUpdate.setText("--");
            }
        } else {
            buttonUpdate.setEnabled(true);
            buttonUpdate.setText("update id:" + schedule.getId());
            textFieldJobName.setText(schedule.getName());
            textFieldJobHour.setText(schedule.getHour());
            textFieldJobMinute.setText(schedule.getMinute());
            textFieldJobSecond.setText(schedule.getSecond());
            textFieldJobDaysOfWeek.setText(schedule.getDaysOfWeek());
            textFieldJobCommand.setText(schedule.getCommand());
            // The combo is not editable, so if the schedule's timezone text is not among its
            // entries, the previous selection stays.
            comboBoxJobTimezone.setSelectedItem(schedule.getTimezone());
            // String.valueOf turns the short into text to match the entries. Active 1 selects "1";
            // any value other than 0 or 1 keeps the previous selection.
            comboBoxActive.setSelectedItem(String.valueOf(schedule.getActive()));
        }
    }

    /**
     * Empties the six text fields only. Both combos keep their selections, and selectedSchedule
     * and the update button are not changed.
     */
    private void clearFields() {
        textFieldJobName.setText("");
        textFieldJobHour.setText("");
        textFieldJobMinute.setText("");
        textFieldJobSecond.setText("");
        textFieldJobDaysOfWeek.setText("");
        textFieldJobCommand.setText("");
    }

    private void createNewJob() {
        // Milliseconds scaled to nanoseconds: 2,000 ms becomes 2,000,000,000.
        long timestamp = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        // Every text field is sent as typed, empty strings included, and none is checked here. The
        // id comes from the inherited nextIdSupplier. Both getSelectedItem calls need a selection,
        // which the constructor provides by filling the combos.
        MutableSchedule newSchedule = new MutableSchedule(nextIdSupplier.get(),
                -1L, (short) 0, timestamp,
                textFieldJobName.getText(),
                textFieldJobHour.getText(),
                textFieldJobMinute.getText(),
                textFieldJobSecond.getText(),
                textFieldJobDaysOfWeek.getText(),
                textFieldJobCommand.getText(),
                comboBoxJobTimezone.getSelectedItem()
                                   .toString(),
                Short.parseShort(comboBoxActive.getSelectedItem()
                                               .toString()));

        // Sent through the scheduler-prefixed helper set in start.
        restHelperScheduler.createItem(newSchedule);
    }

    private void updateJob() {
        // The setters below overwrite every field that has an input on the new object; other
        // values come from the MutableSchedule(selectedSchedule) constructor. After construction
        // the update button is enabled only once selectedItem has received a non-null schedule.
        MutableSchedule updatedSchedule = new MutableSchedule(selectedSchedule);
        updatedSchedule.setName(textFieldJobName.getText());
        updatedSchedule.setHour(textFieldJobHour.getText());
        updatedSchedule.setMinute(textFieldJobMinute.getText());
        updatedSchedule.setSecond(textFieldJobSecond.getText());
        updatedSchedule.setDaysOfWeek(textFieldJobDaysOfWeek.getText());
        updatedSchedule.setCommand(textFieldJobCommand.getText());
        updatedSchedule.setTimezone(comboBoxJobTimezone.getSelectedItem()
                                                       .toString());
        // Parses "0" or "1", the only entries in the active combo.
        updatedSchedule.setActive(Short.parseShort(comboBoxActive.getSelectedItem()
                                                                 .toString()));
        // Logs the whole outgoing schedule before it is sent.
        LOGGER.debug("updating schedule:{}", updatedSchedule);
        restHelperScheduler.updateItem(updatedSchedule);
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton buttonClearFields;
    private JButton buttonNewJob;
    private JButton buttonUpdate;
    /**
     * Holds only "0" and "1", added in the constructor.
     */
    private JComboBox<String> comboBoxActive;
    /**
     * Timezone names from TimeZone without NULL_VAL, added in the constructor.
     */
    private JComboBox<String> comboBoxJobTimezone;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel16;
    private JLabel jLabel9;
    private FilteredTablePanel schedulesTable;
    private JTextField textFieldJobCommand;
    private JTextField textFieldJobDaysOfWeek;
    private JTextField textFieldJobHour;
    private JTextField textFieldJobMinute;
    private JTextField textFieldJobName;
    private JTextField textFieldJobSecond;
    // End of variables declaration//GEN-END:variables
}

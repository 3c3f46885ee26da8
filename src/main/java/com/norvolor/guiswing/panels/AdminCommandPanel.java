/*
 * Swing panel for picking an engine reported by the admin REST endpoints, browsing that engine's
 * commands and running one, with the reply shown in an output area. start() must run before any
 * interaction, because it creates the command table model, installs the list and table models and
 * the REST helpers, and registers the table listeners. Refreshing fetches the engine names, fills
 * the list and selects the first name, which fires listEngineValueChanged. That handler shows
 * cached commands from engineCommandMap, or clears the table and starts a
 * BackgroundLoadCommandListTask whose done() caches the result and calls the handler again.
 * Selecting or double-clicking a row sets selectedCommand, which the run handler posts to the
 * command's own admin path.
 */
package com.norvolor.guiswing.panels;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.events.AdminRequest;
import com.norvolor.guiswing.events.AdminResponse;
import com.norvolor.guiswing.events.Status;
import com.norvolor.guiswing.net.RestHelper;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;

import lombok.SneakyThrows;

public class AdminCommandPanel extends AbstractToolPanel
{
  /**
   * Backs listEngine once start() installs it; refreshEngineList empties it and refills it with
   * the sorted engine names.
   */
  private final DefaultComboBoxModel<String> engineModel = new DefaultComboBoxModel<>();

  /**
   * Bound to the help path in start(); the background task posts an engine name to it to get that
   * engine's command list.
   */
  private RestHelper restHelperCommand;
  private ToolPanelServices toolPanelServices;
  /**
   * Cache of parsed command lists keyed by engine name, filled by the task's done() and cleared on
   * refresh. A load that fails is cached as an empty list, so it is not requested again until the
   * next refresh.
   */
  private final Map<String, List<Command>> engineCommandMap = new HashMap<>();
  /**
   * Row source for CommandTableModel, which reads it directly, so each reassignment must be
   * followed by fireTableDataChanged. Its indexes match table rows, which is why the selection and
   * double-click handlers index it by the selected row.
   */
  private List<Command> availableCommandList = Collections.emptyList();
  private CommandTableModel commandTableModel;
  /**
   * Set by table selection or double-click; the run handler does nothing while it is still null.
   */
  private Command selectedCommand;

  public AdminCommandPanel()
  {
    // Only builds the widgets; models, services and table listeners are attached later in start().
    initComponents();
  }

  /**
   * Builds a vertical split: the upper pane holds the engine list, refresh button and command
   * table, and the lower pane holds the selected engine and command labels, the argument field,
   * the run button and the output area.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents()
  {

    jSplitPane1 = new JSplitPane();
    jPanel3 = new JPanel();
    jScrollPane1 = new JScrollPane();
    listEngine = new JList<>();
    jLabel2 = new JLabel();
    jScrollPane3 = new JScrollPane();
    tableCommands = new JTable();
    jLabel4 = new JLabel();
    buttonRefresh = new JButton();
    jPanel2 = new JPanel();
    labelCommandSelected = new JLabel();
    jLabel6 = new JLabel();
    textFieldArguments = new JTextField();
    jLabel8 = new JLabel();
    jLabel7 = new JLabel();
    buttonRunCommand = new JButton();
    labelEngineSelected = new JLabel();
    jLabel5 = new JLabel();
    jScrollPane2 = new JScrollPane();
    textAreaOutput = new JTextArea();

    // The divider starts at 450 px, and a resize weight of 0.7 gives the upper pane 70% of any
    // extra height when the panel grows.
    jSplitPane1.setDividerLocation(450);
    jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jSplitPane1.setResizeWeight(0.7);

    jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    listEngine.setMaximumSize(new Dimension(300, 0));
    listEngine.setMinimumSize(new Dimension(100, 0));
    listEngine.addListSelectionListener(this::listEngineValueChanged);
    jScrollPane1.setViewportView(listEngine);

    jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel2.setText("engines");

    jScrollPane3.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    // Placeholder four-row model that start() replaces with CommandTableModel.
    tableCommands.setModel(new DefaultTableModel(new Object[][] {
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null}
    },
        new String[] {
            "Title 1", "Title 2", "Title 3", "Title 4"
        }
    ));
    // Single selection, so getSelectedRow names exactly one command to run.
    tableCommands.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jScrollPane3.setViewportView(tableCommands);

    jLabel4.setText("commands");

    buttonRefresh.setText("refresh");
    buttonRefresh.setMargin(new Insets(2, 2, 2, 2));
    buttonRefresh.addActionListener(this::buttonRefreshActionPerformed);

    GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
    jPanel3.setLayout(jPanel3Layout);
    jPanel3Layout.setHorizontalGroup(
        jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(buttonRefresh, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 231, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
                .addContainerGap())
    );
    jPanel3Layout.setVerticalGroup(
        jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel4)
                            .addComponent(jLabel2))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(buttonRefresh)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jScrollPane1)
                    .addComponent(jScrollPane3, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE))
                .addContainerGap())
    );

    jSplitPane1.setLeftComponent(jPanel3);

    labelCommandSelected.setForeground(new Color(30, 200, 100));
    labelCommandSelected.setText("command selected");
    labelCommandSelected.setOpaque(true);

    jLabel6.setText("engine:");

    textFieldArguments.setForeground(new Color(30, 200, 100));

    jLabel8.setHorizontalAlignment(SwingConstants.LEFT);
    jLabel8.setText("command:");

    jLabel7.setText("arguments");

    buttonRunCommand.setText("run command");
    buttonRunCommand.addActionListener(this::buttonRunCommandActionPerformed);

    labelEngineSelected.setForeground(new Color(30, 200, 100));
    labelEngineSelected.setText("engine selected");
    labelEngineSelected.setMaximumSize(new Dimension(200, 0));
    labelEngineSelected.setMinimumSize(new Dimension(100, 0));
    labelEngineSelected.setOpaque(true);
    labelEngineSelected.setPreferredSize(new Dimension(100, 20));

    jLabel5.setText("output");

    textAreaOutput.setColumns(20);
    textAreaOutput.setFont(new Font("PT Mono", 0, 13)); // NOI18N
    textAreaOutput.setRows(5);
    jScrollPane2.setViewportView(textAreaOutput);

    GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
        jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(labelEngineSelected, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(labelCommandSelected, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                            .addComponent(textFieldArguments))
                        .addGap(18, 18, 18)
                        .addComponent(buttonRunCommand, GroupLayout.PREFERRED_SIZE, 122, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
    );

    // Gives the four caption labels one shared width so the fields to their right line up.
    jPanel2Layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jLabel5, jLabel6, jLabel7, jLabel8});

    jPanel2Layout.setVerticalGroup(
        jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(labelEngineSelected, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel8)
                    .addComponent(labelCommandSelected))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel7)
                    .addComponent(textFieldArguments, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(buttonRunCommand))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
                    .addComponent(jLabel5)))
    );

    jSplitPane1.setRightComponent(jPanel2);

    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1, GroupLayout.Alignment.TRAILING)
    );
    layout.setVerticalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1, GroupLayout.Alignment.TRAILING)
    );
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Reads the selection from the list rather than from the event, so done() can call it with null
   * to redisplay. Trace: selecting uncached engine "a" clears the table and starts a load; when
   * the load finishes the map holds "a", and the second call shows its commands.
   */
  private void listEngineValueChanged(javax.swing.event.ListSelectionEvent evt)//GEN-FIRST:event_listEngineValueChanged
  {//GEN-HEADEREND:event_listEngineValueChanged

    final String selectedEngine = listEngine.getSelectedValue();
    labelEngineSelected.setText(selectedEngine);
    labelCommandSelected.setText("");
    // Cached lists are shown at once, with no request.
    if (engineCommandMap.containsKey(selectedEngine))
    {
      availableCommandList = engineCommandMap.get(selectedEngine);
      commandTableModel.fireTableDataChanged();
    }
    else
    {
      // The selection is null when the list has just been emptied or nothing is selected; the
      // table is then left as it is.
      if (selectedEngine != null)
      {
        // Empties the table while loading so the previous engine's rows are not shown under the
        // new engine's name.
        availableCommandList = Collections.emptyList();
        commandTableModel.fireTableDataChanged();
        new BackgroundLoadCommandListTask(selectedEngine).execute();
      }
    }
  }//GEN-LAST:event_listEngineValueChanged

  /**
   * SneakyThrows lets the checked exception from writeValueAsString escape without a throws
   * clause. The double-click handler calls this with a null event, which is never read.
   */
  @SneakyThrows
  private void buttonRunCommandActionPerformed(ActionEvent evt)//GEN-FIRST:event_buttonRunCommandActionPerformed
  {//GEN-HEADEREND:event_buttonRunCommandActionPerformed
    String[] args;
    if (selectedCommand != null)
    {
      // Text is split on single spaces, so "a b" becomes ["a", "b"]; it is sent only when the
      // command takes arguments, otherwise an empty array goes even if the field holds text.
      String argumentString = textFieldArguments.getText().trim();
      if (selectedCommand.arguments() && !argumentString.isBlank())
      {
        args = argumentString.split(" ");
      }
      else
      {
        args = new String[0];
      }
      // The engine comes from the list's current selection, not from the label.
      AdminRequest adminRequest = new AdminRequest(listEngine.getSelectedValue(), args);
      // A helper per call, prefixed with the command's own path under /api/admin/.
      RestHelper restHelperThisCommand =
          toolPanelServices.getRestHelperWithPrefix("/api/admin/" + selectedCommand.name());
      restHelperThisCommand.postJson(new ObjectMapper().writeValueAsString(adminRequest), c -> {
        try
        {
          int statusCode = c.statusCode();
          String content = c.body().toString();
          // A non-200 reply carrying a FAIL status is parsed as Status to show its reason; any
          // other non-200 reply shows the raw body; a 200 reply is parsed as AdminResponse.
          if ((statusCode != 200) && content.contains("\"status\":\"FAIL\""))
          {
            Status status = new ObjectMapper().readValue(content, Status.class);
            GuiMain.showError("Admin command error", status.reason());
          }
          else if (statusCode != 200)
          {
            GuiMain.showError("Admin command error", content);
          }
          else
          {
            AdminResponse adminResponse = new ObjectMapper().readValue(content, AdminResponse.class);
            // An empty reply shows "DONE" so success is visible; otherwise the lines are joined
            // with no separator, so line breaks must come from the server text.
            if (adminResponse.lines().isEmpty())
            {
              textAreaOutput.setText("DONE");
            }
            else
            {
              textAreaOutput.setText(String.join("", adminResponse.lines()));
            }
          }
        }
        catch (JsonProcessingException e)
        {
          // Parse failures are only logged; the output area keeps its previous text.
          LOGGER.error("problem parsing server response", e);
        }
      });
    }
  }//GEN-LAST:event_buttonRunCommandActionPerformed

  private void buttonRefreshActionPerformed(ActionEvent evt)//GEN-FIRST:event_buttonRefreshActionPerformed
  {//GEN-HEADEREND:event_buttonRefreshActionPerformed
    refreshEngineList();
  }//GEN-LAST:event_buttonRefreshActionPerformed

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton buttonRefresh;
  private JButton buttonRunCommand;
  private JLabel jLabel2;
  private JLabel jLabel4;
  private JLabel jLabel5;
  private JLabel jLabel6;
  private JLabel jLabel7;
  private JLabel jLabel8;
  private JPanel jPanel2;
  private JPanel jPanel3;
  private JScrollPane jScrollPane1;
  private JScrollPane jScrollPane2;
  private JScrollPane jScrollPane3;
  private JSplitPane jSplitPane1;
  private JLabel labelEngineSelected;
  private JLabel labelCommandSelected;
  private JList<String> listEngine;
  private JTable tableCommands;
  private JTextArea textAreaOutput;
  private JTextField textFieldArguments;
  // End of variables declaration//GEN-END:variables

  @Override
  public JPanel panel()
  {
    return this;
  }

  /**
   * Must be called once before the panel is used, since commandTableModel is created here and
   * listEngineValueChanged calls it. restHelper is a field this class does not declare; here it is
   * bound to the engine-list path.
   */
  @Override
  public void start(ToolPanelServices toolPanelServices)
  {
    this.toolPanelServices = toolPanelServices;
    commandTableModel = new CommandTableModel();
    tableCommands.setModel(commandTableModel);
    listEngine.setModel(engineModel);
    restHelper = toolPanelServices.getRestHelperWithPrefix("/api/admin/engine.list");
    restHelperCommand = toolPanelServices.getRestHelperWithPrefix("/api/admin/help");
    tableCommands.getSelectionModel().addListSelectionListener(this::commandSelected);
    // On a double-click the selected row's command is taken; it runs at once only if it takes no
    // arguments, while others wait for the run button after arguments are typed.
    tableCommands.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent me)
      {
        if (me.getClickCount() == 2)
        {
          JTable target = (JTable) me.getSource();
          int row = target.getSelectedRow();
          selectedCommand = availableCommandList.get(row);
          if (!selectedCommand.arguments())
          {
            buttonRunCommandActionPerformed(null);
          }
        }
      }
    });

  }

  /**
   * One help entry of an engine: name is the first word of a help line, info the rest of it, and
   * arguments is false when the line mentions no arguments.
   */
  private record Command(String name, String info, boolean arguments)
  {
  }

  /**
   * On each selection change the argument field, command label and run button are reset first,
   * then filled and re-enabled only when a row is selected (the row is -1 when none is).
   */
  private void commandSelected(ListSelectionEvent listSelectionEvent)
  {
    int selectedRow = tableCommands.getSelectedRow();
    textFieldArguments.setText("");
    labelCommandSelected.setText("none selected");
    buttonRunCommand.setEnabled(false);
    if (selectedRow > -1)
    {
      selectedCommand = availableCommandList.get(selectedRow);
      buttonRunCommand.setEnabled(true);
      labelCommandSelected.setText(selectedCommand.name());
      // The argument field accepts input only for commands that take arguments.
      textFieldArguments.setEditable(selectedCommand.arguments());
      textFieldArguments.setEnabled(selectedCommand.arguments());
    }
  }

  /**
   * Clears the command cache and the engine list, then requests the engine names with a 2-second
   * timeout. The callback sorts and inserts them and selects the first, which makes
   * listEngineValueChanged load its commands.
   */
  private void refreshEngineList()
  {
    engineCommandMap.clear();
    availableCommandList.clear();
    engineModel.removeAllElements();
    restHelper.get(Duration.ofSeconds(2), c -> {

      try
      {
        AdminResponse adminResponse = new ObjectMapper().readValue(c.body().toString(), AdminResponse.class);
        // Sorted in place in natural String order, so ["b", "a"] becomes ["a", "b"] before
        // insertion.
        adminResponse.lines().sort((s1, s2) -> s1.compareTo(s2));
        engineModel.addAll(0, adminResponse.lines());
        if (!adminResponse.lines().isEmpty())
        {
          // Selecting with scroll true fires listEngineValueChanged for the first engine and
          // brings it into view.
          listEngine.setSelectedValue(adminResponse.lines().get(0), true);
        }
      }
      catch (JsonProcessingException e)
      {
        LOGGER.error("problem parsing server response", e);
      }
    });
  }

  /**
   * Fetches one engine's command list in the background; SwingWorker runs done() on the event
   * dispatch thread, where the result is cached and the view refreshed.
   */
  private class BackgroundLoadCommandListTask extends SwingWorker<List<Command>, Void>
  {
    private final String selectedEngine;

    private BackgroundLoadCommandListTask(String selectedEngine)
    {
      this.selectedEngine = selectedEngine;
    }

    @Override
    protected List<Command> doInBackground() throws Exception
    {
      // The engine is the one set in the constructor, the same one done() caches the result under,
      // even if the selection changed before the task ran.
      final List<Command> commandList = new ArrayList<>();
      // A FAIL body, a parse error or any other Throwable is logged, and whatever was parsed so
      // far, possibly nothing, is still returned.
      try
      {
        AdminRequest adminRequest = new AdminRequest(selectedEngine, new String[] {});
        restHelperCommand.postJson(new ObjectMapper().writeValueAsString(adminRequest), Duration.ofSeconds(2), true, c -> {
          final String content = c.body().toString();
          if (content.contains("\"status\":\"FAIL\""))
          {
            LOGGER.warn("reject rest:{}", content);
            return;
          }
          try
          {
            AdminResponse adminResponse = new ObjectMapper().readValue(c.body().toString(), AdminResponse.class);
            // Each help line becomes one Command. Trace: "stop - Stops engine -  <No Arguments>\n"
            // gives name "stop", info "Stops engine " and arguments false, because the lowercased
            // line contains "no arguments".
            adminResponse.lines().stream().map(t1 -> {
              String[] stringArray = t1.split(" ");
              return new Command(
                  stringArray[0],
                  t1.replace(stringArray[0] + " - ", "").replace("\n", "").replace("-  <No Arguments>", ""),
                  !t1.toLowerCase().contains("no arguments"));
            }).forEach(commandList::add);
          }
          catch (JsonProcessingException e1)
          {
            LOGGER.warn("problem parsing admin command", e1);
          }
        });
      }
      catch (JsonProcessingException e)
      {
        LOGGER.warn("problem parsing admin command", e);
      }
      catch (Throwable t)
      {
        LOGGER.warn("rest timeout", t);
      }
      return commandList;
    }

    /**
     * Caches the result under the task's own engine, then redisplays the current selection. If the
     * user has moved to another engine that is not cached, another load starts for it, and this
     * result appears when they return.
     */
    @Override
    protected void done()
    {
      try
      {
        engineCommandMap.put(selectedEngine, get());
      }
      catch (Exception e)
      {
      }
      listEngineValueChanged(null);
    }
  }

  /**
   * View over availableCommandList rather than its own row storage. getColumnCount returns 2, so
   * only the command and info columns appear; the column-2 branches are reached only if that count
   * is raised.
   */
  private class CommandTableModel extends DefaultTableModel
  {
    @Override
    public int getRowCount()
    {
      return availableCommandList.size();
    }

    @Override
    public int getColumnCount()
    {
      return 2;
    }

    @Override
    public String getColumnName(int column)
    {
      return switch (column)
      {
        case 0 -> "command";
        case 1 -> "info";
        case 2 -> "arguments";
        default -> "unsupported";
      };
    }

    @Override
    public Object getValueAt(int row, int column)
    {
      Command command = availableCommandList.get(row);
      return switch (column)
      {
        case 0 -> command.name();
        case 1 -> command.info();
        case 2 -> command.arguments();
        default -> "unsupported";
      };
    }

    /**
     * Read-only cells, so a double-click opens no editor and is handled only by the mouse
     * listener.
     */
    @Override
    public boolean isCellEditable(int row, int column)
    {
      return false;
    }
  }
}

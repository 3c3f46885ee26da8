/*
 * Wraps a JTable in a panel that filters rows from a free-text field, lets the user hide or show
 * columns, and saves and restores its view. setModel must run first: it moves this panel's model
 * listener to the new model, builds one Pair and one ColumnVisibleContolPanel per table column,
 * hides ID and Version, and binds the shared TableRowSorter to the model. Each edit of the filter
 * field combines the optional default filter with a SqlLiteRowFilter built from the text and
 * installs the result on that sorter. saveState turns filter text, resize mode, control bar
 * visibility, hidden columns, column order, widths and sort keys into JSON under the key
 * tableState, and loadState reads them back and reapplies them.
 */
package com.norvolor.guiswing.components;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvolor.guiswing.cache.AbstractStreamingDataTableModel;
import com.norvolor.guiswing.cache.ColumnDictionary;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * a table with:
 *   - a simple filter field that makes use of {@link SqlLiteRowFilter}
 *   - a columns button with which columns can be enabled/disabled
 *
 * the table model needs to be set with
 * {@link FilteredTablePanel#setModel(TableModel)} otherwise filtering and
 * column selection will break
 *
 */
@SuppressWarnings("unused")
public class FilteredTablePanel extends JPanel implements TableModelListener
{
    private  static final Logger log = LogManager.getLogger(FilteredTablePanel.class);
    /**
     * Every column created for the current model, including ones removed from the table, so a
     * hidden column can be added back and still be found by getColumn; the visible flag is updated
     * alongside each add or remove done in setModel.
     */
    private final List<Pair> columnList = new ArrayList<>();
    /**
     * ANDed with the typed filter when the text is not blank, used alone when it is; null means no
     * default filter.
     */
    private RowFilter<TableModel, Integer> defaultFilter ;
    /**
     * One sorter serves every model: setModel rebinds it, and hidden and visible detach and
     * reattach it.
     */
    private final TableRowSorter<TableModel> sorter = new TableRowSorter<>();
    /**
     * The same object is assigned to table in initComponents, so setCellRenderer reaches the table
     * on screen.
     */
    private final TableWithCustomRenderer overrideRenderer = new TableWithCustomRenderer();

    /**
     * Forces the row filter to be rebuilt and re-run. Clearing the text fires the document
     * listener, which installs the default filter alone; restoring the old text fires it again
     * with the combined filter; allRowsChanged after each step makes the sorter re-evaluate every
     * model row. Called by visible and by the two delayed callbacks that loadState schedules.
     */
    public void updateFilter()
    {
        String oldFilter = textFieldTableFilter.getText();
        textFieldTableFilter.setText("");
        sorter.allRowsChanged();
        textFieldTableFilter.setText(oldFilter);
        sorter.allRowsChanged();
    }

    /**
     * Registered on each model by setModel; repaints only while the table is on screen.
     */
    @Override
    public void tableChanged(TableModelEvent e)
    {
        if (table.isShowing())
            table.repaint();
    }

    /**
     * Detaches the sorter so that while the panel is hidden the table shows model rows directly
     * and updates are not re-sorted; visible must be called to reattach it.
     */
    public void hidden()
    {
        table.setRowSorter(null);
        sorter.setSortsOnUpdates(false);
    }

    /**
     * Reattaches the sorter and then runs updateFilter so it re-reads all rows that changed while
     * it was detached.
     */
    public void visible()
    {
        sorter.setSortsOnUpdates(true);
        table.setRowSorter(sorter);
        updateFilter();
    }

    /**
     * Mutable holder linking a TableColumn to whether it is currently in the table's column model.
     */
    private static class Pair
    {
        boolean visible;
        TableColumn column;

        public Pair(boolean visible, TableColumn column)
        {
            this.visible = visible;
            this.column = column;
        }

        public boolean isVisible()
        {
            return visible;
        }

        public TableColumn getColumn()
        {
            return column;
        }

        public void setVisible(boolean visible)
        {
            this.visible = visible;
        }

        public void setColumn(TableColumn column)
        {
            this.column = column;
        }

        public void hide()
        {
            this.visible = false;
        }
    }

    /**
     * Builds the components, installs the shared sorter, wires the filter field to it, and adds
     * the corner button that toggles the control bar.
     */
    public FilteredTablePanel()
    {
        initComponents();

        // The sorter is created with no model; setModel supplies it.
        table.setRowSorter(sorter);
        sorter.setSortsOnUpdates(true);

        // Every insert, removal or attribute change in the filter text rebuilds the sorter's row
        // filter, so filtering follows typing character by character.
        textFieldTableFilter.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                update(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                update(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                update(e);
            }

            private void update(@SuppressWarnings("unused") DocumentEvent e)
            {
                String text = textFieldTableFilter.getText();
                // Blank or whitespace-only text leaves only the default filter; when that is null
                // as well, every row is shown.
                if (text.trim().length() == 0)
                    sorter.setRowFilter(defaultFilter);
                else
                {
                    // Non-blank text gives the typed filter alone, or an AND of default and typed
                    // filter, so a row must pass both.
                    if (defaultFilter == null)
                        sorter.setRowFilter(new SqlLiteRowFilter<>(text));
                    else sorter.setRowFilter(RowFilter.andFilter(List.of(defaultFilter, new SqlLiteRowFilter<>(text))));
                }
            }
        });

        // Replaces the GroupLayout set up in initComponents so the per-column controls added by
        // setModel flow left to right and wrap; the column area starts hidden until the columns
        // button is pressed.
        panelColumn.setLayout(new WrapLayout(FlowLayout.LEFT));
        panelColumn.setVisible(false);
        scrollPaneColumnSelection.setVisible(false);

        // Corner button that shows or hides the control bar; revalidate re-lays out the panel so
        // the table gets the freed height.
        var cornerButton = new JButton("#");
        cornerButton.setFont(new Font("Helvetica Neue", Font.BOLD, 13));
        cornerButton.addActionListener(a -> {
            panelControl.setVisible(!panelControl.isVisible());
            panelControl.invalidate();
            revalidate();
        });
        scrollPaneFilteredTable.setCorner(ScrollPaneConstants.UPPER_TRAILING_CORNER, cornerButton);
        // Keeping the vertical bar always shown keeps the upper trailing corner, where the toggle
        // button sits, present even when all rows fit.
        scrollPaneFilteredTable.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    }

    /**
     * Collects the current view into a SaveState record and passes it as JSON to writeProperty
     * under the key tableState; a serialisation failure is logged and nothing is written.
     */
    public void saveState(BiConsumer<String, String> writeProperty)
    {
        // Hidden columns are read from the check state of the column controls, by column name, not
        // from columnList.
        Set<String> hiddenColumns = Arrays.stream(panelColumn.getComponents())
                .filter(ColumnVisibleContolPanel.class::isInstance)
                .map(ColumnVisibleContolPanel.class::cast)
                .filter(Predicate.not(ColumnVisibleContolPanel::isColumnVisible))
                .map(ColumnVisibleContolPanel::getColumnName)
                .collect(Collectors.toSet());
        final TableColumnModel col_model = table.getColumnModel();

        List<ColumnDetails> columnDetails = new ArrayList<>();
        // i is the view position, so the saved order reflects columns the user dragged; hidden
        // columns are not in the column model and get no entry.
        for ( int i = 0; i < col_model.getColumnCount(); i++ ) // index is position
        {
            TableColumn col  = col_model.getColumn(i);
            final String name =  col.getIdentifier().toString();
            // The current width is saved; loadState restores it as the preferred width.
            columnDetails.add(new ColumnDetails(name, col.getWidth(), i));
        }

        List<SortKeyState> sortKeys = new ArrayList<>();
        // Sort keys are optional: if reading them fails the list keeps whatever was collected and
        // the rest of the state is still saved.
        try
        {
            for ( var key: this.sorter.getSortKeys())
            {
                // key.getColumn is a model index, not a view position.
                sortKeys.add(new SortKeyState(key.getSortOrder(), key.getColumn()));
            }
        }
        catch(Throwable t)
        {
            // ignored
        }

        SaveState saveState = new SaveState(textFieldTableFilter.getText(), this.table.getAutoResizeMode(), this.panelControl.isVisible(), hiddenColumns, columnDetails, sortKeys);

        ObjectMapper mapper = new ObjectMapper();
        try
        {
            // Jackson writes the records through their accessors; loadState reads this same key
            // back.
            writeProperty.accept("tableState", mapper.writeValueAsString(saveState));
        }
        catch (JsonProcessingException e)
        {
            log.warn("could not save filteredTablePanel state", e);
        }
    }

    /**
     * If tableState holds non-blank text, reapplies filter text, resize mode, hidden columns,
     * control bar visibility, column order, widths and sort keys, in that order. Whether or not
     * any state was stored, two delayed updateFilter calls are scheduled at the end.
     */
    public void loadState(Function<String, String> readProperty)
    {
        String stringState = readProperty.apply("tableState");
        if (stringState != null && !stringState.isBlank())
        {
            // When neither JSON form parses, the no-arg SaveState defaults are used: empty filter,
            // AUTO_RESIZE_OFF, control bar shown, and no columns to hide, move or sort.
            SaveState saveState = loadState(stringState);
            // Setting the text fires the document listener, which installs the row filter.
            textFieldTableFilter.setText(saveState.filter()==null?"":saveState.filter());
            this.table.setAutoResizeMode(saveState.autoResizeMode());
            // Columns are hidden before the reordering below, because the saved positions were
            // recorded with those columns absent.
            setColumnNameVisibility(false, saveState.hiddenColumns.toArray(String[]::new));
            this.panelControl.setVisible(saveState.showControl());

            TableColumnModel col_model = table.getColumnModel();
            // Saved columns are handled in saved order, each moved from its current view index to
            // its saved position. Example: saved B at 0 and A at 1, current order A, B: B moves
            // from 1 to 0 giving B, A, then A is already at 1. A position outside the column count
            // makes moveColumn throw; that is ignored and the column stays where it is.
            for (var details:saveState.columnDetails)
            {
                for ( int i = 0; i < col_model.getColumnCount(); i++ ) // index is position
                {
                    TableColumn col = col_model.getColumn(i);
                    final String name = col.getIdentifier().toString();
                    if (details.columnName.equals(name))
                    {
                        try
                        {
                            table.moveColumn(i, details.position);
                        }
                        catch(Throwable t)
                        {
                            // ignored
                        }
                    }
                }
            }
            // Widths go through getColumn, which searches columnList ignoring case, so columns
            // that are hidden also get theirs; names with no column give null and are skipped.
            for (var c : saveState.columnDetails )
            {
                TableColumn column = getColumn(c.columnName);
                if (column != null)
                    column.setPreferredWidth(c.width);
            }

            // Saved sort columns are model indices; if any is out of range setSortKeys throws, and
            // the failure is ignored so the rest of the restored state stays.
            try
            {
                List<RowSorter.SortKey> sortKeys = new ArrayList<>();

                for (var state : saveState.sortKeys)
                {
                    sortKeys.add(new RowSorter.SortKey(state.column, state.order));
                }
                this.sorter.setSortKeys(sortKeys);
            }
            catch(Throwable t)
            {
                // ignored
            }
        }

        // Scheduled on every call, even when no state was stored, so the filter is re-run twice
        // after this method returns.
        SwingHelpers.oneShotCallback(100, this::updateFilter);
        SwingHelpers.oneShotCallback(3000, this::updateFilter);


    }

    public JTable getTable()
    {
        return table;
    }

    /**
     * A later call replaces the renderer set before.
     */
    public void setCellRenderer(TableWithCustomRenderer.CellRenderer renderer)
    {
        overrideRenderer.cellRenderer = renderer;
    }

    /**
     * Switches to a new model: moves this panel's listener from the old model to the new one,
     * rebuilds the Pairs and column controls from the columns the table now has, hides ID and
     * Version, rebinds the sorter and installs any renderers a streaming model declares.
     */
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    public void  setModel(TableModel model)
    {
        getTable().getModel().removeTableModelListener(this);
        model.addTableModelListener(this);
        // With JTable's default auto-create setting this recreates the columns from the new model,
        // which the loop below then reads.
        getTable().setModel(model);

        // Removes the old column controls and Pairs, so a second call keeps none of the earlier
        // model's columns.
        panelColumn.removeAll();
        columnList.clear();
        Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
        while(columns.hasMoreElements())
        {
            TableColumn column = columns.nextElement();
            String columnName = column.getIdentifier().toString();
            columnList.add(new Pair(true, column));
            // Each control's callback finds the Pair by exact identifier and adds or removes its
            // column; addColumn appends, so a column shown again ends up last in the view.
            panelColumn.add(new ColumnVisibleContolPanel(columnName, b -> columnList.stream()
                    .filter(p -> p.getColumn().getIdentifier().toString().equals(columnName))
                    .forEach(p ->
                    {
                        p.setVisible(b);
                        if (b)
                        {
                            table.addColumn(p.getColumn());
                        }
                        else
                        {
                            table.removeColumn(p.getColumn());
                        }
                    }),  !columnName.equalsIgnoreCase("ID") && !columnName.equalsIgnoreCase("Version")));
        }

        // ID and Version, in any letter case, start hidden; their Pairs and controls remain so
        // they can be shown again.
        columnList.forEach(c ->
        {
            String columnId = c.getColumn().getIdentifier().toString();
            if (columnId.equalsIgnoreCase("ID") || columnId.equalsIgnoreCase("Version"))
            {
                c.setVisible(false);
                table.removeColumn(c.getColumn());
            }
        });

        // The sorter filters and sorts by model index, so a filter on a hidden column still
        // applies.
        sorter.setModel(model);

        // Streaming models declare renderers per column; each is installed on the column found by
        // case-insensitive name.
        if (model instanceof AbstractStreamingDataTableModel<?,?> dataTableModel)
        {
            dataTableModel.getColumnDefinitionMap().values().stream()
                    .filter(c -> c.renderer() != null)
                    .forEach(r -> getColumn(r.name()).setCellRenderer(r.renderer()));
        }
    }

    /**
     * Hides columns through the same controls a user would click, matched by alias.
     */
    @SuppressWarnings("WeakerAccess")
    public void hideColumns( ColumnDictionary... columnDictionaries)
    {
        setColumnVisibility(false, columnDictionaries);
    }

    @SuppressWarnings("unused")
    public void showColumns( ColumnDictionary... columnDictionaries)
    {
        setColumnVisibility(true, columnDictionaries);
    }

    /**
     * Each dictionary entry is matched by its alias, which must equal a control's column name
     * exactly.
     */
    private void setColumnVisibility(boolean show, ColumnDictionary... columnDictionaries)
    {
        setColumnNameVisibility(show, Arrays.stream(columnDictionaries).map(ColumnDictionary::alias).toArray(String[]::new));
    }

    /**
     * Applies showColumn or hideColumn to each control whose name is in the given set; names with
     * no control are ignored. Set.of rejects duplicate or null names with an exception.
     */
    private void setColumnNameVisibility(boolean show, String... columnNames)
    {
        Consumer<ColumnVisibleContolPanel> action  = show ? ColumnVisibleContolPanel::showColumn : ColumnVisibleContolPanel::hideColumn ;

        Set<String> columnNameSet = Set.of(columnNames);
        Component[] components = panelColumn.getComponents();
        Arrays.stream(components).filter(ColumnVisibleContolPanel.class::isInstance)
                .map(ColumnVisibleContolPanel.class::cast)
                .filter(c -> columnNameSet.contains(c.getColumnName()))
                .forEach(action);
    }

    /**
     * Pattern.quote makes the text literal, so "a.b" matches only "a.b" and not "axb".
     */
    @SuppressWarnings({"unused", "unchecked"})
    public void setDefaultFilter(ColumnDictionary columnIdentifier, String matchExpression)
    {
        // The whole value must match, so a venue such as SIMEX does not also match SIMEX_UAT.
        setDefaultFilter(columnIdentifier.name(), "^" + Pattern.quote(matchExpression) + "$");
    }

    /**
     * Builds a regex filter on the model index of the column found by case-insensitive identifier.
     * regexFilter accepts a row when the pattern is found anywhere in the value, so without
     * anchors "AB" also matches "XABY". defaultFilter is assigned before the text is cleared, so
     * the document listener already installs the new default; the last line installs it as well
     * for the case where the text was already empty and no event fires.
     */
    public void setDefaultFilter(String columnIdentifier, String matchExpression)
    {
        defaultFilter = RowFilter.regexFilter(matchExpression, this.getColumn(columnIdentifier).getModelIndex());
        textFieldTableFilter.setText("");
        sorter.setRowFilter(defaultFilter);
    }

    /**
     * Unlike the string variant, keeps the typed text and applies it together with the new default
     * at once; null leaves only the text filter.
     */
    public void setDefaultFilter(RowFilter<TableModel, Integer> newDefaultFilter)
    {
        defaultFilter = newDefaultFilter;
        if (defaultFilter == null)
            sorter.setRowFilter(new SqlLiteRowFilter<>(textFieldTableFilter.getText()));
        else sorter.setRowFilter(RowFilter.andFilter(List.of(newDefaultFilter, new SqlLiteRowFilter<>(textFieldTableFilter.getText()))));
    }


    /**
     * Searches all known columns, hidden ones included, ignoring case; returns the first match or
     * null, and null for any name before setModel has filled columnList.
     */
    public TableColumn getColumn(String identifier )
    {
        return columnList.stream()
                .map(Pair::getColumn)
                .filter(c -> identifier.equalsIgnoreCase(c.getIdentifier().toString()))
                .findFirst().orElseGet(()-> null);
    }

    /**
     * position is the view index at save time.
     */
    private record ColumnDetails(String columnName, int width, int position){}
    /**
     * column is a model index, as used by RowSorter.SortKey.
     */
    private record SortKeyState(SortOrder order, int column){}
    /**
     * Current JSON form of the saved view; the extra constructors fill AUTO_RESIZE_OFF and a shown
     * control bar for the fields they lack.
     */
    private record SaveState(String filter, int autoResizeMode, boolean showControl, Set<String> hiddenColumns,
                             List<ColumnDetails> columnDetails, List<SortKeyState> sortKeys)
    {
        public SaveState( )
        {
            this("", JTable.AUTO_RESIZE_OFF, true, Collections.emptySet(), Collections.emptyList(), Collections.emptyList());
        }

        public SaveState( String filter,  Set<String> hiddenColumns, List<ColumnDetails> columnDetails, List<SortKeyState> sortKeys)
        {
            this(filter, JTable.AUTO_RESIZE_OFF, true, hiddenColumns, columnDetails, sortKeys);
        }
    }
    /**
     * JSON form without autoResizeMode and showControl; loadState tries it when SaveState does not
     * parse, and toSaveState fills those two with the defaults.
     */
    private record SaveStateV1(String filter,  Set<String> hiddenColumns, List<ColumnDetails> columnDetails, List<SortKeyState> sortKeys)
    {
        public SaveState toSaveState()
        {
            return new SaveState(filter, hiddenColumns, columnDetails, sortKeys);
        }
    }

    /**
     * Tries SaveState first, then SaveStateV1; if both fail it logs the second error and returns
     * the no-arg defaults.
     */
    private SaveState loadState(String stringState)
    {
        SaveState saveState = new SaveState();
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            saveState = mapper.readValue(stringState, SaveState.class);
        }
        catch (Exception e)
        {
            try
            {
               SaveStateV1 stateOld = mapper.readValue(stringState, SaveStateV1.class);
               saveState = stateOld.toSaveState();
            }
            catch(Exception e1)
            {
                log.warn("could not load filteredTablePanel state", e1);
            }
        }
        return saveState;
    }

    private JScrollPane scrollPaneFilteredTable;
    private javax.swing.JTable table;
    private javax.swing.JButton buttonClearFilter;
    private javax.swing.JButton buttonColumns;
    private javax.swing.JPanel panelColumn;
    private javax.swing.JPanel panelControl;
    private javax.swing.JScrollPane scrollPaneColumnSelection;
    private javax.swing.JTextField textFieldTableFilter;
    /**
     * Placeholders from the layout design; setModel's removeAll takes them out of panelColumn.
     */
    private ColumnVisibleContolPanel columnVisibleContolPanel1;
    private ColumnVisibleContolPanel columnVisibleContolPanel2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JButton buttonLargeColumns;
    private javax.swing.JButton buttonFit;

    /**
     * Creates and lays out the parts: the control bar with filter field and buttons at the top,
     * the column selection pane below it and the table pane at the bottom, all stretched to the
     * panel width.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        this.scrollPaneFilteredTable = new JScrollPane();
        this.table = this.overrideRenderer;
        this.scrollPaneColumnSelection = new JScrollPane();
        this.jPanel1 = new JPanel();
        this.jPanel2 = new JPanel();
        this.buttonFit = new JButton();
        this.buttonLargeColumns = new JButton();
        this.panelColumn = new JPanel();
        this.jLabel2 = new JLabel();
        this.columnVisibleContolPanel1 = new ColumnVisibleContolPanel();
        this.columnVisibleContolPanel2 = new ColumnVisibleContolPanel();
        this.panelControl = new JPanel();
        this.buttonClearFilter = new JButton();
        this.jLabel1 = new JLabel();
        this.textFieldTableFilter = new JTextField();
        this.buttonColumns = new JButton();

        // Columns keep their own widths and the table scrolls horizontally; the two resize buttons
        // switch between this and fitting all columns to the window.
        this.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.scrollPaneFilteredTable.setViewportView(this.table);

        this.jPanel1.setLayout(new BorderLayout());

        this.jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));

        this.buttonFit.setText("fit columns to window");
        this.buttonFit.addActionListener(this::buttonFitActionPerformed);
        this.jPanel2.add(this.buttonFit);

        this.buttonLargeColumns.setText("manual column size");
        this.buttonLargeColumns.addActionListener(this::buttonLargeColumnsActionPerformed);
        this.jPanel2.add(this.buttonLargeColumns);

        this.jPanel1.add(this.jPanel2, BorderLayout.PAGE_START);

        this.jLabel2.setFont(new Font("Helvetica Neue", Font.BOLD, 13));
        this.jLabel2.setText("Column selection");

        // This layout only places the placeholders and is replaced by WrapLayout in the
        // constructor.
        final GroupLayout panelColumnLayout = new GroupLayout(this.panelColumn);
        this.panelColumn.setLayout(panelColumnLayout);
        panelColumnLayout.setHorizontalGroup(
                panelColumnLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelColumnLayout.createSequentialGroup()
                                .addGroup(panelColumnLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(panelColumnLayout.createSequentialGroup()
                                                .addGap(230, 230, 230)
                                                .addComponent(this.jLabel2))
                                        .addComponent(this.columnVisibleContolPanel1, GroupLayout.PREFERRED_SIZE, 301, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(this.columnVisibleContolPanel2, GroupLayout.PREFERRED_SIZE, 268, GroupLayout.PREFERRED_SIZE))
                                .addGap(259, 259, 259))
        );
        panelColumnLayout.setVerticalGroup(
                panelColumnLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelColumnLayout.createSequentialGroup()
                                .addComponent(this.jLabel2)
                                .addGap(0, 0, 0)
                                .addComponent(this.columnVisibleContolPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, 0)
                                .addComponent(this.columnVisibleContolPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        this.jPanel1.add(this.panelColumn, BorderLayout.CENTER);

        this.scrollPaneColumnSelection.setViewportView(this.jPanel1);

        this.buttonClearFilter.setText("clear filter");
        this.buttonClearFilter.addActionListener(this::buttonClearFilterActionPerformed);

        this.jLabel1.setText("Filter with:");

        this.buttonColumns.setText("columns");
        this.buttonColumns.addActionListener(this::buttonColumnsActionPerformed);

        final GroupLayout panelControlLayout = new GroupLayout(this.panelControl);
        this.panelControl.setLayout(panelControlLayout);
        panelControlLayout.setHorizontalGroup(
                panelControlLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelControlLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(this.jLabel1, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(this.textFieldTableFilter)
                                .addGap(18, 18, 18)
                                .addComponent(this.buttonClearFilter)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(this.buttonColumns)
                                .addContainerGap())
        );

        // Gives the clear filter and columns buttons the same width.
        panelControlLayout.linkSize(SwingConstants.HORIZONTAL, new Component[]{this.buttonClearFilter, this.buttonColumns});

        panelControlLayout.setVerticalGroup(
                panelControlLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(panelControlLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(panelControlLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(this.jLabel1)
                                        .addComponent(this.textFieldTableFilter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(this.buttonClearFilter)
                                        .addComponent(this.buttonColumns))
                                .addContainerGap())
        );

        final GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(this.scrollPaneFilteredTable)
                        .addComponent(this.scrollPaneColumnSelection, GroupLayout.Alignment.TRAILING)
                        .addComponent(this.panelControl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // The control bar keeps its preferred height while the column selection and table panes
        // share the remaining height; only one of the two is visible at a time after the
        // constructor and the columns button.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(0, 0, 0)
                                .addComponent(this.panelControl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, 0)
                                .addComponent(this.scrollPaneColumnSelection, GroupLayout.DEFAULT_SIZE, 156, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(this.scrollPaneFilteredTable, GroupLayout.DEFAULT_SIZE, 141, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }//GEN-END:initComponents

    /**
     * Fires the document listener, which falls back to the default filter alone.
     */
    private void buttonClearFilterActionPerformed(ActionEvent evt) {     //GEN-FIRST:event_buttonClearFilterActionPerformed
        this.textFieldTableFilter.setText("");
    }//GEN-LAST:event_buttonClearFilterActionPerformed

    /**
     * Toggles between column selection and table: both panes follow the column panel's visibility,
     * so exactly one of them is shown, and the revalidate calls let the layout hand the height to
     * it.
     */
    private void buttonColumnsActionPerformed(ActionEvent evt) {     //GEN-FIRST:event_buttonColumnsActionPerformed
        this.panelColumn.setVisible(!this.panelColumn.isVisible());
        this.scrollPaneColumnSelection.setVisible(this.panelColumn.isVisible());
        this.scrollPaneFilteredTable.setVisible(!this.panelColumn.isVisible());
        this.panelColumn.revalidate();
        this.scrollPaneColumnSelection.revalidate();
        this.scrollPaneFilteredTable.revalidate();
        this.revalidate();
    }//GEN-LAST:event_buttonColumnsActionPerformed

    /**
     * Squeezes columns into the viewport width, so there is no horizontal scrolling; saveState
     * records this mode.
     */
    private void buttonFitActionPerformed(ActionEvent evt) {     //GEN-FIRST:event_buttonFitActionPerformed
        this.table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }//GEN-LAST:event_buttonFitActionPerformed

    /**
     * Back to fixed column widths with horizontal scrolling.
     */
    private void buttonLargeColumnsActionPerformed(ActionEvent evt) {     //GEN-FIRST:event_buttonLargeColumnsActionPerformed
        this.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }//GEN-LAST:event_buttonLargeColumnsActionPerformed
}

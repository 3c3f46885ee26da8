package com.norvolor.guiswing.components;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.norvolor.guiswing.cache.AbstractStreamingDataTableModel;
import com.norvolor.guiswing.cache.ColumnDictionary;
import com.norvolor.guiswing.service.ToolPanelServices;

import java.awt.Toolkit;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers shared by the tool panels: column sizing and sorting, renderers, text field
 * checks, role checks, timers and the clipboard.
 */
public final class SwingHelpers {
    private static final Logger LOGGER = LogManager.getLogger(SwingHelpers.class);
    private static final String USER_ROLES_ENDPOINT = "/api/refdata/user/roles";

    private SwingHelpers() {
    }

    /**
     * True when every field holds something other than whitespace.
     */
    public static boolean validTextFields(JTextField... fields) {
        return Arrays.stream(fields).noneMatch(f -> f.getText().isBlank());
    }

    /**
     * True when every field holds one or more digits and nothing else, so Long.parseLong can read
     * it as it is.
     */
    public static boolean validTextFieldsIsDigitsOnly(JTextField... fields) {
        // matches() must cover the whole text, so "12a", "-5", "1.0" and an empty field all fail;
        // \d takes only ASCII 0-9. An empty list of fields gives true.
        return Arrays.stream(fields).allMatch(f -> f.getText().matches("\\d+"));
    }

    /**
     * True when every field parses as a double.
     */
    public static boolean validTextFieldsIsAnyNumber(JTextField... fields) {
        // Stops at the first field that does not parse. Double.parseDouble also accepts
        // surrounding whitespace, "NaN", "Infinity", exponents such as "1e3" and a trailing "d" or
        // "f". An empty field fails.
        try {
            for (JTextField field : fields) {
                Double.parseDouble(field.getText());
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Column names are matched with case ignored; a name the table lacks is skipped.
     */
    public static void setPreferredColumnWidth(FilteredTablePanel table, int width, String... columnNames) {
        forEachColumn(table, columnNames, c -> c.setPreferredWidth(width));
    }

    public static void setPreferredColumnWidth(FilteredTablePanel table, int width, ColumnDictionary... columns) {
        forEachColumn(table, aliases(columns), c -> c.setPreferredWidth(width));
    }

    public static void setPreferredColumnWidth(JTable table, int width, ColumnDictionary... columns) {
        forEachColumn(table, aliases(columns), c -> c.setPreferredWidth(width));
    }

    /**
     * Minimum, maximum and preferred width are all set to width, so the user cannot resize the
     * column.
     */
    public static void setFixedColumnWidth(FilteredTablePanel table, int width, String... columnNames) {
        forEachColumn(table, columnNames, c -> setFixedWidth(c, width));
    }

    public static void setFixedColumnWidth(FilteredTablePanel table, int width, ColumnDictionary... columns) {
        forEachColumn(table, aliases(columns), c -> setFixedWidth(c, width));
    }

    public static void setFixedColumnWidth(JTable table, int width, ColumnDictionary... columns) {
        forEachColumn(table, aliases(columns), c -> setFixedWidth(c, width));
    }

    public static void setMaximumColumnWidth(FilteredTablePanel table, int width, ColumnDictionary... columns) {
        forEachColumn(table, aliases(columns), c -> c.setMaxWidth(width));
    }

    public static void setDefaultSortColumn(FilteredTablePanel table, ColumnDictionary column) {
        // Descending by default, so on a timestamp column the latest rows come first.
        setDefaultSortColumn(table, column, SortOrder.DESCENDING);
    }

    /**
     * Sorts on the column's model index. While the panel is hidden the table has no row sorter;
     * the sort is then applied when the sorter is put back, unless a sort has been set on it by
     * then (for example from saved state).
     */
    public static void setDefaultSortColumn(FilteredTablePanel table, ColumnDictionary column, SortOrder sortOrder) {
        TableColumn tableColumn = table.getColumn(column.alias());
        if (tableColumn == null) {
            return;
        }
        // Sort keys refer to model columns, so the key uses the model index; the view position
        // would be wrong once columns are moved.
        List<RowSorter.SortKey> sortKeys = List.of(new RowSorter.SortKey(tableColumn.getModelIndex(), sortOrder));
        JTable jTable = table.getTable();
        if (jTable.getRowSorter() != null) {
            // Replaces any sort already set on the sorter.
            jTable.getRowSorter().setSortKeys(sortKeys);
            return;
        }
        // The listener removes itself once a sorter appears, so the default is applied at most
        // once per call.
        jTable.addPropertyChangeListener("rowSorter", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // A null new value, when a sorter is taken away, keeps the listener waiting for
                // the next one.
                if (evt.getNewValue() instanceof RowSorter<?> rowSorter) {
                    jTable.removePropertyChangeListener("rowSorter", this);
                    if (rowSorter.getSortKeys().isEmpty()) {
                        rowSorter.setSortKeys(sortKeys);
                    }
                }
            }
        });
    }

    /**
     * Puts each column definition's renderer on its column; definitions without a renderer, or
     * whose column the table lacks, are skipped.
     */
    public static void applyRenderer(FilteredTablePanel table, AbstractStreamingDataTableModel<?, ?> model) {
        model.getColumnDefinitionMap().values().stream()
                .filter(d -> d.renderer() != null)
                .forEach(d -> {
                    TableColumn column = table.getColumn(d.name());
                    if (column != null) {
                        column.setCellRenderer(d.renderer());
                    }
                });
    }

    /**
     * Disables the button, then enables it if the roles the server gives for the logged-in user
     * include role (case ignored). A failed request leaves the button disabled.
     */
    public static void enableOnRole(AbstractButton button, String role, ToolPanelServices toolPanelServices) {
        // Disabled first, so the button stays off until a reply grants the role.
        button.setEnabled(false);
        toolPanelServices.getRestHelperWithPrefix(USER_ROLES_ENDPOINT)
                .get(r -> button.setEnabled(hasRole(r.body().toString(), role)));
    }

    /**
     * The body is read as JSON or YAML: a list of role names, or of role objects with a name.
     * Anything else, such as a "not authorised" reply, grants no role.
     */
    private static boolean hasRole(String body, String role) {
        try {
            // YAML is a superset of JSON, so one YAML parser reads both. Iterating a JsonNode
            // visits array items or an object's values; a scalar yields nothing. For example,
            // "[admin, trader]" or "[{name: admin}]" with role "ADMIN" gives true.
            for (JsonNode node : new YAMLMapper().readTree(body)) {
                // path() gives a missing node instead of null, so an item without a name does not
                // throw.
                String name = node.isTextual() ? node.asText() : node.path("name").asText();
                if (role.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        } catch (JsonProcessingException e) {
            LOGGER.warn("could not read user roles:{}", body, e);
        }
        return false;
    }

    /**
     * Epoch nanoseconds formatted as {@link TimeStampCellRenderer} shows them, with its current
     * precision.
     */
    public static String formatTimeStamp(long nanos) {
        // A new renderer per call, so no renderer that a table is painting with is touched.
        TimeStampCellRenderer renderer = new TimeStampCellRenderer();
        renderer.setValue(nanos);
        return renderer.getText();
    }

    /**
     * Runs the callback once on the event dispatch thread after ms milliseconds.
     */
    public static void oneShotCallback(int ms, Runnable callback) {
        // A Swing Timer fires on the event dispatch thread, so the callback may touch components.
        // With repeats off it stops after one run; no handle is returned, so it cannot be
        // cancelled.
        Timer timer = new Timer(ms, e -> callback.run());
        timer.setRepeats(false);
        timer.start();
    }

    public static void writeToClipboard(String text, ClipboardOwner owner) {
        // Replaces the system clipboard contents; owner is told through lostOwnership when
        // something else replaces them. The clipboard throws IllegalStateException while it is
        // unavailable.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), owner);
    }

    /**
     * Passes the component's whole text to the listener after every change to its document.
     */
    public static void addChangeListener(JTextComponent textComponent, Consumer<String> listener) {
        // All three callbacks are wired, since text edits come as insert and remove and attribute
        // changes as changedUpdate. setText replaces by remove then insert, so changing "xy" to
        // "abc" calls the listener with "" and then "abc". The listener must not change the
        // document, which rejects edits made during its own notification.
        textComponent.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                listener.accept(textComponent.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                listener.accept(textComponent.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                listener.accept(textComponent.getText());
            }
        });
    }

    /**
     * Preferred is set last, since TableColumn keeps it between the minimum and maximum width.
     */
    private static void setFixedWidth(TableColumn column, int width) {
        column.setMinWidth(width);
        column.setMaxWidth(width);
        column.setPreferredWidth(width);
    }

    private static String[] aliases(ColumnDictionary... columns) {
        return Arrays.stream(columns).map(ColumnDictionary::alias).toArray(String[]::new);
    }

    private static void forEachColumn(FilteredTablePanel table, String[] names, Consumer<TableColumn> action) {
        Arrays.stream(names).map(table::getColumn).filter(Objects::nonNull).forEach(action);
    }

    /**
     * A plain JTable is searched in its column model, so only the columns it shows are found.
     */
    private static void forEachColumn(JTable table, String[] names, Consumer<TableColumn> action) {
        // The columns are copied once, so every name is looked up in the same list.
        List<TableColumn> columns = Collections.list(table.getColumnModel().getColumns());
        for (String name : names) {
            // Identifiers are compared as text with case ignored; only the first match for each
            // name gets the action.
            columns.stream()
                    .filter(c -> name.equalsIgnoreCase(c.getIdentifier().toString()))
                    .findFirst()
                    .ifPresent(action);
        }
    }
}

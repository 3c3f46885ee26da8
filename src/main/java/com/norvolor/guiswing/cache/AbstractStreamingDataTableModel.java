/*
 * Backs a Swing table with an in-memory list of rows of type T that is kept current from streamed
 * cache events and configured through chained mapColumn calls. Each column is a ColumnDefinition
 * stored under its position, and cell reads apply that column's function to the row object. CREATE
 * events, and updates for rows not yet in the list, append rows and are announced together after a
 * short quiet period by a one-shot Swing timer. Updates, deletes and setData announce any pending
 * inserts before firing their own event, while clear drops them. The self type M lets each setter
 * return the concrete subclass for chaining.
 */
package com.norvolor.guiswing.cache;

import com.norvolor.guiswing.events.Event;
import com.norvolor.guiswing.events.LoggedOut;
import com.norvolor.guiswing.net.RestResult;
import com.norvolor.guiswing.net.ConnectionStatus;
import com.norvolor.guiswing.net.Request;
import com.norvolor.guiswing.service.MessageProcessor;
import com.norvolor.guiswing.service.preferences.ConnectionConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractStreamingDataTableModel<T, M extends AbstractStreamingDataTableModel<T, M>>
        extends DefaultTableModel implements MessageProcessor {
    /** Delay used to coalesce bursts of row inserts into a single table event. */
    private static final int INSERT_FLUSH_DELAY_MS = 50;

    protected final Logger LOGGER;
    protected final List<T> streamingDataList = new ArrayList<>();
    protected final String restEndpoint;
    protected final Logger logger = LogManager.getLogger(this.getClass().getName());
    /**
     * Keys are column positions; the table asks for columns 0 to getColumnCount() - 1 and looks
     * each index up directly, so positions are expected to run from 0 without gaps.
     */
    protected final Map<Integer, ColumnDefinition<T, ?>> columnDefinitionMap = new HashMap<>();
    protected final Request.Event eventType;
    private final String subscriptionRequest;
    protected String restPrefix = "";
    protected List<JTable> tables = new ArrayList<>();
    /**
     * Highest position mapped so far, starting at -1 so the first appended column lands at
     * position 0.
     */
    protected int positionMax = -1;
    protected boolean lazySubscribe = false;
    private final Timer insertFlushTimer;
    /**
     * Start and end of the model rows appended but not yet announced; -1 in both means nothing is
     * pending.
     */
    private int pendingInsertStart = -1;
    private int pendingInsertEnd = -1;

    protected AbstractStreamingDataTableModel() {
        // With no event type the model builds no subscription request and logs under the plain
        // class name.
        this(null, null, null, null, false);
    }

    public AbstractStreamingDataTableModel(final Request.Event eventType) {
        // Constructors that take only an event type default to not subscribing, while the ones
        // with a REST endpoint and no flag default to subscribing.
        this(null, eventType, null, null, false);
    }

    public AbstractStreamingDataTableModel(final Request.Event eventType, boolean subscribe) {
        this(null, eventType, null, null, subscribe);
    }

    public AbstractStreamingDataTableModel(final String restEndpoint, Request.Event eventType) {
        this(restEndpoint, eventType, null, null, true);
    }

    public AbstractStreamingDataTableModel(final String restEndpoint, Request.Event eventType, boolean subscribe) {
        this(restEndpoint, eventType, null, null, subscribe);
    }

    public AbstractStreamingDataTableModel(final String restEndpoint, Request.Event eventType,
            String instanceIdentifier) {
        this(restEndpoint, eventType, instanceIdentifier, null, true);
    }

    public AbstractStreamingDataTableModel(final String restEndpoint, Request.Event eventType,
            String instanceIdentifier, Class<?> logClass) {
        this(restEndpoint, eventType, instanceIdentifier, logClass, true);
    }

    private AbstractStreamingDataTableModel(final String restEndpoint, Request.Event eventType,
            String instanceIdentifier, Class<?> logClass, boolean subscribe) {
        final Class<?> loggerOwner = logClass != null ? logClass : this.getClass();
        this.LOGGER = LogManager.getLogger(buildLoggerName(loggerOwner, eventType, instanceIdentifier));
        this.restEndpoint = restEndpoint;
        this.eventType = eventType;
        // Null when subscribing is off or there is no event type, and addSubscriptionRequest then
        // sends nothing.
        this.subscriptionRequest = buildSubscriptionRequest(eventType, instanceIdentifier, subscribe);
        this.insertFlushTimer = createInsertFlushTimer();
    }

    private static String buildLoggerName(final Class<?> owner, final Request.Event eventType,
            final String instanceIdentifier) {
        if (eventType == null) {
            return owner.getName();
        }
        // An anonymous subclass has no canonical name, so its binary name is used instead.
        final String base = (owner.getCanonicalName() != null ? owner.getCanonicalName() : owner.getName()) + "." + eventType.name();
        // For example, ParameterModelManager as owner, event PARAMETER and instance "risk" give
        // "com.norvolor.guiswing.cache.ParameterModelManager.PARAMETER.risk"; a blank instance is
        // left off.
        return (instanceIdentifier != null && !instanceIdentifier.isBlank()) ? base + "." + instanceIdentifier : base;
    }

    private static String buildSubscriptionRequest(final Request.Event eventType, final String instanceIdentifier,
            final boolean subscribe) {
        if (!subscribe || eventType == null) {
            return null;
        }
        if (instanceIdentifier != null && !instanceIdentifier.isBlank()) {
            // With event PARAMETER and instance "risk" this yields a SUBSCRIBE command naming
            // "PARAMETER" as the event and "risk" as the instance, ending in a newline.
            return "{ \"command\": \"SUBSCRIBE\", \"event\": \"EVENT\", \"instance\": \"INSTANCE\" }\n"
                    .replace("EVENT", eventType.name())
                    .replace("INSTANCE", instanceIdentifier);
        }
        return "{ \"command\": \"SUBSCRIBE\", \"event\": \"EVENT\" }\n".replace("EVENT", eventType.name());
    }

    private Timer createInsertFlushTimer() {
        // The callback runs on the Swing event thread, the same thread that mutates the list and
        // fires table events in the EDT-bound subclasses.
        final Timer t = new Timer(INSERT_FLUSH_DELAY_MS, e -> flushPendingInsertsOnEdt());
        t.setRepeats(false);
        return t;
    }

    private void recordPendingInsertRange(final int row) {
        // Rows are only ever appended, so the range is the first pending row to the largest seen;
        // three creates on a 10-row list record 10, 11 and 12 and later fire one event for rows 10
        // to 12.
        if (pendingInsertStart < 0) {
            pendingInsertStart = row;
            pendingInsertEnd = row;
        } else {
            pendingInsertEnd = Math.max(pendingInsertEnd, row);
        }
        // Each call pushes the flush back by the full delay, so a steady stream keeps the range
        // growing until it pauses.
        insertFlushTimer.restart();
    }

    /**
     * Runs on the Swing timer thread, and before an update, a delete or setData. The pending range
     * is reset before firing, so an insert recorded by a listener starts a new range.
     */
    private void flushPendingInsertsOnEdt() {
        if (pendingInsertStart >= 0) {
            final int start = pendingInsertStart;
            final int end = pendingInsertEnd;
            pendingInsertStart = -1;
            pendingInsertEnd = -1;
            fireTableRowsInserted(start, end);
        }
    }

    /**
     * Replaces all rows. A null collection leaves the model empty. Pending inserts are announced
     * first, so no later rows-inserted event names rows of the old list.
     */
    public void setData(final Collection<T> data) {
        flushPendingInsertsOnEdt();
        streamingDataList.clear();
        if (data != null) {
            streamingDataList.addAll(data);
        }
        fireTableDataChanged();
    }

    public M setLazySubscribe(boolean lazySubscribe) {
        this.lazySubscribe = lazySubscribe;
        return (M) this;
    }

    public <S> M mapColumn(final ColumnDictionary columnDictionary, final Function<T, S> valueSource) {
        // The column is appended after the highest existing position, and the dictionary supplies
        // both header text and renderer.
        return mapColumn(positionMax + 1, columnDictionary.alias(), valueSource, false, columnDictionary.renderer());
    }

    public <S> M mapColumn(final String name, final Function<T, S> valueSource) {
        return mapColumn(positionMax + 1, name, valueSource, false, null);
    }

    public <S> M mapColumn(final int position, final String name, final Function<T, S> valueSource) {
        return mapColumn(position, name, valueSource, false, null);
    }

    public <S> M mapColumn(final String name, final Function<T, S> valueSource, TableCellRenderer columnRenderer) {
        return mapColumn(positionMax + 1, name, valueSource, false, columnRenderer);
    }

    public <S> M mapColumn(final int position, final String name, final Function<T, S> valueSource,
            TableCellRenderer columnRenderer) {
        return mapColumn(position, name, valueSource, false, columnRenderer);
    }

    public <S> M mapEditableColumn(final int position, final String name, final Function<T, S> valueSource) {
        return mapColumn(position, name, valueSource, true);
    }

    public <S> M mapColumn(final int position, final String name, final Function<T, S> valueSource,
            boolean editable) {
        return mapColumn(position, name, valueSource, editable, null);
    }

    public <S> M mapColumn(final int position, final String name, final Function<T, S> valueSource, boolean editable,
            TableCellRenderer columnRenderer) {
        addMappedColumn(position, name, valueSource, editable, columnRenderer);
        return (M) this;
    }

    protected <S> void addMappedColumn(final int position, final String name, final Function<T, S> valueSource,
            boolean editable, TableCellRenderer columnRenderer) {
        // Mapping a position again replaces its definition; positionMax still only grows.
        columnDefinitionMap.put(position,
                new ColumnDefinition<>(position, name, valueSource, editable, columnRenderer));
        positionMax = Math.max(position, positionMax);
        // Structure-changed makes attached tables rebuild their columns, so mapping is meant to
        // happen before rows matter.
        fireTableStructureChanged(); // redraw the table
    }

    @Override
    public int getRowCount() {
        return streamingDataList == null ? 0 : streamingDataList.size();
    }

    @Override
    public int getColumnCount() {
        return columnDefinitionMap.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnDefinitionMap.get(column).name();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return columnDefinitionMap.get(column).editable();
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Rows outside the list, for example during a repaint racing a clear, show the text "NO
        // VALUE" rather than throwing.
        if (!streamingDataList.isEmpty() && (row < streamingDataList.size())) {
            return columnDefinitionMap.get(column).valueSource.apply(streamingDataList.get(row));
        }
        return "NO VALUE";
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
    }

    public void bindSelectionAction(final JTable table, final Consumer<T> selectionListener) {
        table.getSelectionModel().addListSelectionListener(
                (ListSelectionEvent e) -> {
                    int selectionIndex = table.getSelectedRow();
                    // The view index is range-checked against the model size before being
                    // converted, and an empty selection reports null to the listener.
                    if (selectionIndex > -1 && (selectionIndex < this.getRowCount())) {
                        // the user may be viewing a sorted table, therefore we must work on the
                        // model index not the view index. get the model index after translating
                        // back from the view order.
                        selectionIndex = table.convertRowIndexToModel(selectionIndex);
                        T dataItem = get(selectionIndex);
                        selectionListener.accept(dataItem);
                    } else {
                        selectionListener.accept(null);
                    }
                });
        // The listener first receives null so it starts from a no-selection state before the user
        // picks a row.
        selectionListener.accept(null);
        tables.add(table);
    }

    @Override
    public void processCacheEvent(final Event<?> event) {
        // The two checks are independent: an event can be handled as a row change and, if its item
        // is exactly a RestResult, also passed to handleRestResult. The item must be non-null, and
        // subclasses of RestResult do not match the exact-class test.
        if (this.eventType != null && this.eventType.matchedEvent(event)) {
            handleEvent((Event<T>) event);
        }
        if (event.getItem().getClass().equals(RestResult.class)) {
            handleRestResult((RestResult) event.getItem());
        }
    }

    @Override
    public void addSubscriptionRequest(Consumer<String> subscriptionRequest) {
        // Lazy models hold back their subscription.
        if (this.subscriptionRequest != null && !lazySubscribe) {
            subscriptionRequest.accept(this.subscriptionRequest);
        }
    }

    @Override
    public void loggedIn(final ConnectionConfiguration connectionState) {
        if (this.restEndpoint != null) {
            // Only models with a REST endpoint take the server prefix, which getRestEndpoint then
            // places in front of the endpoint path.
            this.setRestPrefix(connectionState.restEndPoint());
        }
    }

    @Override
    public void loggedOut(LoggedOut loggedOut) {
        // Logging out and any connection-status change both drop all rows, so stale data is never
        // shown after a reconnect.
        this.clear();
    }

    @Override
    public void updateConnectionStatus(ConnectionStatus connectionStatus) {
        this.clear();
    }

    public void handleRestResult(final RestResult restResult) {
        // override if required
    }

    public M handleEvent(final Event<T> referenceDataEvent) {
        final T eventItem = referenceDataEvent.getItem();
        // For CREATE, and for an UPDATE of an unknown item, this size is the index the appended
        // row receives.
        final int originalSize = streamingDataList.size(); // index we're about to insert at (if not replacing)
        switch (referenceDataEvent.getOperation()) {
            case CREATE:
                streamingDataList.add(eventItem);
                recordPendingInsertRange(originalSize);
                break;
            case UPDATE:
                // Rows are found with equals on T, so what counts as the same row depends on how T
                // defines equality.
                int index = streamingDataList.indexOf(eventItem);
                if (index == -1) {
                    logger.warn("cannot find record to update:{}", eventItem);
                    // An update for a missing row is treated as a create: appended and batched
                    // with other pending inserts.
                    streamingDataList.add(eventItem); // add it to be helpful
                    recordPendingInsertRange(originalSize); // re-use the pre index
                    break;
                }
                streamingDataList.set(index, eventItem);
                // Updates and deletes fire at once, so appended rows still pending in the timer are
                // announced first and the table knows every row the event may name.
                flushPendingInsertsOnEdt();
                fireTableRowsUpdated(index, index);
                break;
            case DELETE:
                index = streamingDataList.indexOf(eventItem);
                // Deleting a row that is not present only logs a warning; no table event is fired.
                if (index == -1) {
                    logger.warn("cannot find record to delete:{}", eventItem);
                    break;
                }
                // Pending inserts are announced before the removal so their indexes still refer to
                // the list as the table will see it.
                flushPendingInsertsOnEdt();
                streamingDataList.remove(index);
                fireTableRowsDeleted(index, index);
                break;
        }
        return (M) this;
    }

    public void clear() {
        // Pending inserts are discarded rather than fired, since the data-changed event below
        // already covers every row.
        pendingInsertStart = -1;
        pendingInsertEnd = -1;
        insertFlushTimer.stop();
        logger.debug("clearing cached items");
        streamingDataList.clear();
        fireTableDataChanged();
    }

    public T get(int index) {
        return streamingDataList.get(index);
    }

    public void forEach(final Consumer<T> consumer) {
        streamingDataList.forEach(consumer);
    }

    public String getRestEndpoint() {
        // Before login the prefix is the initial empty string, so only the endpoint path is
        // returned.
        return restPrefix == null ? null : restPrefix + restEndpoint;
    }

    public Map<Integer, ColumnDefinition<T, ?>> getColumnDefinitionMap() {
        return columnDefinitionMap;
    }

    public String getSubscriptionRequest() {
        return subscriptionRequest;
    }

    public void setRestPrefix(String restPrefix) {
        this.restPrefix = restPrefix;
    }

    public String getRestPrefix() {
        return restPrefix;
    }

    public boolean isLazySubscribe() {
        return lazySubscribe;
    }

    /**
     * Defines a column in the JTable
     * 
     * @param <T> the type of the row object
     * @param <S> the value type
     * @param valueSource - function to read the value
     */
    public record ColumnDefinition<T, S>(
            int position, // position of the column
            String name, // name to be printed as column head
            Function<T, S> valueSource, // function to read the value from the object being read
            boolean editable, // indicates if this is an editable column, false disables cell edit
            TableCellRenderer renderer) {
        public ColumnDefinition(int position, String name,
                Function<T, S> valueSource, boolean editable) {
            // Builds a definition without a renderer, leaving the table's default renderer for the
            // column's values.
            this(position, name, valueSource, editable, null);
        }
    }
}

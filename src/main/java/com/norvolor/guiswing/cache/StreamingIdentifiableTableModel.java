/*
 * Keeps a Swing table model whose rows are identifiable items. A map from id to row is kept beside
 * the row list, so streamed create, update and delete events find their row without a scan.
 * handleEvent stores the event in a field and then dispatches; the create, update and delete
 * helpers read that field, so they only work inside a handleEvent call. When the map misses an id
 * or points outside the list, it is rebuilt from the list and the lookup retried. Column mapping
 * can append ID and Delete columns, and bindDeleteAction wires the Delete button to a confirm
 * dialog.
 */
package com.norvolor.guiswing.cache;

import com.norvolor.guiswing.components.ButtonEditor;
import com.norvolor.guiswing.components.ButtonRenderer;
import com.norvolor.guiswing.components.FilteredTablePanel;
import com.norvolor.guiswing.components.IntCellRenderer;
import com.norvolor.guiswing.events.Event;
import com.norvolor.guiswing.events.IIdentifiable;
import com.norvolor.guiswing.net.Request;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class StreamingIdentifiableTableModel<T extends IIdentifiable>
        extends AbstractStreamingDataTableModel<T, StreamingIdentifiableTableModel<T>> {
    /**
     * Read only by mapColumn, so changing it after columns are mapped neither adds nor removes the
     * trailing ID and Delete columns.
     */
    protected boolean supportDelete = true;
    protected transient Event<T> referenceDataEvent; // the current event we're processing
    /**
     * Maps each item id to its row in streamingDataList. Every insert, set, remove or list
     * replacement must keep it in step; rebuildIndex restores it from the list.
     */
    protected final Map<Long, Integer> idIndex = new HashMap<>();

    public StreamingIdentifiableTableModel(Request.Event eventType) {
        super(eventType);
    }

    public StreamingIdentifiableTableModel(Request.Event eventType, boolean subscribe) {
        super(eventType, subscribe);
    }

    public StreamingIdentifiableTableModel(String restEndpoint, Request.Event eventType) {
        super(restEndpoint, eventType);
    }

    public StreamingIdentifiableTableModel(String restEndpoint, Request.Event eventType, boolean subscribe) {
        super(restEndpoint, eventType, subscribe);
    }

    public StreamingIdentifiableTableModel(String restEndpoint, Request.Event eventType, String instanceIdentifier) {
        super(restEndpoint, eventType, instanceIdentifier);
    }

    public StreamingIdentifiableTableModel(String restEndpoint, Request.Event eventType, String instanceIdentifier, Class<?> logClass) {
        super(restEndpoint, eventType, instanceIdentifier, logClass);
    }


    @Override
    public StreamingIdentifiableTableModel<T> handleEvent(Event<T> referenceDataEvent) {
        this.referenceDataEvent = referenceDataEvent;
        LOGGER.debug("processing:{}", referenceDataEvent);

        // Operations other than CREATE, UPDATE and DELETE fall through the switch and leave the
        // table unchanged.
        switch (referenceDataEvent.getOperation()) {
            case CREATE:
            case UPDATE:
                createOrUpdate();
                break;
            case DELETE:
                deleteItem();
                break;
        }
        return this;
    }


    /**
     * A known id means the row is updated in place; an unknown id is appended as a new row.
     */
    protected void createOrUpdate() {
        T item = referenceDataEvent.getItem();
        long id = item.getId();
        Integer row = idIndex.get(id);
        if (row==null) {
            createItem();
        } else {
            updateItem(streamingDataList.get(row));
        }
    }

    protected void createItem() {
        T item = referenceDataEvent.getItem();
        // The size before the add is the new row's index: with three rows the item lands at index
        // 3, which is also the value stored in idIndex and the row reported to listeners.
        int row = streamingDataList.size();
        try {
            streamingDataList.add(item);
            idIndex.put(item.getId(), row);
            fireTableRowsInserted(row, row);
        } catch (Exception e) {
            LOGGER.error("problem creating item:{} listSize:{}", item, row, e);
        }
    }

    /**
     * Replaces the row with the event's item, keeps the id mapping and notifies listeners; errors
     * are logged, not thrown.
     */
    private void updateItemAt(int updateIndex) {
        T newItem = referenceDataEvent.getItem();
        try {
            streamingDataList.set(updateIndex, newItem);
            idIndex.put(newItem.getId(), updateIndex);
            fireTableRowsUpdated(updateIndex, updateIndex);
            // re-select the updated row in any table that had it selected; the selected view row
            // is mapped to the model first, as the table may be sorted or filtered
            for (JTable table : tables) {
                int selectedRow = table.getSelectedRow();
                if (selectedRow > -1 && table.convertRowIndexToModel(selectedRow)==updateIndex) {
                    table.clearSelection();
                    table.setRowSelectionInterval(selectedRow, selectedRow);
                }
            }
        } catch (Exception e) {
            LOGGER.error("problem updating item:{} updateIndex:{}", newItem, updateIndex, e);
        }
    }

    /**
     * Looks the row up again by the existing item's id. A miss triggers one rebuild, and if the id
     * is still absent the event is treated as a create.
     */
    protected void updateItem(T existingItem) {
        Integer idx = idIndex.get(existingItem.getId());
        if (idx == null) { // index may be out of step - rebuild and retry
            rebuildIndex();
            idx = idIndex.get(existingItem.getId());
        }
        if (idx==null) { // item has not been previously created, create it now
            createItem();
        } else {
            updateItemAt(idx);
        }
    }

    /**
     * Unknown ids, even after one rebuild, are ignored without logging.
     */
    protected void deleteItem() {
        T item = referenceDataEvent.getItem();
        long id = item.getId();
        Integer deleteIndex = idIndex.remove(id);
        if (deleteIndex==null) { // check and rebuild index
            rebuildIndex();
            deleteIndex = idIndex.remove(id);
            if (deleteIndex == null) return;
        }
        try {
            // The int cast selects List.remove(int) by position; without it the Integer would pick
            // remove(Object) and look for an element equal to the number.
            streamingDataList.remove((int)deleteIndex);
            fireTableRowsDeleted(deleteIndex, deleteIndex);
            // Only the rows after the removed one moved up, so only they are re-indexed: removing
            // id 9 from ids [7, 9, 4] leaves [7, 4] and maps 4 to row 1.
            for (int i = deleteIndex; i < streamingDataList.size(); i++) {
                idIndex.put(streamingDataList.get(i).getId(), i);
            }
        } catch (Exception e) {
            LOGGER.error("problem updating item:{} deleteIndex:{}", item, deleteIndex, e);
        }
    }

    public StreamingIdentifiableTableModel<T> setSupportDelete(boolean supportDelete) {
        this.supportDelete = supportDelete;
        return this;
    }

    public long getNextId() {
        // Returns the highest id plus one, or 0 on an empty list: ids 3 and 8 give 9.
        return streamingDataList.stream().mapToLong(IIdentifiable::getId).max().orElse(-1) + 1;
    }

    /**
     * Returns null when the id is unknown; an index outside the list causes one rebuild and retry.
     */
    public final T lookup(long id) {
        Integer idx = idIndex.get(id);
        if (idx==null) return null;
        if (idx < 0 || idx >= streamingDataList.size()) {
            // stale index - rebuild and retry
            rebuildIndex();
            idx = idIndex.get(id);
            if (idx == null) return null;
        }
        return streamingDataList.get(idx);
    }

    @Override
    public void setData(Collection<T> data) {
        super.setData(data);
        // The base has replaced the list, so the id map is rebuilt to match it.
        rebuildIndex();
    }

    @Override
    public void clear() {
        super.clear();
        // Clearing the map as well stops lookups from returning rows of the old list.
        idIndex.clear();
    }

    /**
     * With duplicate ids the later row wins, since each put overwrites the earlier one.
     */
    protected void rebuildIndex() {
        idIndex.clear();
        for (int i = 0; i < streamingDataList.size(); i++) {
            idIndex.put(streamingDataList.get(i).getId(), i);
        }
    }

    /**
     * Makes this the table's model. getColumn then needs a column named Delete, such as the one
     * mapColumn adds, and JTable rejects an unknown name with an IllegalArgumentException. The row
     * is not removed here; deleteAction decides what happens.
     */
    public void bindDeleteAction(JTable table, Consumer<T> deleteAction) {
        table.setModel(this);
        table.getColumn("Delete").setCellRenderer(new ButtonRenderer());
        table.getColumn("Delete").setCellEditor(new ButtonEditor(
                e -> {
                    int selectionIndex = table.getSelectedRow();
                    // convert to model
                    int modelRow = table.convertRowIndexToModel(selectionIndex);
                    T dataItem = get(modelRow);
                    // Cancel or closing the confirm dialog leaves the item alone.
                    if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(table,
                            "Do you want to delete this item id:" + dataItem.getId(), "Delete cached item", JOptionPane.OK_CANCEL_OPTION)) {
                        deleteAction.accept(dataItem);
                    }
                }));
    }

    public void bindDeleteAction(FilteredTablePanel table, Consumer<T> deleteAction) {
        bindDeleteAction(table.getTable(), deleteAction);
    }

    @Override
    public <S> StreamingIdentifiableTableModel<T> mapColumn(int position, String name, Function<T, S> valueSource, boolean editable, TableCellRenderer columnRenderer) {
        if (supportDelete) {
            // positionMax is the last user column, with ID and Delete at the next two positions.
            // Mapping past it drops those two and resets positionMax, so they are re-added after
            // the new column. With Name at 0, ID at 1 and Delete at 2, mapping Price at 1 removes
            // 1 and 2, then puts Price at 1, ID at 2 and Delete at 3. A position at or below
            // positionMax just replaces that column.
            if ((position > positionMax) && (positionMax > -1)) {
                columnDefinitionMap.remove(++positionMax);
                columnDefinitionMap.remove(++positionMax);
                positionMax = -1;
            }
            addMappedColumn(position, name, valueSource, editable, columnRenderer);
            if (positionMax < 0) {
                positionMax = position;
                super.mapColumn(++position, "ID", IIdentifiable::getId, false, new IntCellRenderer());
                super.mapColumn(++position, "Delete", x -> "X", true, null);
            }
        } else {
            addMappedColumn(position, name, valueSource, editable, columnRenderer);
            // Without delete support the last mapped position itself becomes positionMax.
            positionMax = position;
        }
        // Makes attached tables rebuild their columns from the new definitions.
        fireTableStructureChanged();
        return this;
    }

    protected <S> void addMappedColumn(int position, String name, Function<T, S> valueSource, boolean editable) {
        addMappedColumn(position, name, valueSource, editable, null);
    }


    @Override
    protected <S> void addMappedColumn(int position, String name, Function<T, S> valueSource, boolean editable, TableCellRenderer columnRenderer) {
        // Keyed by position, so mapping the same position again replaces that column.
        columnDefinitionMap.put(position, new ColumnDefinition<>(position, name, valueSource, editable, columnRenderer));
    }

    public boolean isSupportDelete() {
        return supportDelete;
    }


}

/*
 * Specialises the identifiable table model for mutable reference data. Mapped columns are followed
 * by three trailing columns: read-only ID and Version, then an editable Delete. A REST result
 * whose reason names this model's event type marks the cache as loaded. The short mapColumn forms
 * default to a read-only column, appended after the last mapped one when no position is given.
 * Delete buttons hand the confirmed item to a RestHelper, and rows can be found by name.
 */
package com.norvolor.guiswing.cache;

import com.norvolor.guiswing.components.IntCellRenderer;
import com.norvolor.guiswing.events.IMutableReferenceDataItem;
import com.norvolor.guiswing.events.IReferenceDataItem;
import com.norvolor.guiswing.net.RestResult;
import com.norvolor.guiswing.net.Request;
import com.norvolor.guiswing.net.RestHelper;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class StreamingRefDataTableModel<T extends IMutableReferenceDataItem> extends StreamingIdentifiableTableModel<T> {
    /**
     * Set by handleRestResult and reset only by clear.
     */
    private boolean isLoaded = false;

    public StreamingRefDataTableModel(String restEndpoint, Request.Event eventType) {
        super(restEndpoint, eventType);
    }

    public StreamingRefDataTableModel(String restEndpoint, Request.Event  eventType, boolean subscribe) {
        super(restEndpoint, eventType, subscribe);
    }

    public StreamingRefDataTableModel(String restEndpoint, Request.Event eventType, String instanceIdentifier) {
        super(restEndpoint, eventType, instanceIdentifier);
    }

    public StreamingRefDataTableModel(String restEndpoint, Request.Event eventType, String instanceIdentifier, Class<?> logClass) {
        super(restEndpoint, eventType, instanceIdentifier, logClass);
    }

    @Override
    public <S> StreamingRefDataTableModel<T> mapColumn(String name, Function<T, S> valueSource) {
        // positionMax+1 puts the column right after the last mapped one, which also moves the
        // trailing columns along.
        return mapColumn(positionMax+1, name, valueSource, false);
    }

    @Override
    public <S> StreamingRefDataTableModel<T> mapColumn(int position, String name, Function<T, S> valueSource) {
        return mapColumn(position, name, valueSource, false);
    }

    @Override
    public <S> StreamingRefDataTableModel<T> mapColumn(ColumnDictionary columnDictionary, Function<T, S> valueSource) {
       return mapColumn(positionMax+1, columnDictionary.alias(), valueSource, false, columnDictionary.renderer());
    }

    @Override
    public <S> StreamingRefDataTableModel<T> mapEditableColumn(int position, String name, Function<T, S> valueSource) {
        return mapColumn(position, name, valueSource, true);
    }

    @Override
    public <S> StreamingRefDataTableModel<T> mapColumn(int position, String name, Function<T, S> valueSource, boolean editable) {
        // Same scheme as the base mapColumn but with three trailing columns. With Name at 0 and
        // ID, Version and Delete at 1 to 3, mapping Code at 1 removes positions 1 to 3, puts Code
        // at 1 and the trailing columns at 2 to 4.
        if ((position > positionMax) && (positionMax > -1)) {
            columnDefinitionMap.remove(++positionMax);
            columnDefinitionMap.remove(++positionMax);
            columnDefinitionMap.remove(++positionMax);
            positionMax = -1;
        }
        // The four-argument addMappedColumn passes a null renderer.
        super.addMappedColumn(position, name, valueSource, editable);
        if (positionMax < 0) {
            positionMax = position;
            super.addMappedColumn(++position, "ID", IReferenceDataItem::getId, false, new IntCellRenderer());
            super.addMappedColumn(++position, "Version", IReferenceDataItem::getVersion, false, new IntCellRenderer());
            super.addMappedColumn(++position, "Delete", x -> "X", true);
        }
        return this;
    }


    @Override
    public <S> StreamingRefDataTableModel<T> mapColumn(int position, String name, Function<T, S> valueSource, boolean editable, TableCellRenderer renderer) {
        // Same as the four-argument form, except that the given renderer is kept for the user
        // column.
        if ((position > positionMax) && (positionMax > -1)) {
            columnDefinitionMap.remove(++positionMax);
            columnDefinitionMap.remove(++positionMax);
            columnDefinitionMap.remove(++positionMax);
            positionMax = -1;
        }
        super.addMappedColumn(position, name, valueSource, editable, renderer);
        if (positionMax < 0) {
            positionMax = position;
            super.addMappedColumn(++position, "ID", IReferenceDataItem::getId, false, new IntCellRenderer());
            super.addMappedColumn(++position, "Version", IReferenceDataItem::getVersion, false, new IntCellRenderer());
            super.addMappedColumn(++position, "Delete", x -> "X", true);
        }
        return this;
    }

    public void bindDeleteAndUpdateAction(JTable table, Consumer<T> selectionListener, RestHelper restHelper) {
        // A confirmed delete goes to restHelper.deleteItem; selection changes go to
        // selectionListener through bindSelectionAction.
        bindDeleteAction(table, restHelper::deleteItem);
        bindSelectionAction(table, selectionListener);
    }

    /**
     *
     * @param key the key used to look up the reference data object
     * @return the reference data item or null
     */
    public T findByName(String key)   {
        // A linear scan returns the first row, in list order, whose name equals the key.
        return streamingDataList.stream().filter(r->r.getName().equals(key)).findFirst().orElse(null);
    }

    @Override
    public void handleRestResult(RestResult restResult) {
        // Only a result whose reason equals the lower-cased event type name counts; any other
        // result is ignored.
        if (eventType.name().toLowerCase().equals(restResult.getReason())) {
            LOGGER.debug("{} refdata cache loaded", restResult.getReason());
            isLoaded = true;
            // Tells attached tables to redraw all rows once loading is done.
            fireTableDataChanged();
        }
    }

    @Override
    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public void clear() {
        // Only the loaded flag is reset; the base clear is not called, so the rows and the id
        // index stay.
        isLoaded = false;
    }
}

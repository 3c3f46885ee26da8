package com.norvolor.guiswing.cache;

import com.norvolor.guiswing.events.Event;
import com.norvolor.guiswing.events.ExecutionMessage;
import com.norvolor.guiswing.net.Request;

public class StreamingExecutionsTableModel extends StreamingIdentifiableTableModel<ExecutionMessage> {


    public StreamingExecutionsTableModel(Request.Event eventType) {
        super(eventType);
    }

    @Override
    public StreamingExecutionsTableModel handleEvent(Event<ExecutionMessage> referenceDataEvent) {
        LOGGER.debug("processing:{}", referenceDataEvent);
        ExecutionMessage item = referenceDataEvent.getItem();
        int originalSize = streamingDataList.size();
        switch (referenceDataEvent.getOperation()) {
            case CREATE:
            case UPDATE:
                // A row matches only when id, instance and clOrderId all agree, so the same id
                // under another instance or order is a separate row.
                streamingDataList.stream().filter(m -> (m.getId() == item.getId()) && m.getInstance().equals(item.getInstance()) && (m.getClOrderId() == item.clOrderId()))
                        .findFirst().ifPresentOrElse(m -> {
                            // indexOf finds the first element equal to m, which is the row just
                            // matched unless two list entries compare equal.
                            int updateIndex = streamingDataList.indexOf(m);
                            streamingDataList.set(updateIndex, item);
                            fireTableRowsUpdated(updateIndex, updateIndex);
                            tables.forEach(t -> {
                                        // Re-selecting the row keeps the selection on it after the
                                        // update event, which can otherwise drop it. The selected
                                        // view row is mapped to the model before comparing.
                                        int selectedRow = t.getSelectedRow();
                                        if (selectedRow > -1 && t.convertRowIndexToModel(selectedRow)==updateIndex) {
                                            t.clearSelection();
                                            t.setRowSelectionInterval(selectedRow, selectedRow);
                                        }
                                    }
                            );
                        }, () -> {
                            streamingDataList.add(item);
                            // The new row goes at the end, so its index is the size taken before
                            // the add. The id index must learn it too, for lookup.
                            idIndex.put(item.getId(), originalSize);
                            fireTableRowsInserted(originalSize, originalSize);
                        });
                break;
            case DELETE:
                // The index is taken before removeIf because it is needed for the delete event and
                // cannot be found once the row is gone.
                int index = streamingDataList.stream()
                        .filter(e -> (e.getId() == item.getId()) && e.getInstance().equals(item.getInstance()) && (e.getClOrderId() == item.clOrderId()))
                        .mapToInt(streamingDataList::indexOf)
                        .findFirst().orElse(-1);
                streamingDataList.removeIf(e -> (e.getId() == item.getId()) && e.getInstance().equals(item.getInstance()) && (e.getClOrderId() == item.clOrderId()));
                // No event fires when nothing matched, so deleting an unknown execution is a
                // no-op.
                if (index > -1) {
                    // Rows after the removed one move up, so the id index is rebuilt.
                    rebuildIndex();
                    fireTableRowsDeleted(index, index);
                }
                break;

        }
        return this;
    }
}

/*
 * Shows market data books only for instrument pairs that have been subscribed, and drives those
 * subscriptions through a StreamingCache under the "FULL_BOOK" key. handleEvent replaces the base
 * handling: ticks for pairs outside the subscription set are dropped, and rows are matched by id
 * and instance with a scan of the list. Unsubscribing removes the pair's rows by feeding synthetic
 * DELETE events back through handleEvent. setDataCache must be called before any subscribe or
 * unsubscribe call, as these use the cache directly.
 */
package com.norvolor.guiswing.cache;

import com.norvolor.guiswing.events.Event;
import com.norvolor.guiswing.events.MarketDataBook;
import com.norvolor.guiswing.events.Operation;
import com.norvolor.guiswing.net.Request;
import com.norvolor.guiswing.panels.InstrumentPair;
import com.norvolor.guiswing.service.StreamingCache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class StreamingMarketDataBookTableModel extends StreamingIdentifiableTableModel<MarketDataBook> {
    // subscriptions are kept separately because a pair only shows in the table once it gets a tick
    StreamingCache dataCache;
    /**
     * Consulted on every CREATE or UPDATE tick. getSubscriptions returns this live set, so changes
     * made through it alter which ticks are kept.
     */
    final Set<InstrumentPair> subscriptions = new HashSet<>();

    public StreamingMarketDataBookTableModel(Request.Event eventType) {
        super(eventType);
    }

    public void setDataCache(StreamingCache dataCache) {
        this.dataCache = dataCache;
    }

    public Set<InstrumentPair> getSubscriptions() {
        return subscriptions;
    }

    @Override
    public StreamingMarketDataBookTableModel handleEvent(Event<MarketDataBook> referenceDataEvent) {
        LOGGER.debug("processing:{}", referenceDataEvent);
        MarketDataBook item = referenceDataEvent.getItem();
        // Taken before any change, it is the index a newly appended row gets: with 5 rows the new
        // book goes to index 5 and idIndex maps its id to 5.
        int originalSize = streamingDataList.size();
        switch (referenceDataEvent.getOperation()) {
            case CREATE:
            case UPDATE:
                // Built from the tick, the pair must equal a subscribed one under the HashSet's
                // equals and hashCode.
                InstrumentPair pair = new InstrumentPair(referenceDataEvent.getItem());
                if (!subscriptions.contains(pair)) {
                    LOGGER.debug("Ignored tick for removed subscription: " + referenceDataEvent.getItem());
                    return this;
                }
                // A row matches only when both id and instance agree, so the same id from another
                // instance gets its own row. Unlike the base class, the match is found by
                // scanning, not through idIndex.
                streamingDataList.stream().filter(m -> (m.getId() == item.getId()) && m.getInstance().equals(item.getInstance()) )
                        .findFirst().ifPresentOrElse(m -> {
                            int updateIndex = streamingDataList.indexOf(m);
                            streamingDataList.set(updateIndex, item);
                            fireTableRowsUpdated(updateIndex, updateIndex);
                            tables.forEach(t -> {
                                        // The selected view row is mapped to the model before
                                        // comparing, as the table may be sorted or filtered.
                                        int selectedRow = t.getSelectedRow();
                                        if (selectedRow > -1 && t.convertRowIndexToModel(selectedRow)==updateIndex) {
                                            t.clearSelection();
                                            t.setRowSelectionInterval(selectedRow, selectedRow);
                                        }
                                    }
                            );
                        }, () -> {
                            streamingDataList.add(item);
                            idIndex.put(item.getId(), originalSize);
                            fireTableRowsInserted(originalSize, originalSize);
                        });
                break;
            case DELETE:
                // The index is taken before removeIf, since the row can no longer be found once
                // removed, and it is the row reported to listeners. removeIf drops every matching
                // row, and the id map is rebuilt because later rows shift up.
                int index = streamingDataList.stream()
                        .filter(e -> (e.getId() == item.getId()) && e.getInstance().equals(item.getInstance()))
                        .mapToInt(streamingDataList::indexOf)
                        .findFirst().orElse(-1);
                streamingDataList.removeIf(e -> (e.getId() == item.getId()) && e.getInstance().equals(item.getInstance()));
                if (index > -1) {
                    rebuildIndex();
                    fireTableRowsDeleted(index, index);
                }
                break;

        }
        return this;
    }

    public void subscribe(InstrumentPair pair) {
        dataCache.subscribe("FULL_BOOK", pair.subscription());
        subscriptions.add(pair);
    }

    public void subscribeMany(Collection<InstrumentPair> pairs) {
        for (InstrumentPair pair : pairs) {
            subscribe(pair);
        }
    }

    public void unsubscribe(InstrumentPair pair) {
        LOGGER.debug("unsubscribe to market data:{}", pair.subscription());
        // Leaving the set first means ticks arriving from now on are dropped instead of adding the
        // pair's rows again.
        subscriptions.remove(pair);
        dataCache.unSubscribe("FULL_BOOK", pair.subscription());
        // remove any data for the pair from the view
        for (int i = getRowCount() - 1; i >= 0; i--) {
            MarketDataBook marketDataBook = get(i);
            // Rows are matched on feed and symbol id, so another feed's row for that symbol stays.
            if (pair.filter(marketDataBook)) {
                // Goes through handleEvent's DELETE branch, which removes the row and rebuilds the
                // id index.
                handleEvent(
                        new Event<MarketDataBook>().update(Operation.DELETE, false, marketDataBook, "", ""));
            }
        }
    }

    public Set<InstrumentPair> unsubscribeAll() {
        // Copied before clearing, so the caller gets the pairs that were active.
        Set<InstrumentPair> removed = new HashSet<>(subscriptions);
        for (InstrumentPair pair : subscriptions) {
            dataCache.unSubscribe("FULL_BOOK", pair.subscription());
        }
        subscriptions.clear();
        // The inherited clear also empties the id map.
        clear();
        return removed;
    }

}

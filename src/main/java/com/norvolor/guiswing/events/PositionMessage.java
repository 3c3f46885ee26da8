/*
 * Position value per book and instrument, keyed by both ids packed into one long.
 */
package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record PositionMessage(long bookId, long instrumentId, short version, double value, long timestamp)
        implements IIdentifiable {

    @Override
    public long getId() {
        // E.g. bookId 2, instrumentId 5 gives 0x200000005; stays distinct only while instrumentId
        // fits in 32 unsigned bits.
        return bookId << 32 | instrumentId;
    }
}

/*
 * Joins log messages that arrive split into chunks before they reach the table. A continuation
 * chunk is held or appended to the held text, and the last chunk completes the text and is handled
 * as one event carrying the merged message. Messages that are not continuations are handled right
 * away and leave any held chunk untouched.
 */
package com.norvolor.guiswing.cache;

import com.norvolor.guiswing.events.Event;
import com.norvolor.guiswing.events.LogMessage;
import com.norvolor.guiswing.net.Request;

public class MonitorLogTableModel extends StreamingDataTableModel<LogMessage> {
    /**
     * Held text of an unfinished chunked message; null when none is in progress.
     */
    private LogMessage continuationMessage;

    public MonitorLogTableModel(String restEndpoint, Request.Event eventType) {
        super(restEndpoint, eventType);
    }

    @Override
    public MonitorLogTableModel handleEvent(final Event<LogMessage> referenceDataEvent) {
        final LogMessage eventItem = referenceDataEvent.getItem();

        // The last chunk is appended to the held text and handled in place of the raw event; with
        // no chunk held, e.g. after a reconnect, it stands alone. The held message is then reset.
        if (eventItem.continuation() && eventItem.lastChunk()) {
            // Chunks "ab", "cd" and a last chunk "ef" become one message with text "abcdef" and
            // the first chunk's severity, identity, flags and timestamp.
            super.handleEvent(referenceDataEvent.update(referenceDataEvent.getOperation(),
                    referenceDataEvent.isStale(), this.continuationMessage == null ? eventItem : mergeContinuation(eventItem), "",
                    referenceDataEvent.getEventName()));
            this.continuationMessage = null;
            return this;
        }
        if (eventItem.continuation()) {
            if (this.continuationMessage == null) {
                this.continuationMessage = eventItem;
            } else {
                mergeContinuation(eventItem);
            }
        } else {
            super.handleEvent(referenceDataEvent);
        }
        return this;
    }

    private LogMessage mergeContinuation(final LogMessage nextMessage) {
        // Only the text grows; every other field comes from the first chunk, so the merged message
        // keeps the first chunk's continuation and last-chunk flags.
        continuationMessage = new LogMessage(
                continuationMessage.text() + nextMessage.text(),
                continuationMessage.severity(),
                continuationMessage.identity(),
                continuationMessage.continuation(),
                continuationMessage.lastChunk(),
                continuationMessage.timestamp());
        return continuationMessage;
    }
}

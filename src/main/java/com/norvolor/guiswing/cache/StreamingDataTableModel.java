/*
 * Gives the generic streaming table model a concrete, self-typed form, so fluent calls return this
 * class; each constructor passes its event type, endpoint or subscribe flag straight to the
 * abstract base.
 */
package com.norvolor.guiswing.cache;

import com.norvolor.guiswing.net.Request;

public class StreamingDataTableModel<T>
        extends AbstractStreamingDataTableModel<T, StreamingDataTableModel<T>> {

    public StreamingDataTableModel() {
    }

    public StreamingDataTableModel(Request.Event eventType) {
        super(eventType);
    }

    public StreamingDataTableModel(Request.Event eventType, boolean subscribe) {
        super(eventType, subscribe);
    }
    public StreamingDataTableModel(String restEndpoint, Request.Event eventType) {
        super(restEndpoint, eventType);
    }
}

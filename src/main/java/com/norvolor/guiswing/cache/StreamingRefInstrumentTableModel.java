/*
 * Streaming reference data table model holding MutableInstrument rows; the constructor passes the
 * endpoint and event type straight to the generic base.
 */
package com.norvolor.guiswing.cache;

import com.norvolor.guiswing.events.MutableInstrument;
import com.norvolor.guiswing.net.Request;

/**
 * Reference data table of instruments.
 */
public class StreamingRefInstrumentTableModel extends StreamingRefDataTableModel<MutableInstrument> {

    public StreamingRefInstrumentTableModel(String restEndpoint, Request.Event eventType) {
        super(restEndpoint, eventType);
    }
}

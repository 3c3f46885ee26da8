/*
 * Hands out ids that are unused across a group of parameter models sharing one map. getNextId
 * starts at this model's highest id plus one and steps up while any model in the map can look that
 * id up: if this model tops out at 4 and another holds 5 and 6, it returns 7.
 */
package com.norvolor.guiswing.cache;

import com.norvolor.guiswing.events.MutableParameter;
import com.norvolor.guiswing.net.Request;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class StreamingParameterTableModel extends StreamingRefDataTableModel<MutableParameter> {
    private final Map<String, StreamingParameterTableModel> shardMap;

    private final AtomicLong nextId =  new AtomicLong();

    public StreamingParameterTableModel(Map<String, StreamingParameterTableModel> shardMap, String restEndpoint, Request.Event eventType, String instanceIdentifier, Class<?> logClass) {
        super(restEndpoint, eventType, instanceIdentifier, logClass);
        this.shardMap = shardMap;
    }

    private boolean isDuplicateId() {
        return shardMap.values().stream().map(m -> m.lookup(nextId.get())).anyMatch(Objects::nonNull);
    }

    @Override
    public long getNextId() {
        nextId.set(super.getNextId());
        while (isDuplicateId()) nextId.incrementAndGet();
        return nextId.get();
    }

}

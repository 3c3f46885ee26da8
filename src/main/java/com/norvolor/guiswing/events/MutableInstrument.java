/*
 * Holds an instrument's name, type and lot size as a mutable reference-data item, with Lombok
 * accessors and equality over all fields but a toString that returns only the name.
 */
package com.norvolor.guiswing.events;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class MutableInstrument implements IMutableReferenceDataItem {
    private long id;
    private long lastModifiedUserId;
    private short version;
    private long timestamp;
    private String name;
    private InstrumentType instrumentType;
    private String lotSize;

    public MutableInstrument(long id, long lastModifiedUserId, short version, long timestamp, String name,
            InstrumentType instrumentType, String lotSize) {
        this.id = id;
        this.lastModifiedUserId = lastModifiedUserId;
        this.version = version;
        this.timestamp = timestamp;
        this.name = name;
        this.instrumentType = instrumentType;
        this.lotSize = lotSize;
    }

    /**
     * Fills in placeholder values: id, user id and timestamp -1, version 0, no name or type, and
     * lot size "1".
     */
    private MutableInstrument() {
        this(-1, -1, (short) 0, -1, null, null, "1");
    }

    public MutableInstrument(final MutableInstrument other) {
        // The version comes from other.nextVersion(); lotSize is read straight from the private
        // field, which code in the same class may access.
        this(
          other.getId(),
          other.getLastModifiedUserId(),
          other.nextVersion(),
          other.getTimestamp(),
          other.getName(),
          other.getInstrumentType(),
          other.lotSize
        );
    }
    @Override
    public String toString() {
        // Gives null for an instance whose name was never set.
        return name;
    }
}

/*
 * Adds setters to the read-only reference-data contract, plus default helpers. The version helpers
 * step the version using the wrapping rules of nextVersion and previousVersion. strip trims the
 * String fields of the implementing object by reflection.
 */
package com.norvolor.guiswing.events;

import java.lang.reflect.Field;

public interface IMutableReferenceDataItem extends IReferenceDataItem {

    void setId(long id);
    void setVersion(short version);
    void setTimestamp(long timestamp);
    void setLastModifiedUserId(long lastModifiedUserId);
    String getName();

    /**
     * Stores nextVersion and returns this, so a version of 255 becomes 0.
     */
    default IMutableReferenceDataItem incrementVersion() {
        setVersion(nextVersion());
        return this;
    }

    default IMutableReferenceDataItem decrementVersion() {
        setVersion(previousVersion());
        return this;
    }

    /**
     * Visits only the fields declared by the concrete class itself, not inherited ones. Null
     * values are skipped, and an IllegalAccessException leaves that field unchanged.
     */
    default void strip()
    {
        for (Field field : this.getClass().getDeclaredFields()) {
            if (field.getType().equals(String.class)) {
                field.setAccessible(true);
                try {
                    String val = (String)field.get(this);
                    if (val != null) {
                        val = val.strip();
                        field.set(this, val);
                    }
                } catch (IllegalAccessException e) { }
            }
        }
    }
}

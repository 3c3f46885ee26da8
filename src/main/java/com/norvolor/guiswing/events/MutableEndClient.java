/*
 * Holds an end client's name, tag, category and owning client id as a mutable reference-data item;
 * the copy constructor feeds the Lombok all-fields constructor, so its arguments follow field
 * declaration order.
 */
package com.norvolor.guiswing.events;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MutableEndClient implements IMutableReferenceDataItem {

    private long id;
    private long lastModifiedUserId;
    private short version;
    private long timestamp;
    private String name;
    private String clientTag;
    private ClientCategory category;
    private long clientId;

    public MutableEndClient(MutableEndClient other) {
        // The version is taken from other.nextVersion(), not getVersion().
        this(other.getId(), other.getLastModifiedUserId(), other.nextVersion(), other.getTimestamp(), other.getName(),
                other.getClientTag(), other.getCategory(), other.getClientId());
    }
}

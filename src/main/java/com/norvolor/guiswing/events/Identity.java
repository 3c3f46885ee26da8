/*
 * Record naming a service, instance, scope and topic. Its id is the String hash of all four parts
 * joined together.
 */
package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public record Identity(String service,String instance,String scope,String topicName) implements IIdentifiable {
    /**
     * The int hash is widened to long.
     */
    @Override
    public long getId() {
        return (service +instance+scope+topicName).hashCode();
    }
}

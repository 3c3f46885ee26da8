/*
 * Property value whose id and topic name both come from its Identity.
 */
package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record PropertyMessage(String value, long timestamp, Identity identity) implements IIdentifiable {

  @Override
  public long getId() {
    // Delegates to the identity, so a null identity makes this throw NullPointerException.
    return identity().getId();
  }

  public String topicName() {
    return identity().topicName();
  }
}

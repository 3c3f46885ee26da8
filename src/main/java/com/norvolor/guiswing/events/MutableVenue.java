package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Mutable reference data item describing a trading venue
 * and the exchanges it covers.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MutableVenue implements IMutableReferenceDataItem {
  /**
   * Initial values of -1 and the empty name and array apply to the no-argument constructor, which
   * Jackson uses; ignoreUnknown skips unexpected fields.
   */
  private long id = -1;
  private long lastModifiedUserId = -1;
  private short version = -1;
  private long timestamp = -1;
  private String name = "";
  private long[] exchanges = new long[0];

  /**
   * Copy constructor
   * @param other Object to copy state from
   */
  public MutableVenue(MutableVenue other) {
    this.id = other.id;
    this.lastModifiedUserId = other.lastModifiedUserId;
    // The version is bumped through nextVersion() the same way as in the symbol copy.
    this.version = other.nextVersion();
    this.timestamp = other.timestamp;
    this.name = other.name;
    // The exchanges array is shared with the source, not copied, so changing an element in one
    // venue also changes it in the other.
    this.exchanges = other.exchanges;
  }

}

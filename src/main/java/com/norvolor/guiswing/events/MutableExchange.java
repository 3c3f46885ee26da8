package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Mutable reference data item describing an exchange.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MutableExchange implements IMutableReferenceDataItem {
  /**
   * Fields missing from a message keep these defaults, since Jackson fills the object made by the
   * no-argument constructor.
   */
  private long id = -1;
  private long lastModifiedUserId = -1;
  private short version = -1;
  private long timestamp = -1;
  private String name = "";

  /**
   * Copy constructor; the copy is one version ahead of the source.
   * @param other Object to copy state from
   */
  public MutableExchange(MutableExchange other) {
    this.id = other.id;
    this.lastModifiedUserId = other.lastModifiedUserId;
    // The only field not copied as it stands; the other fields are the source's.
    this.version = other.nextVersion();
    this.timestamp = other.timestamp;
    this.name = other.name;
  }

  /**
   * Returns only the name, as shown in combo boxes.
   */
  @Override
  public String toString() {
    // Only toString is overridden; equals and hashCode stay those of Object, so two exchanges with
    // equal fields are different objects.
    return name;
  }
}

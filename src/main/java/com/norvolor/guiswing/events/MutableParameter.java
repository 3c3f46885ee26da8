package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Mutable reference data item describing a named parameter of one shard. The value is kept as
 * text; paramType says how to read it.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MutableParameter implements IMutableReferenceDataItem {
  private long id = -1;
  private long lastModifiedUserId = -1;
  /**
   * Unlike name, shard has no default and is null when a message leaves it out.
   */
  private String shard;
  private short version = -1;
  private long timestamp = -1;
  private Type paramType;
  private String name = "";
  private String value;

  /**
   * Copy constructor; the copy is one version ahead of the source.
   * @param other Object to copy state from
   */
  public MutableParameter(MutableParameter other) {
    this.id = other.id;
    this.lastModifiedUserId = other.lastModifiedUserId;
    this.shard = other.shard;
    this.version = other.nextVersion();
    this.timestamp = other.timestamp;
    this.paramType = other.paramType;
    this.name = other.name;
    this.value = other.value;
  }

  /**
   * The value read as a boolean: true only for the text "true", ignoring case.
   */
  public boolean asBoolean() {
    // paramType is not checked, so a String parameter holding "TRUE" also reads true; a null value
    // reads false.
    return Boolean.parseBoolean(value);
  }

  /**
   * By default Jackson reads these by their exact constant name, so a message must say "String" or
   * "Boolean".
   */
  public enum Type {
    String,
    Boolean
  }
}

package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Mutable reference data item describing a book.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MutableBook implements IMutableReferenceDataItem {
  private long id = -1;
  private long lastModifiedUserId = -1;
  private short version = -1;
  private long timestamp = -1;
  private String name = "";
  /**
   * Defaults to -1, as id does, when the message gives no account.
   */
  private long accountId = -1;

  /**
   * Copy constructor; the copy is one version ahead of the source.
   * @param other Object to copy state from
   */
  public MutableBook(MutableBook other) {
    this.id = other.id;
    this.lastModifiedUserId = other.lastModifiedUserId;
    // The only field not copied as it stands; timestamp and lastModifiedUserId stay those of the
    // source.
    this.version = other.nextVersion();
    this.timestamp = other.timestamp;
    this.name = other.name;
    this.accountId = other.accountId;
  }

}

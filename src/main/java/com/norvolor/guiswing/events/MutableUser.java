package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Mutable reference data item describing a user, its api and secret keys, and its roles.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MutableUser implements IMutableReferenceDataItem {
  private long id = -1;
  private long lastModifiedUserId = -1;
  private short version = -1;
  private long timestamp = -1;
  private String name = "";
  private String apiKey;
  private String secretKey;
  /**
   * Empty rather than null by default, so a user read without roles can still be iterated; an
   * explicit null in a message still replaces it.
   */
  private MutableUserRole[] roles = new MutableUserRole[0];

  /**
   * Copy constructor; the copy is one version ahead of the source.
   * @param other Object to copy state from
   */
  public MutableUser(MutableUser other) {
    this.id = other.id;
    this.lastModifiedUserId = other.lastModifiedUserId;
    this.version = other.nextVersion();
    this.timestamp = other.timestamp;
    this.name = other.name;
    this.apiKey = other.apiKey;
    this.secretKey = other.secretKey;
    // The roles array is shared with the source, not copied.
    this.roles = other.roles;
  }

}

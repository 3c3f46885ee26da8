/*
 * Holds one role name for a user; Jackson fills it from JSON, skipping unknown properties, while
 * Lombok supplies the accessors and both constructors.
 */
package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One named role held by a user.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MutableUserRole {
  private String name;
}

package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Mutable reference data item describing a scheduled job: when it runs (hour, minute, second,
 * days of week in a timezone), the command it runs, and whether it is active (1) or not (0).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MutableSchedule implements IMutableReferenceDataItem {
  private long id = -1;
  private long lastModifiedUserId = -1;
  private short version = -1;
  private long timestamp = -1;
  private String name = "";
  /**
   * The time fields are kept as the text received and are not checked here.
   */
  private String hour;
  private String minute;
  private String second;
  private String daysOfWeek;
  private String command;
  private String timezone;
  /**
   * Not initialised, so a schedule made by the no-argument constructor or read without this field
   * is inactive (0).
   */
  private short active;

  /**
   * Copy constructor; the copy is one version ahead of the source.
   * @param other Object to copy state from
   */
  public MutableSchedule(MutableSchedule other) {
    this.id = other.id;
    this.lastModifiedUserId = other.lastModifiedUserId;
    this.version = other.nextVersion();
    this.timestamp = other.timestamp;
    this.name = other.name;
    this.hour = other.hour;
    this.minute = other.minute;
    this.second = other.second;
    this.daysOfWeek = other.daysOfWeek;
    this.command = other.command;
    this.timezone = other.timezone;
    this.active = other.active;
  }

}

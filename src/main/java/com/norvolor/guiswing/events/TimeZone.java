/*
 * Pairs short wire codes with time-zone ID strings; get decodes a code to a constant and
 * getTimeZoneName gives its ID string.
 */
package com.norvolor.guiswing.events;

public enum TimeZone {
  EUROPE_LONDON((short) 1,  "Europe/London"),
  AMERICA_NEW_YORK((short) 2,  "America/New_York"),
  UTC((short) 3,  "UTC"),
  AUSTRALIA_SYDNEY((short) 4,  "Australia/Sydney"),
  HONGKONG((short) 5,  "Hongkong"),
  JAPAN((short) 6,  "Japan"),
  EUROPE_MADRID((short) 7,"Europe/Madrid"),
  /**
   * Code 255 marks the absent value, as NULL_VAL does in the other enums here.
   */
  NULL_VAL((short) 255,  "NULL");
  private final short value;
  /**
   * Zone ID string set per constant, e.g. America/New_York for code 2.
   */
  private final String timeZoneName;

  TimeZone(short value, String timeZoneName) {
    this.value = value;
    this.timeZoneName = timeZoneName;
  }

  public short getValue() {
    return value;
  }

  public String getTimeZoneName() {
    return timeZoneName;
  }

  /**
   * Codes 1 to 7 and 255 decode; any other, e.g. 8, throws IllegalArgumentException.
   */
  public static TimeZone get(short val) {
      return switch (val) {
          case 1 -> EUROPE_LONDON;
          case 2 -> AMERICA_NEW_YORK;
          case 3 -> UTC;
          case 4 -> AUSTRALIA_SYDNEY;
          case 5 -> HONGKONG;
          case 6 -> JAPAN;
          case 7 -> EUROPE_MADRID;
          case 255 -> NULL_VAL;
          default -> throw new IllegalArgumentException("Unknown value: " + val);
      };
  }
}

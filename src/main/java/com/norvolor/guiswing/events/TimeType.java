/*
 * Order time-in-force values IOC, FOK and DAY, each paired with a short wire code.
 */
package com.norvolor.guiswing.events;

public enum TimeType {
  IOC((short) 1), FOK((short) 2), DAY((short) 3), NULL_VAL((short) 255);

  private final short value;

  TimeType(short value) {
    this.value = value;
  }

  public short value() {
    return value;
  }
  /**
   * Inverse of value(); unknown codes such as 0 or 4 throw IllegalArgumentException.
   */
  public static TimeType get(short val) {
      return switch (val) {
          case 1 -> IOC;
          case 2 -> FOK;
          case 3 -> DAY;
          case 255 -> NULL_VAL;
          default -> throw new IllegalArgumentException("Unknown value: " + val);
      };
  }
}

/*
 * Resource health states with short wire codes, from DOWN (1) through IMPAIRED (2) to UP (3);
 * value() encodes a state and get decodes it.
 */
package com.norvolor.guiswing.events;

public enum ResourceStatus {
  DOWN((short) 1), IMPAIRED((short) 2), UP((short) 3), NULL_VAL((short) 255);

  private final short value;

  ResourceStatus(short value) {
    this.value = value;
  }

  public short value() {
    return value;
  }

  /**
   * Only 1, 2, 3 and 255 decode; any other code throws IllegalArgumentException.
   */
  public static ResourceStatus get(short val) {
      return switch (val) {
          case 1 -> DOWN;
          case 2 -> IMPAIRED;
          case 3 -> UP;
          case 255 -> NULL_VAL;
          default -> throw new IllegalArgumentException("Unknown value: " + val);
      };
  }
}

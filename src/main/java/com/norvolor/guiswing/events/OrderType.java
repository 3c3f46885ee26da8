/*
 * Maps order types to short wire codes and back: value() encodes a constant and get decodes it.
 */
package com.norvolor.guiswing.events;

public enum OrderType {
  MARKET((short) 1), LIMIT((short) 2), NULL_VAL((short) 255);
  private final short value;

  OrderType(short value) {
    this.value = value;
  }

  public short value() {
    return value;
  }

  /**
   * Only codes 1, 2 and 255 decode; e.g. get((short) 3) throws IllegalArgumentException.
   */
  public static OrderType get(short val) {
      return switch (val) {
          case 1 -> MARKET;
          case 2 -> LIMIT;
          case 255 -> NULL_VAL;
          default -> throw new IllegalArgumentException("Unknown value: " + val);
      };
  }
}

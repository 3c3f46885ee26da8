/*
 * Maps each operation to a short code and back. get reverses value(), and any code other than 1,
 * 2, 3 or 255 (for example 4) falls through the switch and throws.
 */
package com.norvolor.guiswing.events;

public enum Operation {
  CREATE((short)1),
  UPDATE((short)2),
  DELETE((short)3),
  NULL_VAL((short)255);

  private final short value;

  Operation(short value) {
    this.value = value;
  }

  public short value() {
    return this.value;
  }

  public static Operation get(short value) {
    switch (value) {
      case 1:
        return CREATE;
      case 2:
        return UPDATE;
      case 3:
        return DELETE;
      case 255:
        return NULL_VAL;
    }
    throw new IllegalArgumentException("Unknown value: " + value);
  }
}

package com.norvolor.guiswing.events;

import lombok.Data;

/**
 * Single leg of the {@link MutableSymbol}: an instrument the symbol
 * is composed of, together with its multiplier.
 */
@Data
public final class MutableSymbolLeg {
  private long instrumentId;
  /**
   * A byte multiplier holds only -128 to 127.
   */
  private byte multiplier;

  public MutableSymbolLeg(long instrumentId, byte multiplier) {
    this.instrumentId = instrumentId;
    this.multiplier = multiplier;
  }

  /**
   * Copy constructor
   * @param symbolLeg Object to copy state from
   */
  MutableSymbolLeg(MutableSymbolLeg symbolLeg) {
    // Package-private so that only reference-data classes in this package make independent copies
    // of legs.
    this(symbolLeg.getInstrumentId(), symbolLeg.getMultiplier());
  }

  /**
   * Default constructor
   */
  private MutableSymbolLeg() {
    // -1 for both fields marks an unset leg.
    this(-1, (byte)-1);
  }
}

/*
 * Holds the reference data of a symbol, with getters, setters, equals and hashCode generated by
 * Lombok's @Data. Every constructor ends in the full-argument one, which copies each leg into a
 * new MutableSymbolLeg, so an instance never shares leg objects with the array it was given.
 */
package com.norvolor.guiswing.events;

import lombok.Data;

/**
 * Mutable reference data item describing a tradable symbol.
 */
@Data
public final class MutableSymbol implements IMutableReferenceDataItem {
  private long id;
  private long lastModifiedUserId;
  private short version;
  private long timestamp;
  private long contraId;
  private String name;
  private long exchangeId;
  private String exchangeSymbol;
  private long expiry;
  private long settlementDate;
  // Price increment
  private String priceTickSize;
  // Quantity increment
  private String qtyStepSize;
  // Minimum order quantity
  private String qtyMinSize;
  // Maximum order quantity
  private String qtyMaxSize;
  // If instrument is derivative (option, spread, etc)
  // then this array contains legs of this instrument
  private MutableSymbolLeg[] legs;

  public MutableSymbol(
      long id,
      long lastModifiedUserId,
      short version,
      long timestamp,
      long contraId,
      String name,
      long exchangeId,
      String exchangeSymbol,
      long expiry,
      long settlementDate,
      String priceTickSize,
      String qtyStepSize,
      String qtyMinSize,
      String qtyMaxSize,
      MutableSymbolLeg[] symbolLegs) {
    this.id = id;
    this.lastModifiedUserId = lastModifiedUserId;
    this.version = version;
    this.timestamp = timestamp;
    this.contraId = contraId;
    this.name = name;
    this.exchangeId = exchangeId;
    this.exchangeSymbol = exchangeSymbol;
    this.expiry = expiry;
    this.settlementDate = settlementDate;
    this.priceTickSize = priceTickSize;
    this.qtyStepSize = qtyStepSize;
    this.qtyMinSize = qtyMinSize;
    this.qtyMaxSize = qtyMaxSize;
    // A null symbolLegs array, or a null element in it, throws NullPointerException here. An empty
    // array gives an empty legs array.
    this.legs = new MutableSymbolLeg[symbolLegs.length];
    for (int i = 0; i < symbolLegs.length; i++) {
      this.legs[i] = new MutableSymbolLeg(symbolLegs[i]);
    }
  }
  /**
   * Default constructor
   */
  private MutableSymbol() {
    // Ids and dates are set to -1, the price tick to "0.01", and the quantity sizes to "1". The
    // empty leg array means the copy loop runs zero times.
    this(-1, -1, (short)0, -1, -1, null, -1, null, -1, -1, "0.01", "1", "1", "1", new MutableSymbolLeg[]{});
  }

  /**
   * Copy constructor
   * @param other Object to copy state from
   */
  public MutableSymbol(MutableSymbol other) {
    // The copy takes other.nextVersion() rather than its current version. Its legs are copied one
    // by one, so changing a leg of the copy leaves other unchanged.
    this(
        other.getId(),
        other.getLastModifiedUserId(),
        other.nextVersion(),
        other.getTimestamp(),
        other.getContraId(),
        other.getName(),
        other.getExchangeId(),
        other.getExchangeSymbol(),
        other.getExpiry(),
        other.getSettlementDate(),
        other.getPriceTickSize(),
        other.getQtyStepSize(),
        other.getQtyMinSize(),
        other.getQtyMaxSize(),
        other.getLegs());
  }

  @Override
  public String toString() {
    // Overrides the Lombok toString and returns the name alone, which is null for a default-built
    // symbol.
    return name;
  }
}

/*
 * Holds one client-and-symbol pairing of spread and size override values as a mutable
 * reference-data item, with Lombok generating accessors, equality and a constructor over all
 * fields. The copy constructor goes through the explicit constructor, which leaves out name, and
 * then sets name itself.
 */
package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MutableClientSymbol implements IMutableReferenceDataItem {

    private long id;
    private long lastModifiedUserId;
    private short version;
    private long timestamp;
    /**
     * Jackson skips this field in JSON, and the explicit constructor below does not take it.
     */
    @JsonIgnore
    private String name;
    private long clientId;
    private long symbolId;
    private String salesSpread;
    private String salesSpreadBps;
    private String priceTickSizeOverride;
    private String qtyStepSizeOverride;
    private String qtyMinSizeOverride;
    private String qtyMaxSizeOverride;

    /**
     * Takes every field except name, which stays null until it is set; the Lombok-generated
     * constructor is the one that also accepts name.
     */
    public MutableClientSymbol(
      long id,
      long lastModifiedUserId,
      short version,
      long timestamp,
      long clientId,
      long symbolId,
      final String salesSpread,
      final String salesSpreadBps,
      final String priceTickSizeOverride,
      final String qtyStepSizeOverride,
      final String qtyMinSizeOverride,
      final String qtyMaxSizeOverride) {
        this.id = id;
        this.lastModifiedUserId = lastModifiedUserId;
        this.version = version;
        this.timestamp = timestamp;
        this.clientId = clientId;
        this.symbolId = symbolId;
        this.salesSpread = salesSpread;
        this.salesSpreadBps = salesSpreadBps;
        this.priceTickSizeOverride = priceTickSizeOverride;
        this.qtyStepSizeOverride = qtyStepSizeOverride;
        this.qtyMinSizeOverride = qtyMinSizeOverride;
        this.qtyMaxSizeOverride = qtyMaxSizeOverride;
    }

    public MutableClientSymbol(MutableClientSymbol other) {
        // The version comes from other.nextVersion() rather than getVersion(), and the argument
        // order must match the explicit constructor's parameters.
        this(
          other.getId(),
          other.getLastModifiedUserId(),
          other.nextVersion(),
          other.getTimestamp(),
          other.getClientId(),
          other.getSymbolId(),
          other.getSalesSpread(),
          other.getSalesSpreadBps(),
          other.getPriceTickSizeOverride(),
          other.getQtyStepSizeOverride(),
          other.getQtyMinSizeOverride(),
          other.getQtyMaxSizeOverride());
        this.name = other.getName();
    }
}

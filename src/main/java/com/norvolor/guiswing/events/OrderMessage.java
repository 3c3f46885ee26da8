package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Lombok generates equals and hashCode over every field, so two snapshots of one order differ by
 * version or quantities; identity for lookup goes through getId.
 */
@lombok.Data
@JsonIgnoreProperties(ignoreUnknown = true)
public final class OrderMessage implements IIdentifiable, InstanceId {
    private long clOrderId; // The cl_order_id of the order

    private double leavesQuantity;

    private double filledQuantity;

    private double cancelledQuantity;

    private double minQuantity;

    private double quantity;

    private double price;

    private long creationTimestamp; // The creation timestamp of the order

    private long timestamp;

    private int version;

    private String direction;

    private ExecutionMessage[] executions;

    private String text;

    private String rejectDetail;

    private String orderStatus;

    private String exchOrderId;

    private String exchClOrderId;

    private String exchExecId;
    private String clientTag;

    // Time type, e.g., 'IOC' (Immediate or Cancel), 'FOK' (Fill or Kill)
    private String timeType;

    // Order type, e.g., 'LIMIT', 'MARKET'
    private String ordTyp;

    // Account, Instrument, Exchange book, origin external Source, oms routing Venue, enteringUser
    private long accountId;

    private long exchangeId;

    private long symbolId;

    private long bookId;

    private long sourceId;

    private long venueId;

    private long userId;

    private long clientId;

    private String userData;

    private String instance;

    private String leverage;

    private boolean postOnly;

    @Override
    public long getId() {
        // The client order id is the identity, so every update of the same order maps to one
        // entry.
        return clOrderId;
    }
}

/*
 * Mutable carrier for one execution report, which Jackson can fill through the no-arg constructor
 * and setters while skipping unknown JSON properties. The same fields can be read two ways:
 * record-style methods such as price() and bean-style getters. getId exposes execId as the
 * identifier. instance comes from InstanceId and is set apart from the full constructor. equals
 * and hashCode cover every field except instance, so messages from different instances with equal
 * data compare equal.
 */
package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * Unknown JSON properties are skipped during deserialization instead of causing an error.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public final class ExecutionMessage implements IIdentifiable,InstanceId {

    private long send_update_id;
    private long execId;
    private long clOrderId;
    private String exchExecId;
    private long bookId;
    private long symbolId;
    private long sourceId;
    private long venueId;
    private long timestamp;
    private String direction;
    private String executionType;
    private double price;
    private double quantity;
    private String instance;

    /**
     * Leaves every numeric field at 0 and every String at null until the setters fill them.
     */
    public ExecutionMessage() {
    }

    /**
     * Sets every field except instance, which stays null until setInstance is called.
     */
    public ExecutionMessage(long send_update_id, long execId, long clOrderId, String exchExecId, long bookId,long symbolId, long sourceId, long venueId, long timestamp, String direction, String executionType, double price, double quantity) {
        this.send_update_id = send_update_id;
        this.execId = execId;
        this.clOrderId = clOrderId;
        this.exchExecId = exchExecId;
        this.bookId = bookId;
        this.symbolId = symbolId;
        this.sourceId = sourceId;
        this.venueId = venueId;
        this.timestamp = timestamp;
        this.direction = direction;
        this.executionType = executionType;
        this.price = price;
        this.quantity = quantity;
    }

    /**
     * The id is execId alone, so two messages with the same execId share an id even when their
     * other fields differ.
     */
    @Override
    public long getId()
    {
        return execId;
    }

    /**
     * These record-style accessors read the same fields as the bean-style getters below, so either
     * style returns the same value.
     */
    public long send_update_id() {
        return send_update_id;
    }

    public long execId() {
        return execId;
    }

    public String exchExecId() {
        return exchExecId;
    }

    public long clOrderId() {
        return clOrderId;
    }

    public long bookId() {
        return bookId;
    }

    public long symbolId() {
        return symbolId;
    }

    public long sourceId() {
        return sourceId;
    }

    public long venueId() {
        return venueId;
    }

    public long timestamp() {
        return timestamp;
    }

    public String direction() {
        return direction;
    }

    public String executionType() {
        return executionType;
    }

    public double price() {
        return price;
    }

    public double quantity() {
        return quantity;
    }

    /**
     * Bean-style setters store the value as given, with no validation or range check.
     */
    public long getSend_update_id() {
        return send_update_id;
    }

    public void setSend_update_id(long send_update_id) {
        this.send_update_id = send_update_id;
    }

    public long getExecId() {
        return execId;
    }

    public void setExecId(long execId) {
        this.execId = execId;
    }

    public long getClOrderId() {
        return clOrderId;
    }

    public void setClOrderId(long clOrderId) {
        this.clOrderId = clOrderId;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public long getSymbolId() {
        return symbolId;
    }

    public void setSymbolId(long symbolId) {
        this.symbolId = symbolId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public void setVenueId(long venueId){
        this.venueId = venueId;
    }

    public long getVenueId() {
        return venueId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getExecutionType() {
        return executionType;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /**
     * instance is left out of equals, hashCode and toString.
     */
    @Override
    public String getInstance() {
        return instance;
    }

    @Override
    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getExchExecId() {
        return exchExecId;
    }

    public void setExchExecId(String exchExecId) {
        this.exchExecId = exchExecId;
    }

    /**
     * After the identity and null checks it requires the exact same class, then compares every
     * field except instance. Strings are compared null-safely, and doubles are compared by bit
     * pattern, so NaN equals NaN while 0.0 and -0.0 differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null || obj.getClass() != this.getClass()) return false;
        var that = (ExecutionMessage) obj;
        return this.send_update_id == that.send_update_id &&
                this.execId == that.execId &&
                this.clOrderId == that.clOrderId &&
                Objects.equals(this.exchExecId, that.exchExecId) &&
                this.bookId == that.bookId &&
                this.symbolId == that.symbolId &&
                this.timestamp == that.timestamp &&
                this.sourceId == that.sourceId &&
                this.venueId == that.venueId &&
                Objects.equals(this.direction, that.direction) &&
                Objects.equals(this.executionType, that.executionType) &&
                Double.doubleToLongBits(this.price) == Double.doubleToLongBits(that.price) &&
                Double.doubleToLongBits(this.quantity) == Double.doubleToLongBits(that.quantity);
    }

    /**
     * Hashes exactly the fields that equals compares, which keeps the two consistent. The boxed
     * Double hashes also come from the bit pattern, matching the equality rule for price and
     * quantity.
     */
    @Override
    public int hashCode() {
        return Objects.hash(send_update_id, execId, clOrderId, exchExecId, bookId, symbolId, sourceId, venueId, timestamp, direction, executionType, price, quantity);
    }

    /**
     * Prints every field except instance. exchExecId is wrapped in quotes, but direction and
     * executionType are not.
     */
    @Override
    public String toString() {
        return "ExecutionMessage[" +
                "send_update_id=" + send_update_id + ", " +
                "execId=" + execId + ", " +
                "clOrderId=" + clOrderId + ", " +
                "exchExecId='" + exchExecId + "', " +
                "bookId=" + bookId + ", " +
                "symbolId=" + symbolId + ", " +
                "sourceId=" + sourceId + ", " +
                "venueId=" + venueId + ", " +
                "timestamp=" + timestamp + ", " +
                "direction=" + direction + ", " +
                "executionType=" + executionType + ", " +
                "price=" + price + ", " +
                "quantity=" + quantity + ']';
    }
}

/*
 * Mutable snapshot of one symbol's order book, which Jackson can fill through setters while
 * ignoring unknown properties. Bids and asks are Level arrays whose first element is taken as the
 * best price. The best-price helpers fall back to Level.NO_PRICE when a side is empty. getId
 * returns symbolId. equals and hashCode include instance and compare the level arrays by content.
 */
package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

@JsonIgnoreProperties(ignoreUnknown=true)
public final class MarketDataBook implements IIdentifiable,InstanceId
{
    private long symbolId;
    private Level[] bids;
    private Level[] asks;
    private String status;
    private String instance;
    private long sendingTime;
    private long timestamp;

    /**
     * bids must be non-null. An empty array yields NO_PRICE, whose price and quantity are both
     * "NaN".
     */
    public Level bestBid()
    {
        return bids.length > 0 ? bids[0] : Level.NO_PRICE;
    }

    public Level bestAsk()
    {
        return asks.length > 0 ? asks[0] : Level.NO_PRICE;
    }

    /**
     * These four helpers return the strings unparsed, and return "NaN" when that side of the book
     * is empty.
     */
    public String bestBidPrice(){
        return bestBid().price();
    }

    public String bestAskPrice(){
        return bestAsk().price();
    }

    public String bestBidQuantity(){
        return bestBid().quantity();
    }

    public String bestAskQuantity(){
        return bestAsk().quantity();
    }

    /**
     * Treats sendingTime as nanoseconds and truncates the remainder. For example, 1_500_999_999 ns
     * becomes 1500 ms.
     */
    public long getSendingTimeAsMillis()
    {
        return TimeUnit.NANOSECONDS.toMillis(getSendingTime());
    }

    /**
     * The id is symbolId alone, so books for the same symbol from different instances share an id.
     */
    @Override
    public long getId()
    {
        return symbolId;
    }

    public long getSymbolId()
    {
        return this.symbolId;
    }

    /**
     * Returns the stored array itself, so any change the caller makes to it alters this book.
     */
    public Level[] getBids()
    {
        return this.bids;
    }

    public Level[] getAsks()
    {
        return this.asks;
    }

    public String getStatus()
    {
        return this.status;
    }

    @Override
    public String getInstance()
    {
        return this.instance;
    }

    public long getSendingTime()
    {
        return this.sendingTime;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public void setSymbolId(long symbolId)
    {
        this.symbolId = symbolId;
    }

    /**
     * Stores the given array reference without copying it.
     */
    public void setBids(Level[] bids)
    {
        this.bids = bids;
    }

    public void setAsks(Level[] asks)
    {
        this.asks = asks;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    @Override
    public void setInstance(String instance)
    {
        this.instance = instance;
    }

    public void setSendingTime(long sendingTime)
    {
        this.sendingTime = sendingTime;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Uses instanceof instead of a class comparison. Level arrays are compared element by element
     * through Level.equals, and two null arrays count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MarketDataBook)) return false;
        final MarketDataBook other = (MarketDataBook) o;

        if (this.getSymbolId() != other.getSymbolId()) return false;
        if (this.getSendingTime() != other.getSendingTime()) return false;
        if (this.getTimestamp() != other.getTimestamp()) return false;
        if (!Arrays.deepEquals(this.getBids(), other.getBids())) return false;
        if (!Arrays.deepEquals(this.getAsks(), other.getAsks())) return false;
        if (!Objects.equals(this.getStatus(), other.getStatus())) return false;
        if (!Objects.equals(this.getInstance(), other.getInstance())) return false;

        return true;
    }

    /**
     * Hashes the same seven fields that equals compares, starting from 1 and multiplying by 59 at
     * each step. A null status or instance contributes 43, and a null array contributes 0.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + Long.hashCode(this.getSymbolId());
        result = result * PRIME + Long.hashCode(this.getSendingTime());
        result = result * PRIME + Long.hashCode(this.getTimestamp());
        result = result * PRIME + Arrays.deepHashCode(this.getBids());
        result = result * PRIME + Arrays.deepHashCode(this.getAsks());
        final String status = this.getStatus();
        result = result * PRIME + (status == null ? 43 : status.hashCode());
        final String instance = this.getInstance();
        result = result * PRIME + (instance == null ? 43 : instance.hashCode());
        return result;
    }

    /**
     * deepToString prints each Level through the record's own toString.
     */
    @Override
    public String toString() {
        return "MarketDataBook(symbolId=" + this.getSymbolId() + ", bids=" + Arrays.deepToString(this.getBids()) + ", asks=" + Arrays.deepToString(this.getAsks()) + ", status=" + this.getStatus() + ", instance=" + this.getInstance() + ", sendingTime=" + this.getSendingTime() + ", timestamp=" + this.getTimestamp() + ")";
    }
}

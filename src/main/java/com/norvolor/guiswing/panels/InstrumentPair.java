/*
 * Identifies a market instrument by feed name and symbol id and keeps rolling buffers of best bid,
 * best ask and sending time taken from MarketDataBook updates. filter picks the books that belong
 * to this instrument, and updatePriceBuffer appends their prices while capping the buffers at 250
 * entries. Equality and hashing use only the feed name and symbol id, so names and buffer contents
 * never affect identity.
 */
package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.events.MarketDataBook;

import java.util.ArrayList;
import java.util.List;

public record InstrumentPair(
    String feedName,
    String exchangeName,
    long symbolId,
    String symbolName,
    List<Double> bids, 
    List<Double> asks, 
    List<Double> time) 
{
  /**
   * Feed name comes from the book's instance, and exchange and symbol names are left empty.
   */
  public InstrumentPair(MarketDataBook marketDataBook)
  {
    this(marketDataBook.getInstance(), "", marketDataBook.getSymbolId(), "");
  }

  public InstrumentPair(String feedName, String exchangeName, long symbolId, String symbolName)
  {
    this(feedName, exchangeName, symbolId, symbolName, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
  }

  @Override
  public String toString()
  {
    // Shows the symbol name alone when feed and exchange match; otherwise symbol "ABC" on exchange
    // "EX" shows as "ABC (EX)".
    if(feedName.equals(exchangeName))
    {
      return symbolName;
    }
    
    return symbolName+" ("+exchangeName+")";
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    InstrumentPair that = (InstrumentPair) o;
    if (symbolId != that.symbolId)
    {
      return false;
    }
    return feedName.equals(that.feedName);
  }

  @Override
  public int hashCode()
  {
    int result = Long.hashCode(symbolId);
    result = 31 * result + feedName.hashCode();
    return result;
  }

  /**
   * Joins feed, id and name with colons, for example "feed1:42:ABC".
   */
  public String subscription()
  {
    return feedName + ":" + symbolId + ":" + symbolName;
  }

  public boolean filter(MarketDataBook marketDataBook)
  {
    return marketDataBook.getInstance().equals(feedName) && marketDataBook.getSymbolId() == symbolId;
  }

  /**
   * The three lists grow together and stay the same length. The 251st update makes the size 251,
   * so the oldest entry of each list is dropped, leaving 250.
   */
  public void updatePriceBuffer(MarketDataBook marketDataBook)
  {
    bids().add(Double.parseDouble(marketDataBook.bestBidPrice()));
    asks().add(Double.parseDouble(marketDataBook.bestAskPrice()));
    time().add((double) marketDataBook.getSendingTimeAsMillis());
    if (asks().size() > 250)
    {
      asks().remove(0);
      bids().remove(0);
      time().remove(0);
    }
  }

  public void clear()
  {
    asks().clear();
    bids().clear();
    time.clear();
  }
}

/*
 * Declares the data cache that tool panels reach through ToolPanelServices.getDataCache. Getters
 * return table models for reference data (accounts, books, venues, symbols and similar), trading
 * data (orders, executions, positions, market data) and monitoring (service status, alerts, logs,
 * logged-in users, properties, traffic). Further methods subscribe and unsubscribe either by event
 * and instance or by model.
 */
package com.norvolor.guiswing.service;

import com.norvolor.guiswing.cache.MessageTrafficLogTableModel;
import com.norvolor.guiswing.cache.ServiceNames;
import com.norvolor.guiswing.cache.StreamingDataTableModel;
import com.norvolor.guiswing.cache.StreamingIdentifiableTableModel;
import com.norvolor.guiswing.cache.StreamingMarketDataBookTableModel;
import com.norvolor.guiswing.cache.StreamingParameterTableModel;
import com.norvolor.guiswing.cache.StreamingRefDataTableModel;
import com.norvolor.guiswing.cache.StreamingRefInstrumentTableModel;
import com.norvolor.guiswing.events.AlertMessage;
import com.norvolor.guiswing.events.ExecutionMessage;
import com.norvolor.guiswing.events.LogMessage;
import com.norvolor.guiswing.events.MutableAccount;
import com.norvolor.guiswing.events.MutableBook;
import com.norvolor.guiswing.events.MutableClient;
import com.norvolor.guiswing.events.MutableClientSymbol;
import com.norvolor.guiswing.events.MutableEndClient;
import com.norvolor.guiswing.events.MutableExchange;
import com.norvolor.guiswing.events.MutableSchedule;
import com.norvolor.guiswing.events.MutableSymbol;
import com.norvolor.guiswing.events.MutableUser;
import com.norvolor.guiswing.events.MutableVenue;
import com.norvolor.guiswing.events.OrderMessage;
import com.norvolor.guiswing.events.PositionMessage;
import com.norvolor.guiswing.events.PropertyMessage;
import com.norvolor.guiswing.events.ServiceStatus;
import com.norvolor.guiswing.events.SessionState;

import java.util.Map;

public interface StreamingCache
{
  public StreamingIdentifiableTableModel< ExecutionMessage > newExecutionsTableModel();

  StreamingRefDataTableModel< MutableAccount > getRefDataAccountModel();

  StreamingRefDataTableModel< MutableBook > getRefDataBookModel();

  StreamingRefDataTableModel< MutableVenue > getRefDataVenueModel();

  StreamingRefDataTableModel<MutableEndClient> getRefDataEndClientModel();

  StreamingRefDataTableModel< MutableExchange > getRefDataExchangeModel();

  StreamingRefDataTableModel< MutableClient > getRefDataClientModel();

  /**
   * Instrument and market data use dedicated model classes rather than the generic ref-data or
   * identifiable models.
   */
  StreamingRefInstrumentTableModel getRefDataInstrumentModel();

  StreamingRefDataTableModel< MutableUser > getRefDataUserModel();

  StreamingIdentifiableTableModel< ExecutionMessage > getExecutionDataModel();

  StreamingMarketDataBookTableModel getMarketDataModel();

  StreamingIdentifiableTableModel< OrderMessage > getOrderDataModel();

  StreamingIdentifiableTableModel< PositionMessage > getPositionDataModel();

  StreamingIdentifiableTableModel< ServiceStatus > getMonitorServiceStatusModel();

  StreamingRefDataTableModel< MutableSymbol > getRefDataSymbolModel();

  /**
   * Looks up a parameter model by table name; getParameterShardMap exposes models of the same type
   * as a map keyed by String.
   */
  StreamingParameterTableModel getParameterModelForTable( String table );

  Map< String, StreamingParameterTableModel > getParameterShardMap();

  StreamingIdentifiableTableModel< AlertMessage > getMonitorAlertModel();

  /**
   * Log messages use StreamingDataTableModel, whereas alerts, logged-in users, properties and
   * service status use StreamingIdentifiableTableModel.
   */
  StreamingDataTableModel<LogMessage> getMonitorLogModel();

  StreamingIdentifiableTableModel< SessionState > getMonitorLoggedInUserModel();

  StreamingIdentifiableTableModel< PropertyMessage > getMonitorPropertyModel();

  MessageTrafficLogTableModel getMonitorTrafficModel();

  StreamingRefDataTableModel< MutableSchedule > getScheduleModel();

  StreamingRefDataTableModel< MutableClientSymbol > getRefDataClientSymbolModel();

  /**
   * Parameter tables are unsubscribed by table name alone, separately from the event and instance
   * form of unSubscribe.
   */
  public void unsubscribeToParameterTable( final String tableName );

  /**
   * Returns ServiceNames, the type that RestLookupHelper.lookupServiceNames builds from the feed,
   * venue, parameter table and venue mapping lookups.
   */
  public ServiceNames getServiceNames();

  /**
   * Subscribes by event name and instance; unSubscribe takes the same pair to undo it.
   */
  public void subscribe( final String event, final String instance );

  /**
   * An overload that takes a model instead of an event and instance pair; no model-based
   * unSubscribe is declared.
   */
  public void subscribe( final StreamingIdentifiableTableModel< ? > streamingIdentifiableTableModel );

  public void unSubscribe( String event, String instance );
}

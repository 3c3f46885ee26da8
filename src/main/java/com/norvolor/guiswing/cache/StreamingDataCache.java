/*
 * Builds the client's streaming table models for reference data, trading, market data and
 * monitoring, giving each model its columns as functions over its message type, and registers them
 * with one shared MessageDispatcher that receives incoming messages, connection settings, status
 * changes and logout events. Columns that hold ids are turned into names by looking the id up in
 * the reference data models when the cell is read, with a labelled id as the fallback. The class
 * also tracks websocket subscriptions, keeping event/instance pairs and model request strings in
 * ordered sets so repeats are dropped, and sends the request strings through a string consumer.
 * login must run before subscribe(), because it sets the ServiceNames whose order venues drive the
 * per-venue order and execution subscriptions, and logout broadcasts LoggedOut and then clears
 * both tracked sets.
 */
package com.norvolor.guiswing.cache;

import com.norvolor.guiswing.components.DoubleCellRenderer;
import com.norvolor.guiswing.events.AlertMessage;
import com.norvolor.guiswing.events.ExecutionMessage;
import com.norvolor.guiswing.events.LogMessage;
import com.norvolor.guiswing.events.LoggedOut;
import com.norvolor.guiswing.events.MarketDataBook;
import com.norvolor.guiswing.events.MutableAccount;
import com.norvolor.guiswing.events.MutableBook;
import com.norvolor.guiswing.events.MutableClient;
import com.norvolor.guiswing.events.MutableClientSymbol;
import com.norvolor.guiswing.events.MutableEndClient;
import com.norvolor.guiswing.events.MutableExchange;
import com.norvolor.guiswing.events.MutableInstrument;
import com.norvolor.guiswing.events.MutableSchedule;
import com.norvolor.guiswing.events.MutableSymbol;
import com.norvolor.guiswing.events.MutableUser;
import com.norvolor.guiswing.events.MutableUserRole;
import com.norvolor.guiswing.events.MutableVenue;
import com.norvolor.guiswing.events.OrderMessage;
import com.norvolor.guiswing.events.PositionMessage;
import com.norvolor.guiswing.events.PropertyMessage;
import com.norvolor.guiswing.events.ServerTraffic;
import com.norvolor.guiswing.events.ServiceStatus;
import com.norvolor.guiswing.events.SessionState;
import com.norvolor.guiswing.net.ConnectionStatus;
import com.norvolor.guiswing.net.Request;
import com.norvolor.guiswing.service.MessageProcessor;
import com.norvolor.guiswing.service.SnapshotPagingProcessor;
import com.norvolor.guiswing.service.StreamingCache;
import com.norvolor.guiswing.service.dispatch.MessageDispatcher;
import com.norvolor.guiswing.service.preferences.ConnectionConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements the StreamingCache contract by owning the models and the subscription bookkeeping,
 * and hands every message-level decision to the processors registered with the dispatcher.
 */
public class StreamingDataCache implements StreamingCache {

    private static final Logger LOGGER = LogManager.getLogger(StreamingDataCache.class);
    /**
     * Event/instance pairs subscribed through subscribe(event, instance); record equality on both
     * components lets contains() spot a repeat pair before it is published a second time.
     */
    private final Set<Subscription> subscriptions = new LinkedHashSet<>();
    /**
     * Request strings that models have subscribed with; the LinkedHashSet keeps insertion order,
     * so subscribe() replays them in the order they were first added.
     */
    private final Set<String> subscriptionStrings = new LinkedHashSet<>();
    /**
     * Receives each outgoing subscribe and unsubscribe request string; subscribe() also calls it
     * from a background thread.
     */
    private final Consumer<String> websocketPublisher;
    /**
     * Built during field initialisation with this cache passed in, before the constructor body
     * runs, so it exists when registerListeners adds it to the dispatcher.
     */
    private final ParameterModelManager parameterModelManager = new ParameterModelManager(this);

    private final StreamingRefDataTableModel<MutableAccount> accountModel;
    private final StreamingRefDataTableModel<MutableBook> bookModel;
    private final StreamingRefDataTableModel<MutableClient> clientModel;
    private final StreamingRefDataTableModel<MutableEndClient> endClientModel;
    private final StreamingRefDataTableModel<MutableExchange> exchangeModel;
    private final StreamingIdentifiableTableModel<ExecutionMessage> executionDataModel;
    private final StreamingRefInstrumentTableModel instrumentModel;
    private final StreamingMarketDataBookTableModel marketDataModel;
    private final StreamingIdentifiableTableModel<OrderMessage> orderDataModel;
    private final StreamingIdentifiableTableModel<PositionMessage> positionDataModel;
    private final StreamingIdentifiableTableModel<AlertMessage> monitorAlertModel;
    private final StreamingDataTableModel<LogMessage> monitorLogModel;
    private final StreamingIdentifiableTableModel<SessionState> monitorLoggedInUserModel;
    private final StreamingIdentifiableTableModel<PropertyMessage> monitorPropertyModel;
    private final StreamingIdentifiableTableModel<ServiceStatus> monitorServiceStatusModel;
    private final MessageTrafficLogTableModel monitorTrafficModel;
    private final StreamingRefDataTableModel<MutableSchedule> scheduleModel;
    private final StreamingRefDataTableModel<MutableSymbol> symbolModel;
    private final StreamingRefDataTableModel<MutableUser> userModel;
    private final StreamingRefDataTableModel<MutableVenue> venueModel;
    private final StreamingRefDataTableModel<MutableClientSymbol> clientSymbolModel;
    private final SnapshotPagingProcessor snapshotPagingProcessor;
    /**
     * Stays null until login sets it; subscribe() and the paging processor's supplier both
     * dereference it, so neither may run before login.
     */
    private ServiceNames serviceNames;
    private final MessageDispatcher messageDispatcher;


    /**
     * The constructor builds each model with its columns, then the executions model and the
     * snapshot paging processor, and registers them all with the dispatcher last, so no message
     * reaches a processor that is not yet built.
     */
    public StreamingDataCache(final MessageDispatcher messageDispatcher, final Consumer<String> proxy) {
        this.messageDispatcher = messageDispatcher;
        websocketPublisher = proxy;


        // Each mapColumn pairs a header with a function of the row item. The lambdas that call the
        // name helpers run whenever a cell is read, so a row whose user has not arrived yet shows
        // a label such as userId:12 until the user model holds that id.
        accountModel = new StreamingRefDataTableModel<MutableAccount>("/api/refdata/account",
                Request.Event.ACCOUNT)
                .mapColumn("account name", MutableAccount::getName)
                .mapColumn("value", MutableAccount::getValue)
                .mapColumn(ColumnDictionary.timestamp, MutableAccount::getTimestamp)
                .mapColumn(ColumnDictionary.user.alias(), o -> userName(o.getLastModifiedUserId()));
        bookModel = new StreamingRefDataTableModel<MutableBook>("/api/refdata/book", Request.Event.BOOK)
                .mapColumn("book name", MutableBook::getName)
                .mapColumn(ColumnDictionary.timestamp, MutableBook::getTimestamp)
                .mapColumn(ColumnDictionary.user.alias(), o -> userName(o.getLastModifiedUserId()));
        clientModel = new StreamingRefDataTableModel<MutableClient>("/api/refdata/client", Request.Event.CLIENT)
                .mapColumn("name", MutableClient::getName)
                .mapColumn(ColumnDictionary.timestamp, MutableClient::getTimestamp)
                .mapColumn(ColumnDictionary.user.alias(), o -> userName(o.getLastModifiedUserId()));
        // Shows the owning client's resolved name next to the raw clientId, so a row stays
        // traceable even while the name is still the clientId:N fallback.
        endClientModel = new StreamingRefDataTableModel<MutableEndClient>("/api/refdata/endclient",
                Request.Event.END_CLIENT)
                .mapColumn(ColumnDictionary.name, MutableEndClient::getName)
                .mapColumn(ColumnDictionary.client_tag, MutableEndClient::getClientTag)
                .mapColumn(ColumnDictionary.category, MutableEndClient::getCategory)
                .mapColumn(ColumnDictionary.clientName, c -> clientName(c.getClientId()))
                .mapColumn(ColumnDictionary.clientId, MutableEndClient::getClientId)
                .mapColumn(ColumnDictionary.timestamp, MutableEndClient::getTimestamp)
                .mapColumn(ColumnDictionary.user.alias(), o -> userName(o.getLastModifiedUserId()));
        exchangeModel = new StreamingRefDataTableModel<MutableExchange>("/api/refdata/exchange",
                Request.Event.EXCHANGE)
                .mapColumn("exchange name", MutableExchange::getName)
                .mapColumn(ColumnDictionary.timestamp, MutableExchange::getTimestamp)
                .mapColumn(ColumnDictionary.user.alias(), o -> userName(o.getLastModifiedUserId()));
        instrumentModel = (StreamingRefInstrumentTableModel)
                new StreamingRefInstrumentTableModel("/api/refdata/instrument",
                        Request.Event.INSTRUMENT)
                        .mapColumn(ColumnDictionary.name, MutableInstrument::getName)
                        .mapColumn(ColumnDictionary.instrumentType,
                                MutableInstrument::getInstrumentType)
                        .mapColumn(ColumnDictionary.lotSize, MutableInstrument::getLotSize)
                        .mapColumn(ColumnDictionary.timestamp, MutableInstrument::getTimestamp)
                        .mapColumn(ColumnDictionary.user.alias(),
                                o -> userName(o.getLastModifiedUserId()));
        // Both the exchange id and the contra instrument id appear raw and again as names resolved
        // through the exchange and instrument models.
        symbolModel = new StreamingRefDataTableModel<MutableSymbol>("/api/refdata/symbol", Request.Event.SYMBOL)
                .mapColumn("name", MutableSymbol::getName)
                .mapColumn("exchange symbol", MutableSymbol::getExchangeSymbol)
                .mapColumn(ColumnDictionary.exchangeId, MutableSymbol::getExchangeId)
                .mapColumn(ColumnDictionary.exchange, o -> exchangeName(o.getExchangeId()))
                .mapColumn(ColumnDictionary.contraId, MutableSymbol::getContraId)
                .mapColumn(ColumnDictionary.contraName, s -> instrumentName(s.getContraId()))
                .mapColumn(ColumnDictionary.expiry, MutableSymbol::getExpiry)
                .mapColumn("settlDate", MutableSymbol::getSettlementDate)
                .mapColumn("priceTickSize", MutableSymbol::getPriceTickSize)
                .mapColumn("qtyStepSize", MutableSymbol::getQtyStepSize)
                .mapColumn("qtyMinSize", MutableSymbol::getQtyMinSize)
                .mapColumn("qtyMaxSize", MutableSymbol::getQtyMaxSize)
                .mapColumn("legs", s -> Arrays.stream(s.getLegs())
                        .map(l -> instrumentName(l.getInstrumentId()) + ':' + l.getMultiplier())
                        .collect(Collectors.joining(",")))
                .mapColumn(ColumnDictionary.timestamp, MutableSymbol::getTimestamp)
                .mapColumn(ColumnDictionary.user.alias(), o -> userName(o.getLastModifiedUserId()));
        userModel = new StreamingRefDataTableModel<MutableUser>("/api/refdata/user", Request.Event.USER)
                .mapColumn("username", MutableUser::getName)
                .mapColumn("api key", MutableUser::getApiKey)
                .mapColumn("secret key", MutableUser::getSecretKey)
                .mapColumn("roles",
                        s -> Arrays.stream(s.getRoles())
                                .map(MutableUserRole::getName)
                                .collect(Collectors.joining(", ")))
                .mapColumn(ColumnDictionary.timestamp, MutableUser::getTimestamp)
                .mapColumn(ColumnDictionary.user.alias(), o -> userName(o.getLastModifiedUserId()));
        venueModel = new StreamingRefDataTableModel<MutableVenue>("/api/refdata/venue", Request.Event.VENUE)
                .mapColumn("name", MutableVenue::getName)
                .mapColumn("exchanges",
                        s -> Arrays.stream(s.getExchanges())
                                .mapToObj(this::exchangeName)
                                .collect(Collectors.joining(",")))
                .mapColumn(ColumnDictionary.timestamp, MutableVenue::getTimestamp)
                .mapColumn(ColumnDictionary.user.alias(), o -> userName(o.getLastModifiedUserId()));
        // The four override columns use a renderer with five optional decimals that prints the
        // text <default> for NaN values instead of a number.
        clientSymbolModel = (StreamingRefDataTableModel) new StreamingRefDataTableModel<MutableClientSymbol>("/api" +
                "/refdata/clientsymbol", Request.Event.CLIENT_SYMBOL)
                .mapColumn(ColumnDictionary.clientName, c -> clientName(c.getClientId()))
                .mapColumn(ColumnDictionary.name, s -> symbolName(s.getSymbolId()))
                .mapColumn("sales spread", MutableClientSymbol::getSalesSpread)
                .mapColumn("sales spread bps", MutableClientSymbol::getSalesSpreadBps)
                .mapColumn("price tick size override",
                        MutableClientSymbol::getPriceTickSizeOverride,
                        new DoubleCellRenderer("#.#####").setNanString("<default>"))
                .mapColumn("qty step size override",
                        MutableClientSymbol::getQtyStepSizeOverride,
                        new DoubleCellRenderer("#.#####").setNanString("<default>"))
                .mapColumn("qty min size override",
                        MutableClientSymbol::getQtyMinSizeOverride,
                        new DoubleCellRenderer("#.#####").setNanString("<default>"))
                .mapColumn("qty max size override",
                        MutableClientSymbol::getQtyMaxSizeOverride,
                        new DoubleCellRenderer("#.#####").setNanString("<default>"))
                .mapColumn(ColumnDictionary.timestamp, MutableClientSymbol::getTimestamp)
                .mapColumn(ColumnDictionary.user.alias(), o -> userName(o.getLastModifiedUserId()));

        // An anonymous subclass adjusts how an incoming alert replaces the row it matches before
        // the normal update runs.
        monitorAlertModel = new StreamingIdentifiableTableModel<AlertMessage>("/api/monitor/alert", Request.Event.ALERT) {
            @Override
            protected void updateItem(AlertMessage existingItem) {
                // referenceDataEvent is an inherited field that holds the event being applied; its
                // item is changed in place before the base update sees it.
                final AlertMessage newItem = referenceDataEvent.getItem();
                // a cleared alert keeps the text it was raised with
                if (! newItem.isRaised()) {
                    newItem.setText(existingItem.getText());
                }
                // The base update runs after the text copy, so the stored row takes the kept
                // raise-time text instead of whatever the clearing message carried.
                super.updateItem(existingItem);
            }
        }.setSupportDelete(false).setLazySubscribe(true)
                .mapColumn(ColumnDictionary.timestamp, AlertMessage::getTimestamp)
                .mapColumn(ColumnDictionary.raised, AlertMessage::isRaised)
                .mapColumn("message", AlertMessage::getText)
                .mapColumn("name", p -> p.getIdentity().topicName())
                .mapColumn(ColumnDictionary.service, p -> serviceShortName(p.getIdentity().service()))
                .mapColumn(ColumnDictionary.instance, p -> p.getIdentity().instance())
                .mapColumn(ColumnDictionary.scope, p -> p.getIdentity().scope());
        // Log rows are accessed through record-style accessors, unlike the getter-style alert and
        // status messages.
        monitorLogModel = new MonitorLogTableModel(
                "/api/monitor/log",
                Request.Event.LOG)
                .mapColumn(ColumnDictionary.timestamp, LogMessage::timestamp)
                .mapColumn(ColumnDictionary.level, LogMessage::severity)
                .mapColumn(ColumnDictionary.message, LogMessage::text)
                .mapColumn(ColumnDictionary.service, p -> serviceShortName(p.identity().service()))
                .mapColumn(ColumnDictionary.instance, p -> p.identity().instance())
                .mapColumn(ColumnDictionary.scope, p -> p.identity().scope());
        // Built from the event and a boolean flag with no REST path, unlike the refdata and
        // monitor models above it.
        monitorLoggedInUserModel = new StreamingIdentifiableTableModel<SessionState>(
                Request.Event.LOGGED_ON_USER, true)
                .setSupportDelete(false)
                .mapColumn(ColumnDictionary.name, SessionState::getUser)
                .mapColumn(ColumnDictionary.sessionId, SessionState::getSessionId)
                .mapColumn(ColumnDictionary.env, SessionState::getEnv)
                .mapColumn(ColumnDictionary.userId, SessionState::getUserId)
                .mapColumn(ColumnDictionary.timestamp, SessionState::getCreationTimestamp);
        monitorPropertyModel = new StreamingIdentifiableTableModel<PropertyMessage>(
                "/api/monitor/property", Request.Event.PROPERTY).setSupportDelete(false).setLazySubscribe(true)
                .mapColumn(ColumnDictionary.timestamp, PropertyMessage::timestamp)
                .mapColumn(ColumnDictionary.name, PropertyMessage::topicName)
                .mapColumn(ColumnDictionary.value, PropertyMessage::value)
                .mapColumn(ColumnDictionary.service, p -> serviceShortName(p.identity().service()))
                .mapColumn(ColumnDictionary.instance, p -> p.identity().instance())
                .mapColumn(ColumnDictionary.scope, p -> p.identity().scope());
        // The owner columns read engine, purpose and host from the status message's owner, while
        // service, instance and scope come from its identity.
        monitorServiceStatusModel = new StreamingIdentifiableTableModel<ServiceStatus>(
                Request.Event.SERVICE_STATUS, true)
                .setSupportDelete(false).setLazySubscribe(true)
                .mapColumn(ColumnDictionary.status, ServiceStatus::getStatus)
                .mapColumn(ColumnDictionary.service, p -> serviceShortName(p.getIdentity().service()))
                .mapColumn(ColumnDictionary.instance, p -> p.getIdentity().instance())
                .mapColumn(ColumnDictionary.scope, p -> p.getIdentity().scope())
                .mapColumn(ColumnDictionary.engine, p -> p.getOwner().engine())
                .mapColumn(ColumnDictionary.purpose, p -> p.getOwner().purpose())
                .mapColumn(ColumnDictionary.host, p -> p.getOwner().host());
        // Columns map straight onto ServerTraffic accessors with no id resolution, so no lookups
        // run for this model.
        monitorTrafficModel = (MessageTrafficLogTableModel)
                new MessageTrafficLogTableModel()
                        .mapColumn(ColumnDictionary.sequence, ServerTraffic::sequence)
                        .mapColumn(ColumnDictionary.timestamp, ServerTraffic::timestamp)
                        .mapColumn("message type", ServerTraffic::messageType)
                        .mapColumn("rest message", ServerTraffic::restMessage)
                        .mapColumn("rest endpoint", ServerTraffic::restEndpoint)
                        .mapColumn("rest method", ServerTraffic::restMethod)
                        .mapColumn(ColumnDictionary.streamedMessage, ServerTraffic::streamedMessage);
        // The schedule model has no timestamp or last-modified user columns, unlike the other
        // refdata models.
        scheduleModel = new StreamingRefDataTableModel<MutableSchedule>(
                "/api/refdata/scheduler", Request.Event.SCHEDULE)
                .mapColumn("name", MutableSchedule::getName)
                .mapColumn("hour", MutableSchedule::getHour)
                .mapColumn("minute", MutableSchedule::getMinute)
                .mapColumn("second", MutableSchedule::getSecond)
                .mapColumn("days of week", MutableSchedule::getDaysOfWeek)
                .mapColumn("command", MutableSchedule::getCommand)
                .mapColumn("timezone", MutableSchedule::getTimezone)
                .mapColumn("active", MutableSchedule::getActive);
        // Price and quantity columns render NaN as three dashes, so a side with no value shows ---
        // instead of a number.
        marketDataModel = (StreamingMarketDataBookTableModel) (new StreamingMarketDataBookTableModel(
                Request.Event.FULL_BOOK))
                .mapColumn(ColumnDictionary.name, s -> symbolName(s.getSymbolId()))
                .mapColumn(ColumnDictionary.venue, MarketDataBook::getInstance)
                .mapColumn(ColumnDictionary.sendingTime, MarketDataBook::getSendingTime)
                .mapColumn(ColumnDictionary.timestamp, MarketDataBook::getTimestamp)
                .mapColumn(ColumnDictionary.status, MarketDataBook::getStatus)
                .mapColumn("bid price", MarketDataBook::bestBidPrice,
                        new DoubleCellRenderer("#.#####").setNanString("---"))
                .mapColumn("bid qty", MarketDataBook::bestBidQuantity,
                        new DoubleCellRenderer("#.#####").setNanString("---"))
                .mapColumn("ask price", MarketDataBook::bestAskPrice,
                        new DoubleCellRenderer("#.#####").setNanString("---"))
                .mapColumn("ask qty", MarketDataBook::bestAskQuantity,
                        new DoubleCellRenderer("#.#####").setNanString("---"))
                .mapColumn("spread",
                        b -> Double.parseDouble(b.bestAskPrice()) - Double.parseDouble(b.bestBidPrice()),
                        new DoubleCellRenderer("#.#####").setNanString("---"))
                .mapColumn("spread bps",
                        b -> spreadBps(Double.parseDouble(b.bestAskPrice()), Double.parseDouble(b.bestBidPrice())),
                        new DoubleCellRenderer("#.####").setNanString("---"));
        // The order model is built with the trading cancel endpoint, where the other models get a
        // refdata or monitor path.
        orderDataModel = new OrderDataModel("/api/trading/cancel", Request.Event.ORDER, false)
                        .mapColumn(ColumnDictionary.creation, OrderMessage::getCreationTimestamp)
                        .mapColumn(ColumnDictionary.timestamp, OrderMessage::getTimestamp)
                        .mapColumn(ColumnDictionary.clOrderId, OrderMessage::getClOrderId)
                        .mapColumn(ColumnDictionary.exchange, o -> exchangeName(o.getExchangeId()))
                        .mapColumn(ColumnDictionary.venue, OrderMessage::getInstance)
                        .mapColumn(ColumnDictionary.symbol, o -> symbolName(o.getSymbolId()))
                        .mapColumn(ColumnDictionary.direction, OrderMessage::getDirection)
                        .mapColumn(ColumnDictionary.price, OrderMessage::getPrice)
                        .mapColumn(ColumnDictionary.quantity, OrderMessage::getQuantity)
                        .mapColumn(ColumnDictionary.exchangeOrderId, OrderMessage::getExchOrderId)
                        .mapColumn(ColumnDictionary.filledQuantity, OrderMessage::getFilledQuantity)
                        .mapColumn(ColumnDictionary.leavesQuantity, OrderMessage::getLeavesQuantity)
                        .mapColumn(ColumnDictionary.cancelledQuantity, OrderMessage::getCancelledQuantity)
                        .mapColumn(ColumnDictionary.minQuantity, OrderMessage::getMinQuantity)
                        .mapColumn(ColumnDictionary.book, p -> bookName(p.getBookId()))
                        .mapColumn(ColumnDictionary.timeType, OrderMessage::getTimeType)
                        .mapColumn(ColumnDictionary.orderType, OrderMessage::getOrdTyp)
                        .mapColumn(ColumnDictionary.accountName, o -> accountName(o.getAccountId()))
                        .mapColumn(ColumnDictionary.text, OrderMessage::getText)
                        .mapColumn(ColumnDictionary.rejectDetail, OrderMessage::getRejectDetail)
                        .mapColumn(ColumnDictionary.orderStatus, OrderMessage::getOrderStatus)
                        .mapColumn(ColumnDictionary.user, o -> userName(o.getUserId()))
                        .mapColumn(ColumnDictionary.userData, OrderMessage::getUserData)
                        .mapColumn(ColumnDictionary.client_tag, OrderMessage::getClientTag)
                        .mapColumn(ColumnDictionary.exch_cl_order_id, OrderMessage::getExchClOrderId)
                        .mapColumn(ColumnDictionary.source_id, OrderMessage::getSourceId)
                        .mapColumn(ColumnDictionary.venue_id, OrderMessage::getVenueId)
                        .mapColumn(ColumnDictionary.leverage, OrderMessage::getLeverage)
                        .mapColumn(ColumnDictionary.postOnly, OrderMessage::isPostOnly)
                        .mapColumn("client", o -> clientName(o.getClientId()));
        // Positions resolve both instrument and book ids to names and keep the version number as
        // its own column.
        positionDataModel = new StreamingIdentifiableTableModel<PositionMessage>(Request.Event.POSITION, true)
                .setSupportDelete(false)
                .mapColumn("instrument", p -> instrumentName(p.instrumentId()))
                .mapColumn("book", p -> bookName(p.bookId()))
                .mapColumn(ColumnDictionary.position, PositionMessage::value)
                .mapColumn("version", PositionMessage::version)
                .mapColumn(ColumnDictionary.timestamp, PositionMessage::timestamp);

        // The cache's own executions model comes from the same factory that other callers can use,
        // so both share one column layout.
        executionDataModel = newExecutionsTableModel();
        // The supplier reads serviceNames each time it is called, not once here, because
        // serviceNames is still null while the constructor runs.
        snapshotPagingProcessor = new SnapshotPagingProcessor(() -> serviceNames.orderVenues(), websocketPublisher);
        // Registration comes last so that every processor it adds is fully built.
        registerListeners();
    }

    /**
     * Returns a new model on each call; only the instance made in the constructor is added to the
     * dispatcher by registerListeners, so other instances get no messages from this class.
     */
    @Override
    public StreamingIdentifiableTableModel<ExecutionMessage> newExecutionsTableModel() {
        return new StreamingExecutionsTableModel(Request.Event.EXECUTION)
                        .setSupportDelete(false)
                        .mapColumn(ColumnDictionary.timestamp, ExecutionMessage::timestamp)
                        .mapColumn(ColumnDictionary.symbol, o -> symbolName(o.symbolId()))
                        .mapColumn(ColumnDictionary.exchange, o -> exchangeNameFromSymbolId(o.symbolId()))
                        .mapColumn(ColumnDictionary.venue, ExecutionMessage::getInstance)
                        .mapColumn(ColumnDictionary.direction, ExecutionMessage::direction)
                        .mapColumn(ColumnDictionary.price, ExecutionMessage::price)
                        .mapColumn(ColumnDictionary.quantity, ExecutionMessage::quantity)
                        .mapColumn(ColumnDictionary.book, p -> bookName(p.bookId()))
                        .mapColumn(ColumnDictionary.executionId, ExecutionMessage::execId)
                        .mapColumn(ColumnDictionary.exchangeExecutionId, ExecutionMessage::exchExecId)
                        .mapColumn(ColumnDictionary.clOrderId, ExecutionMessage::clOrderId)
                        .mapColumn(ColumnDictionary.executionType, ExecutionMessage::executionType)
                        .mapColumn(ColumnDictionary.source_id, ExecutionMessage::sourceId)
                        .mapColumn(ColumnDictionary.venue_id, ExecutionMessage::venueId);
    }

    /**
     * Returns the book's name, or a label such as bookId:42 when the book model has no entry for
     * that id; the miss is logged only at trace level.
     */
    public String bookName(long bookId) {
        String bookName = "bookId:" + bookId;
        // lookup runs twice on a hit, once for the check and once for the read, so a name present
        // at the check is read from the model a second time.
        if (bookModel.lookup(bookId) == null) {
            LOGGER.trace("looking for book name but no corresponding bookId is mapped id:{},", bookId);
        } else {
            bookName = bookModel.lookup(bookId).getName();
        }
        return bookName;
    }

    /**
     * Same lookup-or-label pattern as bookName, against the account model, with accountId:N as the
     * fallback.
     */
    private String accountName(long accountId) {
        String accountName = "accountId:" + accountId;
        if (accountModel.lookup(accountId) == null) {
            LOGGER.trace("looking for account name but no corresponding accountId is mapped id:{},", accountId);
        } else {
            accountName = accountModel.lookup(accountId).getName();
        }
        return accountName;
    }

    /**
     * Same lookup-or-label pattern against the client model; the end client, client symbol and
     * order columns use it.
     */
    private String clientName(long clientId) {
        String clientName = "clientId:" + clientId;
        if (clientModel.lookup(clientId) == null) {
            LOGGER.trace("looking for client name but no corresponding clientId is mapped id:{},", clientId);
        } else {
            clientName = clientModel.lookup(clientId).getName();
        }
        return clientName;
    }

    /**
     * Resolves exchange ids for the symbol, venue and order columns, and for
     * exchangeNameFromSymbolId; unknown ids give exchangeId:N.
     */
    private String exchangeName(long exchangeId) {
        String exchangeName = "exchangeId:" + exchangeId;
        if (exchangeModel.lookup(exchangeId) == null) {
            LOGGER.trace("looking for exchange name but no corresponding exchangeId is mapped id:{},", exchangeId);
        } else {
            exchangeName = exchangeModel.lookup(exchangeId).getName();
        }
        return exchangeName;
    }

    /**
     * The fallback label is only built on a miss, but the result matches the other helpers: the
     * symbol name, or symbolId:N.
     */
    private String symbolName(long symbolId) {
        String symbolName;
        if (symbolModel.lookup(symbolId) == null) {
            symbolName = "symbolId:" + symbolId;
            LOGGER.trace("looking for symbol name but no corresponding symbolId is mapped id:{},", symbolId);
        } else {
            symbolName = symbolModel.lookup(symbolId).getName();
        }
        return symbolName;
    }

    /**
     * Spread in basis points relative to the mid price: 10000 times ask minus bid, divided by half
     * of ask plus bid. For example, an ask of 101 and a bid of 99 give 20000 * 2 / 200 = 200 bps.
     */
    private double spreadBps(double askPrice, double bidPrice) {
        return 20000.0 * (askPrice - bidPrice) / (askPrice + bidPrice);
    }

    /**
     * Keeps the text after the last dot: a.b.Pricing gives Pricing, a name with no dot comes back
     * whole, and since split drops trailing empty strings, a.b. gives b.
     */
    private String serviceShortName(String service) {
        final String[] arr = service.split("\\.");
        return arr[arr.length - 1];
    }

    /**
     * Package-private, unlike the other name helpers, so other classes in this package can resolve
     * user ids the same way.
     */
    String userName(long userId) {
        String userName = "userId:" + userId;
        if (userModel.lookup(userId) == null) {
            LOGGER.trace("looking for user name but no corresponding userId is mapped id:{},", userId);
        } else {
            userName = userModel.lookup(userId).getName();
        }
        return userName;
    }

    /**
     * Resolves instrument ids for the contra, leg and position columns; unknown ids give
     * instrumentId:N.
     */
    private String instrumentName(long instrumentId) {
        String instrumentName = "instrumentId:" + instrumentId;
        if (instrumentModel.lookup(instrumentId) == null) {
            LOGGER.trace("looking for instrument name but no corresponding instrumentId is mapped id:{},", instrumentId);
        } else {
            instrumentName = instrumentModel.lookup(instrumentId).getName();
        }
        return instrumentName;
    }

    /**
     * Two steps: symbol id to the symbol's exchange id, then to the exchange name. A missing
     * symbol gives symbol:N, while a symbol whose exchange is missing gives exchangeId:N from
     * exchangeName.
     */
    private String exchangeNameFromSymbolId(long symbolId) {
        String exchangeName = "symbol:" + symbolId;
        if (symbolModel.lookup(symbolId) == null) {
            LOGGER.trace("looking for symbol name but no corresponding symbolId is mapped id:{},", symbolId);
        } else {
            exchangeName = exchangeName(symbolModel.lookup(symbolId).getExchangeId());
        }
        return exchangeName;
    }

    public void start() {
    }

    /**
     * Adds the refdata models first, then the parameter manager, monitor, market data and trading
     * models, and the snapshot paging processor last; each one is passed to the dispatcher once
     * per call, and the constructor calls it once.
     */
    public void registerListeners() {
        final List<MessageProcessor> processors = List.of(
                accountModel,
                bookModel,
                clientModel,
                endClientModel,
                exchangeModel,
                instrumentModel,
                symbolModel,
                userModel,
                venueModel,
                scheduleModel,
                clientSymbolModel,
                parameterModelManager,
                monitorServiceStatusModel,
                monitorTrafficModel,
                monitorLogModel,
                monitorPropertyModel,
                monitorLoggedInUserModel,
                monitorAlertModel,
                marketDataModel,
                orderDataModel,
                positionDataModel,
                executionDataModel,
                snapshotPagingProcessor);
        processors.forEach(messageDispatcher::add);
    }

    /**
     * Any incoming object is passed to the dispatcher unchanged; the registered processors decide
     * what, if anything, to do with it.
     */
    public void handleMessage(Object input) {
        messageDispatcher.dispatchEvent(input);
    }


    @Override
    public StreamingRefDataTableModel<MutableAccount> getRefDataAccountModel() {
        return accountModel;
    }

    @Override
    public StreamingRefDataTableModel<MutableBook> getRefDataBookModel() {
        return bookModel;
    }

    @Override
    public StreamingRefDataTableModel<MutableVenue> getRefDataVenueModel() {
        return venueModel;
    }

    @Override
    public StreamingRefDataTableModel<MutableClientSymbol> getRefDataClientSymbolModel() {
        return clientSymbolModel;
    }

    @Override
    public StreamingRefDataTableModel<MutableExchange> getRefDataExchangeModel() {
        return exchangeModel;
    }

    @Override
    public StreamingRefDataTableModel<MutableEndClient> getRefDataEndClientModel() {
        return endClientModel;
    }

    @Override
    public StreamingRefDataTableModel<MutableClient> getRefDataClientModel() {
        return clientModel;
    }

    @Override
    public StreamingRefInstrumentTableModel getRefDataInstrumentModel() {
        return instrumentModel;
    }

    @Override
    public StreamingIdentifiableTableModel<ExecutionMessage> getExecutionDataModel() {
        return executionDataModel;
    }

    @Override
    public StreamingMarketDataBookTableModel getMarketDataModel() {
        return marketDataModel;
    }


    @Override
    public StreamingIdentifiableTableModel<OrderMessage> getOrderDataModel() {
        return orderDataModel;
    }

    @Override
    public StreamingIdentifiableTableModel<PositionMessage> getPositionDataModel() {
        return positionDataModel;
    }

    @Override
    public StreamingIdentifiableTableModel<ServiceStatus> getMonitorServiceStatusModel() {
        return monitorServiceStatusModel;
    }

    @Override
    public StreamingRefDataTableModel<MutableSymbol> getRefDataSymbolModel() {
        return symbolModel;
    }

    @Override
    public StreamingRefDataTableModel<MutableUser> getRefDataUserModel() {
        return userModel;
    }

    @Override
    public StreamingParameterTableModel getParameterModelForTable(final String table) {
        return parameterModelManager.subscribeToParameterTable(table);
    }

    @Override
    public Map<String, StreamingParameterTableModel> getParameterShardMap() {
        return parameterModelManager.getShardMap();
    }

    @Override
    public StreamingIdentifiableTableModel<AlertMessage> getMonitorAlertModel() {
        return monitorAlertModel;
    }

    @Override
    public StreamingDataTableModel<LogMessage> getMonitorLogModel() {
        return monitorLogModel;
    }

    @Override
    public StreamingIdentifiableTableModel<SessionState> getMonitorLoggedInUserModel() {
        return monitorLoggedInUserModel;
    }

    @Override
    public StreamingIdentifiableTableModel<PropertyMessage> getMonitorPropertyModel() {
        return monitorPropertyModel;
    }

    @Override
    public MessageTrafficLogTableModel getMonitorTrafficModel() {
        return monitorTrafficModel;
    }

    @Override
    public StreamingRefDataTableModel<MutableSchedule> getScheduleModel() {
        return scheduleModel;
    }

    @Override
    public void unsubscribeToParameterTable(String table) {
        parameterModelManager.unSubscribeToParameterTable(table);
    }

    /**
     * Collects the current subscription request strings into one set, merging duplicates, with no
     * order guaranteed.
     */
    public Collection<String> subscriptionRequests() {
        final HashSet<String> setOfSubscriptionRequests = new HashSet<>();
        // The set's add method is sent through the dispatcher as an event, so any registered
        // processor that reacts to a Consumer can add its own request strings.
        messageDispatcher.dispatchEvent((Consumer<String>) setOfSubscriptionRequests::add);
        // Adds the request strings of the tracked event/instance pairs; a string equal to one a
        // processor already gave appears once.
        subscriptions.stream()
                .map(Subscription::subscribeRequest)
                .forEach(setOfSubscriptionRequests::add);
        return setOfSubscriptionRequests;
    }

    /**
     * LoggedOut is dispatched before the sets are cleared, so the processors react first. Clearing
     * lets the same pair or model request be published again after the next login instead of being
     * dropped as a repeat.
     */
    public void logout() {
        LOGGER.info("logout");
        messageDispatcher.dispatchEvent(new LoggedOut());
        subscriptionStrings.clear();
        subscriptions.clear();
    }


    /**
     * The connection settings are dispatched before subscribing, so processors have them when
     * subscriptionRequests asks them for request strings.
     */
    public void login(final ConnectionConfiguration connection, final ServiceNames serviceNames) {
        // A null argument falls back to a default ServiceNames, so subscribe() and the paging
        // supplier never find serviceNames null after login.
        this.serviceNames = serviceNames == null ? new ServiceNames() : serviceNames;
        messageDispatcher.dispatchEvent(connection);
        subscribe();
    }

    public void updateConnectionStatus(final ConnectionStatus connectionStatus) {
        messageDispatcher.dispatchEvent(connectionStatus);
    }

    /**
     * Builds an order and an execution request for each order venue, collects every other current
     * request, and publishes them all in the background.
     */
    public void subscribe() {
        final Set<String> dynamicSubscriptions = new HashSet<>();
        // For every venue, two requests are made through Subscription, so their text matches what
        // subscribe(event, instance) would send.
        serviceNames.orderVenues()
                .forEach(s -> {
                    dynamicSubscriptions.add(new Subscription("EXECUTION", s).subscribeRequest());
                    dynamicSubscriptions.add(new Subscription("ORDER", s).subscribeRequest());
                });
        final Collection<String> subscriptionRequests = subscriptionRequests();
        // Collected strings that equal a venue request are removed, so each venue's order and
        // execution request is sent once, in the second batch.
        subscriptionRequests.removeAll(dynamicSubscriptions);
        // Publishing runs on a new thread so login does not wait on the websocket. The batches go
        // out in order: collected requests, then venue requests, then model subscription strings,
        // copied here because models subscribing or a logout change the set meanwhile.
        final List<String> modelSubscriptions = new ArrayList<>(subscriptionStrings);
        // A new thread from the default factory runs each subscribe() call; two calls close
        // together give two threads whose output may interleave.
        Executors.defaultThreadFactory().newThread(() -> {
            // Null strings that a processor might have added to the set are skipped, not passed to
            // the publisher.
            subscriptionRequests.stream().filter(Objects::nonNull).forEach(websocketPublisher);
            dynamicSubscriptions.stream().filter(Objects::nonNull).forEach(websocketPublisher);
            modelSubscriptions.stream().filter(Objects::nonNull).forEach(websocketPublisher);
        }).start();
    }

    @Override
    public ServiceNames getServiceNames() {
        return serviceNames;
    }

    /**
     * A repeat event/instance pair is only logged at debug level; a new pair is tracked and its
     * request is published at once on the calling thread.
     */
    @Override
    public void subscribe(final String event, final String instance) {
        final Subscription subscription = new Subscription(event, instance);
        if (! subscriptions.contains(subscription)) {
            subscriptions.add(subscription);
            websocketPublisher.accept(subscription.subscribeRequest());
        } else {
            LOGGER.debug("ignoring duplicate subscription request:{} instance:{}", event, instance);
        }
    }

    /**
     * A null model is ignored. A model whose request string is already tracked is not sent again,
     * so two models with the same request string share one subscription.
     */
    @Override
    public void subscribe(final StreamingIdentifiableTableModel<?> streamingIdentifiableTableModel) {
        if (streamingIdentifiableTableModel == null) {
            return;
        }

        final String subscriptionRequest = streamingIdentifiableTableModel.getSubscriptionRequest();
        if (! subscriptionStrings.contains(subscriptionRequest)) {
            subscriptionStrings.add(subscriptionRequest);
            websocketPublisher.accept(subscriptionRequest);
        } else {
            LOGGER.debug("ignoring duplicate subscription string '{}'", subscriptionRequest);
        }
    }

    /**
     * The empty instance takes the blank-instance branch of Subscription.subscribeRequest.
     */
    public void subscribe(final String event) {
        subscribe(event, "");
    }


    /**
     * Only a tracked pair is removed and sent as an unsubscribe request; an unknown pair is just
     * logged, so nothing is sent for a pair that was never subscribed.
     */
    @Override
    public void unSubscribe(final String event, final String instance) {
        final Subscription subscription = new Subscription(event, instance);
        if (subscriptions.contains(subscription)) {
            subscriptions.remove(subscription);
            websocketPublisher.accept(subscription.unSubscribeRequest());
        } else {
            LOGGER.debug("ignoring duplicate unsubscribe request:{} instance:{}", event, instance);
        }
    }

    /**
     * A record, so two Subscriptions with equal event and instance are equal and hash alike; the
     * subscriptions set depends on this for its repeat checks.
     */
    record Subscription(String event, String instance) {
        String subscribeRequest() {
            // With a null or blank instance, only the EVENT placeholder in the template is
            // replaced and the string starts with a space. Otherwise both EVENT and INSTANCE are
            // replaced.
            if (instance == null || instance.isBlank()) {
                return " { \"command\": \"SUBSCRIBE\", \"event\": \"EVENT\", \"instance\": \"INSTANCE\" }\n".replace("EVENT", event);
            }
            return "{ \"command\": \"SUBSCRIBE\", \"event\": \"EVENT\", \"instance\": \"INSTANCE\" }\n".replace("EVENT", event).replace("INSTANCE", instance);
        }

        /**
         * Fills both placeholders from the record's components and ends with a newline, like the
         * subscribe request.
         */
        String unSubscribeRequest() {
            return " { \"command\": \"UNSUBSCRIBE\", \"event\": \"EVENT\", \"instance\": \"INSTANCE\" }\n".replace("EVENT", event).replace("INSTANCE", instance);
        }
    }

}

/*
 * Decodes JSON text from the server into typed Event objects with Jackson. toEvent(String) first
 * treats any text containing a status key as a RestResult. Otherwise it tries each Request.Event
 * type in enum order, and each type's branch passes the text, a marker substring and a cached
 * TypeReference to a helper that parses only when the marker is present. Order, full book and
 * execution events go through toInstanceEvent, which also copies the event's instance onto its
 * item. The static prefix string is shared by all calls: it is prepended to the next helper's
 * input and then cleared.
 */
package com.norvolor.guiswing.service.dispatch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvolor.guiswing.events.AlertMessage;
import com.norvolor.guiswing.events.Event;
import com.norvolor.guiswing.events.ExecutionMessage;
import com.norvolor.guiswing.events.InstanceId;
import com.norvolor.guiswing.events.LogMessage;
import com.norvolor.guiswing.events.MarketDataBook;
import com.norvolor.guiswing.events.MutableAccount;
import com.norvolor.guiswing.events.MutableBook;
import com.norvolor.guiswing.events.MutableClient;
import com.norvolor.guiswing.events.MutableClientSymbol;
import com.norvolor.guiswing.events.MutableEndClient;
import com.norvolor.guiswing.events.MutableExchange;
import com.norvolor.guiswing.events.MutableInstrument;
import com.norvolor.guiswing.events.MutableParameter;
import com.norvolor.guiswing.events.MutableSchedule;
import com.norvolor.guiswing.events.MutableSymbol;
import com.norvolor.guiswing.events.MutableUser;
import com.norvolor.guiswing.events.MutableVenue;
import com.norvolor.guiswing.events.Operation;
import com.norvolor.guiswing.events.OrderMessage;
import com.norvolor.guiswing.events.OrderRejectMessage;
import com.norvolor.guiswing.events.PositionMessage;
import com.norvolor.guiswing.events.PropertyMessage;
import com.norvolor.guiswing.net.RestResult;
import com.norvolor.guiswing.events.ServiceStatus;
import com.norvolor.guiswing.events.SessionState;
import com.norvolor.guiswing.net.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventMarshaller {

    private static final Logger log = LogManager.getLogger(EventMarshaller.class);

    /**
     * One Jackson mapper shared by every parse in this class; it is public, so other code can read
     * through it as well.
     */
    public static final ObjectMapper mapper = new ObjectMapper();


    /**
     * Each TypeReference is an anonymous subclass, so Jackson sees the full generic type Event<X>
     * and deserializes the item as X. They are built once and reused for every message.
     */
    private static final TypeReference<Event<AlertMessage>> refAlertMessage = new TypeReference<>() {
    };
    private static final TypeReference<Event<ExecutionMessage>> refExecution = new TypeReference<>() {
    };
    private static final TypeReference<Event<MarketDataBook>> refFullBook = new TypeReference<>() {
    };
    private static final TypeReference<Event<LogMessage>> refLogMessage = new TypeReference<>() {};
    private static final TypeReference<Event<OrderMessage>> refOrder = new TypeReference<>() {};
    private static final TypeReference<Event<OrderRejectMessage>> refOrderReject = new TypeReference<>() {};
    private static final TypeReference<Event<PositionMessage>> refPosition = new TypeReference<>() {};
    // Cache Event<T> Types
    private static final TypeReference<Event<MutableAccount>> refMutableAccount = new TypeReference<>() {
    };
    private static final TypeReference<Event<MutableBook>> refMutableBook = new TypeReference<>() {
    };
    private static final TypeReference<Event<MutableClient>> refMutableClient = new TypeReference<>() {
    };
    private static final TypeReference<Event<MutableEndClient>> refMutableEndClient = new TypeReference<>() {
    };
    private static final TypeReference<Event<MutableExchange>> refMutableExchange = new TypeReference<>() {
    };
    private static final TypeReference<Event<MutableInstrument>> refMutableInstrument = new TypeReference<>() {
    };
    private static final TypeReference<Event<MutableParameter>> refMutableParameter = new TypeReference<>() {
    };
    private static final TypeReference<Event<MutableSymbol>> refMutableSymbol = new TypeReference<>() {
    };
    private static final TypeReference<Event<MutableUser>> refMutableUser = new TypeReference<>() {
    };
    private static final TypeReference<Event<MutableVenue>> refMutableVenue = new TypeReference<>() {
    };
    private static final TypeReference<Event<MutableSchedule>> refMutableSchedule = new TypeReference<>() {
    };
    private static final TypeReference<Event<MutableClientSymbol>> refMutableClientSymbol = new TypeReference<>() {
    };
    private static final TypeReference<Event<SessionState>> refLoggedInUserMessage = new TypeReference<>(){};
    private static final TypeReference<Event<PropertyMessage>> refPropertyMessage = new TypeReference<>(){};
    private static final TypeReference<Event<ServiceStatus>> refServiceStatusMessage = new TypeReference<>(){};
    /**
     * Text carried over to the next helper call. The switch's default branch appends the input
     * here, and both helpers prepend it to their input and reset it to empty on every call,
     * whether or not the marker matches.
     */
    private static String prefix = "";

    /**
     * Returns the first non-null decode, or null when no type's marker is found or every matching
     * parse fails.
     */
    public static <T> Event<T> toEvent(final String input) {
        // Any text containing the status key is taken as a RestResult reply and never reaches the
        // event types below. If it does not parse as a RestResult, the method returns null.
        if (input.contains("{\"status\":")) {
            final RestResult restResult = unMarshallOrNull(RestResult.class, input);
            log.debug("ignoring message:{} not an event:{}", input, restResult);
            if (restResult != null) {
                // The RestResult is placed, through an unchecked cast to T, in an Event updated
                // with Operation.CREATE and the literal "status", so callers receive it as the
                // same Event type as server events.
                return new Event<T>().update(Operation.CREATE, false, (T) restResult, "", "status");
            } else {
                return null;
            }
        }
        // Types are tried in enum declaration order, and matching is substring containment. Text
        // that contains markers for two types is decoded as whichever type comes first, and a
        // failed parse just moves on to the next type.
        for (final Request.Event eventType : Request.Event.values()) {
            final Event<T> result = toEvent(input, eventType);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Picks the marker and TypeReference for one event type. Most markers are an exact eventName
     * pair, so casing must match the server text: ALERT is upper case, while account is lower
     * case.
     */
    public static <T> Event<T> toEvent (final String input, final Request.Event event) {
        final Event result;
        switch (event) {
            case ACCOUNT:
                result = toEvent(input, "\"eventName\":\"account\"", refMutableAccount);
                break;
            case BOOK:
                result = toEvent(input, "\"eventName\":\"book\"", refMutableBook);
                break;
            case CLIENT:
                result = toEvent(input, "\"eventName\":\"client\"", refMutableClient);
                break;
            case END_CLIENT:
                result = toEvent(input, "\"eventName\":\"end_client\"", refMutableEndClient);
                break;
            case EXCHANGE:
                result = toEvent(input, "\"eventName\":\"exchange\"", refMutableExchange);
                break;
            case INSTRUMENT:
                result = toEvent(input, "\"eventName\":\"instrument\"", refMutableInstrument);
                break;
            case PARAMETER:
                // Parameters are recognised by the presence of a paramType key rather than by an
                // eventName value.
                result = toEvent(input, "\"paramType\"", refMutableParameter);
                break;
            case SYMBOL:
                result = toEvent(input, "\"eventName\":\"symbol\"", refMutableSymbol);
                break;
            case USER:
                result = toEvent(input, "\"eventName\":\"user\"", refMutableUser);
                break;
            case VENUE:
                result = toEvent(input, "\"eventName\":\"venue\"", refMutableVenue);
                break;
            case SCHEDULE:
                result = toEvent(input, "\"eventName\":\"schedule\"", refMutableSchedule);
                break;
            case CLIENT_SYMBOL:
                result = toEvent(input, "\"eventName\":\"client_symbol\"", refMutableClientSymbol);
                break;
            case ALERT:
                result = toEvent(input, "\"eventName\":\"ALERT\"", refAlertMessage);
                break;
            case LOG:
                result = toEvent(input, "\"eventName\":\"LOG\"", refLogMessage);
                break;
            case LOGGED_ON_USER:
                result = toEvent(input, "\"eventName\":\"LOGGED_ON_USER\"", refLoggedInUserMessage);
                break;
            case PROPERTY:
                result = toEvent(input, "\"eventName\":\"PROPERTY\"", refPropertyMessage);
                break;
            case SERVICE_STATUS:
                result = toEvent(input, "\"eventName\":\"service_status\"", refServiceStatusMessage);
                break;
            case FULL_BOOK:
                // Full book, order and execution use toInstanceEvent so their items also receive
                // the event's instance; position and reject use the plain helper.
                result = toInstanceEvent(input, "\"eventName\":\"full_book\"", refFullBook);
                break;
            case ORDER:
                result = toInstanceEvent(input, "\"eventName\":\"order\"", refOrder);
                break;
            case POSITION:
                result = toEvent(input, "\"eventName\":\"position\"", refPosition);
                break;
            case EXECUTION:
                result = toInstanceEvent(input, "\"eventName\":\"execution\"", refExecution);
                break;
            case ORDER_REJECTION:
                result = toEvent(input, "\"eventName\":\"reject\"", refOrderReject);
                break;
            default:
                // For any enum value without a case, the input is appended to prefix and no event
                // is produced.
                prefix = prefix + input;
                result = null;
                break;
        }
        return result;
    }

    /**
     * Prepends prefix, clears it, and parses only when the combined text contains match. A
     * JsonProcessingException is logged with the type and input and yields null; other exceptions
     * propagate.
     */
    public static <T> Event<T> toEvent(final String input, final String match, final TypeReference<Event<T>> typeReference) {
        final String finalInput = prefix + input;
        prefix = "";
        if (finalInput.contains(match)) {
            try {
                return mapper.readValue(finalInput, typeReference);
            } catch (final JsonProcessingException e) {
                log.error("problem parsing message type:{} error:{} input:{}", typeReference.getType(), e.getMessage(), finalInput);
            }
        }
        return null;
    }

    /**
     * Same steps as the plain helper, but after parsing it sets the item's instance from the
     * event's own instance field. Only JsonProcessingException is caught, so an exception from the
     * item access reaches the caller.
     */
    public static <T extends InstanceId> Event<T> toInstanceEvent(final String input, final String match, final TypeReference<Event<T>> typeReference) {
        final String finalInput = prefix + input;
        prefix = "";
        if (finalInput.contains(match)) {
            try {
                final Event<T> result = mapper.readValue(finalInput, typeReference);
                result.getItem().setInstance(result.getInstance());
                return result;
            } catch (final JsonProcessingException e) {
                log.error("problem parsing instance message type:{} error:{} input:{}", typeReference.getType(), e.getMessage(), finalInput);
            }
        }
        return null;
    }

    /**
     * Parses input as classT and returns null instead of throwing when the text does not fit that
     * type; toEvent uses it to test for a RestResult.
     */
    public static <T> T unMarshallOrNull(final Class<T> classT, final String input) {
        try {
            return mapper.readValue(input, classT);
        } catch (final JsonProcessingException e) {
            // not parseable as the requested type
        }
        return null;
    }

}

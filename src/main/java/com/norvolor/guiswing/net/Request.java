/*
 * Holds one outbound request as a command, an optional instance string and the event kind it
 * targets, each set through setters. The nested Event enum ties each event kind to a SubSystem and
 * to the item class that kind carries, and matchedEvent checks an incoming event's item against
 * that class. Command lists the actions a request can ask for.
 */
package com.norvolor.guiswing.net;

import com.norvolor.guiswing.events.AlertMessage;
import com.norvolor.guiswing.events.ExecutionMessage;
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
import com.norvolor.guiswing.events.OrderMessage;
import com.norvolor.guiswing.events.OrderRejectMessage;
import com.norvolor.guiswing.events.PositionMessage;
import com.norvolor.guiswing.events.PropertyMessage;
import com.norvolor.guiswing.events.ServiceStatus;
import com.norvolor.guiswing.events.SessionState;

public final class Request {
    private Command command;
    /**
     * Stays null unless setInstance is called; nothing in this class requires it.
     */
    private String instance = null;
    private Event event;

    public Command getCommand() {
        return command;
    }

    public String getInstance() {
        return instance;
    }

    public Event getEvent() {
        return event;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public enum Command {
        SUBSCRIBE,
        UNSUBSCRIBE,
        NEXT_PAGE
    }

    /**
     * Groups event kinds by the back-end area they belong to; each Event names exactly one.
     */
    public enum SubSystem {
        REFDATA,
        TRADING,
        POSITION,
        MKTDATA,
        MONITOR
    }

    /**
     * Each constant's eventClass is the exact item class expected; REFDATA kinds use the Mutable
     * classes, the others their message classes.
     */
    public enum Event {
        ACCOUNT(SubSystem.REFDATA, MutableAccount.class),
        BOOK(SubSystem.REFDATA, MutableBook.class),
        CLIENT(SubSystem.REFDATA, MutableClient.class),
        END_CLIENT(SubSystem.REFDATA, MutableEndClient.class),
        EXCHANGE(SubSystem.REFDATA, MutableExchange.class),
        INSTRUMENT(SubSystem.REFDATA, MutableInstrument.class),
        PARAMETER(SubSystem.REFDATA, MutableParameter.class),
        SYMBOL(SubSystem.REFDATA, MutableSymbol.class),
        USER(SubSystem.REFDATA, MutableUser.class),
        VENUE(SubSystem.REFDATA, MutableVenue.class),
        SCHEDULE(SubSystem.REFDATA, MutableSchedule.class),
        CLIENT_SYMBOL(SubSystem.REFDATA, MutableClientSymbol.class),
        ORDER(SubSystem.TRADING, OrderMessage.class),
        EXECUTION(SubSystem.TRADING, ExecutionMessage.class),
        ORDER_REJECTION(SubSystem.TRADING, OrderRejectMessage.class),
        POSITION(SubSystem.POSITION, PositionMessage.class),
        FULL_BOOK(SubSystem.MKTDATA, MarketDataBook.class),
        ALERT(SubSystem.MONITOR, AlertMessage.class),
        LOG(SubSystem.MONITOR, LogMessage.class),
        LOGGED_ON_USER(SubSystem.MONITOR, SessionState.class),
        PROPERTY(SubSystem.MONITOR, PropertyMessage.class),
        SERVICE_STATUS(SubSystem.MONITOR, ServiceStatus.class),
        /**
         * TOPIC has no item class, so matchedEvent always returns false for it, because
         * Class.equals(null) is false.
         */
        TOPIC(SubSystem.MONITOR, null);
        private final SubSystem subSystem;
        private final Class<?> eventClass;

        Event(SubSystem subSystem, Class<?> eventClass) {
            this.subSystem = subSystem;
            this.eventClass = eventClass;
        }

        /**
         * Matches on exact class equality, not instanceof, so an item whose class only extends
         * eventClass does not match; a null event returns false.
         */
        public boolean matchedEvent(com.norvolor.guiswing.events.Event<?> incomingEvent) {
            // The null check runs first, so getItem is only called on a non-null event.
            return incomingEvent != null && incomingEvent.getItem().getClass().equals(eventClass);
        }

        public SubSystem getSubSystem() {
            return subSystem;
        }

        public Class<?> getEventClass() {
            return eventClass;
        }
    }

}

/*
 * Routes application events to a list of MessageProcessors and moves raw server text through a
 * two-stage pipeline. dispatchEvent hands non-string events straight to every processor on the
 * calling thread, while strings go into a ParsingQueue. After init, a background thread parses
 * queued strings every 100 ms. A Swing timer drains the parsed results every 250 ms on the event
 * dispatch thread and passes each result to the processors in list order.
 */
package com.norvolor.guiswing.service.dispatch;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.events.LoggedOut;
import com.norvolor.guiswing.events.ServerTraffic;
import com.norvolor.guiswing.net.ConnectionStatus;
import com.norvolor.guiswing.service.MessageProcessor;
import com.norvolor.guiswing.service.preferences.ConnectionConfiguration;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageDispatcher {

    private final static Logger log = LogManager.getLogger(MessageDispatcher.class);

    private final List<MessageProcessor> messageProcessorList = new ArrayList<>();
    private final List<ParsedEvent> parsedMessage = new ArrayList<>();
    /**
     * Failure action, run when the 100,000-entry input queue is full or parsing throws. It reads
     * the backlog size before reset empties the queues, then forces a logout and shows an error
     * reporting that size.
     */
    private final ParsingQueue parsingQueue = new ParsingQueue(100_000, p -> { int queueSize = p.inputQueueSize(); p.reset(); GuiMain.forceLogout(); GuiMain.showError("Too many messages", "Gui cant keep up with the message backlog of:" + queueSize); });
    private final Map<String, Integer> messageCountMap = new HashMap<>();

    public MessageDispatcher (final List<MessageProcessor> messageProcessorList ) {
        this.messageProcessorList.addAll(messageProcessorList);
    }

    public MessageDispatcher add(final MessageProcessor messageProcessor) {
        messageProcessorList.add(messageProcessor);
        return this;
    }

    /**
     * Dispatch is by runtime type, checked in this order, and objects of any other type are
     * ignored. Only String input is queued; every other kind is delivered synchronously to each
     * processor.
     */
    public void dispatchEvent(final Object event) {
        if (event instanceof Consumer<?>) {
            final var consumerEvent = (Consumer)event;
            for (final var messageProcessor : messageProcessorList) {
                messageProcessor.addSubscriptionRequest(consumerEvent);
            }
        } else if (event instanceof LoggedOut) {
            final var loggedOutEvent = (LoggedOut)event;
            for (final var messageProcessor : messageProcessorList) {
                messageProcessor.loggedOut(loggedOutEvent);
            }
        } else if (event instanceof ServerTraffic) {
            final var serverTrafficEvent = (ServerTraffic)event;
            for (final var messageProcessor : messageProcessorList) {
                messageProcessor.processServerTrafficEvent(serverTrafficEvent);
            }
        } else if (event instanceof ConnectionConfiguration) {
            final var connectionConfigurationEvent = (ConnectionConfiguration)event;
            for (final var messageProcessor : messageProcessorList) {
                messageProcessor.loggedIn(connectionConfigurationEvent);
            }
        } else if (event instanceof String) {
            final var stringEvent = (String)event;
            parsingQueue.inputString(stringEvent);
        } else if (event instanceof ConnectionStatus) {
            final var connectionStatusEvent = (ConnectionStatus)event;
            for (final var messageProcessor : messageProcessorList) {
                messageProcessor.updateConnectionStatus(connectionStatusEvent);
            }
        }
    }

    /**
     * Processors are initialised before parsing starts. The parsing thread starts after 100 ms and
     * repeats every 100 ms, while the Swing timer fires every 250 ms, so one drain usually
     * collects several parse rounds.
     */
    public void init() {
        messageProcessorList.forEach(MessageProcessor::init);
        final ScheduledExecutorService messageParsingExecutor =  Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "messageParsingThread"));
        messageParsingExecutor.scheduleAtFixedRate(parsingQueue::parse, 100, 100, TimeUnit.MILLISECONDS);
        var timer = new Timer(250, this::dispatchQueuedEvents);
        timer.start();
    }

    /**
     * Runs on the Swing event dispatch thread, with parsedMessage and messageCountMap reused as
     * buffers and cleared at the start of each tick. Every drained entry reaches
     * processStringUpdate with its raw text. Entries with a decoded event also go to
     * processCacheEvent, before the string update.
     */
    private void dispatchQueuedEvents(final ActionEvent actionEvent) {
        parsedMessage.clear();
        messageCountMap.clear();
        parsingQueue.drainParsed(parsedMessage);
        if (!parsedMessage.isEmpty()) {
            log.debug("starting dispatching queued events size:{}", parsedMessage.size());
            log.trace("incoming events to dispatch:\n{}", parsedMessage);
        }
        for (final var parsedEvent : parsedMessage) {
            if (parsedEvent.getEvent() != null) {
                if (log.isDebugEnabled()) {
                    // Counts by name are kept only at debug level. For example, two order events
                    // and one undecoded string in a tick log as order=2 and StringMessage=1.
                    messageCountMap.compute(parsedEvent.getEvent().getEventName(), (s,i) -> i == null ? 1 : ++i);
                }
                for (final var messageProcessor : messageProcessorList) {
                    messageProcessor.processCacheEvent(parsedEvent.getEvent());
                }
            } else if (log.isDebugEnabled()){
                messageCountMap.compute("StringMessage", (s,i) -> i == null ? 1 : ++i);
            }
            for (final var messageProcessor : messageProcessorList) {
                messageProcessor.processStringUpdate(parsedEvent.getInputString());
            }
        }
        if (!parsedMessage.isEmpty()) {
            log.debug("finished dispatching queued events size:{}", parsedMessage.size());
            log.debug("message breakdown:{}", messageCountMap);
        }
    }

    /**
     * Clears the buffered parsed list and every queue in the ParsingQueue, discarding any input
     * and results not yet processed.
     */
    public void reset() {
        log.info("reset");
        parsedMessage.clear();
        parsingQueue.reset();
    }
}

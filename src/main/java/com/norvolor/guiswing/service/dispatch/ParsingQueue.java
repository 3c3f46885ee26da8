/*
 * Buffers raw strings between producers and a parsing thread, then holds the decoded results for a
 * consumer. inputString adds to a bounded input queue; parse drains that queue and decodes each
 * string with EventMarshaller into the output queue; drainParsed moves results into the caller's
 * list. Overflow, or any exception during parse or drain, calls the failure action given to the
 * constructor.
 */
package com.norvolor.guiswing.service.dispatch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParsingQueue {

    private static final Logger log = LogManager.getLogger(ParsingQueue.class);


    private final BlockingQueue<String> inputQueue;
    private final List<String> transferList;
    private final BlockingQueue<ParsedEvent> outputQueue;
    private final int maxQueueSize;
    private final Consumer<ParsingQueue> failureAction;

    public ParsingQueue(final int maxQueueSize, final Consumer<ParsingQueue> failureAction) {
        inputQueue = new ArrayBlockingQueue<>(maxQueueSize);
        transferList = new ArrayList<>(maxQueueSize);
        outputQueue = new ArrayBlockingQueue<>(maxQueueSize);
        this.maxQueueSize = maxQueueSize;
        this.failureAction = failureAction;
    }

    public ParsingQueue inputString(final String inputString) {
        // offer fails instead of blocking when the queue already holds maxQueueSize strings, so
        // the producer never waits.
        if (!inputQueue.offer(inputString)) {
            failureAction.accept(this);
        }
        return this;
    }

    public ParsingQueue parse () {
        return parse(maxQueueSize);
    }

    /**
     * All queued input is drained, but only the first maxRecordsToParse strings are decoded; the
     * clear in finally discards the rest.
     */
    public synchronized ParsingQueue parse (final int maxRecordsToParse ) {
        try {
            inputQueue.drainTo(transferList);
            if (!transferList.isEmpty()) {
                log.debug("parsing queued incoming messages strings size:{}", transferList.size());
                log.trace("incoming messages to parse:\n{}", transferList);
            }
            final int transferListSize = Math.min(transferList.size(), maxRecordsToParse);
            for (int i = 0; i < transferListSize; ++i ) {
                final String inputStringToParse = transferList.get(i);
                // add throws when the output queue is full, and the catch turns that into a call
                // to failureAction.
                outputQueue.add(new ParsedEvent(inputStringToParse, EventMarshaller.toEvent(inputStringToParse)));
            }
        } catch (final Exception e) {
            failureAction.accept(this);
        } finally {
            transferList.clear();
        }
        return this;
    }

    public ParsingQueue drainParsed (final List<ParsedEvent> targetList ) {
        return drainParsed(targetList, maxQueueSize);
    }

    /**
     * Moves up to maxParsedRecordsToDrain results into targetList in queue order and leaves the
     * rest for the next call.
     */
    public ParsingQueue drainParsed (final List<ParsedEvent> targetList, final int maxParsedRecordsToDrain ) {
        try {
            outputQueue.drainTo(targetList, maxParsedRecordsToDrain);
        } catch (final Exception e) {
            failureAction.accept(this);
        }
        return this;
    }

    /**
     * Synchronized like parse, so a logout's reset waits for a parse in progress instead of
     * emptying its transfer list under it, which would run failureAction.
     */
    public synchronized ParsingQueue reset() {
        inputQueue.clear();
        transferList.clear();
        outputQueue.clear();
        return this;
    }

    public int inputQueueSize() {
        return inputQueue.size();
    }

    public int outputQueueSize() {
        return outputQueue.size();
    }

}

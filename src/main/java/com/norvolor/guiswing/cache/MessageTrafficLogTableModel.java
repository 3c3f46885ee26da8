/*
 * Keeps a bounded log of raw server traffic for display, gated by a record, pause, stop or login
 * state. Raw strings are wrapped into ServerTraffic rows with a running count and a millisecond
 * timestamp converted to nanoseconds. Rows are added on the Swing event thread only; calls from
 * other threads are re-posted there. The list is trimmed in blocks once it grows past the history
 * size.
 */
package com.norvolor.guiswing.cache;

import com.norvolor.guiswing.events.MessageType;
import com.norvolor.guiswing.events.ServerTraffic;

import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

public class MessageTrafficLogTableModel extends StreamingDataTableModel<ServerTraffic> {
    private static int messageCount = 0;
    private static final int HISTORY_SIZE = 5000;
    private static final int DELETE_SIZE = 1000;
    private static final int LOGIN_SIZE = 1000;

    public enum ProcessState {
        PAUSE,
        RECORD,
        STOP,
        LOGIN
    }

    /**
     * Starts in LOGIN, which records traffic until more than LOGIN_SIZE rows exist and then
     * switches itself to PAUSE.
     */
    private volatile ProcessState processState = ProcessState.LOGIN;

    /**
     * @param processState the processState to set
     */
    public void setProcessState(ProcessState processState) {
        this.processState = processState;
        switch (processState) {
            case STOP:
                // Only STOP has a side effect: it empties the log and resets the message counter;
                // PAUSE keeps existing rows.
                this.clear();
                break;
        }
    }

    @Override
    public void processStringUpdate(String input) {
        switch (processState) {
            case RECORD:
            case LOGIN:
                ServerTraffic serverTraffic = new ServerTraffic(MessageType.STREAMED_RESPONSE, messageCount++,
                        TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()), input, "", "", "");
                processServerTrafficEvent(serverTraffic);
        }

    }

    @Override
    public void processServerTrafficEvent(final ServerTraffic trafficEvent) {
        // Like processStringUpdate, PAUSE and STOP drop traffic.
        if (processState == ProcessState.PAUSE || processState == ProcessState.STOP) {
            return;
        }
        // The list and table events belong to the Swing event thread, so other threads re-run this
        // call there; the state is checked again when it runs.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> {
                processServerTrafficEvent(trafficEvent);
            });
            return;
        }
        if (this.streamingDataList.size() > LOGIN_SIZE && processState == ProcessState.LOGIN) {
            processState = ProcessState.PAUSE;
        }

        // Once the list holds more than HISTORY_SIZE rows, the oldest DELETE_SIZE go: 5001 rows
        // become 4001 and then 4002 after the add, and every row index shifts, so a full
        // data-changed event is fired instead of a row insert.
        final boolean didTrim = streamingDataList.size() > HISTORY_SIZE;
        if (didTrim) {
            this.streamingDataList.subList(0, DELETE_SIZE).clear();
        }
        this.streamingDataList.add(trafficEvent);
        if (didTrim) {
            this.fireTableDataChanged();
        } else {
            final int last = this.streamingDataList.size() - 1;
            this.fireTableRowsInserted(last, last);
        }

    }

    @Override
    public void clear() {
        // The counter is static, so clearing any instance restarts numbering for all of them.
        messageCount = 0;
        super.clear();
    }
}

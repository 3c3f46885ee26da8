package com.norvolor.guiswing.net;

import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.cache.StreamingDataCache;
import com.norvolor.guiswing.events.MessageType;
import com.norvolor.guiswing.events.ServerTraffic;
import com.norvolor.guiswing.service.AppService;
import com.norvolor.guiswing.service.dispatch.MessageDispatcher;
import com.norvolor.guiswing.service.login.LoginCredentials;
import com.norvolor.guiswing.service.preferences.ConnectionConfiguration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Owns one websocket connection with optional SSH forwarding, a heartbeat that pings every 3
 * seconds, and a reconnect loop that retries every 6 seconds while the reconnect flag stays set.
 */
public class StreamingConnection {
    /**
     * A single thread runs pings, outgoing sends and the reconnect loop, so a reconnect that
     * sleeps holds up pings and sends queued behind it.
     */
    public static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();

    public static final String SUBSCRIPTION_TEMPLATE = "{ \"command\": \"SUBSCRIBE\", \"event\": \"EVENT\" }\n";
    public static final String SUBSCRIPTION_TEMPLATE_INSTANCE = "{ \"command\": \"SUBSCRIBE\", \"event\": \"EVENT\", \"instance\": \"INSTANCE\" }\n";
    public static final String UNSUBSCRIPTION_TEMPLATE = " { \"command\": \"UNSUBSCRIBE\", \"event\": \"EVENT\", \"instance\": \"INSTANCE\" }\n";

    private static final Logger LOGGER = LogManager.getLogger(StreamingConnection.class);
    private static final ByteBuffer pingMessage = ByteBuffer.wrap("vidar_client_ping".getBytes());
    private final StreamingDataCache referenceDataCache;
    private final AtomicBoolean reconnect = new AtomicBoolean(false);
    private final AtomicBoolean heartbeatOn = new AtomicBoolean(false);
    private final AtomicBoolean messagedInPingInterval = new AtomicBoolean(false);
    private final Consumer<Object> publisher;
    private final AppService appService;
    private final LongAdder missedHeartBeatCounter = new LongAdder();
    /**
     * Static, so the sequence numbers of recorded requests are shared by every instance, and
     * logout resets them to zero for all of them.
     */
    private static int messageCount;
    /**
     * Static and shared, so localForwardedPort reports the forwarder of the most recent SSH
     * connection whichever instance made it.
     */
    private static SshPortForwarder sshPortForwarder;
    // this needs to be visible from all thread since handling of web socket messages takes place in the http client pool
    private volatile WebSocket web_socket;
    private ScheduledFuture<?> pingPeriodicExecutor;
    private ConnectionConfiguration connection;
    private LoginCredentials loginCredentials;

    public StreamingConnection(MessageDispatcher messageDispatcher, Consumer<Object> publisher, AppService appService) {
        this.publisher = publisher;
        this.appService = appService;
        referenceDataCache = new StreamingDataCache(messageDispatcher, this::sendToWebsocket);
    }

    public static int localForwardedPort() {
        return sshPortForwarder == null ? -1 : sshPortForwarder.getLocalPort();
    }

    /**
     * Publishes CONNECTING and returns true at once if the current socket's input is still open;
     * otherwise it builds a new socket, blocking for up to the 2 second connect timeout.
     */
    private boolean tryConnect() {
        publisher.accept(ConnectionStatus.CONNECTING);
        // already connected?
        if (web_socket != null && !web_socket.isInputClosed()) {
            publisher.accept(ConnectionStatus.CONNECTED);
            return true;
        }
        try {
            String connectionUrl = connection.connectionUrl();
            publisher.accept(ConnectionStatus.CONNECTING);
            if (connection.sshConnection()) {
                // A kept forwarder is disconnected before it is reused, so any tunnel from an
                // earlier attempt is torn down before a new one opens.
                if (sshPortForwarder == null) {
                    sshPortForwarder = new SshPortForwarder();
                } else {
                    LOGGER.info("re-using sshPortForwarder");
                    sshPortForwarder.disconnect();
                }
                if (!sshPortForwarder.connectForwarder(loginCredentials.userName(), connection)) {
                    return false;
                }
                // With SSH the socket goes to the local forwarded address and not to the
                // configured URL.
                connectionUrl = connection.localForwardingUrl();
            }

            web_socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .header("user", loginCredentials.userName())
                    .header("env", loginCredentials.environment().name())
                    .header("signature", loginCredentials.password())
                    .connectTimeout(Duration.ofSeconds(2))
                    .buildAsync(URI.create(connectionUrl), new MyWebSocketClient())
                    .join();

            // An open input side is what counts as connected; the forwarder is closed whenever
            // this is false.
            boolean webSocketConnected = !web_socket.isInputClosed();
            if (!webSocketConnected) {
                // close the forwarder if the web socket failed
                sshPortForwarder.disconnect();
            }
            return webSocketConnected;
        } catch (Exception e) {
            LOGGER.error("error connecting to the websocket:{}", e.getMessage());
            if (sshPortForwarder != null) {
                sshPortForwarder.disconnect();
            }
            return false;
        }
    }

    public boolean connectToWebsocket(ConnectionConfiguration connection, LoginCredentials loginCredentials) {
        // this would make sure that we are not in a streaming state
        publisher.accept(ConnectionStatus.DISCONNECTED);
        this.connection = connection;
        this.loginCredentials = loginCredentials;
        boolean connected = tryConnect();
        // Auto-reconnect is armed only when the first connect succeeds, so a failed login never
        // starts the retry loop.
        reconnect.set(connected);
        return connected;
    }

    public void logout() {
        LOGGER.info("logout");
        reconnect.set(false);
        heartbeatOn.set(false);
        // This throws if no socket has ever opened, because the ping task is only scheduled in
        // onOpen.
        pingPeriodicExecutor.cancel(true);
        messageCount = 0;
        if (web_socket != null && !web_socket.isOutputClosed()) {
            // Blocks until the close frame is sent, then aborts without waiting for the server's
            // close reply.
            web_socket.sendClose(WebSocket.NORMAL_CLOSURE, "logout").join();
            web_socket.abort();
        }
        if (sshPortForwarder != null) {
            sshPortForwarder.disconnect();
        }
    }

    // records the request locally, then sends the data on the executor thread
    private void sendToWebsocket(String subscriptionRequest) {
        LOGGER.debug("sending:{}", subscriptionRequest.trim());
        // The request is recorded in the cache with a nanosecond timestamp taken from wall-clock
        // milliseconds, for example 1500 ms becomes 1500000000 ns.
        referenceDataCache.handleMessage(new ServerTraffic(MessageType.STREAMED_REQUEST,
                messageCount++,
                TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()),
                subscriptionRequest, "", "", ""));
        // The send is done on the executor and not on the caller's thread; the socket is read when
        // the task runs, not when it is submitted. Each send is waited for, so the next one does
        // not meet a send still pending, and a failed send is logged.
        EXECUTOR_SERVICE.submit(() -> {
            try {
                web_socket.sendText(subscriptionRequest, true).join();
            } catch (RuntimeException e) {
                LOGGER.error("could not send:{} error:{}", subscriptionRequest.trim(), e.toString());
            }
        });
    }

    // runs periodically on EXECUTOR_SERVICE and may trigger a reconnect
    private void pingToWebsocket() {
        // Any text received since the last tick counts as a heartbeat and clears the missed count
        // without sending a ping.
        if (messagedInPingInterval.getAndSet(false)) {
            //  we have messaged, so reset the counter
            missedHeartBeatCounter.reset();
        } else if (heartbeatOn.get()) {
            // The check runs before the increment, so a reconnect fires on the tick after five
            // unanswered pings, about 15 seconds after the last traffic.
            if (missedHeartBeatCounter.intValue() > 3) {
                LOGGER.warn("missed heartbeat count > 3, trying to reconnect");
                reconnect();
                return;
            }
            missedHeartBeatCounter.increment();
            LOGGER.debug("sending ping");
            web_socket.sendPing(pingMessage);
        }
    }

    public StreamingDataCache getReferenceDataCache() {
        return referenceDataCache;
    }

    private void reconnect() {
        LOGGER.info("trying to reconnect flag:{}", reconnect.get());
        // Blocks until the close frame is sent; the socket is cleared after this so that the next
        // tryConnect builds a new one.
        web_socket.sendClose(WebSocket.NORMAL_CLOSURE, "pingFailed").join();
        web_socket = null;
        if (sshPortForwarder != null) {
            sshPortForwarder.disconnect();
        }
        publisher.accept(ConnectionStatus.DISCONNECTED);
        heartbeatOn.set(false);
        pingPeriodicExecutor.cancel(true);
        missedHeartBeatCounter.reset();

        // The flag is only set by a successful connectToWebsocket and cleared by logout, so
        // reconnection happens only for sessions that were established and not logged out.
        if (reconnect.get()) {
            // disconnected while already running
            EXECUTOR_SERVICE.submit(() -> {
                // here try to reconnect with 6 second wait
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    LOGGER.warn("reconnect thread interrupted");
                }
                // Retries until a connect succeeds or logout clears the flag; an interrupt only
                // ends the current sleep and does not stop the loop.
                while (reconnect.get() && !tryConnect()) {
                    try {
                        LOGGER.info("sleeping for 6 seconds before trying to reconnect");
                        publisher.accept(ConnectionStatus.RECONNECTING);
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        LOGGER.warn("reconnect thread interrupted");
                    }
                    LOGGER.info("attempting to reconnect");
                }

                // Checked again because logout may have cleared the flag while the loop was still
                // retrying or connecting.
                if (reconnect.get()) {
                    // on successful reconnect, broadcast reconnection
                    publisher.accept(ConnectionStatus.CONNECTED);
                    // pass it on to the ref data store here
                    referenceDataCache.updateConnectionStatus(ConnectionStatus.CONNECTED);
                    // resubscribe now we have reconnected
                    referenceDataCache.subscribe();
                } else {
                    logout();
                }
            });
        }
    }

    public class MyWebSocketClient implements WebSocket.Listener {
        /**
         * Holds partial text frames until the last fragment arrives.
         */
        private final StringBuilder stringBuilder = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket) {
            LOGGER.info("opened websocket");
            publisher.accept(ConnectionStatus.CONNECTED);
            heartbeatOn.set(true);
            messagedInPingInterval.set(false);
            missedHeartBeatCounter.reset();
            // First ping check after 2 seconds, then 3 seconds after each check finishes.
            pingPeriodicExecutor = EXECUTOR_SERVICE.scheduleWithFixedDelay(StreamingConnection.this::pingToWebsocket, 2, 3, TimeUnit.SECONDS);
            WebSocket.Listener.super.onOpen(webSocket);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            LOGGER.debug("received:{}", data);
            messagedInPingInterval.set(true);
            if (!last) {
                // collect the segments of the string
                stringBuilder.append(data);
            } else {
                // The buffer is cleared only when the message is handled, so a message taken by
                // forceStreamLogout leaves its fragments in front of the next message.
                String input = stringBuilder + data.toString();
                if (!appService.forceStreamLogout(input)) {
                    referenceDataCache.handleMessage(input);
                    stringBuilder.setLength(0);
                }
            }
            return WebSocket.Listener.super.onText(webSocket, data, last);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            LOGGER.info("websocket onClose statusCode:{}, reason:{}", statusCode, reason);
            publisher.accept(ConnectionStatus.DISCONNECTED);
            // 1008 (policy violation) means the credentials were rejected
            if (statusCode == 1008) {
                // Shown later on the event thread: a close that comes with the open runs here
                // before the connect future completes, and a modal dialog would block that future.
                SwingUtilities.invokeLater(() -> GuiMain.showError("login error", "bad credentials"));
                LOGGER.info("websocket closed Invalid credentials");
            } else if (webSocket == web_socket) {
                // Only the current socket reconnects; the close of one already dropped, e.g. the
                // server's answer to the close that reconnect sent, is left alone.
                LOGGER.info("websocket closed unexpectedly");
                StreamingConnection.this.reconnect();
            }
            return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            LOGGER.error("websocket error", error);
            publisher.accept(ConnectionStatus.DISCONNECTED);
            StreamingConnection.this.reconnect();
            WebSocket.Listener.super.onError(webSocket, error);
        }

        @Override
        public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
            // A pong clears the missed count, just as received text does.
            missedHeartBeatCounter.reset();
            LOGGER.debug("onPong:{}", message.asCharBuffer().toString());
            return WebSocket.Listener.super.onPong(webSocket, message);
        }
    }
}

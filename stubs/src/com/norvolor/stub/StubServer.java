// Stand-in for the trading server (not ours, not available): one port serving the GUI's websocket
// (/ws/) and REST (/api/...) from the in-memory StubState, plus /stub/publish for testers.
// Written from the GUI's callers; start it with: StubServer.main([port] [dataFile]).
package com.norvolor.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.Handler;
import io.javalin.http.HandlerType;
import io.javalin.websocket.WsConnectContext;
import io.javalin.websocket.WsContext;
import io.javalin.websocket.WsMessageContext;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import static com.norvolor.stub.StubState.Fail;
import static com.norvolor.stub.StubState.M;
import static com.norvolor.stub.StubState.json;
import static com.norvolor.stub.StubState.message;

/**
 * The stand-in server. Tests use {@link #start(int, Path)}, {@link #port()} and {@link #stop()};
 * every request and every websocket message is handled holding the state's monitor, so a
 * subscription's snapshot, its status line and the changes after it reach the GUI in order.
 */
public final class StubServer {

    private static final int PAGE_SIZE = 50;
    private static final Map<String, String> REST_KINDS = Map.of("endclient", "end_client",
            "clientsymbol", "client_symbol", "scheduler", "schedule");
    private static final List<String> HELP = List.of(
            "help - lists the commands of an engine -  <No Arguments>",
            "sessions - lists the open websocket sessions -  <No Arguments>",
            "subscriptions - lists what each open session is subscribed to -  <No Arguments>",
            "count - counts the items of a kind (e.g. count order), or of every kind when none is given",
            "log - writes its arguments as a line of the monitor log");

    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final StubState state;
    private final Javalin app;

    /** One open websocket: who it is and what it has asked for. */
    private static final class Session {
        final WsContext ctx;
        final String user;
        final Set<String> subscriptions = new LinkedHashSet<>();
        final Map<String, Integer> pages = new HashMap<>();

        Session(WsContext ctx, String user) {
            this.ctx = ctx;
            this.user = user;
        }

        synchronized void send(String message) {
            if (ctx.session.isOpen()) ctx.send(message);
        }
    }

    /** Starts on port (0 = a free port) with the data file (null = stubs/data.json). */
    public static StubServer start(int port, Path dataFile) throws IOException {
        return new StubServer(port, dataFile == null ? Path.of("stubs", "data.json") : dataFile);
    }

    public int port() {
        return app.port();
    }

    public void stop() {
        app.stop();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("stand-in trading server: ws://127.0.0.1:" + server.port() + "/ws/ and http://127.0.0.1:"
                + server.port() + "/api/, data " + server.state.dataFile);
    }

    private StubServer(int port, Path dataFile) throws IOException {
        state = new StubState(dataFile, this::emit);
        app = Javalin.create(config -> {
            config.showJavalinBanner = false;
            config.jetty.modifyWebSocketServletFactory(factory -> factory.setIdleTimeout(Duration.ofMinutes(30)));
        });
        app.ws("/ws/", ws -> {
            ws.onConnect(this::connected);
            ws.onMessage(this::received);
            ws.onClose(ctx -> closed(ctx.sessionId(), "status " + ctx.status() + (ctx.reason() == null ? "" : " " + ctx.reason())));
        });
        app.before("/api/*", this::authorise);
        app.get("/api/refdata/user/roles", ctx -> reply(ctx, caller -> caller.path("roles")));
        app.get("/api/mktdata/feeds", ctx -> reply(ctx, caller -> StubState.names(state.feeds.keySet())));
        app.get("/api/trading/venues", ctx -> reply(ctx, caller -> StubState.names(state.venueFeed.keySet())));
        app.get("/api/refdata/parameters/tables", ctx -> reply(ctx, caller -> StubState.names(state.parameters.keySet())));
        app.get("/api/refdata/parameter/{table}", ctx -> reply(ctx, caller -> list(
                state.parameters.getOrDefault(ctx.pathParam("table"), Map.of()).values())));
        for (String method : List.of("POST", "PUT", "DELETE")) {
            Handler parameter = ctx -> reply(ctx, caller -> {
                state.changeParameter(method, ctx.pathParam("table"), body(ctx), caller);
                return ok();
            });
            Handler refdata = ctx -> reply(ctx, caller -> {
                state.changeRefdata(method, kind(ctx), body(ctx), caller);
                return ok();
            });
            app.addHttpHandler(HandlerType.valueOf(method), "/api/refdata/parameter/{table}", parameter);
            app.addHttpHandler(HandlerType.valueOf(method), "/api/refdata/{kind}", refdata);
        }
        app.get("/api/refdata/{kind}", ctx -> reply(ctx, caller -> {
            String kind = kind(ctx);
            if (!state.refdata.containsKey(kind)) throw new Fail("unknown reference data kind " + kind);
            return list(state.refdata.get(kind).values().stream().map(i -> StubState.shown(kind, i)).toList());
        }));
        app.post("/api/trading/create", ctx -> reply(ctx, caller -> {
            state.createOrder(body(ctx), caller);
            return ok();
        }));
        app.post("/api/trading/cancel", ctx -> reply(ctx, caller -> {
            state.cancelOrder(body(ctx), caller);
            return ok();
        }));
        app.put("/api/monitor/logout", ctx -> reply(ctx, caller -> logout(body(ctx).path("user").asText(), caller, false)));
        app.put("/api/monitor/disconnect", ctx -> reply(ctx, caller -> logout(body(ctx).path("user").asText(), caller, true)));
        app.get("/api/monitor/{kind}", ctx -> reply(ctx, caller -> list(state.monitorItems(switch (ctx.pathParam("kind")) {
            case "log" -> "LOG";
            case "alert" -> "ALERT";
            case "property" -> "PROPERTY";
            case "status" -> "SERVICE_STATUS";
            case "session" -> "LOGGED_ON_USER";
            default -> throw new Fail("unknown monitor kind " + ctx.pathParam("kind"));
        }))));
        app.get("/api/admin/engine.list", ctx -> reply(ctx, caller -> lines(state.engines.stream()
                .map(e -> e.path("name").asText()).toList())));
        app.post("/api/admin/{command}", ctx -> reply(ctx, caller -> admin(ctx.pathParam("command"), body(ctx), caller)));
        app.post("/stub/publish", ctx -> reply(ctx, caller -> {
            state.publish(body(ctx));
            return ok();
        }));
        app.start(port);
    }

    // ---------------------------------------------------------------- websocket

    private void connected(WsConnectContext ctx) {
        synchronized (state) {
            ObjectNode user = state.login(ctx.header("user"), ctx.header("signature"));
            if (user == null) {
                state.log("Monitor", "WARN", "refused websocket for user " + ctx.header("user") + ": bad credentials");
                ctx.closeSession(1008, "not authorised");
                return;
            }
            sessions.put(ctx.sessionId(), new Session(ctx, user.path("name").asText()));
            state.sessionOpened(ctx.sessionId(), user, String.valueOf(ctx.header("env")));
        }
    }

    private void closed(String sessionId, String why) {
        synchronized (state) {
            if (sessions.remove(sessionId) != null) state.sessionClosed(sessionId, why);
        }
    }

    private void received(WsMessageContext ctx) {
        synchronized (state) {
            Session session = sessions.get(ctx.sessionId());
            if (session == null) return;
            JsonNode request;
            try {
                request = M.readTree(ctx.message());
            } catch (IOException e) {
                session.send(status("FAIL", "not a JSON request"));
                return;
            }
            String command = request.path("command").asText();
            String event = request.path("event").asText().toUpperCase();
            String instance = request.path("instance").asText("").trim();
            if (instance.equals("INSTANCE")) instance = "";
            String[] feedSymbol = instance.split(":", 3);
            if (event.equals("FULL_BOOK") && feedSymbol.length == 3) instance = feedSymbol[0] + ":" + feedSymbol[1];
            String key = event + "|" + instance;
            switch (command) {
                case "SUBSCRIBE" -> {
                    List<String> snapshot = state.snapshot(event, instance);
                    if (snapshot == null) {
                        session.send(status("FAIL", "nothing to subscribe to for " + event + " '" + instance + "'"));
                        return;
                    }
                    snapshot.forEach(session::send);
                    session.send(status("OK", event.toLowerCase()));
                    session.subscriptions.add(key);
                }
                case "UNSUBSCRIBE" -> session.subscriptions.remove(key);
                case "NEXT_PAGE" -> {
                    ObjectNode reply = M.createObjectNode();
                    try {
                        if (!event.equals("ORDER") && !event.equals("EXECUTION")) throw new Fail("no paging of " + event);
                        int from = session.pages.getOrDefault(key, 0);
                        List<String> page = state.page(event, instance, from, PAGE_SIZE);
                        page.forEach(session::send);
                        session.pages.put(key, from + page.size());
                        reply.put("status", "OK").put("reason", String.valueOf(page.size()));
                    } catch (Fail fail) {
                        reply.put("status", "FAIL").put("reason", fail.getMessage());
                    }
                    reply.put("command", "NEXT_PAGE").put("event", event).put("instance", instance);
                    session.send(json(reply));
                }
                default -> session.send(status("FAIL", "unknown command '" + command + "'"));
            }
        }
    }

    /** Sends a change to every session subscribed to it, or to the whole event without instance. */
    private void emit(String event, String instance, String message) {
        for (Session session : sessions.values()) {
            if (session.subscriptions.contains(event + "|" + instance) || session.subscriptions.contains(event + "|")) {
                session.send(message);
            }
        }
    }

    private static String status(String status, String reason) {
        return json(M.createObjectNode().put("status", status).put("reason", reason));
    }

    // ---------------------------------------------------------------- REST

    private void authorise(Context ctx) {
        synchronized (state) {
            ObjectNode user = state.login(ctx.header("user"), ctx.header("signature"));
            if (user == null) {
                ctx.status(401).contentType("application/json").result(json(fail("not authorised")));
                ctx.skipRemainingHandlers();
            } else {
                ctx.attribute("caller", user);
            }
        }
    }

    /** Runs the action holding the state and writes its JSON; a Fail becomes 400 with its reason. */
    private void reply(Context ctx, Function<ObjectNode, JsonNode> action) {
        JsonNode reply;
        try {
            synchronized (state) {
                reply = action.apply(ctx.attribute("caller"));
            }
        } catch (Fail fail) {
            ctx.status(400);
            reply = fail(fail.getMessage());
        } catch (RuntimeException e) {
            ctx.status(500);
            reply = fail("stand-in error: " + e);
        }
        ctx.contentType("application/json").result(json(reply));
    }

    private static ObjectNode body(Context ctx) {
        try {
            if (M.readTree(ctx.body()) instanceof ObjectNode body) return body;
        } catch (IOException e) {
            // answered below
        }
        throw new Fail("the body is not a JSON object");
    }

    private static String kind(Context ctx) {
        return REST_KINDS.getOrDefault(ctx.pathParam("kind"), ctx.pathParam("kind"));
    }

    private static ArrayNode list(Iterable<? extends JsonNode> items) {
        ArrayNode array = M.createArrayNode();
        items.forEach(array::add);
        return array;
    }

    private static ObjectNode ok() {
        return M.createObjectNode().put("status", "OK");
    }

    private static ObjectNode fail(String reason) {
        return M.createObjectNode().put("status", "FAIL").put("reason", reason);
    }

    private static ObjectNode lines(List<String> lines) {
        ObjectNode reply = M.createObjectNode();
        ArrayNode array = reply.putArray("lines");
        lines.forEach(array::add);
        return reply;
    }

    /** Logout asks the user's sessions to log out; disconnect closes them. */
    private JsonNode logout(String user, ObjectNode caller, boolean disconnect) {
        List<String> ids = new ArrayList<>();
        sessions.forEach((id, session) -> {
            if (session.user.equals(user)) ids.add(id);
        });
        if (ids.isEmpty()) throw new Fail("user " + user + " has no open session");
        for (String id : ids) {
            Session session = sessions.get(id);
            if (disconnect) {
                state.log("Monitor", "INFO", caller.path("name").asText() + " disconnected user " + user + " session " + id);
                session.ctx.closeSession(1000, "disconnected by " + caller.path("name").asText());
            } else {
                ObjectNode item = state.sessions.get(id).put("logoutRequested", true);
                String message = message("UPDATE", item, "", "LOGGED_ON_USER");
                for (Session other : sessions.values()) {
                    if (other == session || other.subscriptions.contains("LOGGED_ON_USER|")) other.send(message);
                }
                state.log("Monitor", "INFO", caller.path("name").asText() + " asked user " + user + " session " + id + " to log out");
            }
        }
        return ok();
    }

    private JsonNode admin(String command, ObjectNode request, ObjectNode caller) {
        String engine = request.path("engine").asText();
        if (state.engines.stream().noneMatch(e -> e.path("name").asText().equals(engine))) {
            throw new Fail("unknown engine " + engine);
        }
        List<String> args = new ArrayList<>();
        request.path("args").forEach(a -> args.add(a.asText()));
        List<String> out = new ArrayList<>();
        switch (command) {
            case "help" -> out.addAll(HELP);
            case "sessions" -> sessions.forEach((id, s) -> {
                JsonNode item = state.sessions.get(id);
                out.add(id + " user " + s.user + " env " + item.path("env").asText() + " since "
                        + java.time.Instant.ofEpochMilli(item.path("creationTimestamp").asLong() / 1_000_000L));
            });
            case "subscriptions" -> sessions.forEach((id, s) -> out.add(id + " " + s.user + ": "
                    + String.join(", ", s.subscriptions.stream().map(k -> k.replace("|", " ").trim()).toList())));
            case "count" -> {
                for (String kind : args.isEmpty() || args.get(0).isBlank() ? StubState.COUNTED : args) {
                    int count = state.count(kind.toLowerCase());
                    out.add(kind + ": " + (count < 0 ? "unknown kind" : count));
                }
            }
            case "log" -> {
                String text = String.join(" ", args).trim();
                if (text.isEmpty()) throw new Fail("log needs some text");
                state.log("Admin", "INFO", caller.path("name").asText() + " on " + engine + ": " + text);
                out.add("logged: " + text);
            }
            default -> throw new Fail("engine " + engine + " has no command " + command);
        }
        if (!command.equals("help")) {
            state.log("Admin", "INFO", caller.path("name").asText() + " ran " + String.join(" ", command, String.join(" ", args)).trim() + " on " + engine);
        }
        return lines(out.stream().map(line -> line + "\n").toList());
    }
}

// Stand-in for the trading server (not ours, not available): the in-memory state it serves to the
// GUI, loaded from a data file and changed by the GUI's requests. Written from the GUI's callers.
package com.norvolor.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reference data, parameter tables, books, orders, executions, positions and monitor items, each
 * held as the JSON item the GUI reads. Every change goes to the sink as a ready websocket message.
 * Not thread safe: the server calls it holding this object's monitor.
 */
final class StubState {

    /** Receives each change: the subscription it belongs to (event, instance) and the message. */
    interface Sink {
        void emit(String event, String instance, String message);
    }

    /** A request the state refuses; the server answers it with FAIL and this reason. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String reason) {
            super(reason);
        }
    }

    static final ObjectMapper M = new ObjectMapper();
    static final List<String> REFDATA = List.of("account", "book", "client", "end_client", "exchange",
            "instrument", "symbol", "user", "venue", "client_symbol", "schedule");
    static final String MASK = "******";
    private static final int LOG_KEPT = 1000;

    private final Sink sink;
    final Path dataFile;
    final Map<String, Map<Long, ObjectNode>> refdata = new LinkedHashMap<>();
    final Map<String, Map<Long, ObjectNode>> parameters = new LinkedHashMap<>();
    final Map<String, Map<Long, ObjectNode>> feeds = new LinkedHashMap<>();
    final Map<String, String> venueFeed = new LinkedHashMap<>();
    final Map<String, List<ObjectNode>> orders = new LinkedHashMap<>();
    final Map<String, List<ObjectNode>> executions = new LinkedHashMap<>();
    final Map<String, ObjectNode> positions = new LinkedHashMap<>();
    final Map<String, ObjectNode> alerts = new LinkedHashMap<>();
    final Map<String, ObjectNode> properties = new LinkedHashMap<>();
    final Map<String, ObjectNode> serviceStatus = new LinkedHashMap<>();
    final Map<String, ObjectNode> sessions = new LinkedHashMap<>();
    final Deque<ObjectNode> log = new ArrayDeque<>();
    final List<JsonNode> engines = new ArrayList<>();
    private long nextOrderId = 1;
    private long nextExecId = 1;
    /** The log message whose continuation chunks are still arriving. */
    private ObjectNode chunked;

    StubState(Path dataFile, Sink sink) throws IOException {
        this.sink = sink;
        this.dataFile = dataFile;
        JsonNode data = M.readTree(dataFile.toFile());
        for (String kind : REFDATA) {
            refdata.put(kind, byId(data.path("refdata").path(kind)));
        }
        data.path("parameters").properties().forEach(t -> {
            t.getValue().forEach(p -> ((ObjectNode) p).put("shard", t.getKey()));
            parameters.put(t.getKey(), byId(t.getValue()));
        });
        data.path("feeds").properties().forEach(f -> {
            Map<Long, ObjectNode> books = new LinkedHashMap<>();
            f.getValue().forEach(b -> books.put(b.path("symbolId").asLong(), (ObjectNode) b));
            feeds.put(f.getKey(), books);
        });
        for (JsonNode v : data.path("orderVenues")) {
            String venue = v.path("name").asText();
            venueFeed.put(venue, v.path("feed").asText());
            orders.put(venue, new ArrayList<>());
            executions.put(venue, new ArrayList<>());
            for (JsonNode o : data.path("orders").path(venue)) {
                orders.get(venue).add(completeOrder((ObjectNode) o, venue));
                nextOrderId = Math.max(nextOrderId, o.path("clOrderId").asLong() + 1);
            }
            for (JsonNode e : data.path("executions").path(venue)) {
                executions.get(venue).add((ObjectNode) e);
                nextExecId = Math.max(nextExecId, e.path("execId").asLong() + 1);
                movePosition(e.path("bookId").asLong(), e.path("symbolId").asLong(), signed(e), e.path("timestamp").asLong());
            }
        }
        data.path("engines").forEach(engines::add);
        data.path("alerts").forEach(a -> alerts.put(key(a.path("identity")), (ObjectNode) a));
        data.path("properties").forEach(p -> properties.put(key(p.path("identity")), (ObjectNode) p));
        for (JsonNode engine : engines) {
            for (JsonNode service : engine.path("services")) {
                String name = service.asText();
                List<String> instances = switch (name) {
                    case "Trading" -> List.copyOf(venueFeed.keySet());
                    case "MarketData" -> List.copyOf(feeds.keySet());
                    default -> List.of(engine.path("name").asText());
                };
                for (String instance : instances) {
                    ObjectNode status = M.createObjectNode();
                    status.set("identity", identity(name, instance, "status"));
                    status.putObject("owner").put("host", engine.path("host").asText("localhost"))
                            .put("engine", engine.path("name").asText()).put("purpose", engine.path("purpose").asText());
                    status.put("status", "UP");
                    serviceStatus.put(key(status.path("identity")), status);
                }
            }
        }
        log("Monitor", "INFO", "stand-in started from " + dataFile);
    }

    // ---------------------------------------------------------------- messages and snapshots

    static long now() {
        return System.currentTimeMillis() * 1_000_000L;
    }

    static String message(String operation, JsonNode item, String instance, String eventName) {
        if (item.isObject() && item.fieldNames().hasNext() && item.fieldNames().next().equals("status")) {
            // the GUI takes any text holding {"status": for a status line, so status must not lead
            ObjectNode moved = (ObjectNode) item.deepCopy();
            moved.set("status", moved.remove("status"));
            item = moved;
        }
        ObjectNode event = M.createObjectNode();
        event.put("operation", operation).put("stale", false);
        event.set("item", item);
        event.put("instance", instance).put("eventName", eventName).put("eventTime", now());
        return json(event);
    }

    static String json(JsonNode node) {
        try {
            return M.writeValueAsString(node);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The item as the GUI may see it: users go out with their secret key masked. */
    static JsonNode shown(String kind, ObjectNode item) {
        return kind.equals("user") ? item.deepCopy().put("secretKey", MASK) : item;
    }

    /**
     * The current items of one subscription as CREATE messages, or null when there is no such
     * subscription. Instance is already normalised: "" for none, "feed:symbolId" for FULL_BOOK.
     */
    List<String> snapshot(String event, String instance) {
        List<String> out = new ArrayList<>();
        String kind = event.toLowerCase();
        switch (event) {
            case "PARAMETER" -> {
                if (!instance.isEmpty() && !parameters.containsKey(instance)) return null;
                parameters.forEach((table, items) -> {
                    if (instance.isEmpty() || instance.equals(table))
                        items.values().forEach(p -> out.add(message("CREATE", p, table, "parameter")));
                });
            }
            case "ORDER", "EXECUTION" -> {
                Map<String, List<ObjectNode>> store = event.equals("ORDER") ? orders : executions;
                if (!instance.isEmpty() && !store.containsKey(instance)) return null;
                store.forEach((venue, items) -> {
                    if (instance.isEmpty() || instance.equals(venue))
                        items.forEach(i -> out.add(message("CREATE", i, venue, kind)));
                });
            }
            case "FULL_BOOK" -> {
                String[] feedSymbol = instance.split(":");
                if (feedSymbol.length < 2 || !feeds.containsKey(feedSymbol[0]) || asLong(feedSymbol[1]) == Long.MIN_VALUE) return null;
                ObjectNode book = feeds.get(feedSymbol[0]).get(asLong(feedSymbol[1]));
                if (book != null) out.add(message("CREATE", book, feedSymbol[0], "full_book"));
            }
            case "POSITION" -> positions.values().forEach(p -> out.add(message("CREATE", p, "", "position")));
            case "ALERT", "PROPERTY", "LOG", "LOGGED_ON_USER" -> monitorItems(event)
                    .forEach(i -> out.add(message("CREATE", i, "", event)));
            case "SERVICE_STATUS" -> serviceStatus.values().forEach(s -> out.add(message("CREATE", s, "", "service_status")));
            case "ORDER_REJECTION" -> {
                // rejections go out on the order stream (status REJECTED); none are kept here
            }
            default -> {
                if (!REFDATA.contains(kind)) return null;
                refdata.get(kind).values().forEach(i -> out.add(message("CREATE", shown(kind, i), "", kind)));
            }
        }
        return out;
    }

    Iterable<ObjectNode> monitorItems(String event) {
        return switch (event) {
            case "ALERT" -> alerts.values();
            case "PROPERTY" -> properties.values();
            case "LOG" -> log;
            case "LOGGED_ON_USER" -> sessions.values();
            case "SERVICE_STATUS" -> serviceStatus.values();
            default -> throw new Fail("no monitor items of kind " + event);
        };
    }

    /** One page of a venue's stored orders or executions, as CREATE messages. */
    List<String> page(String event, String venue, int from, int size) {
        List<ObjectNode> items = (event.equals("ORDER") ? orders : executions).get(venue);
        if (items == null) throw new Fail("unknown order venue " + venue);
        List<String> out = new ArrayList<>();
        for (int i = from; i < Math.min(items.size(), from + size); i++) {
            out.add(message("CREATE", items.get(i), venue, event.toLowerCase()));
        }
        return out;
    }

    // ---------------------------------------------------------------- users and sessions

    /** The user of that name whose secret key is the password, or null. */
    ObjectNode login(String name, String password) {
        if (name == null || password == null || password.isEmpty()) return null;
        for (ObjectNode user : refdata.get("user").values()) {
            if (user.path("name").asText().equals(name) && user.path("secretKey").asText().equals(password)) {
                return user;
            }
        }
        return null;
    }

    void sessionOpened(String sessionId, ObjectNode user, String env) {
        ObjectNode session = M.createObjectNode();
        session.put("user", user.path("name").asText()).put("env", env).put("sessionId", sessionId)
                .put("active", true).put("logoutRequested", false)
                .put("userId", user.path("id").asLong()).put("creationTimestamp", now());
        sessions.put(sessionId, session);
        sink.emit("LOGGED_ON_USER", "", message("CREATE", session, "", "LOGGED_ON_USER"));
        log("Monitor", "INFO", "user " + user.path("name").asText() + " logged on, env " + env + ", session " + sessionId);
    }

    void sessionClosed(String sessionId, String why) {
        ObjectNode session = sessions.remove(sessionId);
        if (session == null) return;
        session.put("active", false);
        sink.emit("LOGGED_ON_USER", "", message("DELETE", session, "", "LOGGED_ON_USER"));
        log("Monitor", "INFO", "user " + session.path("user").asText() + " session " + sessionId + " closed: " + why);
    }

    // ---------------------------------------------------------------- reference data and parameters

    /** Create (POST), update (PUT) or delete (DELETE) one item of a reference data kind. */
    void changeRefdata(String method, String kind, ObjectNode item, ObjectNode caller) {
        Map<Long, ObjectNode> items = refdata.get(kind);
        if (items == null) throw new Fail("unknown reference data kind " + kind);
        if (kind.equals("user") && MASK.equals(item.path("secretKey").asText()) && items.containsKey(id(item))) {
            item.put("secretKey", items.get(id(item)).path("secretKey").asText()); // key left unchanged
        }
        String operation = operation(method);
        ObjectNode stored = store(method, items, item, caller, kind + " ");
        sink.emit(kind.toUpperCase(), "", message(operation, shown(kind, stored), "", kind));
        log("RefData", "INFO", who(caller) + " " + done(operation) + " " + kind + " " + id(stored)
                + " " + stored.path("name").asText());
    }

    void changeParameter(String method, String table, ObjectNode item, ObjectNode caller) {
        Map<Long, ObjectNode> items = parameters.get(table);
        if (items == null) throw new Fail("unknown parameter table " + table);
        if (!method.equals("DELETE") && !item.hasNonNull("paramType")) throw new Fail("parameter without paramType");
        item.put("shard", table);
        String operation = operation(method);
        ObjectNode stored = store(method, items, item, caller, "parameter ");
        sink.emit("PARAMETER", table, message(operation, stored, table, "parameter"));
        log("RefData", "INFO", who(caller) + " " + done(operation) + " parameter " + table + "/"
                + stored.path("name").asText() + " = " + stored.path("value").asText());
    }

    /** Stores, replaces or removes the item by its id and gives the item to stream. */
    private static ObjectNode store(String method, Map<Long, ObjectNode> items, ObjectNode item, ObjectNode caller, String what) {
        if (!item.path("id").canConvertToLong()) throw new Fail(what + "without a numeric id");
        long id = id(item);
        boolean known = items.containsKey(id);
        switch (method) {
            case "POST" -> {
                if (known) throw new Fail(what + id + " already exists");
                stamp(item, caller);
                items.put(id, item);
                return item;
            }
            case "PUT" -> {
                if (!known) throw new Fail("cannot update " + what + id + ": no such id");
                stamp(item, caller);
                items.put(id, item);
                return item;
            }
            case "DELETE" -> {
                if (!known) throw new Fail("cannot delete " + what + id + ": no such id");
                return items.remove(id);
            }
            default -> throw new Fail("unsupported method " + method);
        }
    }

    private static void stamp(ObjectNode item, ObjectNode caller) {
        if (caller != null) item.put("lastModifiedUserId", caller.path("id").asLong());
        if (item.path("timestamp").asLong() <= 0) item.put("timestamp", now());
    }

    // ---------------------------------------------------------------- orders

    /** Takes an order request as ExecutionsPanel sends it and runs its life to the end or to rest. */
    ObjectNode createOrder(ObjectNode request, ObjectNode caller) {
        String venue = request.path("venueName").asText();
        if (!orders.containsKey(venue)) throw new Fail("unknown order venue " + venue);
        ObjectNode symbol = refdata.get("symbol").get(request.path("symbolId").asLong(-1));
        ObjectNode order = M.createObjectNode();
        long clOrderId = nextOrderId++;
        order.put("clOrderId", clOrderId);
        order.put("quantity", number(request, "quantity"));
        order.put("price", number(request, "price"));
        order.put("minQuantity", number(request, "minQuantity"));
        order.put("direction", request.path("direction").asText("").toUpperCase());
        order.put("ordTyp", request.path("ordTyp").asText("LIMIT").toUpperCase());
        order.put("timeType", request.path("timeType").asText("DAY").toUpperCase());
        order.put("accountId", request.path("accountId").asLong(-1));
        order.put("bookId", request.path("bookId").asLong(-1));
        order.put("symbolId", request.path("symbolId").asLong(-1));
        order.put("exchangeId", request.path("exchangeId").asLong(symbol == null ? -1 : symbol.path("exchangeId").asLong()));
        order.put("userId", caller.path("id").asLong());
        order.put("userData", request.path("userData").asText(""));
        order.put("leverage", request.path("leverageMode").asText(""));
        order.put("postOnly", request.path("postOnly").asBoolean());
        order.put("exchOrderId", venue + "-" + clOrderId);
        order.put("exchClOrderId", String.valueOf(clOrderId));
        completeOrder(order, venue);
        order.put("leavesQuantity", Math.max(0.0, order.path("quantity").asDouble()));
        orders.get(venue).add(order);
        orderEvent(venue, order, "CREATE", "PENDING_NEW", "pending");

        double quantity = order.path("quantity").asDouble();
        String reject = symbol == null ? "unknown symbol " + request.path("symbolId").asText()
                : !(quantity > 0) ? "quantity must be above zero"
                : !order.path("direction").asText().matches("BUY|SELL") ? "direction must be BUY or SELL"
                : !order.path("ordTyp").asText().matches("LIMIT|MARKET") ? "order type must be LIMIT or MARKET"
                : order.path("ordTyp").asText().equals("LIMIT") && Double.isNaN(asDouble(request.path("price").asText(""))) ? "a LIMIT order needs a price"
                : null;
        if (reject != null) {
            order.put("rejectDetail", reject);
            order.put("leavesQuantity", 0.0);
            orderEvent(venue, order, "UPDATE", "REJECTED", "rejected: " + reject);
            log("Trading", "WARN", "order " + clOrderId + " on " + venue + " rejected: " + reject);
            return order;
        }
        order.put("leavesQuantity", quantity);
        orderEvent(venue, order, "UPDATE", "NEW", "accepted");
        log("Trading", "INFO", who(caller) + " order " + clOrderId + " on " + venue + ": "
                + order.path("direction").asText() + " " + quantity + " " + symbol.path("name").asText() + " "
                + order.path("ordTyp").asText() + (order.path("ordTyp").asText().equals("LIMIT") ? " " + order.path("price").asDouble() : ""));
        boolean market = order.path("ordTyp").asText().equals("MARKET");
        if (!tryFill(venue, order) && (market || !order.path("timeType").asText().equals("DAY"))) {
            cancel(venue, order, market ? "no price to fill at" : "not filled at once");
        }
        return order;
    }

    void cancelOrder(ObjectNode request, ObjectNode caller) {
        String venue = request.path("venueName").asText();
        long clOrderId = request.path("clOrderId").asLong(-1);
        ObjectNode order = orders.getOrDefault(venue, List.of()).stream()
                .filter(o -> o.path("clOrderId").asLong() == clOrderId).findFirst()
                .orElseThrow(() -> new Fail("no order " + request.path("clOrderId").asText() + " on venue " + venue));
        String status = order.path("orderStatus").asText();
        if (!status.equals("NEW") && !status.equals("PENDING_NEW")) throw new Fail("order " + clOrderId + " is " + status);
        cancel(venue, order, "cancelled by " + who(caller));
    }

    private void cancel(String venue, ObjectNode order, String why) {
        order.put("cancelledQuantity", order.path("leavesQuantity").asDouble());
        order.put("leavesQuantity", 0.0);
        orderEvent(venue, order, "UPDATE", "CANCELLED", why);
        log("Trading", "INFO", "order " + order.path("clOrderId").asLong() + " on " + venue + " cancelled: " + why);
    }

    /** Fills the whole order at the best opposite price of its book, if it crosses. */
    private boolean tryFill(String venue, ObjectNode order) {
        ObjectNode book = feeds.getOrDefault(venueFeed.get(venue), Map.of()).get(order.path("symbolId").asLong());
        boolean buy = order.path("direction").asText().equals("BUY");
        double price = book == null ? Double.NaN : asDouble(book.path(buy ? "asks" : "bids").path(0).path("price").asText());
        double limit = order.path("price").asDouble();
        boolean crosses = order.path("ordTyp").asText().equals("MARKET") || (buy ? limit >= price : limit <= price);
        if (Double.isNaN(price) || !crosses) return false;
        double quantity = order.path("leavesQuantity").asDouble();
        long now = now();
        order.put("filledQuantity", order.path("filledQuantity").asDouble() + quantity);
        order.put("leavesQuantity", 0.0);
        ObjectNode execution = M.createObjectNode();
        long execId = nextExecId++;
        execution.put("send_update_id", execId).put("execId", execId).put("clOrderId", order.path("clOrderId").asLong())
                .put("exchExecId", venue + "-X" + execId).put("bookId", order.path("bookId").asLong())
                .put("symbolId", order.path("symbolId").asLong()).put("sourceId", order.path("sourceId").asLong())
                .put("venueId", order.path("venueId").asLong()).put("timestamp", now)
                .put("direction", order.path("direction").asText()).put("executionType", "TRADE")
                .put("price", price).put("quantity", quantity);
        order.put("exchExecId", execution.path("exchExecId").asText());
        orderEvent(venue, order, "UPDATE", "FILLED", "filled at " + price);
        executions.get(venue).add(execution);
        sink.emit("EXECUTION", venue, message("CREATE", execution, venue, "execution"));
        log("Trading", "INFO", "order " + order.path("clOrderId").asLong() + " on " + venue + " filled "
                + quantity + " at " + price + ", execution " + execId);
        movePosition(order.path("bookId").asLong(), order.path("symbolId").asLong(), signed(execution), now);
        return true;
    }

    /** Adds the signed quantity times each leg's multiplier to the position of (book, leg instrument). */
    private void movePosition(long bookId, long symbolId, double signedQuantity, long timestamp) {
        ObjectNode symbol = refdata.get("symbol").get(symbolId);
        if (symbol == null) return;
        for (JsonNode leg : symbol.path("legs")) {
            long instrumentId = leg.path("instrumentId").asLong();
            ObjectNode position = positions.get(bookId + ":" + instrumentId);
            String operation = position == null ? "CREATE" : "UPDATE";
            if (position == null) {
                position = M.createObjectNode().put("bookId", bookId).put("instrumentId", instrumentId)
                        .put("version", 0).put("value", 0.0);
                positions.put(bookId + ":" + instrumentId, position);
            }
            position.put("version", (position.path("version").asInt() + 1) % 256);
            position.put("value", position.path("value").asDouble() + signedQuantity * leg.path("multiplier").asInt());
            position.put("timestamp", timestamp);
            sink.emit("POSITION", "", message(operation, position, "", "position"));
        }
    }

    private static double signed(JsonNode execution) {
        double quantity = execution.path("quantity").asDouble();
        return execution.path("direction").asText().equalsIgnoreCase("SELL") ? -quantity : quantity;
    }

    private void orderEvent(String venue, ObjectNode order, String operation, String status, String text) {
        order.put("orderStatus", status).put("text", text).put("timestamp", now());
        order.put("version", order.path("version").asInt() + (operation.equals("CREATE") ? 0 : 1));
        sink.emit("ORDER", venue, message(operation, order, venue, "order"));
    }

    /** Gives an order every field the GUI's blotter reads, keeping those it has. */
    private ObjectNode completeOrder(ObjectNode order, String venue) {
        long now = now();
        ObjectNode venueItem = refdata.get("venue").values().stream()
                .filter(v -> v.path("name").asText().equals(venue)).findFirst().orElse(null);
        ObjectNode defaults = M.createObjectNode();
        defaults.put("clOrderId", -1).put("leavesQuantity", 0.0).put("filledQuantity", 0.0)
                .put("cancelledQuantity", 0.0).put("minQuantity", 0.0).put("quantity", 0.0).put("price", 0.0)
                .put("creationTimestamp", now).put("timestamp", now).put("version", 0).put("direction", "")
                .put("text", "").put("rejectDetail", "").put("orderStatus", "PENDING_NEW").put("exchOrderId", "")
                .put("exchClOrderId", "").put("exchExecId", "").put("clientTag", "").put("timeType", "DAY")
                .put("ordTyp", "LIMIT").put("accountId", -1).put("exchangeId", -1).put("symbolId", -1)
                .put("bookId", -1).put("sourceId", 0).put("venueId", venueItem == null ? -1 : venueItem.path("id").asLong())
                .put("userId", -1).put("clientId", -1).put("userData", "").put("leverage", "").put("postOnly", false);
        defaults.properties().forEach(f -> {
            if (!order.hasNonNull(f.getKey())) order.set(f.getKey(), f.getValue());
        });
        return order;
    }

    // ---------------------------------------------------------------- monitor and published events

    void log(String part, String severity, String text) {
        ObjectNode line = M.createObjectNode();
        line.put("text", text).put("severity", severity);
        line.set("identity", identity(part, "stub", "log"));
        line.put("continuation", false).put("lastChunk", true).put("timestamp", now());
        addLog(line);
    }

    private void addLog(ObjectNode line) {
        log.addLast(line);
        while (log.size() > LOG_KEPT) log.removeFirst();
        sink.emit("LOG", "", message("CREATE", line, "", "LOG"));
    }

    /**
     * Applies one event as a tester sends it to /stub/publish: a book tick, an alert, a log line,
     * a property, a service status, a reference data item or a parameter. It is stored, streamed,
     * and a book tick may fill resting orders of the venues on that feed.
     */
    void publish(JsonNode event) {
        if (!(event.path("item") instanceof ObjectNode item)) throw new Fail("an event needs an item object");
        String name = event.path("eventName").asText();
        String operation = event.path("operation").asText("");
        if (item.has("paramType") || name.equals("parameter")) {
            String table = item.path("shard").asText(event.path("instance").asText());
            boolean known = parameters.containsKey(table) && parameters.get(table).containsKey(id(item));
            changeParameter(method(operation, known), table, item, null);
            return;
        }
        if (REFDATA.contains(name)) {
            changeRefdata(method(operation, refdata.get(name).containsKey(id(item))), name, item, null);
            return;
        }
        if (item.path("timestamp").asLong() <= 0) item.put("timestamp", now());
        switch (name) {
            case "full_book" -> {
                String feed = event.path("instance").asText();
                Map<Long, ObjectNode> books = feeds.get(feed);
                if (books == null) throw new Fail("unknown feed " + feed);
                long symbolId = item.path("symbolId").asLong();
                if (item.path("sendingTime").asLong() <= 0) item.put("sendingTime", item.path("timestamp").asLong());
                ObjectNode old = operation.equals("DELETE") ? books.remove(symbolId) : books.put(symbolId, item);
                sink.emit("FULL_BOOK", feed + ":" + symbolId,
                        message(operation.isEmpty() ? (old == null ? "CREATE" : "UPDATE") : operation, item, feed, "full_book"));
                venueFeed.forEach((venue, venueFeedName) -> {
                    if (venueFeedName.equals(feed)) {
                        for (ObjectNode order : List.copyOf(orders.get(venue))) {
                            if (order.path("orderStatus").asText().equals("NEW") && order.path("symbolId").asLong() == symbolId) {
                                tryFill(venue, order);
                            }
                        }
                    }
                });
            }
            case "LOG" -> {
                if (!item.has("text")) item.put("text", "");
                if (!item.has("severity")) item.put("severity", "INFO");
                if (!item.path("identity").isObject()) item.set("identity", identity("Tester", "stub", "log"));
                if (!item.has("lastChunk")) item.put("lastChunk", true);
                if (!item.path("continuation").asBoolean()) {
                    addLog(item);
                } else {
                    // each chunk streams as sent; the history keeps the joined message
                    sink.emit("LOG", "", message("CREATE", item, "", "LOG"));
                    chunked = chunked == null ? item.deepCopy() : chunked.put("text", chunked.path("text").asText() + item.path("text").asText());
                    if (item.path("lastChunk").asBoolean()) {
                        log.addLast(chunked.put("continuation", false).put("lastChunk", true));
                        chunked = null;
                    }
                }
            }
            case "ALERT", "PROPERTY", "service_status" -> {
                Map<String, ObjectNode> store = name.equals("ALERT") ? alerts : name.equals("PROPERTY") ? properties : serviceStatus;
                if (!item.path("identity").isObject()) throw new Fail(name + " needs an identity");
                String key = key(item.path("identity"));
                ObjectNode old = store.get(key);
                if (name.equals("ALERT") && !item.has("text") && old != null) item.set("text", old.get("text"));
                if (operation.equals("DELETE")) store.remove(key);
                else store.put(key, item);
                sink.emit(name.toUpperCase(), "",
                        message(operation.isEmpty() ? (old == null ? "CREATE" : "UPDATE") : operation, item, "", name));
            }
            default -> throw new Fail("cannot publish events named '" + name + "'");
        }
    }

    // ---------------------------------------------------------------- helpers

    static ObjectNode identity(String part, String instance, String topic) {
        return M.createObjectNode().put("service", "com.norvolor.stub." + part).put("instance", instance)
                .put("scope", "stub").put("topicName", topic);
    }

    private static String key(JsonNode identity) {
        return identity.path("service").asText() + "|" + identity.path("instance").asText() + "|"
                + identity.path("scope").asText() + "|" + identity.path("topicName").asText();
    }

    private static Map<Long, ObjectNode> byId(JsonNode array) {
        Map<Long, ObjectNode> items = new LinkedHashMap<>();
        array.forEach(i -> items.put(id(i), (ObjectNode) i));
        return items;
    }

    static long id(JsonNode item) {
        return item.path("id").asLong();
    }

    private static String method(String operation, boolean known) {
        return switch (operation) {
            case "CREATE" -> "POST";
            case "UPDATE" -> "PUT";
            case "DELETE" -> "DELETE";
            default -> known ? "PUT" : "POST";
        };
    }

    private static String operation(String method) {
        return switch (method) {
            case "POST" -> "CREATE";
            case "PUT" -> "UPDATE";
            case "DELETE" -> "DELETE";
            default -> throw new Fail("unsupported method " + method);
        };
    }

    private static String who(ObjectNode caller) {
        return caller == null ? "a tester" : caller.path("name").asText();
    }

    private static String done(String operation) {
        return switch (operation) {
            case "CREATE" -> "created";
            case "UPDATE" -> "updated";
            default -> "deleted";
        };
    }

    /** A number sent as a number or as text; 0 when absent or not a number. */
    private static double number(JsonNode request, String field) {
        double value = asDouble(request.path(field).asText(""));
        return Double.isNaN(value) ? 0.0 : value;
    }

    private static double asDouble(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static long asLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }

    /** Items kept of a kind, for the admin count command; -1 for an unknown kind. */
    int count(String kind) {
        if (refdata.containsKey(kind)) return refdata.get(kind).size();
        if (parameters.containsKey(kind)) return parameters.get(kind).size();
        return switch (kind) {
            case "parameter" -> parameters.values().stream().mapToInt(Map::size).sum();
            case "full_book" -> feeds.values().stream().mapToInt(Map::size).sum();
            case "order" -> orders.values().stream().mapToInt(List::size).sum();
            case "execution" -> executions.values().stream().mapToInt(List::size).sum();
            case "position" -> positions.size();
            case "alert" -> alerts.size();
            case "property" -> properties.size();
            case "log" -> log.size();
            case "service_status" -> serviceStatus.size();
            case "logged_on_user" -> sessions.size();
            default -> -1;
        };
    }

    static final List<String> COUNTED = List.of("account", "book", "client", "end_client", "exchange", "instrument",
            "symbol", "user", "venue", "client_symbol", "schedule", "parameter", "full_book", "order", "execution",
            "position", "alert", "property", "log", "service_status", "logged_on_user");

    static ArrayNode names(Iterable<String> names) {
        ArrayNode array = M.createArrayNode();
        names.forEach(array::add);
        return array;
    }
}

/*
 * Sends JSON over HTTP to one fixed REST endpoint, adding env, user and signature headers to every
 * request. The getJson, postJson, putJson and get overloads funnel into the five-argument
 * sendJson, filling in a five-second timeout and no rethrow, and hand the raw response to a
 * caller's consumer. createItem, updateItem and deleteItem serialise a reference-data item
 * themselves and route the reply through handleResponse, which shows an error dialog on a FAIL
 * result. Each request and response also goes to an optional traffic logger, numbered by a counter
 * shared across instances.
 */
package com.norvolor.guiswing.net;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvolor.guiswing.GuiMain;
import com.norvolor.guiswing.events.IMutableReferenceDataItem;
import com.norvolor.guiswing.events.MessageType;
import com.norvolor.guiswing.events.OrderMessage;
import com.norvolor.guiswing.events.ServerTraffic;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestHelper {
    private final static Logger LOGGER = LogManager.getLogger(RestHelper.class);
    /**
     * Default timeout for overloads that take none, and for every create, update and delete call.
     */
    private static final Duration TIMEOUT_DURATION = Duration.ofSeconds(5);

    /**
     * Shared by all instances; writes request items and reads RestResult replies with Jackson's
     * default settings.
     */
    final static ObjectMapper mapper = new ObjectMapper();
    private final String restEndpoint;
    /**
     * Optional; while null, logRequest and logResponse skip traffic logging and messageCount does
     * not advance.
     */
    private Consumer<ServerTraffic> trafficLogger;
    /**
     * Static, so numbering runs across every RestHelper; each logged request and each logged
     * response takes the next value.
     */
    private static int messageCount;

    private final String env;
    private final String user;
    private final String password;
    private static final String ENV_PROPERTY = "env";
    /**
     * Header names: the user value goes under user and the password value under signature.
     */
    private static final String API_KEY_PROPERTY = "user";
    private static final String SIGNATURE_PROPERTY = "signature";

    /**
     * The endpoint is parsed as a URI on each request, so a malformed string only surfaces when a
     * call is made, as a connection URL error dialog.
     */
    public RestHelper(String restEndpoint, String env, String user, String password) {
        this.restEndpoint = restEndpoint;
        this.env = env;
        this.user = user;
        this.password = password;
    }

    public Consumer<ServerTraffic> getTrafficLogger() {
        return trafficLogger;
    }

    public void setTrafficLogger(Consumer<ServerTraffic> trafficLogger) {
        this.trafficLogger = trafficLogger;
    }

    /**
     * Builds the body by string concatenation, e.g. clOrderId A1 and venue X give {"clOrderId":
     * "A1",  "venueName":"X"}, and POSTs it to the same endpoint with the default timeout.
     */
    public void cancelOrder(OrderMessage order, String venueName, Consumer<HttpResponse<?>> responseConsumer) {
        final String cancelMessage = "{\"clOrderId\": \"" + order.getClOrderId() + "\",  \"venueName\":\"" + venueName + "\"}";
        System.out.println("CANCELLING:" + cancelMessage);
        sendJson(cancelMessage, "POST", responseConsumer);
    }


    /**
     * Sends a GET with an empty body; the response reaches the consumer whatever its status code.
     */
    public void get(Consumer<HttpResponse<?>> responseConsumer) {
        getJson("", responseConsumer);
    }

    public void get(Duration timeOut, Consumer<HttpResponse<?>> responseConsumer) {
        getJson("", timeOut, responseConsumer);
    }

    public void getJson(String json, Consumer<HttpResponse<?>> responseConsumer) {
        sendJson(json, "GET", responseConsumer);
    }

    public void getJson(String json, Duration timeOut, Consumer<HttpResponse<?>> responseConsumer) {
        sendJson(json, "GET", timeOut, responseConsumer);
    }

    /**
     * Fire-and-forget: the response goes to a no-op consumer, but send failures still raise an
     * error dialog.
     */
    public void postJson(String json) {
        sendJson(json, "POST", r -> {
        });
    }

    public void postJson(String json, Consumer<HttpResponse<?>> responseConsumer) {
        sendJson(json, "POST", responseConsumer);
    }

    public void postJson(String json, Duration timeOut, Consumer<HttpResponse<?>> responseConsumer) {
        sendJson(json, "POST", timeOut, responseConsumer);
    }

    public void postJson(String json, Duration timeOut, boolean rethrowException, Consumer<HttpResponse<?>> responseConsumer) {
        sendJson(json, "POST", timeOut, rethrowException, responseConsumer);
    }

    public void putJson(String json) {
        sendJson(json, "PUT", r -> {
        });
    }

    /**
     * Each shorter overload fills one default and delegates, ending in the five-argument version:
     * first five seconds, then rethrowException false.
     */
    public void sendJson(String messageBody, String method, Consumer<HttpResponse<?>> responseConsumer) {
        sendJson(messageBody, method, TIMEOUT_DURATION, responseConsumer);
    }

    public void sendJson(String messageBody, String method, Duration timeOut, Consumer<HttpResponse<?>> responseConsumer) {
        sendJson(messageBody, method, timeOut, false, responseConsumer);
    }

    /**
     * SneakyThrows lets the checked exceptions in the catch blocks be rethrown without being
     * declared, so the compiler does not make callers passing rethrowException true catch them.
     */
    @SneakyThrows
    public void sendJson(String messageBody, String method, Duration timeOut, boolean rethrowException, Consumer<HttpResponse<?>> responseConsumer) {

        try {
            LOGGER.debug(method + " endpoint:{} item:{} ", restEndpoint, messageBody);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(restEndpoint))
                    .header("Content-Type", "application/json")
                    .header(ENV_PROPERTY, env)
                    .header(API_KEY_PROPERTY, user)
                    .header(SIGNATURE_PROPERTY, password)
                    .timeout(timeOut)
                    .method(method, HttpRequest.BodyPublishers.ofString(messageBody))
                    .build();
            // Logged before sending, so a request appears in the traffic log even when the send
            // then fails.
            logRequest(messageBody, method);
            // Builds a new HttpClient per call and blocks the calling thread until the reply
            // arrives; if none arrives within timeOut, HttpTimeoutException, an IOException, lands
            // in the last catch.
            HttpResponse<String> httpResponse = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            logResponse(httpResponse);
            // The consumer runs only after a reply; no status check happens here, unlike the
            // create, update and delete paths.
            responseConsumer.accept(httpResponse);
        } catch (JsonProcessingException e) {
            if (rethrowException) {
                throw e;
            }
            JOptionPane.showMessageDialog(null, "exception:" + e.getMessage(), "Error deleting item", JOptionPane.ERROR_MESSAGE);
        } catch (URISyntaxException e) {
            if (rethrowException) {
                throw e;
            }
            JOptionPane.showMessageDialog(null, "exception:" + e.getMessage(), "Error with connection URL", JOptionPane.ERROR_MESSAGE);
        } catch (IOException | InterruptedException e) {
            // With rethrowException true the exception propagates and nothing is shown; otherwise
            // a modal dialog with no parent appears and the consumer is never called.
            if (rethrowException) {
                throw e;
            }
            JOptionPane.showMessageDialog(null, "exception:" + e.getMessage(), "Error with sending delete", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Serialises whatever incrementVersion returns; the finally block calls decrementVersion on
     * every path, so each call pairs the incrementVersion with one decrementVersion even when
     * serialisation, the URI or the send fails.
     */
    public void deleteItem(IMutableReferenceDataItem referenceDataItem) {
        try {
            String deleteAsString = mapper.writeValueAsString(referenceDataItem.incrementVersion());
            LOGGER.debug("delete endpoint:{} item:{} ", restEndpoint, deleteAsString);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(restEndpoint))
                    .header("Content-Type", "application/json")
                    .header(ENV_PROPERTY, env)
                    .header(API_KEY_PROPERTY, user)
                    .header(SIGNATURE_PROPERTY, password)
                    .timeout(TIMEOUT_DURATION)
                    .method("DELETE", HttpRequest.BodyPublishers.ofString(deleteAsString))
                    .build();
            logRequest(deleteAsString, "DELETE");
            // Unlike sendJson, the reply goes to handleResponse, which parses it and reports a
            // FAIL result in a dialog.
            handleResponse(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()));
        } catch (JsonProcessingException e) {
            JOptionPane.showMessageDialog(null, "exception:" + e.getMessage(), "Error deleting item", JOptionPane.ERROR_MESSAGE);
        } catch (URISyntaxException e) {
            JOptionPane.showMessageDialog(null, "exception:" + e.getMessage(), "Error with connection URL", JOptionPane.ERROR_MESSAGE);
        } catch (IOException | InterruptedException e) {
            JOptionPane.showMessageDialog(null, "exception:" + e.getMessage(), "Error with sending delete", JOptionPane.ERROR_MESSAGE);
        } finally {
            referenceDataItem.decrementVersion();
        }
    }

    private void logRequest(String requestBody, String method) {
        if (trafficLogger != null) {
            // The timestamp is wall-clock milliseconds scaled to nanoseconds, so it keeps only
            // millisecond precision: 1,500 ms becomes 1,500,000,000 ns.
            trafficLogger.accept(new ServerTraffic(MessageType.REST_REQUEST, messageCount++, TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()), "", requestBody, restEndpoint, method));
        }
    }

    /**
     * Same flow as deleteItem but sent as POST, after stripping the item first.
     */
    public void createItem(IMutableReferenceDataItem referenceDataItem) {

        try {
            // strip runs before serialisation and is not undone afterwards, unlike the version
            // change.
            referenceDataItem.strip();
            String createAsString = mapper.writeValueAsString(referenceDataItem.incrementVersion());
            LOGGER.debug("create endpoint:{} item:{} ", restEndpoint, createAsString);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(restEndpoint))
                    .header("Content-Type", "application/json")
                    .header(ENV_PROPERTY, env)
                    .header(API_KEY_PROPERTY, user)
                    .header(SIGNATURE_PROPERTY, password)
                    .timeout(TIMEOUT_DURATION)
                    .method("POST", HttpRequest.BodyPublishers.ofString(createAsString))
                    .build();
            logRequest(createAsString, "POST");
            handleResponse(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()));
        } catch (JsonProcessingException e) {
            JOptionPane.showMessageDialog(null, "exception:" + e.getMessage(), "Error creating item", JOptionPane.ERROR_MESSAGE);
        } catch (URISyntaxException e) {
            JOptionPane.showMessageDialog(null, "exception:" + e.getMessage(), "Error with connection URL", JOptionPane.ERROR_MESSAGE);
        } catch (IOException | InterruptedException e) {
            JOptionPane.showMessageDialog(null, "exception:" + e.getMessage(), "Error with sending create", JOptionPane.ERROR_MESSAGE);
        } finally {
            referenceDataItem.decrementVersion();
        }

    }

    /**
     * Update sends the item's version as the caller set it and leaves it unchanged.
     */
    public void updateItem(IMutableReferenceDataItem referenceDataItem) {

        try {
            referenceDataItem.strip();
            String updateAsString = mapper.writeValueAsString(referenceDataItem);
            LOGGER.debug("update endpoint:{} item:{} ", restEndpoint, updateAsString);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(restEndpoint))
                    .header("Content-Type", "application/json")
                    .header(ENV_PROPERTY, env)
                    .header(API_KEY_PROPERTY, user)
                    .header(SIGNATURE_PROPERTY, password)
                    .timeout(TIMEOUT_DURATION)
                    .method("PUT", HttpRequest.BodyPublishers.ofString(updateAsString))
                    .build();
            logRequest(updateAsString, "PUT");
            handleResponse(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()));
        } catch (JsonProcessingException e) {
            JOptionPane.showMessageDialog(null, "exception:" + e.getMessage(), "Error updating item", JOptionPane.ERROR_MESSAGE);
        } catch (URISyntaxException e) {
            JOptionPane.showMessageDialog(null, "exception:" + e.getMessage(), "Error with connection URL", JOptionPane.ERROR_MESSAGE);
        } catch (IOException | InterruptedException e) {
            JOptionPane.showMessageDialog(null, "exception:" + e.getMessage(), "Error with sending update", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void handleResponse(HttpResponse<String> response) {
        logResponse(response);
        try {
            // Checked before any parsing and case-insensitively: a body such as Not Authorised
            // matches and shows the authorisation error without being read as JSON.
            if (response.body().toLowerCase().contains("not authorised")) {
                GuiMain.showError("Failed request", "Not authorised for that action");
            } else {
                // A body that is not a RestResult JSON object, for example an HTML error page or
                // one with unknown fields under Jackson's defaults, throws JsonProcessingException
                // and shows the parse error dialog.
                RestResult result = mapper.readValue(response.body(), RestResult.class);
                // Only FAIL is reported; OK or a missing status is silent, and the HTTP status
                // code is never consulted.
                if (result.getStatus() == RestResult.Status.FAIL) {
                    GuiMain.showError("Failed rest request", result.getReason());
                }
            }
        } catch (JsonProcessingException e) {
            GuiMain.showError("Cant rest request response", e.getMessage());
        }
    }

    private void logResponse(HttpResponse<String> response) {
        LOGGER.debug("status code:{} body:{}", response.statusCode(), response.body());
        if (trafficLogger != null) {
            // The method comes from the response's request, so it logs the method actually sent.
            trafficLogger.accept(new ServerTraffic(MessageType.REST_RESPONSE, messageCount++, TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()), "", response.body(), restEndpoint, response.request().method()));
        }
    }

}

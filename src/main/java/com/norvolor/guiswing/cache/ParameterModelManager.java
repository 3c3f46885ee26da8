/*
 * Holds one parameter table model per table name and routes parameter events to the model for the
 * event's shard. subscribeToParameterTable creates a model on first request, with a fixed set of
 * columns and an endpoint under PARAM_ENDPOINT, and returns the same model on later requests.
 * Login pushes the server prefix to every model, logout and connection changes empty them, and
 * init forgets them all.
 */
package com.norvolor.guiswing.cache;

import com.norvolor.guiswing.events.Event;
import com.norvolor.guiswing.events.LoggedOut;
import com.norvolor.guiswing.events.MutableParameter;
import com.norvolor.guiswing.net.ConnectionStatus;
import com.norvolor.guiswing.net.Request;
import com.norvolor.guiswing.service.MessageProcessor;
import com.norvolor.guiswing.service.preferences.ConnectionConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParameterModelManager implements MessageProcessor {
    private static final Logger log = LogManager.getLogger(ParameterModelManager.class);
    /**
     * Keyed by table name; a parameter event's shard is matched against these keys.
     */
    private final Map<String, StreamingParameterTableModel> shardMap = new HashMap<>();
    private String restEndPoint;
    private final StreamingDataCache dataCache;
    public static final String PARAM_ENDPOINT = "/api/refdata/parameter/";

    public ParameterModelManager(final StreamingDataCache dataCache) {
        this.dataCache = dataCache;
    }

    @Override
    public void processCacheEvent(Event<?> event) {
        if (event.getItem() instanceof MutableParameter mutableParameter) {
            final StreamingRefDataTableModel<MutableParameter> model = shardMap.get(mutableParameter.getShard());
            // Events for shards with no subscribed table are ignored.
            if (model != null) {
                model.handleEvent((Event<MutableParameter>) event);
            }
        }
    }

    @Override
    public void loggedOut(LoggedOut loggedOut) {
        shardMap.values().forEach(StreamingRefDataTableModel::clear);
    }

    @Override
    public void loggedIn(final ConnectionConfiguration connectionState) {
        // Stored as well as applied so models created after login also get the prefix.
        this.restEndPoint = connectionState.restEndPoint();
        shardMap.values().forEach(s -> s.setRestPrefix(this.restEndPoint));
    }

    @Override
    public void updateConnectionStatus(final ConnectionStatus connectionStatus) {
        shardMap.values().forEach(StreamingRefDataTableModel::clear);
    }

    @Override
    public void init() {
        log.info("clear tableName2ParamModelMap");
        // The models are dropped from the map without being cleared.
        shardMap.clear();
    }

    public StreamingParameterTableModel subscribeToParameterTable(String tableName) {
        log.debug("adding param subscription:{}", tableName);
        // computeIfAbsent builds the model only on the first request for a name; a repeated
        // subscribe returns the existing model with its columns unchanged.
        final StreamingParameterTableModel returnedModel = shardMap.computeIfAbsent(tableName, x -> {
            // The chained mapColumn calls return the model's self type, so the result is cast back
            // to StreamingParameterTableModel; columns land at positions 0 to 4 in call order.
            final StreamingParameterTableModel model = (StreamingParameterTableModel) new StreamingParameterTableModel(
                    this.getShardMap(), PARAM_ENDPOINT + tableName,
                    Request.Event.PARAMETER, tableName, ParameterModelManager.class)
                            .mapColumn(ColumnDictionary.name, MutableParameter::getName)
                            .mapColumn(ColumnDictionary.value, MutableParameter::getValue)
                            .mapColumn(ColumnDictionary.type, m -> m.getParamType().name())
                            .mapColumn(ColumnDictionary.user.alias(),
                                    m -> dataCache.userName(m.getLastModifiedUserId()))
                            .mapColumn(ColumnDictionary.timestamp, MutableParameter::getTimestamp);
            // Before any login the stored endpoint is null, which the model reports as a null REST
            // endpoint.
            model.setRestPrefix(this.restEndPoint);
            return model;
        });
        log.trace("subscriber map:{}", shardMap.keySet());
        return returnedModel;
    }

    public StreamingRefDataTableModel<MutableParameter> unSubscribeToParameterTable(String tableName) {
        // Returns the removed model, or null if the table was not subscribed; the model's rows are
        // left as they were.
        return shardMap.remove(tableName);
    }

    /**
     * @return an unmodifiable view of the shard map
     */
    public Map<String, StreamingParameterTableModel> getShardMap() {
        // Callers see live changes to the map but cannot modify it.
        return Collections.unmodifiableMap(shardMap);
    }

}

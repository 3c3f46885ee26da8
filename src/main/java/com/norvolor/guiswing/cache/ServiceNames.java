package com.norvolor.guiswing.cache;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Names of the different services necessary for subscription. Each service
 * type may contain more than one entity.
 * 
 * @param orderVenues       set venue ids
 * @param marketFeeds       set of MD venue ids
 * @param parameterNames    set of shards for param tables
 * @param orderVenueMapping mapping of order venues to ids
 */
public record ServiceNames(
        Set<String> orderVenues,
        Set<String> marketFeeds,
        Set<String> parameterNames,
        Map<String, Set<Long>> orderVenueMapping) {

    /**
     * Empty and immutable sets and map, for use before any service names are known.
     */
    public ServiceNames() {
        this(Collections.emptySet(),
                Collections.emptySet(),
                Collections.emptySet(),
                Collections.emptyMap());

    }
}

/*
 * Host/engine owner record whose id is derived from the host and engine.
 */
package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record Owner(String host, String engine, String purpose)  implements IIdentifiable {
    @Override
    public long getId() {
        // Purpose is left out of the id; the int hash widens to long, so ids may be negative.
        return (host+engine).hashCode();
    }
}

package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Status of one service instance, identified by its identity and the owner running it.
 */
@lombok.Getter
@lombok.Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceStatus implements IIdentifiable {
    private ResourceStatus status;
    private Identity identity;
    /**
     * Not part of getId, which uses the identity alone, so the owner does not pick the row.
     */
    private Owner owner;

    @Override
    public long getId() {
        // A null identity throws here.
        return identity.getId();
    }
}

package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An alert raised or cleared by a service; the identity names the alert, so a clear replaces the
 * row of the alert it clears.
 */
@lombok.Getter
@lombok.Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertMessage implements IIdentifiable {
    private String text;
    /**
     * True when the alert is raised, false when it is cleared.
     */
    private boolean raised;
    private long timestamp; // nanoseconds
    private Identity identity;

    @Override
    public long getId() {
        // A null identity throws here.
        return identity.getId();
    }
}

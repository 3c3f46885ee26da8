/*
 * Mutable user session state read from JSON, with Lombok accessors and toString, identified by the
 * numeric user id.
 */
package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@lombok.Getter
@lombok.Setter
@lombok.ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionState implements IIdentifiable {
    private String user; // Username of the session
    private String env;
    private String sessionId;
    private boolean active; // Logged in
    private boolean logoutRequested;
    private long userId;
    private long creationTimestamp;

    @Override
    public long getId() {
        // Two sessions of the same user share one id, whatever their sessionId or env.
        return userId;
    }

}

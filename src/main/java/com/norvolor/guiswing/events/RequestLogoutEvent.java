package com.norvolor.guiswing.events;

/**
 * GUI requests logout of a user
 */
public record RequestLogoutEvent(String user) {
}

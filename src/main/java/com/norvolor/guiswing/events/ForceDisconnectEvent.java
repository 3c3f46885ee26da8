/*
 * Record whose only component is a user string.
 */
package com.norvolor.guiswing.events;

public record ForceDisconnectEvent(String user)
{
}

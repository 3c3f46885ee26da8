/*
 * Enumerates four connection states: connected, connecting, disconnected and reconnecting.
 */
package com.norvolor.guiswing.net;

public enum ConnectionStatus {
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    RECONNECTING;

}

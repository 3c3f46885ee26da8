/*
 * Callback interface for connection lifecycle and incoming traffic: login, logout, status changes,
 * raw string messages, cache events, subscription requests and server traffic. Every method has a
 * default, so an implementation overrides only what it needs; SnapshotPagingProcessor, for
 * example, uses loggedIn, loggedOut and processStringUpdate.
 */
package com.norvolor.guiswing.service;

import com.norvolor.guiswing.events.Event;
import com.norvolor.guiswing.events.LoggedOut;
import com.norvolor.guiswing.events.ServerTraffic;
import com.norvolor.guiswing.net.ConnectionStatus;
import com.norvolor.guiswing.service.preferences.ConnectionConfiguration;

import java.util.function.Consumer;

public interface MessageProcessor
{
  default void loggedIn( @SuppressWarnings("unused") final ConnectionConfiguration typedEvent )
  {}

  default void loggedOut( @SuppressWarnings("unused") final LoggedOut typedEvent )
  {}

  default void updateConnectionStatus( @SuppressWarnings("unused") final ConnectionStatus connectionStatus )
  {}

  default void processStringUpdate( @SuppressWarnings("unused") final String typedEvent )
  {}

  default void processCacheEvent( @SuppressWarnings("unused") final Event< ? > typedEvent )
  {}

  default void addSubscriptionRequest( @SuppressWarnings("unused") final Consumer< String > subscriptionRequest )
  {}

  default void processServerTrafficEvent( @SuppressWarnings("unused") final ServerTraffic typedEvent )
  {}

  default void init()
  {}

  /**
   * Defaults to true, so an implementation that does not override it counts as loaded from the
   * start.
   */
  default boolean isLoaded()
  {
    return true;
  }
}

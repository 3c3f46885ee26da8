package com.norvolor.guiswing.service;

import com.norvolor.guiswing.net.RestHelper;

import java.util.function.Consumer;

/**
 * Services a tool panel may use: properties, broadcasts among panels, the data cache, REST helpers
 * and the user name.
 */
public interface ToolPanelServices
{
  /**
   * Read a property identified by 'property'
   * 
   * @param property
   */
  public String readProperty( String property );

  /**
   * Write a property identified by 'property' with value 'value'
   * 
   * @param property
   * @param value
   */
  public void writeProperty( String property, String value );

  /**
   * Add the 'messageListener' to the set of listeners to be notified when a
   * message is broadcast
   * 
   * @param messageListener
   */
  public void addBroadcastListener( Consumer< Object > messageListener );

  /**
   * Remove the 'messageListener' from the set of listeners to be notified when a
   * message is broadcast
   * 
   * @param messageListener
   */
  public void removeBroadcastListener( Consumer< Object > messageListener );

  /**
   * Broadcast the 'message'
   * 
   * @param message
   */
  public void broadcastMessage( Object message );

  public StreamingCache getDataCache();

  /**
   * Takes a full URL; the WithPrefix form takes a path that is appended to the configured REST
   * endpoint.
   */
  public RestHelper getRestHelper( final String restEndpoint );

  public RestHelper getRestHelperWithPrefix( final String restEndpoint);

  public String getUser();
}

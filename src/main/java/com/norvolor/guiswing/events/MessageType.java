/*
 * Enumerates the four request and response kinds: REST and streamed, each as request or response.
 */
package com.norvolor.guiswing.events;

public enum MessageType
{
    REST_REQUEST,
    REST_RESPONSE,
    STREAMED_REQUEST,
    STREAMED_RESPONSE
}

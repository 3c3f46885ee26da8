package com.norvolor.guiswing.events;

/**
 * Contains information about streamed and/or REST request + response
 */
public record ServerTraffic(MessageType messageType,
                            int sequence,
                            long timestamp,
                            String streamedMessage,
                            String restMessage,
                            String restEndpoint,
                            String restMethod){
}

/*
 * Record that bundles a log text, its severity, the source Identity, two chunk flags and a
 * timestamp.
 */
package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public record LogMessage(String text, String severity, Identity identity, boolean continuation, boolean lastChunk, long timestamp)
{
}

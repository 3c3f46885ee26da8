/*
 * Record that wraps a list of text lines as one value.
 */
package com.norvolor.guiswing.events;

import java.util.List;

public record AdminResponse(List<String> lines)
{
}

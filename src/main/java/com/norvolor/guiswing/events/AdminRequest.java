/*
 * Record that pairs an engine name with its argument array.
 */
package com.norvolor.guiswing.events;

public record AdminRequest(String engine,String[] args)
{
}

/*
 * Contract for objects that expose a long identifier through getId.
 */
package com.norvolor.guiswing.events;

public interface IIdentifiable {
    long getId();
}

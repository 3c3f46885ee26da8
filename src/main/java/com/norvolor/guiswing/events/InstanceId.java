/*
 * Contract for objects that carry a settable instance string.
 */
package com.norvolor.guiswing.events;

public interface InstanceId {

    String getInstance();
    void setInstance(String instance);
}

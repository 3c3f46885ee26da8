/*
 * Immutable order rejection record; Jackson ignores unknown JSON properties.
 */
package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OrderRejectMessage(String request_id, String cl_order_id, long timestamp, String text) {
}

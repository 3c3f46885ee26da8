package com.norvolor.guiswing.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Status message
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record Status(String status, String reason) {
}

/*
 * Root object written to and read from the preference JSON file.
 */
package com.norvolor.guiswing.service.preferences;

import java.util.Map;

public record AppState(Map<String, ConnectionConfiguration> connections) {}

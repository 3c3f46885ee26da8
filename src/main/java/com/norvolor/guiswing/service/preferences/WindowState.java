/*
 * Saved bounds, tool path and panel state of one window.
 */
package com.norvolor.guiswing.service.preferences;

import java.util.HashMap;
import java.util.Map;

public record WindowState(int x, int y, int width, int height, String toolPath, 
		Map<String, String> panelStateMap) {

	public WindowState cloneState() {

		// Copies the panel map so changes to the clone do not reach this instance.
		return new WindowState(x, y, width, height, toolPath, new HashMap<>(panelStateMap));
	}
}

/*
 * Contract for reading and writing string preferences of the current connection, with boolean
 * helpers built on top.
 */
package com.norvolor.guiswing.service.preferences;

public interface PreferenceStore {

	AppState readPreferences();

	String readProperty(String key);

	default boolean readBoolean(String key) {
		// Boolean.parseBoolean gives true only for "true" in any case, so an absent key reads as
		// false.
		return Boolean.parseBoolean(readProperty(key));
	}
	
	default boolean readBoolean(String key, boolean defaultValue) {
		// The default applies only when the key is absent. A stored "yes" still reads as false.
		return readProperty(key) == null ? defaultValue : Boolean.parseBoolean(readProperty(key));
	}
	
	
	void writeProperty(String key, String value);

	default void writeBoolean(String key, boolean value) {
		writeProperty(key, Boolean.toString(value));
	}
	
	ConnectionConfiguration getCurrentConnectionState();
	
}

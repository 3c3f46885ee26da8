/*
 * Immutable bundle of the connection id, environment, user name and password chosen at login.
 */
package com.norvolor.guiswing.service.login;

import com.norvolor.guiswing.service.ConnectionArgs;

public record LoginCredentials(String connectionId, ConnectionArgs.Environment environment,
							   String userName, String password) {}

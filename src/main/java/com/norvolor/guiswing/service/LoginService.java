/*
 * Login-frame operations: reading preferences, adding or removing saved connections, logging in
 * and reporting errors; defaultConnection returns "" unless overridden.
 */
package com.norvolor.guiswing.service;

import com.norvolor.guiswing.service.login.LoginCredentials;
import com.norvolor.guiswing.service.preferences.AppState;

public interface LoginService {

    AppState readPreferences();

    void addConnection(ConnectionArgs args);

    void removeConnection(String name);

    void login(LoginCredentials loginCredentials);

    void loginError(String title, String message);

    default String defaultConnection() {
        return "";
    }
}

package com.tellelin.android.preferences;

/**
 * App settings kept on the device: server address, e-mail, user name and the app version of the
 * last login.
 */
public interface PreferencesRepository {

    void clear();

    String getEmail();

    int getLastLoginAppVersion();

    String getServer();

    String getUsername();

    void setEmail(String value);

    void setLastLoginAppVersion(int value);

    void setServer(String value);
}

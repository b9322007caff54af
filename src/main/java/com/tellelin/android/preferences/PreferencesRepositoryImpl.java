/*
 * Reads and writes a few account settings in one app-private SharedPreferences file through a
 * single editor created once in the constructor. Every setter and clear() commits synchronously,
 * so each write is stored before the call returns. Getters fall back to an empty string or to -1
 * when a key is absent.
 */
package com.tellelin.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores app settings in private SharedPreferences.
 */
public class PreferencesRepositoryImpl implements PreferencesRepository {

    /**
     * Returned by the string getters when a key is missing, so callers cannot tell an unset value
     * from one saved as empty.
     */
    public static final String DEFAULT_STRING = "";
    private static final String FILE_NAME = "Preferences";
    private static final String LAST_LOGIN_APP_VERSION_KEY = "lastLoginAppVersionKey";
    private static final String SERVER_KEY = "server";
    private static final String EMAIL_KEY = "email";
    private static final String USERNAME_KEY = "username";
    private final SharedPreferences.Editor editor;
    private final SharedPreferences sharedPreferences;

    public PreferencesRepositoryImpl(Context context) {
        sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    @Override
    public void clear() {
        // Removes every key in this file, including any not named by this class.
        editor.clear();
        editor.commit();
    }

    /* Getters */
    @Override
    public String getEmail() {
        return sharedPreferences.getString(EMAIL_KEY, DEFAULT_STRING);
    }

    @Override
    public int getLastLoginAppVersion() {
        // The value -1 marks that no login version has been stored yet.
        return sharedPreferences.getInt(LAST_LOGIN_APP_VERSION_KEY, -1);
    }

    @Override
    public String getServer() {
        return sharedPreferences.getString(SERVER_KEY, DEFAULT_STRING);
    }

    @Override
    public String getUsername() {
        return sharedPreferences.getString(USERNAME_KEY, DEFAULT_STRING);
    }

    /* Setters */
    @Override
    public void setEmail(String value) {
        editor.putString(EMAIL_KEY, value);
        editor.commit();
    }

    @Override
    public void setLastLoginAppVersion(int value) {
        editor.putInt(LAST_LOGIN_APP_VERSION_KEY, value);
        editor.commit();
    }

    @Override
    public void setServer(String value) {
        editor.putString(SERVER_KEY, value);
        editor.commit();
    }
}

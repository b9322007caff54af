package com.tellelin.android.login;

import android.support.annotation.StringRes;

/**
 * Told when the current user has been fetched from the server, or could not be.
 */
public interface UserChangedListener {
    void onUserInfoUpdated();

    void onUserInfoUnavailable(@StringRes int resId);
}

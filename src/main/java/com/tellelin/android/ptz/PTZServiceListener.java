package com.tellelin.android.ptz;

/**
 * Listener of PTZ commands.
 */
public interface PTZServiceListener {

    void onPTZCommandExecuted(boolean status);
}

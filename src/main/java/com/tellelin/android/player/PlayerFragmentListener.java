package com.tellelin.android.player;

/**
 * Callbacks of the player fragment to its host activity.
 */
public interface PlayerFragmentListener {

    void modeFullScreen();

    /**
     * The player and its resources were released.
     */
    void onMemoryReleased();

    void showOkAlert(int messageId);
}

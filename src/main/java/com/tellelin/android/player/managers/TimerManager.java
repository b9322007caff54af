package com.tellelin.android.player.managers;

/**
 * Timer helper of the timeline. The timeline fragment only holds a reference to it.
 */
public class TimerManager {
}

package com.msc3;

/**
 * Receives a timer's current count and its timeUp and timerKick events.
 */
public interface ITimerUpdater {
    void updateCurrentCount(int currentCount);

    void timeUp();

    void timerKick();
}

/*
 * Declares twelve live camera button callbacks, and each one passes a boolean named clicked to the
 * implementer.
 */
package com.calrizo.blinkhd.ui;

/**
 * No method here has a default body, so every implementer must define all twelve.
 */
public interface LiveCameraActionButtonListener {
    public void onHD(boolean clicked);
    public void onTemperature(boolean clicked);
    public void onAudioEnable(boolean clicked);
    public void onMic(boolean clicked);
    public void onMelody(boolean clicked);
    public void onRecord(boolean clicked);
    public void onStorage(boolean clicked);
    public void onSettings(boolean clicked);
    public void onMotionCalibration(boolean clicked);
    public void onPan(boolean clicked);
    public void onZoom(boolean clicked);
    public void onPreset(boolean clicked);
}

// SKELETON (compile-only): to be written for real
package ui;

public enum LiveMenuItem {
    HD, MUTE, ZOOM, PAN, PRESET, MIC, TEMP, MELODY, RECORD, STORAGE, SETTINGS, MOTION_CALIBRATION;

    private boolean pressed;

    public boolean getPressed() {
        return pressed;
    }
}

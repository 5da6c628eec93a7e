package ui;

import com.jalbebex.firmware.R;

/**
 * The live view's menu items. HD, MUTE and ZOOM are toggles; the others open a panel below the
 * video, one at a time. The pressed state belongs to the menu shown (PlaybackMenuAdapter).
 */
public enum LiveMenuItem {
    HD(R.string.live_menu_hd, false),
    MUTE(R.string.live_menu_mute, false),
    ZOOM(R.string.live_menu_zoom, false),
    PAN(R.string.live_menu_pan, true),
    PRESET(R.string.live_menu_preset, true),
    MIC(R.string.live_menu_mic, true),
    TEMP(R.string.live_menu_temp, true),
    MELODY(R.string.live_menu_melody, true),
    RECORD(R.string.live_menu_record, true),
    STORAGE(R.string.live_menu_storage, true),
    SETTINGS(R.string.live_menu_settings, true),
    MOTION_CALIBRATION(R.string.live_menu_motion_calibration, true);

    final int label;
    final boolean isPanel;
    private boolean pressed;

    LiveMenuItem(int label, boolean isPanel) {
        this.label = label;
        this.isPanel = isPanel;
    }

    public boolean getPressed() {
        return pressed;
    }

    void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}

package com.calrizo.blinkhd.ui;

import com.jalbebex.devicecommunication.Device;

/**
 * What the live view's player fragment asks of its parent.
 */
public interface ILiveFragmentCallback {
    void setupScaleDetector();

    void setupOnTouchEvent();

    Device getSelectedDevice();
}

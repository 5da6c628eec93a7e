/*
 * A vertical list of buttons, one per camera, each labelled with the profile name; a click reports
 * that camera to the listener.
 */
package com.jalbebex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalbebex.devicecommunication.Device;

import java.util.List;

/**
 * The camera switcher over the live view: a button per camera.
 */
public class CameraListSquare extends LinearLayout {

    public interface Listener {
        void onDeviceSelected(Device device);
    }

    private Listener mListener;

    public CameraListSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setCameras(List<Device> cameras) {
        // Clears the old buttons so that each call replaces the list; an empty list leaves it
        // empty.
        removeAllViews();
        for (final Device device : cameras) {
            Button button = new Button(getContext());
            button.setText(device.getProfile().getName());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it can be set after the buttons are
                    // built; with no listener set, clicks do nothing.
                    if (mListener != null) {
                        mListener.onDeviceSelected(device);
                    }
                }
            });
            addView(button);
        }
    }
}

/*
 * Maps each arrow's press to a move command, and its release or cancel to the matching stop
 * command, then sends them to the camera in the background. A shared FIFO queue and a send lock
 * keep the commands in the order they were given and allow only one to be in flight at a time.
 */
package com.jalbebex.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.firmware.R;
import com.jalbebex.helpers.AsyncPackage;

import java.util.LinkedList;

/**
 * Pan and tilt arrows: holding an arrow turns the camera, releasing it stops the turn.
 */
public class PanTiltFragment extends Fragment implements View.OnTouchListener {
    private static final String TAG = "PanTiltFragment";

    /**
     * Set only by newInstance; while it is null, send does nothing.
     */
    private Device mDevice;
    // Commands go out one at a time in the order they were given, so a stop never overtakes its move.
    private final LinkedList<String> mPending = new LinkedList<String>();
    private final Object mSendLock = new Object();

    public static PanTiltFragment newInstance(Device device) {
        PanTiltFragment fragment = new PanTiltFragment();
        fragment.mDevice = device;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pan_tilt, container, false);
        view.findViewById(R.id.pan_tilt_up).setOnTouchListener(this);
        view.findViewById(R.id.pan_tilt_down).setOnTouchListener(this);
        view.findViewById(R.id.pan_tilt_left).setOnTouchListener(this);
        view.findViewById(R.id.pan_tilt_right).setOnTouchListener(this);
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        String move;
        String stop;
        int id = v.getId();
        if (id == R.id.pan_tilt_up) {
            move = "move_forward";
            stop = "fb_stop";
        } else if (id == R.id.pan_tilt_down) {
            move = "move_backward";
            stop = "fb_stop";
        } else if (id == R.id.pan_tilt_left) {
            move = "move_left";
            stop = "lr_stop";
        } else {
            move = "move_right";
            stop = "lr_stop";
        }
        // Finger moves are ignored, so one press sends exactly one move and one stop.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                send(move);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                send(stop);
                break;
            default:
        }
        // Consuming the down event is what makes this view receive the later up or cancel event,
        // and so send the stop.
        return true;
    }

    private void send(String command) {
        if (mDevice == null) {
            return;
        }
        final Device device = mDevice;
        synchronized (mPending) {
            mPending.add(command);
        }
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                // Each task takes whatever command is at the head of the queue, not the one it was
                // created for; with the lock held, a stop queued after a move cannot start before
                // that move's send returns.
                synchronized (mSendLock) {
                    String next;
                    synchronized (mPending) {
                        next = mPending.poll();
                    }
                    if (next != null) {
                        boolean ok = device.sendCommandGetSuccess(next, null, null);
                        Log.d(TAG, next + " ok? " + ok);
                    }
                }
            }
        });
    }
}

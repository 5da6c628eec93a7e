/*
 * Keeps the recording flag and elapsed seconds in fields that outlive the view. The record button
 * flips the flag, resets the count and passes the new state to the parent live view; seconds
 * arrive through updateRecordingTime, and refreshRecordingUI writes both into the views only while
 * they exist and the fragment is added.
 */
package com.blinkhd;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.firmware.R;
import com.jalbebex.ui.VideoViewFragment;

/**
 * Record and snapshot buttons. Both act through the live view that holds this panel; the
 * elapsed time comes from its recording ticks.
 */
public class RecordingFragment extends Fragment {
    private Device mDevice;
    private boolean mRecording;
    private int mSeconds;
    // Kept, so a recording can still be stopped after the panel was replaced.
    private VideoViewFragment mVideoView;
    private Button mRecordButton;
    private TextView mTime;

    public void setDevice(Device device) {
        mDevice = device;
    }

    public boolean isRecording() {
        return mRecording;
    }

    /**
     * Sets the flag only; the button text follows on the next refreshRecordingUI call.
     */
    public void setRecording(boolean recording) {
        mRecording = recording;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recording, container, false);
        // Set only when this panel sits inside a VideoViewFragment; otherwise both buttons do
        // nothing.
        if (getParentFragment() instanceof VideoViewFragment) {
            mVideoView = (VideoViewFragment) getParentFragment();
        }
        mTime = (TextView) view.findViewById(R.id.recording_time);
        mRecordButton = (Button) view.findViewById(R.id.recording_record);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the parent the flag stays as it is, so the button text never claims a
                // recording that was not started.
                if (mVideoView == null) {
                    return;
                }
                mRecording = !mRecording;
                mSeconds = 0;
                mVideoView.setRecord(mRecording, true);
                refreshRecordingUI();
            }
        });
        view.findViewById(R.id.recording_snapshot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView != null) {
                    mVideoView.onSnap();
                }
            }
        });
        refreshRecordingUI();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the views makes refreshRecordingUI return early for time updates arriving while
        // no view exists.
        mRecordButton = null;
        mTime = null;
        super.onDestroyView();
    }

    /**
     * Does nothing unless recording, so repeated calls send one stop; it does not refresh the
     * views.
     */
    public void stopRecording() {
        if (mRecording) {
            mRecording = false;
            mSeconds = 0;
            if (mVideoView != null) {
                mVideoView.setRecord(false, true);
            }
        }
    }

    /**
     * Updates the count even without a view; a view created later shows it through the refresh in
     * onCreateView.
     */
    public void updateRecordingTime(int seconds) {
        mSeconds = seconds;
        refreshRecordingUI();
    }

    public void refreshRecordingUI() {
        if (mRecordButton == null || !isAdded()) {
            return;
        }
        mRecordButton.setText(mRecording ? R.string.record_stop : R.string.record_start);
        // Splits into minutes and seconds: 125 s gives 2 and 5 for the record_time format.
        mTime.setText(getString(R.string.record_time, mSeconds / 60, mSeconds % 60));
    }
}

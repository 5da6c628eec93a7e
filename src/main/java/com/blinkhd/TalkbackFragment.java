/*
 * Each press starts a background task that records 8 kHz 16-bit mono PCM and writes every chunk to
 * the P2P manager while it reports itself available, otherwise to a socket opened on first use and
 * shared across presses. mTalking and mPress are volatile so the UI thread can end the loop; the
 * socket field is guarded by the fragment's monitor, which openConnection and disconnectTalkback
 * share. onStop closes the socket, and a failed read or send closes it too and shows a failure
 * text.
 */
package com.blinkhd;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.firmware.R;
import com.jalbebex.helpers.AsyncPackage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import impl.hubble.P2pCommunicationManager;

/**
 * Push-to-talk: while the button is held, the phone's microphone goes to the camera's speaker,
 * through the P2P channel when one is open, else over a TCP connection to the camera's talkback
 * port. The connection stays open between presses until disconnectTalkback().
 */
public class TalkbackFragment extends Fragment {
    private static final String TAG = "TalkbackFragment";
    private static final int TALKBACK_PORT = 51108;
    /**
     * 8000 samples per second at 16 bits mono is 16000 bytes per second.
     */
    private static final int SAMPLE_RATE = 8000;

    private Device mDevice;
    private boolean mIsPortrait = true;
    /**
     * Written on the UI thread and read by the worker loop between chunks.
     */
    private volatile boolean mTalking;
    // Counts presses, so a thread still ending an earlier press stops sending.
    private volatile int mPress;
    /**
     * Guarded by this; null whenever no connection is open.
     */
    private Socket mSocket;
    private TextView mStatus;

    public void setDevice(Device device) {
        mDevice = device;
    }

    public void setPortrait(boolean isPortrait) {
        mIsPortrait = isPortrait;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_talkback, container, false);
        mStatus = (TextView) view.findViewById(R.id.talkback_status);
        // Landscape leaves only the button over the video.
        mStatus.setVisibility(mIsPortrait ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.talkback_button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event returns true so the button keeps receiving the gesture through to
                // its UP or CANCEL.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setPressed(true);
                        startTalking();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        stopTalking();
                        break;
                    default:
                }
                return true;
            }
        });
        return view;
    }

    @Override
    public void onStop() {
        disconnectTalkback();
        super.onStop();
    }

    private void startTalking() {
        // A second DOWN while talking is ignored, so one press runs one recording task.
        if (mDevice == null || mTalking) {
            return;
        }
        // Without the permission the press only asks for it; once granted the user has to press
        // again.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            mStatus.setText(R.string.talkback_no_permission);
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        mTalking = true;
        mStatus.setText(R.string.talkback_talking);
        final Device device = mDevice;
        // Incremented before the task starts, so an older loop still running sees press != mPress
        // and stops even if mTalking is set again quickly: the old task holds 1, the new press
        // gets 2.
        final int press = ++mPress;
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                talk(device, press);
            }
        });
    }

    private void stopTalking() {
        // Only the flag changes; the loop ends after its current read and the socket stays open
        // for the next press.
        mTalking = false;
        mStatus.setText(R.string.talkback_hint);
    }

    /** Closes the talkback connection; a press opens a new one. */
    public void disconnectTalkback() {
        mTalking = false;
        // Shares the monitor with openConnection, so this can wait up to the 5 s connect timeout
        // while a connection is being opened.
        synchronized (this) {
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    Log.d(TAG, "close: " + e);
                }
                mSocket = null;
            }
        }
    }

    /** Reads the microphone and sends it on until the button is released (or pressed again). */
    private void talk(Device device, int press) {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code for an unsupported format, hence the
        // fallback size.
        if (size <= 0) {
            size = SAMPLE_RATE / 5; // 100 ms of 16-bit mono
        }
        AudioRecord recorder = null;
        boolean failed = false;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
            recorder.startRecording();
            byte[] buffer = new byte[size];
            // Ends on release, on a newer press, or on a failed read.
            while (mTalking && press == mPress) {
                int n = recorder.read(buffer, 0, buffer.length);
                // read returns 0 or a negative error code when recording fails; either ends this
                // press as failed.
                if (n <= 0) {
                    failed = true;
                    break;
                }
                // Checked for each chunk, so the route can switch between chunks when the P2P
                // channel opens or closes mid-press.
                P2pCommunicationManager p2p = P2pCommunicationManager.getInstance();
                if (p2p != null && p2p.isP2pCommunicationAvailable()) {
                    p2p.sendTalkbackData(buffer, 0, n);
                } else {
                    // The first chunk opens the socket; later chunks and presses reuse it until it
                    // is closed.
                    openConnection(device).write(buffer, 0, n);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "talkback failed: " + e);
            // An exception after release, such as the socket being closed by disconnectTalkback,
            // is not reported as a failure.
            failed = mTalking;
        } finally {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    Log.d(TAG, "stop: " + e);
                }
                // Releasing the recorder frees the microphone for the next press.
                recorder.release();
            }
        }
        if (failed) {
            mTalking = false;
            // Closing the socket makes the next press connect anew.
            disconnectTalkback();
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the text when the view is gone, since the worker can finish after
                        // the view was destroyed.
                        if (getView() != null) {
                            mStatus.setText(R.string.talkback_failed);
                        }
                    }
                });
            }
        }
    }

    private synchronized OutputStream openConnection(Device device) throws IOException {
        if (mSocket == null) {
            // The camera's local IP is read from its profile each time a connection is opened.
            String ip = device.getProfile().getDeviceLocation().getLocalIp();
            Socket socket = new Socket();
            // The 5 s connect timeout runs while this method holds the lock.
            socket.connect(new InetSocketAddress(ip, TALKBACK_PORT), 5000);
            Log.d(TAG, "talkback connected to " + ip + ":" + TALKBACK_PORT);
            mSocket = socket;
        }
        return mSocket.getOutputStream();
    }
}

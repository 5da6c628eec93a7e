/*
 * Builds a three-button alert that can't be cancelled and forwards each press to the listener set
 * through setCommonDialogListener. Each call passes this dialog so the listener can tell which
 * dialog answered. The dialog decides nothing itself: what each answer does is up to the listener.
 */
package com.calrizo.blinkhd.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jalbebex.firmware.R;
import com.jalbebex.registration.ui.CommonDialogListener;

/**
 * Asked when a remote view has run for its time limit: keep watching and stop asking (positive),
 * keep watching (neutral), or back to the camera list (negative).
 */
public class VideoTimeoutDialog extends DialogFragment {
    /**
     * Must be set before any button is pressed; the click handlers call it without a null check.
     */
    private CommonDialogListener mListener;

    public void setCommonDialogListener(CommonDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside touches can't close it, so every way out goes through one of the three
        // buttons and so reaches the listener.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_brand)
                .setMessage(R.string.video_timeout_message)
                .setPositiveButton(R.string.video_timeout_dont_ask_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive is the "don't ask again" answer.
                        mListener.onDialogPositiveClick(VideoTimeoutDialog.this);
                    }
                })
                .setNeutralButton(R.string.video_timeout_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Neutral continues without changing the asking.
                        mListener.onDialogNeutral(VideoTimeoutDialog.this);
                    }
                })
                .setNegativeButton(R.string.go_to_camera_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDialogNegativeClick(VideoTimeoutDialog.this);
                    }
                })
                .create();
    }
}

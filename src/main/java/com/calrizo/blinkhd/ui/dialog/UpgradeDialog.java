/*
 * Shows an alert with no buttons that names the target firmware version. On each onStart it sends
 * request_fw_upgrade to the device on a background thread and logs the boolean answer. Then, on
 * the UI thread, the dialog dismisses itself and calls the callback's success or failure method.
 * If the fragment has no activity by then, neither the dismissal nor the callback happens.
 */
package com.calrizo.blinkhd.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.calrizo.blinkhd.ui.IUpgradeCallback;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.firmware.R;
import com.jalbebex.helpers.AsyncPackage;
import com.jalbebex.registration.tasks.CheckFirmwareUpdateResult;

/**
 * Asks the camera to upgrade to the new firmware while it shows progress, then reports the
 * outcome to the callback and closes.
 */
public class UpgradeDialog extends DialogFragment {
    private static final String TAG = "UpgradeDialog";

    private Device mDevice;
    private CheckFirmwareUpdateResult mResult;
    private IUpgradeCallback mCallback;

    /**
     * The fields stay null here, yet onCreateDialog and onStart use them, so a working dialog
     * comes from the three-argument constructor.
     */
    public UpgradeDialog() {
    }

    public UpgradeDialog(Device device, CheckFirmwareUpdateResult result, IUpgradeCallback callback) {
        mDevice = device;
        mResult = result;
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.updating)
                .setMessage(getString(R.string.upgrading_firmware_to, mResult.getNewFirmwareVersion()))
                .create();
    }

    @Override
    public void onStart() {
        // Each onStart sends another upgrade request.
        super.onStart();
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                final boolean ok = mDevice.sendCommandGetSuccess("request_fw_upgrade", null, null);
                Log.d(TAG, "Upgrade of " + mResult.getRegID() + " to " + mResult.getNewFirmwareVersion() + ", ok? " + ok);
                // The fragment may have been detached while the command ran; then no callback is
                // made.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissal comes first, then the callback.
                        dismissAllowingStateLoss();
                        if (ok) {
                            mCallback.onUpgradeSucceed();
                        } else {
                            mCallback.onUpgradeFail();
                        }
                    }
                });
            }
        });
    }
}

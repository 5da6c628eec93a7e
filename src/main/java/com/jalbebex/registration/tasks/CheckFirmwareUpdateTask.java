/*
 * Runs one firmware check off the UI thread and passes each AsyncTask stage on to the common
 * handler: the start, the result, or the cancellation.
 */
package com.jalbebex.registration.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.jalbebex.devicecommunication.Device;

import base.hubble.IAsyncTaskCommonHandler;

/**
 * Asks the server for the newest firmware of the camera's model and hands a
 * CheckFirmwareUpdateResult (or null on failure) to the handler.
 */
public class CheckFirmwareUpdateTask extends AsyncTask<Void, Void, CheckFirmwareUpdateResult> {
    private static final String TAG = "CheckFirmwareUpdateTask";

    private final String mApiKey;
    private final String mRegId;
    private final String mFwVersion;
    private final String mModelId;
    private final IAsyncTaskCommonHandler mHandler;
    private final boolean mUseDevOta;

    public CheckFirmwareUpdateTask(String apiKey, String regId, String fwVersion, String modelId, Device device,
                                   IAsyncTaskCommonHandler handler, boolean useDevOta) {
        mApiKey = apiKey;
        mRegId = regId;
        mFwVersion = fwVersion;
        mModelId = modelId;
        mHandler = handler;
        mUseDevOta = useDevOta;
    }

    @Override
    protected void onPreExecute() {
        mHandler.onPreExecute();
    }

    @Override
    protected CheckFirmwareUpdateResult doInBackground(Void... params) {
        try {
            // Blocking server call with the API key, model and installed version; its reply
            // becomes the new version that CheckFirmwareUpdateResult compares with mFwVersion.
            String newest = base.hubble.meapi.Device.checkFirmware(mApiKey, mModelId, mFwVersion);
            Log.d(TAG, "Camera " + mRegId + " has " + mFwVersion + ", newest " + newest + ", dev ota? " + mUseDevOta);
            return new CheckFirmwareUpdateResult(mFwVersion, newest);
        } catch (Exception e) {
            Log.d(TAG, "Firmware check failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(CheckFirmwareUpdateResult result) {
        // Runs on the UI thread, so the handler may touch views directly.
        mHandler.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        mHandler.onCancelled();
    }
}

package com.msc3.update;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.jalbebex.util.CommandUtils;

/**
 * Asks a camera on the local network for a firmware upgrade. Params: ip, port, command path,
 * command. check_fw_upgrade posts -570425339 with an IpAndVersion when the camera offers a newer
 * version; request_fw_upgrade posts -570425336 when done, or -570425335 with the reason.
 */
public class CheckVersionFW extends AsyncTask<String, Void, String> {
    private static final String TAG = "CheckVersionFW";
    public static final int MSG_FW_UPGRADE_FOUND = -570425339;
    public static final int MSG_FW_UPGRADE_DONE = -570425336;
    public static final int MSG_FW_UPGRADE_FAILED = -570425335;

    private final Handler mHandler;
    private final boolean mIsRequest;
    private final String mRegId;
    private String mIp;

    public CheckVersionFW(Context context, Handler handler, boolean isRequest, String version, String regId,
                          String user, String pass) {
        mHandler = handler;
        mIsRequest = isRequest;
        mRegId = regId;
    }

    @Override
    protected String doInBackground(String... params) {
        mIp = params[0];
        // CommandUtils sends to the same command path, params[2].
        return CommandUtils.sendLocalCommand(params[0], params[1], params[3]);
    }

    @Override
    protected void onPostExecute(String reply) {
        Log.d(TAG, "Camera " + mRegId + " answered " + reply);
        String value = null;
        if (reply != null && reply.indexOf(':') > 0) {
            value = reply.substring(reply.indexOf(':') + 1).trim();
        }
        if (mIsRequest) {
            if ("0".equals(value)) {
                mHandler.obtainMessage(MSG_FW_UPGRADE_DONE).sendToTarget();
            } else {
                String reason = reply == null ? "no answer from the camera" : reply;
                mHandler.obtainMessage(MSG_FW_UPGRADE_FAILED, reason).sendToTarget();
            }
        } else if (value != null && !value.isEmpty() && !value.equals("-1")) {
            mHandler.obtainMessage(MSG_FW_UPGRADE_FOUND, new IpAndVersion(mIp, value)).sendToTarget();
        }
    }
}

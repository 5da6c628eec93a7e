/*
 * Opens a peer-to-peer stream session off the main thread and reports the outcome to a listener.
 * doInBackground reads the string parameters and asks the shared P2pManager to create a session.
 * It keeps the manager's current client in a one-element array, and checks that client: a relay
 * session needs it valid, a direct one needs it connected. If the check passes, it retries session
 * initialisation until it succeeds or a deadline passes. onPostExecute then calls the listener's
 * success method with that array, or its failure method.
 */
package com.jalbebex.p2p;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calrizo.jstun_android.P2pClient;

public class P2pStreamTask extends AsyncTask<String, String, Boolean> {
    private static final String TAG = "P2pStreamTask";
    /**
     * Error code field, starting at -1; nothing in this class changes it.
     */
    private int p2pErrCode                     = -1;
    private P2pClient[] mP2pClients             = null;
    private int mP2pSessionType                 = -1;
    private String mCameraIp                    = null;
    private String mApiKey                      = null;
    private String mRegistrationId              = null;
    private boolean mIsSupportRelayP2p          = false;
    private boolean mUsingMobileNetwork         = false;
    private int mMobileNatType                  = -1;
    private P2pManager mP2pMan                  = null;
    protected Context mContext                  = null;
    protected IP2pListener mP2pListener         = null;


    public P2pStreamTask(Context context, IP2pListener p2pListener) {
        mContext = context;
        mP2pMan = P2pManager.getInstance();
        mP2pListener = p2pListener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean ok = false;

        // Parameter layout: [0] relay flag, [1] session type, then [2] and [3] (and [4] for
        // non-local sessions) as split below. Boolean.parseBoolean gives false for anything but
        // "true" in any case, while a non-numeric type makes Integer.parseInt throw and fail the
        // task.
        mIsSupportRelayP2p = Boolean.parseBoolean(params[0]);

        mP2pSessionType = Integer.parseInt(params[1]);

        // Session type 0: camera address is given; otherwise an api key and network type
        if (mP2pSessionType == P2pManager.P2P_SESSION_TYPE_LOCAL) {
            mCameraIp = params[2];
            mRegistrationId = params[3];
        } else {
            mApiKey = params[2];
            mRegistrationId = params[3];
            mUsingMobileNetwork = Boolean.parseBoolean(params[4]);
        }

        mP2pMan.createP2pSession(mP2pSessionType, mCameraIp, mApiKey, mRegistrationId, mIsSupportRelayP2p);

        // Taken before the cancellation check, so the array always has exactly one element, which
        // may be null if the manager has no client.
        mP2pClients = new P2pClient[] { mP2pMan.getCurrP2pClients() };

        if (!isCancelled()) {

            P2pClient p2pClient = mP2pMan.getCurrP2pClients();
            // Relay-capable sessions only need a valid client; direct sessions need an established
            // connection, so a valid but unconnected client counts as failure here.
            if (mIsSupportRelayP2p) {
                ok = p2pClient == null ? false : p2pClient.isValid();
            } else {
                ok = p2pClient == null ? false : p2pClient.isConnected();
            }

            Log.d(TAG, "Start p2p stream task, " + "succeed? " + ok + ", mIsSupportRelayP2p? " + mIsSupportRelayP2p);

            // Retry session init every 2 seconds for up to 10 seconds
            if(ok) {

                // One attempt runs at once, then one after each 2 s sleep while the 10 s deadline
                // has not passed and the task is not cancelled. With fast calls, attempts start
                // near 0, 2, 4, 6 and 8 s, and maybe once more if the loop check falls just before
                // 10 s. An interrupt is swallowed and only cuts one wait short.
                long timeOutMillis = 10000;
                long current = System.currentTimeMillis();
                long timeOutMark = current + timeOutMillis;

                do{
                    ok = P2pManager.getInstance().initP2pSession();
                    if(ok)
                        break;
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {

                    }

                } while ((System.currentTimeMillis() < timeOutMark) && (!isCancelled()));

                Log.d(TAG, "Init p2p stream task, succeed? " + ok);
            }
        }
        // Stays false when cancelled before the client check or when every init attempt failed.
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean param) {
        // Runs on the main thread; AsyncTask calls onCancelled instead of this method after a
        // cancel, so the listener hears nothing in that case.
        if (param) {
            if(mP2pClients != null && mP2pClients.length > 0) {
                if( mP2pListener != null)
                    mP2pListener.onP2pSessionOpenSucceeded(mP2pClients);
                else
                    Log.i(TAG, "P2p listener is null");
            } else {
                if(mP2pListener != null)
                    mP2pListener.onP2pSessionOpenFailed();
            }
        } else {
            if(mP2pListener != null)
                mP2pListener.onP2pSessionOpenFailed();
            else
                Log.i(TAG, "P2p listener is null");
        }
    }
}

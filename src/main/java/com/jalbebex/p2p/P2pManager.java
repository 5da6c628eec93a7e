/*
 * Keeps one current P2pClient for camera streaming behind a process-wide singleton, plus
 * timestamps stored in settings that pace P2P retries and waits. Callers run init once and then
 * use getInstance. createP2pSession builds or fetches the client under the write lock.
 * initP2pSession then reports whether the client exists and, for relay-capable cameras, switches
 * its channel to full mode. destroyP2pSession tears the client down on a background thread. The
 * mode-switch methods set the client's RMC channel mode, send the matching command and, in the
 * blocking variants, parse the camera's reply.
 */
package com.jalbebex.p2p;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.jalbebex.HubbleApplication;
import com.jalbebex.SecureConfig;
import com.jalbebex.helpers.AsyncPackage;
import com.jalbebex.util.CommandUtils;
import com.calrizo.blinkhd.ui.CameraListArrayAdapter;
import com.calrizo.jstun_android.P2pClient;
import com.calrizo.jstun_android.RmcChannel;

import impl.hubble.P2pCommunicationManager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class P2pManager {

    private static final String TAG = "P2pManager";

    public static final String ACTION_CAMERA_LIST_CHANGED = "P2pManager_action_camera_list_changed";
    public static final int P2P_NAT_TYPE_UNKNOWN = -1;
    public static final int P2P_NAT_TYPE_UNSUPPORTED = 0;
    public static final int P2P_NAT_TYPE_SUPPORTED = 1;

    /**
     * Milliseconds; isP2pWaitingTimeout compares it against a difference of
     * System.currentTimeMillis values.
     */
    public static final long MAX_P2P_WAITING_TIME = 10000;

    /**
     * 12 hours, in ms
     */
    public static final long P2P_RETRY_TIMEOUT = 43200000;


    /**
     * Local P2P session
     */
    public static final int P2P_SESSION_TYPE_LOCAL = 0;
    /**
     * Remote P2P session
     */
    public static final int P2P_SESSION_TYPE_REMOTE = 1;
    /**
     * Relay P2P session
     */
    public static final int P2P_SESSION_TYPE_RELAY = 2;
    /**
     * Combine P2P session
     */
    public static final int P2P_SESSION_TYPE_COMBINE = 3;

    public static final String CLOSE_P2P_RELAY_CMD = "https://relay.example/stream/end.json?app_ip=%s&app_port=%d";
    public static final String CLOSE_P2P_CMD = "close_p2p_rtsp_stun&streamname=%s";

    /**
     * Format arguments go in the order port, IP, stream name; OPEN_P2P_RELAY takes no arguments.
     */
    public static final String OPEN_P2P_LOCAL = "get_session_key&mode=local&port1=%d&ip=%s&streamname=%s";
    public static final String OPEN_P2P_RELAY = "get_session_key&mode=relay";
    public static final String OPEN_P2P_REMOTE = "get_session_key&mode=remote&port1=%d&ip=%s&streamname=%s";
    public static final String OPEN_P2P_COMBINE = "get_session_key&mode=combine&port1=%d&ip=%s&streamname=%s";

    /**
     * Null until init runs, and getInstance returns it as is, so a caller that runs before init
     * gets null.
     */
    private static P2pManager sP2pManager = null;

    private Context mContext = null;
    private String mac = null;

    /**
     * Static and shared; only init assigns it, so every method that reads settings needs init to
     * have run first.
     */
    private static SecureConfig settings = null;

    /**
     * These session parameters are recorded by createP2pSession and read back by initP2pSession
     * and destroyP2pSession.
     */
    private int mP2pSessionType = P2P_SESSION_TYPE_REMOTE;
    private String mCameraIp = null;
    private String mUserToken = null;
    private String mRegistrationId = null;
    private boolean mDoesSupportRelayP2p = false;

    /**
     * Current p2p clients
     */
    private P2pClient mCurrP2pClients = null;

    /**
     * P2P RELAY CONNECTION
     */
    private boolean shouldUseP2pRelay = false;

    /**
     * The write lock guards replacing or destroying mCurrP2pClients; the read lock is held while
     * the client is read or commands are sent through it. A thread holding mRl cannot also take
     * mWl, so createP2pSession and the destroy task must not run on a thread that already holds
     * the read lock.
     */
    private ReentrantReadWriteLock mRwl = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock mRl = mRwl.readLock();
    private ReentrantReadWriteLock.WriteLock mWl = mRwl.writeLock();

    public static final int P2P_MAX_TRY = 5;


    private CameraListArrayAdapter adapter;

    private P2pManager(Context context) {
        this.mContext = context;
        // The MAC is read once here and read again on every createP2pSession.
        this.mac = P2pUtils.getWifiMacAddressFromHardware();
    }

    /**
     * Initialize the manager
     *
     * @param context
     */
    public static void init(Context context) {
        // Only the first call builds the instance and keeps its context; later calls still rerun
        // P2pCommunicationManager.init and reload settings.
        if (sP2pManager == null) {
            sP2pManager = new P2pManager(context);
        }

        P2pCommunicationManager.init();

        settings = HubbleApplication.AppConfig;
    }

    public static synchronized P2pManager getInstance() {
        return sP2pManager;
    }

    public void setAdapter(CameraListArrayAdapter adapter) {
        this.adapter = adapter;
    }

    public CameraListArrayAdapter getAdapter() {
        return this.adapter;
    }

    public static boolean hasP2pFeature() {
        if ("hubblefirmware".equalsIgnoreCase("hubble")
                || "hubblefirmware".equalsIgnoreCase(("inanny"))
                || "hubblefirmware".equalsIgnoreCase(("vtech"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check to see if the configuration suggests the P2P
     * streaming should be enabled.
     *
     * @return true - if P2P should be enabled
     * false - if P2P streaming should not be enabled
     */
    public boolean isP2pStreamingEnabled() {
        // Defaults to true when the key was never stored.
        return settings.getBoolean("boolean_is_remote_p2p_enabled", true);
    }

    /**
     * Check to see if remote p2p live streaming is enabled.
     *
     * @return true - if enabled
     * false - disabled
     */
    public boolean isRemoteP2pStreamingEnabled() {
        return isP2pStreamingEnabled();
    }


    /**
     * Check to see if relay p2p live streaming is enabled.
     *
     * @return true - if enabled
     * false - disabled
     */
    public boolean isRelayP2pStreamingEnabled() {
        if ("hubblefirmware".equalsIgnoreCase("vtech")){
            return true;
        } else {
            return false;
        }

    }

    /**
     * Check to see if REMOTE-RELAY COMBINE is enabled
     *
     * @return true - if enable
     * false - otherwise
     */
    public boolean isCombineModeEnabled() {
        if ("hubblefirmware".equalsIgnoreCase("vtech")){
            return true;
        } else {
            return false;
        }

    }

    /**
     * Check to see if the forcing P2P relay setting is enabled
     *
     * @return true - when enabled
     * false - not forcing relay
     */
    public boolean isForceRelayP2pEnabled() {
        return false;
    }

    /**
     * Initialize the P2P session.
     *
     * @param p2pSessionType
     * @param cameraIp
     * @param userToken
     * @param registrationId
     * @param doesSupportRelayP2p
     */
    public void createP2pSession(int p2pSessionType, final String cameraIp, final String userToken, final String registrationId,
                                 final boolean doesSupportRelayP2p) {
        // The recorded parameters choose the path below and later drive initP2pSession and
        // destroyP2pSession.
        mac = P2pUtils.getWifiMacAddressFromHardware();

        mP2pSessionType = p2pSessionType;
        mCameraIp = cameraIp;
        mUserToken = userToken;
        mRegistrationId = registrationId;
        mDoesSupportRelayP2p = doesSupportRelayP2p;

        mWl.lock();
        try {
            // Relay-capable cameras reuse the client that P2pService already holds for this
            // registration ID. No session is opened here; initP2pSession later switches its
            // channel to full mode.
            if (mDoesSupportRelayP2p) {
                mCurrP2pClients = P2pService.getP2pClient(mRegistrationId);
                Log.i(TAG, "Starting p2p session, switch rmc channel to full mode");
            } else {
                Log.d(TAG, "Create p2p session, session_type? " + getP2pSessionTypeName(mP2pSessionType));
                // Local sessions get a new client aimed at the camera IP. Remote and relay
                // sessions take the reserved client from P2pService, and its mode follows the
                // session type: anything but relay, including combine, is set to remote.
                if (mP2pSessionType == P2P_SESSION_TYPE_LOCAL) {
                    mCurrP2pClients = P2pUtils.initP2pClient(p2pSessionType);
                    mCurrP2pClients.setRegistrationId(mRegistrationId);
                    mCurrP2pClients.setDestIp(mCameraIp);
                } else {

                    mCurrP2pClients = P2pService.getReservedP2pClients();

                    if (mCurrP2pClients != null) {
                        mCurrP2pClients.setRegistrationId(mRegistrationId);
                        // The RMC channel is given the same socket descriptor the client holds, so
                        // both use one socket.
                        mCurrP2pClients.getRmcChannel().setSockFd(mCurrP2pClients.getSockFd());
                        if (mP2pSessionType == P2P_SESSION_TYPE_RELAY) {
                            mCurrP2pClients.setP2pMode(P2pClient.P2P_MODE_RELAY);
                        } else {
                            mCurrP2pClients.setP2pMode(P2pClient.P2P_MODE_REMOTE);
                        }
                    }

                }
                boolean isSuccess = P2pUtils.openP2pSession(mCurrP2pClients);
                Log.d(TAG, "Create p2p session, isSuccess? " + isSuccess);

                // RMC initialisation only runs after the session has opened, so isSuccess reflects
                // both steps.
                if (isSuccess) {
                    isSuccess = mCurrP2pClients.initRmcClient();
                    Log.d(TAG, "Init p2p session, isSuccess? " + isSuccess);
                }
                // A session that failed to open leaves no client, so initP2pSession reports the
                // failure.
                if (!isSuccess && mCurrP2pClients != null) {
                    mCurrP2pClients.destroy();
                    mCurrP2pClients = null;
                }
            }
        } finally {
            mWl.unlock();
        }
    }

    /**
     * Check to see if the P2P client is connected
     *
     * @param registrationId
     * @return true - already created and is connecting
     * false - no p2p connection available
     */
    public boolean isP2pClientConnected(final String registrationId) {
        // True only when the service has a client for this ID and that client reports itself
        // valid; mCurrP2pClients is not consulted.
        P2pClient p2pClient = P2pService.getP2pClient(registrationId);
        if (p2pClient != null && p2pClient.isValid()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set jpeg output
     *
     * @param registrationId
     * @param imageView
     */
    public void setJpegOutput(final String registrationId, ImageView imageView) {
        P2pClient p2pClient = P2pService.getP2pClient(registrationId);
        // With no client for the ID, the view is left unset and nothing is reported.
        if (p2pClient != null) {
            p2pClient.setJpegOut(imageView);
        }
    }

    public String getCurrConnectionMode() {
        int channelType;
        String channelModeStr = "";

        // Maps the current client's RMC channel type to a short code: local gives PL, remote PR
        // and relay PS. No client, or any other type, gives an empty string.
        if (mCurrP2pClients != null) {
            channelType = mCurrP2pClients.getRmcChannel().getRmcChannelType();
            switch (channelType) {
                case RmcChannel.RMC_CHANNEL_TYPE_LOCAL:
                    channelModeStr = "PL";
                    break;
                case RmcChannel.RMC_CHANNEL_TYPE_REMOTE:
                    channelModeStr = "PR";
                    break;
                case RmcChannel.RMC_CHANNEL_TYPE_RELAY:
                    channelModeStr = "PS";
                    break;
                default:
                    channelModeStr = "";
                    break;
            }
        }
        return channelModeStr;
    }

    public boolean isP2pLocalStreaming() {
        // Checks the P2P mode set on the client, not the recorded session type.
        if (mCurrP2pClients != null &&
                mCurrP2pClients.getP2pMode() == P2pClient.P2P_MODE_LOCAL) {
            return true;
        }

        return false;
    }

    public P2pClient getCurrP2pClients() {
        P2pClient p2pClient = null;
        // Taking the read lock makes this call wait while createP2pSession or the destroy task
        // holds the write lock.
        mRl.lock();
        try {
            p2pClient = mCurrP2pClients;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mRl.unlock();
        }
        return p2pClient;
    }

    /**
     * Tear down the P2P session completely.
     */
    public void destroyP2pSession() {
        // The session as it is now is torn down; one created before the task runs is kept.
        final P2pClient client = getCurrP2pClients();
        // The relay flag is captured as well, so a later createP2pSession with different settings
        // does not change how this client is cleaned up.
        final boolean doesSupportRelayP2p = mDoesSupportRelayP2p;
        // clean all resources if p2p was really closed
        AsyncPackage.doInBackground(new Runnable() {

            @Override
            public void run() {
                // The write lock waits for any reader, such as a running asynchronous mode switch,
                // to finish before the client is detached.
                mWl.lock();
                try {
                    if (mCurrP2pClients == client) {
                        mCurrP2pClients = null;
                    }

                    // Clients for relay-capable cameras come from P2pService; here they are only
                    // detached, never closed or destroyed.
                    if (client != null && !doesSupportRelayP2p) {
                        P2pUtils.closeP2pSession(client);
                        client.destroy();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mWl.unlock();
                }
            }
        });
    }

    public boolean initP2pSession() {
        Log.d(TAG, "Init p2p session, type: " +
                getP2pSessionTypeName(mP2pSessionType) +
                ", supportP2pRelay? " + mDoesSupportRelayP2p);

        boolean isSuccess = false;
        mRl.lock();
        try {

            // No client means createP2pSession failed or never ran, so the result is false.
            // Without relay support, the session was already opened and initialised there, so the
            // client existing is enough. With relay support, success depends on the camera
            // accepting full mode.
            if (mCurrP2pClients != null) {
                if (mDoesSupportRelayP2p) {
                    // switchToActiveMode runs under the read lock, so the client cannot be swapped
                    // or destroyed mid-command. If it throws, isSuccess stays false.
                    isSuccess = switchToActiveMode();

                } else {

                    isSuccess = true;
                }
            } else {
                isSuccess = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mRl.unlock();
        }

        return isSuccess;
    }

    /**
     * Store the current time as the last P2P try, or clear it
     */
    public void updateLastP2pTry(boolean shouldClearValue) {
        // Clearing removes the key, so getLastP2pTry falls back to -1.
        if (shouldClearValue) {
            settings.remove("long_last_p2p_try");
        } else {
            settings.putLong("long_last_p2p_try", System.currentTimeMillis());
        }
    }

    public long getLastP2pTry() {
        // -1 means no try has been recorded.
        return settings.getLong("long_last_p2p_try", -1);
    }

    /**
     * Check to see if it should try p2p via mobile
     * It should try if:
     * a) Never
     * b) Greater than 12 hours
     *
     * @return true - should try
     * false - should not try
     */
    public boolean shouldTryP2pViaMobile() {
        boolean shouldTry = false;

        long lastP2pTry = getLastP2pTry();
        long currentTime = System.currentTimeMillis();
        // Example: a try stored 13 hours ago gives a gap of 46,800,000 ms, which is above
        // 43,200,000, so it tries again. One stored 11 hours ago gives 39,600,000 and does not.
        // With no stored try it always tries.
        if (lastP2pTry == -1 || currentTime - lastP2pTry > P2P_RETRY_TIMEOUT) {
            shouldTry = true;
        }
        return shouldTry;
    }

    /**
     * Set the current time as the starting time.
     */
    public void updateP2pWaitingStartTime() {
        // Starts the window that isP2pWaitingTimeout measures against MAX_P2P_WAITING_TIME.
        settings.putLong("long_p2p_waiting_start_time", System.currentTimeMillis());
    }

    /**
     * @return true - if more than MAX_P2P_WAITING_TIME passed since the waiting start time
     */
    public boolean isP2pWaitingTimeout() {
        boolean isTimeout = false;
        long curTime = System.currentTimeMillis();
        long startTime = settings.getLong("long_p2p_waiting_start_time", -1);

        // Never reports a timeout before updateP2pWaitingStartTime has stored a start. The
        // comparison is strict: with a start 10,000 ms ago it is not yet a timeout, and at 10,001
        // ms it is.
        if (startTime != -1 && (curTime - startTime > MAX_P2P_WAITING_TIME)) {
            isTimeout = true;
        }
        return isTimeout;
    }

    /**
     * Switching to passive mode
     */
    public void switchToPassiveModeAsync() {
        // Each call starts a new thread, and the reply is only logged, unlike switchToPassiveMode,
        // which parses it.
        Runnable runn = new Runnable() {

            @Override
            public void run() {
                // The read lock keeps the client from being destroyed or replaced meanwhile.
                mRl.lock();
                try {
                    String cmd = null;
                    String res = null;

                    if (mCurrP2pClients != null) {

                        // The client's own channel mode is changed first, then the same mode is
                        // encoded into the command sent to the camera.
                        mCurrP2pClients.setRmcChannelMode(RmcChannel.RMC_CHANNEL_MODE_MINI_IFRAME_ONLY);
                        cmd = P2pUtils.buildP2pChannelModeSetCmd(RmcChannel.RMC_CHANNEL_MODE_MINI_IFRAME_ONLY, mCurrP2pClients);

                        Log.i(TAG, "Switching to passive mode: " +
                                RmcChannel.getRmcChannelModeName(RmcChannel.RMC_CHANNEL_MODE_MINI_IFRAME_ONLY) +
                                ", cmd: " + cmd);

                        // Local sessions send the command over HTTP to the camera's IP on port 80.
                        // Other modes send it through the RMC channel, prefixed with
                        // action=command&command=.
                        if (mCurrP2pClients.getP2pMode() == P2pClient.P2P_MODE_LOCAL) {
                            res = CommandUtils.sendLocalCommand(mCurrP2pClients.getDestIp(), "80", cmd);
                        } else {
                            res = mCurrP2pClients.getRmcChannel().sendCommand("action=command&command=" + cmd);
                        }


                        Log.i(TAG, "Switching to passive mode DONE, res: " + res);
                    } else {
                        Log.i(TAG, "Switching to passive mode failed, p2p client is null");
                    }
                } finally {
                    mRl.unlock();
                }
            }
        };
        Thread t = new Thread(runn);
        t.start();

    }

    /**
     * Switching to passive mode
     */
    public boolean switchToPassiveMode() {
        String cmd = null;
        String res = null;
        boolean isSuccess = false;

        // Runs on the caller's thread and takes no lock itself; with no client it logs and returns
        // false.
        if (mCurrP2pClients != null) {

            mCurrP2pClients.setRmcChannelMode(RmcChannel.RMC_CHANNEL_MODE_MINI_IFRAME_ONLY);
            cmd = P2pUtils.buildP2pChannelModeSetCmd(RmcChannel.RMC_CHANNEL_MODE_MINI_IFRAME_ONLY, mCurrP2pClients);

            Log.i(TAG, "Switching to passive mode: " +
                    RmcChannel.getRmcChannelModeName(RmcChannel.RMC_CHANNEL_MODE_MINI_IFRAME_ONLY) +
                    ", cmd: " + cmd);

            if (mCurrP2pClients.getP2pMode() == P2pClient.P2P_MODE_LOCAL) {
                res = CommandUtils.sendLocalCommand(mCurrP2pClients.getDestIp(), "80", cmd);
            } else {
                res = mCurrP2pClients.getRmcChannel().sendCommand("action=command&command=" + cmd);
            }


            Log.i(TAG, "Switching to passive mode DONE, res: " + res);

            // Success needs a reply that starts with p2p_ses_mode_set. The 16-character prefix and
            // the two characters after it are skipped, so substring starts at index 18, and the
            // rest must be exactly 0. A reply only 16 or 17 characters long makes substring throw.
            if (!TextUtils.isEmpty(res) && res.startsWith("p2p_ses_mode_set")) {
                String setModeRes = res.substring("p2p_ses_mode_set".length() + 2);
                if (!TextUtils.isEmpty(setModeRes) && setModeRes.equalsIgnoreCase("0")) {
                    isSuccess = true;
                }
            }

        } else {
            Log.i(TAG, "Switching to passive mode failed, p2p client is null");
        }

        return isSuccess;

    }

    /**
     * Switching to active mode
     */
    public boolean switchToActiveMode() {
        String cmd = null;
        String res = null;
        boolean isSuccess = false;

        if (mCurrP2pClients != null) {

            // Same steps as switchToPassiveMode but with full channel mode; initP2pSession returns
            // this result as its own for relay-capable cameras.
            mCurrP2pClients.setRmcChannelMode(RmcChannel.RMC_CHANNEL_MODE_FULL);
            cmd = P2pUtils.buildP2pChannelModeSetCmd(RmcChannel.RMC_CHANNEL_MODE_FULL, mCurrP2pClients);

            Log.i(TAG, "Switching to active mode: " +
                    RmcChannel.getRmcChannelModeName(RmcChannel.RMC_CHANNEL_MODE_FULL) +
                    ", cmd: " + cmd);

            if (mCurrP2pClients.getP2pMode() == P2pClient.P2P_MODE_LOCAL) {
                res = CommandUtils.sendLocalCommand(mCurrP2pClients.getDestIp(), "80", cmd);
            } else {
                res = mCurrP2pClients.getRmcChannel().sendCommand("action=command&command=" + cmd);
            }

            Log.i(TAG, "Switching to active mode DONE, res: " + res);

            // Reply parsing matches switchToPassiveMode: only a remainder of 0 from index 18
            // counts as success.
            if (!TextUtils.isEmpty(res) && res.startsWith("p2p_ses_mode_set")) {
                String setModeRes = res.substring("p2p_ses_mode_set".length() + 2);
                if (!TextUtils.isEmpty(setModeRes) && setModeRes.equalsIgnoreCase("0")) {
                    isSuccess = true;
                }
            }

        } else {
            Log.i(TAG, "Switching to active mode failed, p2p client is null");
        }

        return isSuccess;
    }

    /**
     * Used for log text; any value outside the four session types gives unknown.
     */
    public static String getP2pSessionTypeName(int viewMode) {
        String result;


        switch (viewMode) {

            case P2pManager.P2P_SESSION_TYPE_COMBINE:
                result = "p2p combine";
                break;

            case P2pManager.P2P_SESSION_TYPE_LOCAL:
                result = "p2p local";
                break;

            case P2pManager.P2P_SESSION_TYPE_RELAY:
                result = "p2p relay";
                break;
            case P2pManager.P2P_SESSION_TYPE_REMOTE:
                result = "p2p remote";
                break;
            default:
                result = "unknown";

        }

        return result;
    }
}

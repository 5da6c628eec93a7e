/*
 * Holds the live view's background pieces, each replaced as a whole when restarted: two named
 * daemon timers, a ten-second countdown thread, a relay session request, a P2P stream task, a
 * one-shot Wi-Fi scan, and the stream state and URL. Most methods synchronize on this object. The
 * relay token, streaming state and URL are volatile instead, since background threads read them
 * without the lock. A relay session goes from stopped to connecting on start, to streaming through
 * setStreamingState, and back to stopped on stopRelayStreamTask.
 */
package com.jalbebex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalbebex.helpers.AsyncPackage;
import com.jalbebex.p2p.IP2pListener;
import com.jalbebex.p2p.P2pStreamTask;
import com.jalbebex.registration.interfaces.IWifiScanUpdater;
import com.jalbebex.registration.models.LegacyCamProfile;
import com.msc3.BabyMonitorRelayAuthentication;
import com.msc3.ITimerUpdater;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The live view's background work: its timers, the relay and P2P session tasks, the Wi-Fi scan,
 * and the stream being viewed.
 */
public class VideoPlaybackTasks {
    private static final String TAG = "VideoPlaybackTasks";
    /**
     * The updater sees the counts 10 down to 1.
     */
    private static final int COUNT_DOWN_SECONDS = 10;

    private static final int STREAMING_STATE_STOPPED = 0;
    private static final int STREAMING_STATE_CONNECTING = 1;
    private static final int STREAMING_STATE_STREAMING = 2;

    private Timer remoteVideoTimer;
    private Timer bufferingTimer;
    private ITimerUpdater countDownUpdater;
    private Thread countDownThread;
    /**
     * Identity token of the latest relay request: each start stores a new object and stop clears
     * it, so an older request's result is dropped.
     */
    private volatile Object relayTask;
    private P2pStreamTask p2pStreamTask;
    private Context wifiScanContext;
    private BroadcastReceiver wifiScanReceiver;
    private IWifiScanUpdater wifiScanUpdater;
    private volatile int streamingState = STREAMING_STATE_STOPPED;
    private volatile String streamUrl;

    // Timers

    public synchronized void initRemoteVideoTimer() {
        // A cancelled Timer can't schedule again and its pending tasks never run, hence a new
        // timer after the stop.
        stopRemoteVideoTimer();
        remoteVideoTimer = new Timer("RemoteVideoTimer", true);
    }

    public synchronized void scheduleRemoteVideoTimerTask(TimerTask task, long delay) {
        // Scheduling without init, or after stop, creates the timer here.
        if (remoteVideoTimer == null) {
            remoteVideoTimer = new Timer("RemoteVideoTimer", true);
        }
        remoteVideoTimer.schedule(task, delay);
    }

    public synchronized void stopRemoteVideoTimer() {
        if (remoteVideoTimer != null) {
            remoteVideoTimer.cancel();
            remoteVideoTimer = null;
        }
    }

    public synchronized void initBufferingTimer() {
        stopBufferingTimer();
        bufferingTimer = new Timer("BufferingTimer", true);
    }

    public synchronized void scheduleBufferTimerTask(TimerTask task, long delay) {
        if (bufferingTimer == null) {
            bufferingTimer = new Timer("BufferingTimer", true);
        }
        bufferingTimer.schedule(task, delay);
    }

    public synchronized void stopBufferingTimer() {
        if (bufferingTimer != null) {
            bufferingTimer.cancel();
            bufferingTimer = null;
        }
    }

    public synchronized void initCountDownTimer(ITimerUpdater updater) {
        stopCountDownTimer();
        // Only stores the updater; nothing counts until startCountDownTimerThread.
        countDownUpdater = updater;
    }

    /**
     * Counts down from COUNT_DOWN_SECONDS, one updateCurrentCount a second, then calls timeUp.
     */
    public synchronized void startCountDownTimerThread() {
        // Captured so that the thread keeps the updater it started with even if init replaces the
        // field.
        final ITimerUpdater updater = countDownUpdater;
        if (updater == null) {
            return;
        }
        countDownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Count 10, sleep, count 9, and so on down to 1, so timeUp comes about ten
                    // seconds after start.
                    for (int count = COUNT_DOWN_SECONDS; count > 0; count--) {
                        updater.updateCurrentCount(count);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    // An interrupt, from stopCountDownTimer, ends the thread without timeUp.
                    return;
                }
                updater.timeUp();
            }
        }, "CountDownTimer");
        countDownThread.start();
    }

    public synchronized void stopCountDownTimer() {
        if (countDownThread != null) {
            countDownThread.interrupt();
            countDownThread = null;
        }
    }

    /**
     * Not synchronized itself; each stop takes the lock on its own.
     */
    public void stopAllTimers() {
        stopRemoteVideoTimer();
        stopBufferingTimer();
        stopCountDownTimer();
    }

    // Relay stream

    /**
     * Asks the server for a relay session off the UI thread. The callback gets 1000, then
     * -570425343 with the session or -570425342 with the server status, then 1001.
     */
    public void startRelayStreamTask(Activity activity, Handler.Callback callback, LegacyCamProfile cam,
                                     final String regId, final String apiKey) {
        // The handler uses the main looper, so the callback runs on the UI thread whichever thread
        // posts.
        final Handler handler = new Handler(Looper.getMainLooper(), callback);
        final Object task = new Object();
        relayTask = task;
        streamingState = STREAMING_STATE_CONNECTING;
        Log.d(TAG, "Relay session for " + cam.getName());
        // 1000 goes out before the request starts.
        handler.sendEmptyMessage(1000);
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                Object result;
                // Stays -1 unless a ServerException supplies a status.
                int status = -1;
                try {
                    String url = base.hubble.meapi.Device.getSessionKey2(apiKey, regId, "browser");
                    result = new BabyMonitorRelayAuthentication(null, "80", null, regId, null, url, 80, null, null);
                } catch (base.hubble.meapi.Device.ServerException e) {
                    result = null;
                    status = e.status;
                } catch (Exception e) {
                    Log.d(TAG, "Relay session failed: " + e);
                    result = null;
                }
                // A newer start or a stop has replaced the token, so nothing is sent, not even
                // 1001.
                if (relayTask != task) {
                    return;
                }
                if (result != null) {
                    handler.obtainMessage(-570425343, result).sendToTarget();
                } else {
                    // The status goes in arg1 and -1 in arg2; for example, a non-server failure
                    // sends arg1 = -1.
                    handler.obtainMessage(-570425342, status, -1).sendToTarget();
                }
                handler.sendEmptyMessage(1001);
            }
        });
    }

    public void stopRelayStreamTask() {
        // Clearing the token drops any pending result; with the state stopped, a late
        // setStreamingState returns false.
        relayTask = null;
        streamingState = STREAMING_STATE_STOPPED;
    }

    // P2P stream

    /**
     * Session type 0 (local, with the camera's ip) or 1 (remote, with the api key).
     */
    public synchronized void startP2pStreamTask(Activity activity, IP2pListener listener, LegacyCamProfile cam,
                                                String regId, String apiKey, boolean usingMobileData,
                                                boolean canUseP2pRelay) {
        // The earlier task is cancelled first, so at most one P2P task is held.
        stopP2pStreamTask();
        // A camera on the local network gets type "0" and its ip; otherwise type "1" and the api
        // key.
        String type = cam.isInLocal() ? "0" : "1";
        p2pStreamTask = new P2pStreamTask(activity, listener);
        // Passed as strings, in this order: relay allowed, type, ip or api key, registration id,
        // using mobile data.
        p2pStreamTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(canUseP2pRelay), type,
                cam.isInLocal() ? cam.getIp() : apiKey, regId, String.valueOf(usingMobileData));
    }

    public synchronized void stopP2pStreamTask() {
        if (p2pStreamTask != null) {
            p2pStreamTask.cancel(true);
            p2pStreamTask = null;
        }
    }

    // Wi-Fi scan

    /**
     * Scans for Wi-Fi networks and hands the results to the updater.
     */
    public synchronized void startWifiTask(Activity activity, IWifiScanUpdater updater) {
        // A scan in progress ends first, and its updater gets scanWasCanceled.
        stopRunningWifiScanTask();
        final WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The application context registers the receiver, so the registration isn't tied to the
        // activity.
        wifiScanContext = activity.getApplicationContext();
        wifiScanUpdater = updater;
        wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                IWifiScanUpdater done;
                synchronized (VideoPlaybackTasks.this) {
                    // A broadcast for a receiver that was replaced or unregistered is ignored.
                    if (wifiScanReceiver != this) {
                        return;
                    }
                    done = wifiScanUpdater;
                    // One shot: the receiver unregisters at its first result.
                    unregisterWifiScan();
                }
                // Called outside the lock, so the updater's work doesn't hold this object.
                done.updateWifiScanResult(wm.getScanResults());
            }
        };
        wifiScanContext.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wm.startScan();
    }

    public synchronized void stopRunningWifiScanTask() {
        if (wifiScanReceiver != null) {
            IWifiScanUpdater canceled = wifiScanUpdater;
            unregisterWifiScan();
            // Runs while the lock is still held.
            canceled.scanWasCanceled();
        }
    }

    /**
     * Callers hold the lock; the receiver and updater are cleared together.
     */
    private void unregisterWifiScan() {
        wifiScanContext.unregisterReceiver(wifiScanReceiver);
        wifiScanReceiver = null;
        wifiScanUpdater = null;
    }

    // Stream

    /**
     * Marks the relay session as streaming; false when its task was stopped meanwhile.
     */
    public boolean setStreamingState() {
        // Only connecting becomes streaming. Example: a start, then stopRelayStreamTask, then this
        // call returns false because the state is stopped.
        if (streamingState != STREAMING_STATE_CONNECTING) {
            return false;
        }
        streamingState = STREAMING_STATE_STREAMING;
        return true;
    }

    public int getStreamingState() {
        // One of 0 (stopped), 1 (connecting) or 2 (streaming).
        return streamingState;
    }

    public void setStreamUrl(String url) {
        streamUrl = url;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}

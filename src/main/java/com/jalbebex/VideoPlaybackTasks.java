// SKELETON (compile-only): to be written for real
package com.jalbebex;

import android.app.Activity;
import android.os.Handler;

import com.jalbebex.p2p.IP2pListener;
import com.jalbebex.registration.interfaces.IWifiScanUpdater;
import com.jalbebex.registration.models.LegacyCamProfile;
import com.msc3.ITimerUpdater;

import java.util.TimerTask;

public class VideoPlaybackTasks {
    public void startWifiTask(Activity activity, IWifiScanUpdater updater) { }
    public void stopRunningWifiScanTask() { }
    public void initCountDownTimer(ITimerUpdater updater) { }
    public void startCountDownTimerThread() { }
    public void stopCountDownTimer() { }
    public void stopAllTimers() { }
    public void initRemoteVideoTimer() { }
    public void scheduleRemoteVideoTimerTask(TimerTask task, long delay) { }
    public void stopRemoteVideoTimer() { }
    public void initBufferingTimer() { }
    public void scheduleBufferTimerTask(TimerTask task, long delay) { }
    public void stopBufferingTimer() { }
    public void startRelayStreamTask(Activity activity, Handler.Callback callback, LegacyCamProfile cam, String regId, String apiKey) { }
    public void stopRelayStreamTask() { }
    public void startP2pStreamTask(Activity activity, IP2pListener listener, LegacyCamProfile cam, String regId, String apiKey,
                                   boolean usingMobileData, boolean canUseP2pRelay) { }
    public void stopP2pStreamTask() { }
    public boolean setStreamingState() { return true; }
    public int getStreamingState() { return 0; }
    public void setStreamUrl(String url) { }
    public String getStreamUrl() { return null; }
}

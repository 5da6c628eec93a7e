// SKELETON (compile-only): to be written for real
package com.blinkhd.playback;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;

import com.calrizo.blinkhd.ui.ILiveFragmentCallback;
import com.calrizo.blinkhd.ui.LiveCameraActionButtonListener;
import com.calrizo.jstun_android.P2pClient;
import com.jalbebex.devicecommunication.Device;
import com.media.ffmpeg.android.FFMpegMovieViewAndroid;

import ui.PlaybackMenuAdapter;

public class LiveFragment extends Fragment {
    public SeekBar getSeekBar() { return null; }
    public boolean isFullScreen() { return false; }
    public void showSideMenusAndStatus() { }
    public void goToFullScreenImmediately() { }
    public void cancelFullscreenTimer() { }
    public PlaybackMenuAdapter getMenuAdapter() { return null; }
    public void showSettingsMenu(boolean show) { }
    public FFMpegMovieViewAndroid getFFMpegMovieViewAndroid() { return null; }
    public void setViewSessionStartTime(long time) { }
    public void fadeOutView(View view, int delayMs) { }
    public void showZoomToastAndZoomBar() { }
    public void muteAudio(boolean muted) { }
    public void setLiveCameraActionButtonListener(LiveCameraActionButtonListener listener) { }
    public void setVideoViewCallback(Handler.Callback callback) { }
    public void setLiveFragmentListener(ILiveFragmentCallback listener) { }
    public void setParentInstance(Fragment parent) { }
    public void setP2PInfo(P2pClient[] clients) { }
    public void setDevice(Device device) { }
    public void setStreamUrl(String url) { }
    public void stopStreaming() { }
    public void stopStreamingBlocked() { }
    public void checkAndFlushAllBuffers() { }
}

/*
 * setParentInstance, setLiveCameraActionButtonListener and setLiveFragmentListener must run before
 * the view is created, since onCreateView hands the parent and adapter to the zoom bar and menu
 * and onViewCreated calls the listener. A stream URL set earlier waits in a field and plays in
 * onViewCreated; one set later plays at once. A main-thread Handler runs both the full-screen
 * timer and per-view fade-outs, each under its own token so one can be cancelled without the
 * other.
 */
package com.blinkhd.playback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.calrizo.blinkhd.ui.ILiveFragmentCallback;
import com.calrizo.blinkhd.ui.LiveCameraActionButtonListener;
import com.calrizo.jstun_android.P2pClient;
import com.jalbebex.HubbleApplication;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.firmware.R;
import com.jalbebex.ui.VideoViewFragment;
import com.media.ffmpeg.android.FFMpegMovieViewAndroid;

import ui.LiveMenuItem;
import ui.PlaybackMenuAdapter;

/**
 * The upper part of the live view: the player, the debug texts, the zoom bar and the menu. The
 * player posts its messages to the video-view callback; menu clicks go to the action listener;
 * the parent follows the zoom bar.
 */
public class LiveFragment extends Fragment {
    private static final String TAG = "LiveFragment";
    /**
     * Ten seconds after the menu is shown it hides again unless it is shown anew.
     */
    private static final int FULLSCREEN_DELAY_MS = 10000;
    private static final int ZOOM_BAR_SHOWN_MS = 3000;

    /**
     * Bound to the main looper, so posted tasks can touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks finds and cancels the pending timer.
     */
    private final Runnable mFullScreenTask = new Runnable() {
        @Override
        public void run() {
            goToFullScreenImmediately();
        }
    };

    private Handler.Callback mVideoViewCallback;
    private ILiveFragmentCallback mLiveFragmentListener;
    private VideoViewFragment mParent;
    private PlaybackMenuAdapter mMenuAdapter;

    private FFMpegMovieViewAndroid mMovieView;
    private SeekBar mSeekBar;
    private ListView mMenu;
    private View mDebugTexts;
    private boolean mDebugEnabled;
    private boolean mFullScreen = false;

    /**
     * Volatile so a URL written on one thread is seen by whichever thread calls play().
     */
    private volatile String mStreamUrl;
    private P2pClient[] mP2pClients;
    private Device mDevice;
    private boolean mMuted = false;
    /**
     * -1 means no start time was given; stopStreaming logs a duration only for a positive value.
     */
    private long mViewSessionStartTime = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live, container, false);
        mMovieView = (FFMpegMovieViewAndroid) view.findViewById(R.id.imageVideo);
        mSeekBar = (SeekBar) view.findViewById(R.id.live_zoom_bar);
        // The parent receives the bar's changes directly, so mParent must already be set here.
        mSeekBar.setOnSeekBarChangeListener(mParent);
        mMenu = (ListView) view.findViewById(R.id.live_menu);
        mMenu.setAdapter(mMenuAdapter);
        mMenu.setOnItemClickListener(mMenuAdapter);
        mDebugTexts = view.findViewById(R.id.layout_frame_video);
        // Read once per view; a changed setting takes effect when the view is created again.
        mDebugEnabled = HubbleApplication.AppConfig.getBoolean("debug_enabled", false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLiveFragmentListener.setupScaleDetector();
        mLiveFragmentListener.setupOnTouchEvent();
        // Starts the full-screen timer, so the menu hides after FULLSCREEN_DELAY_MS.
        showSideMenusAndStatus();
        if (mStreamUrl != null) {
            play();
        }
    }

    /**
     * A live view that leaves the screen stops streaming.
     */
    @Override
    public void onStop() {
        // Cancelling first keeps the timer from hiding views of a fragment that is no longer
        // shown.
        cancelFullscreenTimer();
        stopStreaming();
        super.onStop();
    }

    public void setLiveCameraActionButtonListener(LiveCameraActionButtonListener listener) {
        // A new adapter each call; a view already created keeps the earlier one, so this belongs
        // before onCreateView.
        mMenuAdapter = new PlaybackMenuAdapter(listener);
    }

    public void setVideoViewCallback(Handler.Callback callback) {
        mVideoViewCallback = callback;
    }

    public void setLiveFragmentListener(ILiveFragmentCallback listener) {
        mLiveFragmentListener = listener;
    }

    /**
     * The parent follows the zoom bar.
     */
    public void setParentInstance(VideoViewFragment parent) {
        mParent = parent;
    }

    public void setP2PInfo(P2pClient[] clients) {
        mP2pClients = clients;
    }

    public void setDevice(Device device) {
        mDevice = device;
    }

    public void setViewSessionStartTime(long time) {
        mViewSessionStartTime = time;
    }

    public PlaybackMenuAdapter getMenuAdapter() {
        return mMenuAdapter;
    }

    public FFMpegMovieViewAndroid getFFMpegMovieViewAndroid() {
        return mMovieView;
    }

    public SeekBar getSeekBar() {
        return mSeekBar;
    }

    /**
     * Plays the URL, or keeps it until the player exists.
     */
    public void setStreamUrl(String url) {
        mStreamUrl = url;
        // Before onCreateView the URL only waits for onViewCreated.
        if (mMovieView != null) {
            play();
        }
    }

    private void play() {
        Log.d(TAG, "Play " + mStreamUrl + " of " + (mDevice != null ? mDevice.getProfile().getName() : "no camera"));
        // Only the first P2P client goes to the player; null or an empty array gives it none.
        mMovieView.getFFMpegPlayer().setP2pClient(mP2pClients != null && mP2pClients.length > 0 ? mP2pClients[0] : null);
        // The callback and mute state are set before the path, so they are in place when the
        // player starts.
        mMovieView.setCallback(mVideoViewCallback);
        mMovieView.setMute(mMuted);
        mMovieView.setVideoPath(mStreamUrl);
    }

    public void stopStreaming() {
        if (mMovieView != null) {
            if (mViewSessionStartTime > 0) {
                // Integer division of milliseconds: a session started 90500 ms earlier logs 90 s.
                Log.d(TAG, "Stop streaming after " + (System.currentTimeMillis() - mViewSessionStartTime) / 1000 + " s");
            }
            mMovieView.stopPlayback();
        }
    }

    /**
     * The player's stop returns once its connection is closed.
     */
    public void stopStreamingBlocked() {
        stopStreaming();
    }

    /**
     * The player renders each frame as it arrives and keeps none, so there is nothing to flush.
     */
    public void checkAndFlushAllBuffers() {
    }

    public void muteAudio(boolean muted) {
        // Stored so that the next play() applies it even when no player exists yet.
        mMuted = muted;
        if (mMovieView != null) {
            mMovieView.setMute(muted);
        }
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    /**
     * Shows the menu (and the debug texts when debugging) until the full-screen timer hides them.
     */
    public void showSideMenusAndStatus() {
        mFullScreen = false;
        mMenu.setVisibility(View.VISIBLE);
        if (mDebugEnabled) {
            mDebugTexts.setVisibility(View.VISIBLE);
        }
        // Cancelling first keeps one pending timer, so each call restarts the ten-second count.
        cancelFullscreenTimer();
        mHandler.postDelayed(mFullScreenTask, FULLSCREEN_DELAY_MS);
    }

    public void goToFullScreenImmediately() {
        mFullScreen = true;
        mMenu.setVisibility(View.GONE);
        // The debug texts hide whether or not debugging is enabled.
        mDebugTexts.setVisibility(View.GONE);
    }

    public void cancelFullscreenTimer() {
        mHandler.removeCallbacks(mFullScreenTask);
    }

    /**
     * The settings item is offered in portrait only.
     */
    public void showSettingsMenu(boolean show) {
        mMenuAdapter.showItem(LiveMenuItem.SETTINGS, show);
    }

    public void showZoomToastAndZoomBar() {
        Toast.makeText(getActivity(), R.string.live_zoom_hint, Toast.LENGTH_SHORT).show();
        fadeOutView(mSeekBar, ZOOM_BAR_SHOWN_MS);
    }

    /**
     * Shows the view now and hides it delayMs after the last call.
     */
    public void fadeOutView(final View view, int delayMs) {
        view.setVisibility(View.VISIBLE);
        // The view itself is the token, so only its pending hide is cancelled; the full-screen
        // timer, posted without a token, stays.
        mHandler.removeCallbacksAndMessages(view);
        // postAtTime counts on the uptime clock: with delayMs 3000 a call at uptime 1000 hides the
        // view at 4000 unless called again first.
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        }, view, SystemClock.uptimeMillis() + delayMs);
    }
}

/*
 * Looks up the event named by the intent's event code among the camera's server events on a
 * background thread, then plays its clip on the UI thread. The movie view reports progress through
 * handleMessage, which updates the status line; playback is stopped when the activity is
 * destroyed.
 */
package cz.havlena.ffmpeg.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.TextView;

import com.calrizo.blinkhd.ui.Global;
import com.jalbebex.firmware.R;
import com.jalbebex.helpers.AsyncPackage;
import com.media.ffmpeg.android.FFMpegMovieViewAndroid;

import base.hubble.Models;
import base.hubble.constants.Streaming;
import ui.EventLogArrayAdapter;

import java.util.List;

/**
 * Plays an event's clip: an SD-card clip from the camera's local URL + clip name, any other clip
 * from its URL among the camera's events on the server. Shows the event, its time and the state.
 */
public class FFMpegPlaybackActivity extends ActionBarActivity implements Handler.Callback {
    private static final String TAG = "FFMpegPlayback";

    private FFMpegMovieViewAndroid mMovieView;
    private TextView mEventText;
    private TextView mStatusText;
    private boolean mStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ffmpeg_playback);
        mMovieView = (FFMpegMovieViewAndroid) findViewById(R.id.playback_video);
        mEventText = (TextView) findViewById(R.id.playback_event);
        mStatusText = (TextView) findViewById(R.id.playback_status);
        mMovieView.setCallback(this);
        mStatusText.setText(R.string.playback_loading);

        final String eventCode = getIntent().getStringExtra(Streaming.EXTRA_EVENT_CODE);
        final String regId = getIntent().getStringExtra(Streaming.EXTRA_REGISTRATION_ID);
        final String apiKey = Global.getApiKey(this);
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                Models.TimelineEvent found = null;
                try {
                    List<Models.TimelineEvent> events = base.hubble.meapi.Device.getEvents(apiKey, regId);
                    // Every event is checked without stopping early, so if two events share the
                    // code, the last one wins.
                    for (Models.TimelineEvent event : events) {
                        if (event.id != null && event.id.equals(eventCode)) {
                            found = event;
                        }
                    }
                } catch (Exception e) {
                    // A failed request leaves found null, which play treats like a missing event.
                    Log.d(TAG, "Loading events of " + regId + " failed: " + e.getMessage());
                }
                final Models.TimelineEvent event = found;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips playback once the activity is finishing, since the lookup can end
                        // after the user has left.
                        if (!isFinishing()) {
                            play(event);
                        }
                    }
                });
            }
        });
    }

    private void play(Models.TimelineEvent event) {
        String clipName = getIntent().getStringExtra(Streaming.EXTRA_CLIP_NAME);
        String url;
        // For an SD-card clip, the URL is the local URL with the clip name appended directly, and
        // the looked-up event only supplies the caption.
        if (getIntent().getBooleanExtra(Streaming.EXTRA_IS_CLIP_ON_SDCARD, false)) {
            url = getIntent().getStringExtra(Streaming.EXTRA_LOCAL_URL) + clipName;
        } else {
            // Otherwise the clip URL comes from the event, so a missing event means there is no
            // clip.
            url = event == null ? null : event.clip_url;
        }
        if (event != null) {
            mEventText.setText(event.alert_name + "\n" + EventLogArrayAdapter.formatTime(event.time));
        } else {
            // Without an event, the clip name is the only caption.
            mEventText.setText(clipName);
        }
        // A missing or empty URL stops here with a notice, and the movie view never gets a path.
        if (url == null || url.isEmpty()) {
            mStatusText.setText(R.string.playback_no_clip);
            return;
        }
        Log.d(TAG, "Playing " + url);
        mMovieView.setVideoPath(url);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case -905969660: // rendering started
                // Remembered so that the later end message can tell a finished clip from one that
                // never started.
                mStarted = true;
                mStatusText.setText(R.string.playback_playing);
                break;
            case -905969661: // end of the clip, or it could not be reached
                // An end after rendering began shows ended; an end before it reports the clip as
                // failed.
                mStatusText.setText(mStarted ? R.string.playback_ended : R.string.playback_failed);
                break;
        }
        // Every message is reported as handled, including unknown codes.
        return true;
    }

    @Override
    protected void onDestroy() {
        mMovieView.stopPlayback();
        super.onDestroy();
    }
}

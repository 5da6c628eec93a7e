// SKELETON (compile-only): to be written for real
package cz.havlena.ffmpeg.ui;

import android.support.v7.app.ActionBarActivity;

public class FFMpegPlaybackActivity extends ActionBarActivity {
}

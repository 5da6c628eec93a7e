// Stand-in for the video player: plays the camera stand-in's line stream as plain colour frames.
package com.media.ffmpeg.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.registration.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;

/**
 * Stream form: a "<w>x<h>" line, then "frame <n>" lines. Each frame is drawn as a colour fill
 * with its number. Messages go to the Handler.Callback given with setCallback.
 */
public class FFMpegMovieViewAndroid extends View {
    private static final String TAG = "FFMpegMovieView";
    /** A stream silent this long is buffering (1003) until its next line (1004). */
    private static final int BUFFERING_TIMEOUT_MS = 2000;
    private static final int[] COLORS = {0xFF3F51B5, 0xFF009688, 0xFFFF9800, 0xFF9C27B0};

    private final FFMpegPlayer mPlayer = new FFMpegPlayer(this);
    private final Paint mPaint = new Paint();
    private final Object mRecordLock = new Object();
    private Handler.Callback mCallback;
    private volatile Socket mSocket;
    private volatile boolean mPlaying;
    private volatile int mWidth;
    private volatile int mHeight;
    private volatile int mFrame = -1;
    private boolean mMute;
    private Writer mRecordOut;
    private Handler.Callback mRecordCallback;
    private long mRecordStart;
    private int mRecordSeconds;

    public FFMpegMovieViewAndroid(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public FFMpegMovieViewAndroid(Context context) {
        this(context, null);
    }

    public FFMpegPlayer getFFMpegPlayer() {
        return mPlayer;
    }

    public void setCallback(Handler.Callback cb) {
        mCallback = cb;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void setVideoPath(final String url) {
        stopPlayback();
        final Socket socket = new Socket();
        mSocket = socket;
        mFrame = -1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(url, socket);
            }
        }, "FFMpegPlayer").start();
    }

    public void stopPlayback() {
        Socket socket = mSocket;
        mSocket = null;
        mPlaying = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e);
            }
        }
    }

    private void play(String url, Socket socket) {
        Log.d(TAG, "play " + url);
        try {
            URI uri = new URI(url);
            int port = uri.getPort() > 0 ? uri.getPort() : 80;
            socket.connect(new InetSocketAddress(uri.getHost(), port), 5000);
            if ("http".equalsIgnoreCase(uri.getScheme())) {
                String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + uri.getHost()
                        + "\r\n\r\n").getBytes("UTF-8"));
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            long second = System.currentTimeMillis();
            int frames = 0;
            int bytes = 0;
            socket.setSoTimeout(BUFFERING_TIMEOUT_MS);
            boolean buffering = false;
            String line;
            while (true) {
                try {
                    line = in.readLine();
                } catch (SocketTimeoutException e) {
                    if (mPlaying && !buffering) { // nothing came for a while: buffering started
                        buffering = true;
                        post(1003, 0, 0, mCallback);
                    }
                    continue;
                }
                if (line == null) {
                    break;
                }
                if (buffering) {
                    buffering = false;
                    post(1004, 0, 0, mCallback);
                }
                bytes += line.length() + 1;
                if (!mPlaying && line.matches("\\d+x\\d+")) { // HTTP header lines are skipped
                    String[] size = line.split("x");
                    mWidth = Integer.parseInt(size[0]);
                    mHeight = Integer.parseInt(size[1]);
                    mPlaying = true;
                    post(-905969652, mWidth, mHeight, mCallback);
                    post(-905969660, 0, 0, mCallback);
                } else if (mPlaying && line.startsWith("frame ")) {
                    mFrame = Integer.parseInt(line.substring(6).trim());
                    frames++;
                    postInvalidate();
                }
                long now = System.currentTimeMillis();
                synchronized (mRecordLock) {
                    if (mRecordOut != null) {
                        mRecordOut.write(line + "\n");
                        mRecordOut.flush();
                        int seconds = (int) ((now - mRecordStart) / 1000);
                        if (seconds > mRecordSeconds) {
                            mRecordSeconds = seconds;
                            post(1002, seconds, 0, mRecordCallback);
                        }
                    }
                }
                if (now - second >= 1000) {
                    post(-905969651, frames, 0, mCallback);
                    post(-905969653, bytes, 0, mCallback);
                    second = now;
                    frames = 0;
                    bytes = 0;
                }
            }
            Log.d(TAG, "stream ended " + url);
        } catch (Exception e) {
            Log.d(TAG, "stream failed " + url + ": " + e);
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
        if (mSocket == socket) { // not stopped nor replaced
            mSocket = null;
            mPlaying = false;
            post(-905969661, 0, 0, mCallback);
        }
    }

    private static void post(int what, int arg1, int arg2, Handler.Callback cb) {
        if (cb != null) {
            new Handler(Looper.getMainLooper(), cb).obtainMessage(what, arg1, arg2).sendToTarget();
        }
    }

    void writeToStream(byte[] data, int len) {
        Socket socket = mSocket;
        if (socket == null || !socket.isConnected() || socket.isClosed()) {
            Log.d(TAG, "talkback: no open stream");
            return;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(data, 0, len);
            out.flush();
        } catch (IOException e) {
            Log.d(TAG, "talkback: " + e);
        }
    }

    /**
     * Takes the size its layout params set, as a video view does inside the zoom scroll views,
     * which measure it unspecified.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        setMeasuredDimension(lp != null && lp.width > 0 ? lp.width : getDefaultSize(0, widthMeasureSpec),
                lp != null && lp.height > 0 ? lp.height : getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int frame = mFrame;
        if (frame >= 0) {
            drawFrame(canvas, frame, getWidth(), getHeight());
        }
    }

    private void drawFrame(Canvas canvas, int frame, int width, int height) {
        canvas.drawColor(COLORS[(frame / 10) % COLORS.length]);
        mPaint.setTextSize(Math.max(height / 10, 12));
        canvas.drawText("frame " + frame, width / 2f, height / 2f, mPaint);
    }

    private boolean writeSnapshot(File file) throws IOException {
        int frame = mFrame;
        if (frame < 0 || mWidth <= 0 || mHeight <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        drawFrame(new Canvas(bitmap), frame, mWidth, mHeight);
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Log.d(TAG, "snapshot of frame " + frame + " -> " + file);
        return true;
    }

    public boolean updateLatestSnapshot(String regId) {
        try {
            return writeSnapshot(new File(Util.getLatestSnapshotPath(regId)));
        } catch (IOException e) {
            Log.d(TAG, "updateLatestSnapshot: " + e);
            return false;
        }
    }

    public void getSnapShot(int w, int h, boolean toSdcard) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "snapshot_" + System.currentTimeMillis() + ".jpg");
        if (!writeSnapshot(file)) {
            throw new IllegalStateException("no frame yet");
        }
    }

    public void startRecord(boolean on, boolean isPhoneStorage, Device device, String file,
            Handler.Callback cb) {
        synchronized (mRecordLock) {
            if (mRecordOut != null) {
                try {
                    mRecordOut.close();
                } catch (IOException e) {
                    Log.d(TAG, "record close: " + e);
                }
                mRecordOut = null;
            }
            if (on) {
                try {
                    File f = new File(file);
                    if (f.getParentFile() != null) {
                        f.getParentFile().mkdirs();
                    }
                    mRecordOut = new FileWriter(f);
                    mRecordCallback = cb;
                    mRecordStart = System.currentTimeMillis();
                    mRecordSeconds = 0;
                    Log.d(TAG, "recording to " + file);
                } catch (IOException e) {
                    Log.d(TAG, "startRecord: " + e);
                }
            }
        }
    }
}

/*
 * Runs the live camera screen. It picks a streaming path for the selected device: local RTSP,
 * relay RTMP, or peer-to-peer. It then hands the resulting stream URL or P2P clients to a child
 * live-player fragment. When the stream fails, stops or stalls, it retries or falls back to
 * another path. Background tasks, the player and the firmware check post numbered messages to
 * handleMessage, which routes them to the success, failure, stream-end, resize and dialog methods.
 * Two shared flags, activity_has_stopped and userWantToCancel, are cleared in onStart and
 * onCreateView and set in onPause. Most delayed or background callbacks check them, so nothing
 * restarts a stream after the screen has left. The class also handles pinch, double-tap, fling and
 * drag gestures for zoom, pan and pan-tilt, swaps the lower control fragment, lays out portrait
 * and landscape, and runs the firmware upgrade dialogs.
 */
package com.jalbebex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import base.hubble.CustomHorizontalScrollView;
import base.hubble.CustomVerticalScrollView;
import base.hubble.IAsyncTaskCommonHandler;

import com.blinkhd.DeviceStorageFragment;
import com.blinkhd.MelodyFragment;
import com.blinkhd.RecordingFragment;
import com.blinkhd.TalkbackFragment;
import com.blinkhd.TemperatureFragment;
import com.blinkhd.playback.LiveFragment;
import com.cvision.stun.StunClient;
import com.discovery.ScanProfile;
import com.jalbebex.HubbleApplication;
import com.jalbebex.SecureConfig;
import com.jalbebex.VideoPlaybackTasks;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.dialog.HubbleDialogFactory;
import com.jalbebex.file.FileService;
import com.jalbebex.firmware.R;
import com.jalbebex.helpers.AsyncPackage;
import com.jalbebex.model.VideoBandwidthSupervisor;
import com.jalbebex.model.WifiSupervisor;
import com.jalbebex.motioncalibration.MotionCalibrationFragment;
import com.jalbebex.p2p.IP2pListener;
import com.jalbebex.p2p.P2pManager;
import com.jalbebex.p2p.P2pUtils;
import com.jalbebex.registration.AnalyticsController;
import com.jalbebex.registration.PublicDefine;
import com.jalbebex.registration.Util;
import com.jalbebex.registration.interfaces.ICameraScanner;
import com.jalbebex.registration.interfaces.IWifiScanUpdater;
import com.jalbebex.registration.models.BabyMonitorAuthentication;
import com.jalbebex.registration.models.LegacyCamProfile;
import com.jalbebex.registration.tasks.CheckFirmwareUpdateResult;
import com.jalbebex.registration.tasks.CheckFirmwareUpdateTask;
import com.jalbebex.registration.tasks.ConnectToNetworkTask;
import com.jalbebex.registration.ui.CommonDialogListener;
import com.jalbebex.streaming.HubbleSessionManager;
import com.media.ffmpeg.android.FFMpegMovieViewAndroid;
import com.msc3.BabyMonitorRelayAuthentication;
import com.msc3.ITimerUpdater;
import com.msc3.update.CheckVersionFW;
import com.msc3.update.IpAndVersion;
import com.calrizo.blinkhd.ui.CameraSettingsFragment;
import com.calrizo.blinkhd.ui.Global;
import com.calrizo.blinkhd.ui.ILiveFragmentCallback;
import com.calrizo.blinkhd.ui.IUpgradeCallback;
import com.calrizo.blinkhd.ui.LiveCameraActionButtonListener;
import com.calrizo.blinkhd.ui.MainActivity;
import com.calrizo.blinkhd.ui.dialog.UpgradeDialog;
import com.calrizo.blinkhd.ui.dialog.VideoTimeoutDialog;
import com.calrizo.jstun_android.P2pClient;
import com.sensor.ui.CameraSensorEventLogFragment;
import com.squareup.picasso.Picasso;

import impl.hubble.CameraAvailabilityManager;
import impl.hubble.P2pCommunicationManager;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import kotlin.Pair;

import ui.EventLogFragment;
import ui.LiveMenuItem;
import ui.PlaybackMenuAdapter;

/**
 * One instance serves as the Handler callback, the gesture and seek bar listener, the Wi-Fi and
 * bandwidth supervisor listener, the P2P listener and the live fragment callback. Tasks and child
 * fragments are handed `this` and report back through these interfaces.
 */
public class VideoViewFragment extends Fragment implements Handler.Callback,
		GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
		SeekBar.OnSeekBarChangeListener,
		VideoBandwidthSupervisor.VideoBandwidthSupervisorInterface,
		WifiSupervisor.WifiSupervisorInterface,
		MotionCalibrationFragment.OnMotionCalibrationListener,
		IP2pListener, ICameraScanner, ILiveFragmentCallback,
		LiveCameraActionButtonListener {

	public static int SHOULD_EXIT_NOW_YES = 0x0001FFFF;

	/**
	 * Drives a Wi-Fi reconnect loop. After each scan it looks for the remembered SSID among the
	 * results. If the SSID is present, it connects to the matching saved configuration and streams
	 * locally once connected. If the SSID is absent or the connection fails, it starts another
	 * scan with a fresh updater. The loop has no retry limit.
	 */
	private class MiniWifiScanUpdater implements IWifiScanUpdater {

        @Override
		public void updateWifiScanResult(List<ScanResult> results) {
			// The stored value comes from WifiManager.getConnectionInfo().getSSID() in
			// initialize() and may carry surrounding quotes. With the quotes stripped, it compares
			// against ScanResult.SSID, which is unquoted; the quoted copy built next compares
			// against WifiConfiguration.SSID. If nothing is stored, check_SSID stays null,
			// equalsIgnoreCase(null) is false for every result, and the code falls through to a
			// rescan.
			String check_SSID = settings.getString(sessionAttributes.string_currentSSID, null);
			check_SSID = check_SSID == null ? null : check_SSID.replace("\"", "");
			String check_SSID_w_quote = "\"" + check_SSID + "\"";
			boolean found_in_range = false;
			if (results != null) {
				for (ScanResult result : results) {
					if (result.SSID != null && result.SSID.equalsIgnoreCase(check_SSID)) {
						found_in_range = true;
						break;
					}
				}
			}

			// Being in range is not enough. A saved network configuration with the same quoted
			// SSID must also exist before a connection is attempted.
			if (found_in_range) {
				// Check if it is known
				WifiManager w = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				List<WifiConfiguration> wcs = w.getConfiguredNetworks();

				// Callback for ConnectToNetworkTask results. The Handler built from it at the
				// ConnectToNetworkTask constructor is bound to the looper of the thread that
				// called updateWifiScanResult, so that thread must have one.
				Handler.Callback h = new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						switch (msg.what) {
						case ConnectToNetworkTask.MSG_CONNECTED: {
							// Connected to the network
							runOnUiThread(new Runnable() {
							    @Override
                                public void run() {
									// The device is marked as locally reachable before the local
									// path starts, so later checks see it as being on this
									// network.
									selectedDevice.setIsAvailableLocally(true);
									prepareToViewCameraLocally();
								}
							});
							break;
						}
						// A failed connection starts the scan loop again, rather than falling back
						// to the remote path.
						case ConnectToNetworkTask.MSG_FAILED: {
							// Connection failed, scan again
							if (mActivity != null) {
								videoPlaybackTasks.startWifiTask(mActivity,
										new MiniWifiScanUpdater());
							}
							break;
						}
						default:
						}
						return false;
					}
				};
				ConnectToNetworkTask connect_task = new ConnectToNetworkTask(
						mActivity, new Handler(h));
				connect_task.dontRemoveFailedConnection(true);
				connect_task.setIgnoreBSSID(true);

				// Only the first saved configuration whose quoted SSID matches is tried. If none
				// matches, no task runs and no rescan is started, so the loop simply ends.
				for (WifiConfiguration wc : wcs) {
					if (wc.SSID != null
							&& wc.SSID.equalsIgnoreCase(check_SSID_w_quote)) {
						connect_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wc);
						break;
					}
				}
			} else {
				// The network was not seen: scan again. The loop only stops when the network
				// appears or when mActivity is null.
				Log.d(TAG, "updateWifiScanResult, not found in range -> rescan");
				if (mActivity != null) {
					videoPlaybackTasks.startWifiTask(mActivity,
							new MiniWifiScanUpdater());
				}
			}
		}

        /**
         * A cancelled scan ends the reconnect loop without any fallback.
         */
        @Override
        public void scanWasCanceled() {
        }
    }

	/**
	 * Per-connection state of the camera being viewed. It is shared by the streaming, messaging
	 * and firmware-upgrade paths.
	 */
	public class DeviceAttributes {
		/**
		 * Set in onPause and cleared in onStart and onCreateView. Background callbacks check it
		 * before touching the UI or restarting a stream.
		 */
		boolean activity_has_stopped;

		/**
		 * Connection mode code, as commented where it is assigned: 0 is non-P2P local, 1 is
		 * non-P2P remote, 2 is P2P local, 3 is P2P remote and 4 is relay. It starts at 0, so
		 * isLocalStreaming reports true until a path is chosen.
		 */
		int currentConnectionMode;
		String device_ip;
		int device_port;

		/**
		 * Set from the player's size-changed message. Zero means the size is unknown; onSnap
		 * refuses to take a snapshot while either value is zero.
		 */
		int video_width = 0;
		int video_height = 0;

		/**
		 * Set when the user confirms a firmware upgrade and cleared by the done and failed
		 * dialogs. While it is true, onResume and onStart do not restart streaming, and
		 * onUnexpectedStreamEnd skips its retry.
		 */
		boolean is_upgrading = false;
		int current_bitrate_value = 200;
	}

	/**
	 * State of the current view session: zoom and layout numbers, retry counters, and the data
	 * passed between the P2P and relay paths.
	 */
	private class SessionAttributes {
		BabyMonitorAuthentication babyMonitorAuthentication;
		boolean recOrSnap;
		boolean isRec;
		float pressedX;
		float pressedY;

		long create_session_start_time = System.currentTimeMillis();

		long open_stream_start_time = System.currentTimeMillis();
		long connecting_start_time = System.currentTimeMillis();
		/**
		 * Stays -1 until the first frame renders; onVideoStreamStarted then sets it and passes it
		 * to the live fragment.
		 */
		long view_session_start_time = -1;

		/**
		 * scale is the current zoom, clamped to 1.0..6.0 by pinch. lastScaleFactor is the zoom
		 * last applied by resizeFFmpegView and is used to skip tiny changes. mx and my are the
		 * previous touch point for drag-panning.
		 */
		float scale = 1.0f;
		float lastScaleFactor = 1.0f;
		float mx;
		float my;

		/**
		 * The default_screen_ values hold the display's short side (height) and long side (width)
		 * whatever the orientation. default_width and default_height hold the largest video size
		 * with the video's aspect that fits in landscape.
		 */
		int default_screen_height;
		int default_screen_width;
		int default_width;
		int default_height;
		/**
		 * Video width divided by height. It stays 0 until the first non-zero size message, and
		 * resizeFFmpegView does nothing while it is 0.
		 */
		float ratio = 0.0f;

		/**
		 * Set in onPause. Pending retries and dialogs check it, so they do not act after the user
		 * has left.
		 */
		boolean userWantToCancel;
		String filePath;
		/**
		 * Counts consecutive remote restarts. From the second restart on, each one lowers the
		 * default bitrate. It is reset to 0 when rendering starts and in onPause.
		 */
		int remote_reconnect_times = 0;
		/**
		 * A preference key under which the current SSID is stored, not an SSID itself.
		 */
		String string_currentSSID = "string_currentSSID";
		/**
		 * Position of the pressed bottom-menu item, or -1 when none is pressed.
		 * updateActionFragmentsWithMenustate and the portrait layout read it.
		 */
		int currentBottomMenuPosition = -1;
		boolean isPortrait = true;
		boolean isVideoTimeout = false;
		boolean viewRelayRtmp = false; // true if current stream is view via relayed server
		boolean isDebugEnabled = false;
		boolean isAdaptiveBitrateEnabled = false;

		// support P2P feature
		boolean viewP2p = false;
		/**
		 * Counts local retries in resolveLocalStream. It is reset in onStart and after falling
		 * back to relay.
		 */
		int unexpectedLocalRetries = 0;
		/**
		 * Incremented once per P2P attempt. prepareToViewCameraLocally and hasP2pReallyFailed
		 * compare it with P2P_MAX_TRY. It is reset in onStart and when rendering starts.
		 */
		int p2pTries = 0;
		/**
		 * NAT type of the phone's mobile network. It is reset to unknown in onStart; on mobile
		 * data, hasP2pReallyFailed allows further P2P tries only when it equals the supported
		 * type.
		 */
		int mobileIspNatType = P2pManager.P2P_NAT_TYPE_UNKNOWN;
		/**
		 * Stream URL received while a P2P attempt was running. It is used once by
		 * viewRelayCameraWithExistingUrl so the relay fallback skips a new session request, and it
		 * is cleared when rendering starts.
		 */
		String reservedRtmpUrl = null;
		/**
		 * When this is non-null, openFFmpegFragment hands these clients to the player instead of a
		 * plain URL. setupRemoteCamera clears it so a relay or RTSP URL wins.
		 */
		P2pClient[] p2pClients = null;
	}

	public interface OnFragmentInteractionListener {
	}

	/**
	 * Fires after VIDEO_TIMEOUT on remote streams and starts a countdown. If the countdown runs
	 * out, the stream stops and a timeout dialog appears. If the countdown is kicked, a keep-alive
	 * is sent and a new timeout task is scheduled.
	 */
	private class VideoTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// The timer thread can fire after the fragment is detached. isAdded() stops it from
			// touching views or child fragments of a dead fragment.
			if (isAdded())
			{
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						videoPlaybackTasks
								.initCountDownTimer(new ITimerUpdater() {

									@Override
									public void updateCurrentCount(
											int current_count) {
									}

									@Override
									public void timeUp() {
										// The stopped flag is checked again because the countdown
										// ends some time after the task fired.
										if (!deviceAttributes.activity_has_stopped &&
										        getActivity() != null) {
					                        getActivity().runOnUiThread(new Runnable() {
					                            @Override
					                            public void run() {
					                                // Streaming, timers and keep-screen-on are torn down
					                                // first. isVideoTimeout is then set so onResume and
					                                // onStart do not restart the stream while the dialog
					                                // is open.
					                                stopLiveFragmentStreaming();
					                                videoPlaybackTasks.stopAllTimers();

					                                clearKeepScreenOnFlags();
					                                sessionAttributes.isVideoTimeout = true;
					                                createVideoTimeoutDialog();
					                            }
					                        });
					                    }
									}
									
									private void createVideoTimeoutDialog() {
										final VideoTimeoutDialog dialog = new VideoTimeoutDialog();
										dialog.setCommonDialogListener(new CommonDialogListener() {
											
											// Retry and stop timing out. The preference is written
											// after scanAndViewCamera returns, but the timer is
											// only scheduled once rendering starts later, so the
											// new session already sees false.
											@Override
											public void onDialogPositiveClick(
													DialogFragment arg0) {
												dialog.dismiss();
												sessionAttributes.isVideoTimeout = false;
												scanAndViewCamera();
												settings.putBoolean(SHOULD_VIDEO_TIMEOUT, false);
											}
											
											// Gives up on this camera and returns to the device
											// list.
											@Override
											public void onDialogNegativeClick(
													DialogFragment arg0) {
												dialog.dismiss();
												sessionAttributes.isVideoTimeout = false;
												if (mActivity != null) {
													((MainActivity) mActivity).switchToDeviceList();
												}
											}

                                            // Retries, but leaves the timeout preference as it is,
                                            // so the next remote session can time out again.
                                            @Override
                                            public void onDialogNeutral(DialogFragment arg0) {
                                                dialog.dismiss();
                                                sessionAttributes.isVideoTimeout = false;
                                                scanAndViewCamera();
                                            }
										});
										AnalyticsController.getInstance()
                                                .trackEvent("Media Timeout While Streaming",
                                                        AnalyticsController.getInstance().getCameraInfo(selectedDevice, isLocalStreaming()));
										
										dialog.show(getChildFragmentManager(),
												"Dialog_Change_Camera_Name");
									
									}

									@Override
									public void timerKick() {
										// A kick extends the session. A new VideoTimeoutTask is
										// needed because java.util.Timer refuses to schedule a
										// TimerTask instance a second time.
										if (!deviceAttributes.activity_has_stopped)
										{
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													sendKeepAliveRelaySession();
												}
											});
	
											// initRemoteVideoTimer comes before the schedule call
											// so the new task goes onto a fresh timer.
											videoPlaybackTasks
													.initRemoteVideoTimer();
											videoPlaybackTasks
													.scheduleRemoteVideoTimerTask(
															new VideoTimeoutTask(),
															VIDEO_TIMEOUT);
										}
									}
								});
						// The countdown thread starts only after its callbacks have been installed
						// just above.
						videoPlaybackTasks.startCountDownTimerThread();
					}
				});
			}
		}
	}

	private static final String TAG = "VideoViewFragment";

	/**
	 * A buffering period longer than 30 s is treated as a stalled stream (see
	 * startMediaBuffering).
	 */
	private static final long MAX_BUFFERING_TIME = 30000;
	/**
	 * 15 × 60 × 1000 = 900 000 ms, the length of an unattended remote view before the timeout
	 * countdown starts.
	 */
	private static final long VIDEO_TIMEOUT = 15 * 60 * 1000;
	private static final String SHOULD_VIDEO_TIMEOUT = "should_video_view_timeout";

	/**
	 * In resolveLocalStream the counter must exceed this value before relay is used, so up to four
	 * local retries happen first.
	 */
	private static final int LOCAL_MAX_SCAN_RETRIES = 3;
    private static final int TOOLBAR_HEIGHT_DP = 100;

	private Activity mActivity;
    private VideoViewFragment mVideoViewFragment;
    private RelativeLayout mLiveFragmentHolder;
	private LinearLayout mLinearLayoutHolder;
	private FrameLayout mBottomViewHolder;
	private FrameLayout mRootViewHolder;
	private Dialog mP2pOutdatedDialog = null;

	private boolean mIsFirstTime = true;
	private boolean mIsDebugUIOn = false;

	private ScaleGestureDetector mScaleDetector;
	private GestureDetectorCompat mGestureDetector;

	private Device selectedDevice;
	/**
	 * Set once initialize() has wired the views and cleared in onDestroyView, so the next
	 * onCreateView wires the new view hierarchy. onConfigurationChanged skips layout while it is
	 * false.
	 */
	private boolean initialized = false;

	private int unexpectedStopRetries = 0;
	/**
	 * Despite the name, this holds the stream URL of the last successful non-P2P session;
	 * getRemoteIP returns it.
	 */
	private String remoteIP = "";

    private PanTiltFragment panTiltFragment;
    private TalkbackFragment talkbackFragment;
	private TemperatureFragment tempFragment;
	private RecordingFragment recordingFragment;
	private PresetFragment presetFragment;
	private MelodyFragment melodyFragment;
	private EventLogFragment eventFragment;
	private CameraSettingsFragment settingsFragment;
	private LiveFragment liveFragment;
	private Fragment cameraEventLogFragment;
    private DeviceStorageFragment deviceStorageFragment;
	private MotionCalibrationFragment motionCalibrationFragment;
	
	private DeviceAttributes deviceAttributes = new DeviceAttributes();
	private SessionAttributes sessionAttributes = new SessionAttributes();

	/**
	 * Owns the timers and the Wi-Fi, relay and P2P tasks. stopBackgroundTasks and onDetach stop
	 * them.
	 */
	private VideoPlaybackTasks videoPlaybackTasks = new VideoPlaybackTasks();
	private FFMpegMovieViewAndroid mMovieView;
	/**
	 * Static, so it is shared across instances. It holds the IP and version from the last
	 * firmware-found message and is read when the user confirms an upgrade.
	 */
	private static IpAndVersion device = null;
	private static SecureConfig settings = HubbleApplication.AppConfig;
	/**
	 * One-shot switch. While it is true, the next onHD call sends nothing and only resets it to
	 * false.
	 */
	private boolean noTriggerResolutionChanged = false;
	private boolean isEarlierTabClicked = false;
	/**
	 * Path picked when recording starts. The stop call passes the same name back to the player.
	 */
	private String recordFileName;

	private TextView mTvConnectionStatus;

    private View btnShowCamList;
	private CameraListSquare cameraListSquare;

	/**
	 * Kept so onPause can dismiss an open firmware prompt.
	 */
	private AlertDialog fwUpgradeAlert = null;
    private static final String DEBUG_TAG = "Gesture";
    /**
     * Root view inflated in onCreateView. The private findViewById helper reads it, so view
     * lookups before onCreateView throw NullPointerException.
     */
    private View view;

    /**
     * Creates the fragment with an empty argument bundle; the camera is supplied later through
     * setCamera.
     */
    public static VideoViewFragment newInstance() {
        VideoViewFragment fragment = new VideoViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public VideoViewFragment() {
        // Required empty public constructor
    }


    @Override
    public boolean onDown(MotionEvent e) {
        // A drag pans from where it starts (see onScroll).
        if (sessionAttributes != null) {
            sessionAttributes.mx = e.getX(); sessionAttributes.my = e.getY();
        }
        return true;
    }

    /**
     * Turns a fling on a pan-tilt camera into one move command. The axis with the larger travel
     * wins, and a tie goes to the vertical branch. The differences are start minus end: a fling
     * from x=300 to x=200 gives x_dif=100, which sends move_right.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (selectedDevice != null)
        {
            if (selectedDevice.getProfile().doesHavePanTilt())
            {
                float x_dif = e1.getX() - e2.getX();
                float y_dif = e1.getY() - e2.getY();

                if (Math.abs(x_dif) > Math.abs(y_dif)) {
                    // A leftward fling of more than 70 px sends move_right and a rightward one
                    // move_left. A shorter fling sends nothing.
                    if (x_dif > 70) {
                        // The device command runs off the UI thread so its round trip does not
                        // block gesture handling.
                        AsyncPackage.doInBackground(new Runnable() {
                            @Override
                            public void run() {
                                Pair<String, Object> result = selectedDevice.sendCommandGetValue("move_right", null, null);
                                if (result != null) {
                                    Log.i(TAG, "Move right result " + result.getSecond());
                                }
                            }
                        });
                    } else if (x_dif < -70) {
                        AsyncPackage.doInBackground(new Runnable() {
                            @Override
                            public void run() {
                                Pair<String, Object> result = selectedDevice.sendCommandGetValue("move_left", null, null);
                                if (result != null) {
                                    Log.i(TAG, "Move left result " + result.getSecond());
                                }
                            }
                        });
                    }
                }
                else
                {
                    // The vertical rule is the same: an upward fling above 70 px sends
                    // move_forward, and a downward one move_backward.
                    if (y_dif > 70) {
                        AsyncPackage.doInBackground(new Runnable() {
                            @Override
                            public void run() {
                                Pair<String, Object> result = selectedDevice.sendCommandGetValue("move_forward", null, null);
                                if (result != null) {
                                    Log.i(TAG, "Move down result " + result.getSecond());
                                }
                            }
                        });
                    } else if (y_dif < -70) {
                        AsyncPackage.doInBackground(new Runnable() {
                            @Override
                            public void run() {
                                Pair<String, Object> result = selectedDevice.sendCommandGetValue("move_backward", null, null);
                                if (result != null) {
                                    Log.i(TAG, "Move up result " + result.getSecond());
                                }
                            }
                        });
                    }
                }

            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (sessionAttributes != null)
        {
            // Panning applies only while zoomed past 1.01. mx and my hold the previous touch
            // point (onDown sets them), so each call scrolls by how far the finger moved since then.
            if (sessionAttributes.scale > 1.01f)
            {
                CustomVerticalScrollView vScroll = (CustomVerticalScrollView)findViewById(R.id.vscroll);
                CustomHorizontalScrollView hScroll = (CustomHorizontalScrollView)findViewById(R.id.hscroll);
                float curX, curY;
                curX = e2.getX();
                curY = e2.getY();
                // Example: mx=100 and the finger is now at x=80, so both scroll views move by +20.
                // mx and my are then set to the current point so the next call scrolls only by the
                // new movement.
                vScroll.smoothScrollBy((int)(sessionAttributes.mx-curX), (int)(sessionAttributes.my-curY));
                hScroll.smoothScrollBy((int)(sessionAttributes.mx-curX), (int)(sessionAttributes.my-curY));
                sessionAttributes.mx = curX; sessionAttributes.my = curY;
            }
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    /**
     * Only ACTION_UP acts, so each double tap toggles zoom once even though this callback also
     * receives the down and move events.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        if (sessionAttributes != null && e.getAction() == MotionEvent.ACTION_UP) {
            // Toggles between 1× and 3×.
            if (sessionAttributes.scale <= 1.01f) {
                sessionAttributes.scale = 3.0f;
            }
            else {
                sessionAttributes.scale = 1.0f;
            }
            // The seek bar shows scale/6 as a percentage, and values up to 20 show as 0. For 3.0
            // that is 50; for 1.0 it is 16, which shows as 0. The resize is applied inside this
            // check, so nothing is resized without a seek bar.
            if (liveFragment != null && liveFragment.getSeekBar() != null) {
                if (((int) ((sessionAttributes.scale / 6.0f) * 100) <= 20)) {
                    liveFragment.getSeekBar().setProgress(0);
                } else {
                    liveFragment.getSeekBar().setProgress((int) ((sessionAttributes.scale / 6.0f) * 100));
                }

                resizeFFmpegView(sessionAttributes.scale);
            }
        }

        return true;
    }

    /**
     * A confirmed single tap, which GestureDetector does not report for the first tap of a double
     * tap, toggles the full-screen chrome. Leaving full screen also cancels the auto-fullscreen
     * timer.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (liveFragment != null) {
            if (liveFragment.isFullScreen()) {
                liveFragment.showSideMenusAndStatus();
            } else {
                liveFragment.goToFullScreenImmediately();
                liveFragment.cancelFullscreenTimer();
            }
        }
        return true;
    }

	/**
	 * onAttach has already run, so the activity exists when the P2P outdated dialog is built here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "VideoViewFragment onCreate");
		super.onCreate(savedInstanceState);
        mP2pOutdatedDialog = createP2pOutdatedDialog();
	}

    /**
     * Builds the dialog shown when P2P is too old for the camera; it returns null if the fragment
     * is not attached. Its button hides the spinner, stops every background task and returns to
     * the camera list.
     */
    private Dialog createP2pOutdatedDialog() {
        Dialog outdateDialog = null;
        if (getActivity() != null) {
            CharSequence msg = Html.fromHtml(getString(R.string.dlg_p2p_app_version_outdated_warning));
            outdateDialog = HubbleDialogFactory.createAlertDialog(getActivity(), msg, getString(R.string.go_to_camera_list),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    hideSpinner();
                    stopBackgroundTasks();

                    switchToCameraListFragment();
                }
            }, null, null, false, false);
        }
        return outdateDialog;
    }

    /**
     * Creates the dialog on first use. Exceptions from show and dismiss are swallowed, because the
     * window may already be gone.
     */
    private void setP2pOutdatedDialogShown(boolean isShown) {
        if (isShown) {
            if (mP2pOutdatedDialog == null) {
                mP2pOutdatedDialog = createP2pOutdatedDialog();
            }
            if (!mP2pOutdatedDialog.isShowing()) {
                try {
                    mP2pOutdatedDialog.show();
                } catch (Exception e) {

                }
            }
        } else {
            if (mP2pOutdatedDialog != null) {
                try {
                    mP2pOutdatedDialog.dismiss();
                } catch (Exception e) {

                }
            }
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // Kept for toggleDebugUIElements and the two-argument switchUpperFragmentTo, which check
        // it for null.
        mVideoViewFragment = this;
        view =  inflater.inflate(R.layout.fragment_video_view, container, false);
        // videoContainer and mLiveFragmentHolder refer to the same view id.
        videoContainer = findViewById(R.id.fragmentVideoView_liveFragmentHolder);
        mLatestSnap = (ImageView) view.findViewById(R.id.imgLatestSnapshot);
        mTvConnectionStatus = (TextView) view.findViewById(R.id.tv_connection_status);
        sessionAttributes.isDebugEnabled = settings.getBoolean("debug_enabled", false);

		// A new view means the screen is active again, so the cancel flags are cleared before
		// anything else runs.
		deviceAttributes.activity_has_stopped = false;
		sessionAttributes.userWantToCancel = false;

        btnShowCamList = view.findViewById(R.id.imgButtonShowCamList);
        cameraListSquare = (CameraListSquare) view.findViewById(R.id.camera_list_square);
        // initialize() runs once per view hierarchy; onDestroyView resets the guard.
        if (!initialized) {
            initialize();
        }
        Log.i(TAG, "On Create view");
        return view;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "VideoViewFragment onDetach");
		super.onAttach(activity);
		mActivity = activity;
		AnalyticsController.getInstance().trackScreen("Video View");
        // The gesture detector needs only a context, so it is built here, before any views exist.
        mGestureDetector = new GestureDetectorCompat(mActivity, this);
        mGestureDetector.setOnDoubleTapListener(this);
	}

	/**
	 * Stops timers and stream tasks again on detach. The P2P task is stopped only when the feature
	 * is built in and enabled.
	 */
	@Override
	public void onDetach() {
		Log.d(TAG, "VideoViewFragment onDetach");
		super.onDetach();

		clearKeepScreenOnFlags();
		videoPlaybackTasks.stopAllTimers();
		videoPlaybackTasks.stopRelayStreamTask();
        // P2P is a supported feature on this build?
        if (P2pManager.hasP2pFeature() && P2pManager.getInstance().isP2pStreamingEnabled()) {
            videoPlaybackTasks.stopP2pStreamTask();
        }
	}

	/**
	 * Remembers the current SSID, pre-creates some control fragments, and sets up the action bar.
	 * In portrait it sizes the live holder to 16:9 and wires the snapshot tap and the camera-list
	 * button.
	 */
	private void initialize() {
		// Stored unchanged. resolveLocalStream later compares it with getSSID() again, and
		// MiniWifiScanUpdater strips its quotes.
		String curr_ssid = ((WifiManager) getSystemService( Context.WIFI_SERVICE))
				.getConnectionInfo().getSSID();
		settings.putString(sessionAttributes.string_currentSSID, curr_ssid);

        panTiltFragment = PanTiltFragment.newInstance(selectedDevice);
		talkbackFragment = new TalkbackFragment();
		recordingFragment = new RecordingFragment();
		presetFragment = new PresetFragment();

		// getActionBar casts the activity to ActionBarActivity; any other host activity throws
		// ClassCastException here.
		final ActionBar actBar = getActionBar();
		actBar.setDisplayHomeAsUpEnabled(true);
		actBar.setHomeButtonEnabled(true);
		getActionBar().setTitle(mActivity.getTitle());

        mRootViewHolder = (FrameLayout)findViewById(R.id.fragmentVideoView_rootViewHolder);
		mLinearLayoutHolder = (LinearLayout)findViewById(R.id.fragmentVideoView_linearLayoutHolder);
		mBottomViewHolder = (FrameLayout)findViewById(R.id.fragmentVideoView_bottomViewFragmentHolder);

        mLiveFragmentHolder = (RelativeLayout)findViewById(R.id.fragmentVideoView_liveFragmentHolder);

		if (mLiveFragmentHolder != null) {
			ViewGroup.LayoutParams params = mLiveFragmentHolder
					.getLayoutParams();
			if (params instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams f = (LinearLayout.LayoutParams) params;

				DisplayMetrics displaymetrics = new DisplayMetrics();
				mActivity.getWindowManager().getDefaultDisplay()
						.getMetrics(displaymetrics);
				int height = displaymetrics.heightPixels;
				int width = displaymetrics.widthPixels;
				// Portrait only. Example: 1080 px wide gives a height of (int)(1080/1.78) = 606.
				// In landscape the XML size is kept.
				if (width < height) {
					f.width = width;
					f.height = (int) (f.width / 1.78f);
					mLiveFragmentHolder.setLayoutParams(f);
				}
			}

            // Tapping the snapshot toggles the camera-list dropdown button.
            mLatestSnap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (btnShowCamList.getVisibility() != View.INVISIBLE) {
                        hideDropdownButton();
                    }
                    else {
                        showDropdownButton();
                    }
                }
            });

            // Picking a camera from the square closes the square and switches the whole screen to
            // that device.
            cameraListSquare.setListener(new CameraListSquare.Listener() {
                @Override
                public void onDeviceSelected(Device device) {
                    cameraListSquare.setVisibility(View.INVISIBLE);
                    switchToDevice(device);
                }
            });

            // The dropdown button starts visible only in landscape.
            if (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                btnShowCamList.setVisibility(View.INVISIBLE);
            } else {
                btnShowCamList.setVisibility(View.VISIBLE);
            }
            // Toggles the camera square and fills it when it opens. A null or empty device list
            // gives an empty square. With no selection, every device is shown. Otherwise the
            // selected camera and any device with a non-empty parent id are left out.
            btnShowCamList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (VideoViewFragment.this.cameraListSquare != null) {
                        if (VideoViewFragment.this.cameraListSquare.getVisibility() == View.VISIBLE) {
                            VideoViewFragment.this.cameraListSquare
                                    .setVisibility(View.INVISIBLE);
                        } else {
                            VideoViewFragment.this.cameraListSquare
                                    .setVisibility(View.VISIBLE);
                            List<Device> allCameras = DeviceSingleton.INSTANCE
                                    .getDevices();
                            if (allCameras == null || allCameras.size() == 0) {
                                VideoViewFragment.this.cameraListSquare
                                        .setCameras(new ArrayList<Device>());
                            } else {
                                // This local variable shadows the field: the filter uses the
                                // singleton's selection, not this fragment's selectedDevice.
                                Device selectedDevice = DeviceSingleton.INSTANCE
                                        .getSelectedDevice();
                                if (selectedDevice == null) {
                                    VideoViewFragment.this.cameraListSquare
                                            .setCameras(allCameras);
                                } else {
                                    List<Device> cameras = new ArrayList<Device>();
                                    String selectedDeviceId = selectedDevice
                                            .getProfile().getRegistrationId();
                                    for (Device device : allCameras) {
                                        if (!device
                                                .getProfile()
                                                .getRegistrationId()
                                                .equals(selectedDeviceId)
                                                && (device.getProfile().getParentId() == null || device
                                                .getProfile().getParentId()
                                                .equals(""))) {
                                            cameras.add(device);
                                        }

                                    }
                                    VideoViewFragment.this.cameraListSquare
                                            .setCameras(cameras);
                                }
                            }
                        }
                    }
                }
            });

		}
		// Set even when the live holder was not found, so initialization is not retried for this
		// view.
		initialized = true;
	}

	/**
	 * Delegates to the attached activity; before onAttach, mActivity is null and this throws.
	 */
	private Object getSystemService(String name) {
		return mActivity.getSystemService(name);
	}

	private ActionBar getActionBar() {
		return ((ActionBarActivity) mActivity).getSupportActionBar();
	}

	private View findViewById(int id) {
		return view.findViewById(id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does not restart anything while the timeout dialog is open or an upgrade is running.
	 * Otherwise it restores the lower fragment that matches the pressed menu item. On the first
	 * resume after setCamera, it opens the event fragment and lays out for the current
	 * orientation.
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "VideoViewFrag.. onResume()");
		super.onResume();

		if (sessionAttributes.isVideoTimeout) {
			return;
		}
		if (deviceAttributes.is_upgrading) {
			return;
		}

		updateActionFragmentsWithMenustate();
		if (gotoEventFragment){
		    Log.i(TAG, "Go to event fragment");
            gotoEventFragment = false;
            switchToEventFragment();
            doOrientationLayout();
        }
	}

	/**
	 * Asks before streaming over mobile data unless a 'don't ask again' choice is saved. The
	 * checkbox saves the choice. Proceed also marks that Wi-Fi is not required and restarts the
	 * remote path. No sends the user to the camera list. With the choice saved, a remembered No
	 * goes straight to the list, and a remembered Proceed does nothing more here.
	 */
	private void buildMobileDataConnectedDialog() {
		if (!settings.getBoolean("bool_dont_ask_me_again", false)) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout streamingAskLayout = (LinearLayout) inflater
						.inflate(R.layout.bb_dont_ask_me_again, null);
				final CheckBox dontAskAgain = (CheckBox) streamingAskLayout
						.findViewById(R.id.skip);

				Spanned msg = Html
						.fromHtml("<big>"
								+ getActivity()
										.getResources()
										.getString(
												R.string.mobile_data_3g_is_enabled_continue_to_connect_may_incur_air_time_charge_do_you_want_to_proceed_)
								+ "</big>");
				builder.setMessage(msg)
						.setView(streamingAskLayout)
						.setCancelable(true)
						.setPositiveButton(getActivity().getResources().getString(R.string.Proceed),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog, int id) {
										if (dontAskAgain.isChecked()) {
											settings.putBoolean(
													"bool_dont_ask_me_again",
													true);
											settings.putBoolean(
													"bool_should_turn_on_wifi",
													false);
										}
										// video stream has stopped unexpectedly
										remoteVideoHasStopped(-905969661);
										dialog.dismiss();
									}
								})
						.setNegativeButton(getActivity().getResources().getString(R.string.No),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog, int id) {
										if (dontAskAgain.isChecked()) {
											settings.putBoolean(
													"bool_dont_ask_me_again",
													true);
											settings.putBoolean(
													"bool_should_turn_on_wifi",
													true);
										}
										dialog.dismiss();
										Toast.makeText(
												getActivity()
														.getApplicationContext(),
												getString(R.string.unable_to_continue_streaming), Toast.LENGTH_SHORT)
												.show();
										switchToCameraListFragment();
									}
								}).show();
			} catch (Exception e) {
				Toast.makeText(getActivity().getApplicationContext(),
						getString(R.string.unable_to_continue_streaming),
						Toast.LENGTH_SHORT).show();
				switchToCameraListFragment();
			}

		} else {
			if (settings.getBoolean("bool_should_turn_on_wifi", false)) {
				Toast.makeText(getActivity().getApplicationContext(),
						getString(R.string.unable_to_continue_streaming),
						Toast.LENGTH_SHORT).show();
				switchToCameraListFragment();
			}
		}
	}

	/**
	 * Routes network-state broadcasts to the shared WifiSupervisor, which calls back
	 * onWifiConnected and onWifiDisconnected on this fragment.
	 */
	private void setupWifiBroadcastReceiver() {
		WifiSupervisor.getInstance().setListener(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mActivity.registerReceiver(
				WifiSupervisor.getInstance().getBroadcastReceiver(),
				intentFilter);
	}

	/**
	 * A Wi-Fi change restarts the view. The call blocks until the current stream stops, builds a
	 * new live fragment, and reconnects through the path chosen by the previous session's mode.
	 */
	@Override
	public void onWifiConnected() {
		Log.d(TAG, "onWifiConnected...");
        showSpinner();

		stopLiveFragmentStreamingBlocked();
		switchToLiveFragment();
		onExpectedStreamEnd();
        hideSpinner();
	}

	/**
	 * Chooses the reconnect path from the mode of the session that just ended; mode 0 or local P2P
	 * means local.
	 */
	private void onExpectedStreamEnd() {
		checkToShowTimelineAndVideoView();
		if (isLocalStreaming()) {
			prepareToViewCameraLocally();
		} else {
            prepareToViewCameraRemotely();
		}
	}

	@Override
	public void onWifiDisconnected() {
	}

	/**
	 * True when the device has a mobile network interface at all, whether or not it is connected;
	 * compare isMobileDataConnected.
	 */
	private boolean checkIfDeviceIsMobileCapable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (activeNetInfo != null) {
			return true;
		}
		return false;
	}

	private Window getWindow() {
		return mActivity.getWindow();
	}

	/**
	 * Any recording is stopped first. The cancel flags are set before stopBackgroundTasks, so
	 * callbacks fired by stopping the tasks see the screen as gone. The reconnect counter is reset
	 * so the next visit starts at full bitrate.
	 */
	@Override
	public void onPause() {
		clearKeepScreenOnFlags();
        hideDialogFwPatchFound();
        setP2pOutdatedDialogShown(false);

        stopRecording();

		if (getWindow() != null) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getActionBar().show();
		isEarlierTabClicked = false;
		sessionAttributes.userWantToCancel = true;
		deviceAttributes.activity_has_stopped = true;
		sessionAttributes.remote_reconnect_times = 0;

        stopBackgroundTasks();

		super.onPause();
	}

	/**
	 * Re-applies the pressed bottom-menu item by showing its lower fragment again. No item, or an
	 * item without a branch, clears the pressed state and shows the event log. HD resends its
	 * resolution command with the item's pressed state. Without a live fragment or adapter, only
	 * the reset happens.
	 */
	private void updateActionFragmentsWithMenustate() {
		//Reset states
		sessionAttributes.currentBottomMenuPosition = -1;
		sessionAttributes.recOrSnap = false;
		sessionAttributes.isRec = false;

		if( liveFragment!=null &&  liveFragment.getMenuAdapter()!=null){
			PlaybackMenuAdapter leftSideMenuImageAdapter = liveFragment.getMenuAdapter();

			sessionAttributes.currentBottomMenuPosition = leftSideMenuImageAdapter
					.getPressedItemPosition();

			LiveMenuItem item = leftSideMenuImageAdapter.getPressedItem();
			if(item == LiveMenuItem.RECORD){
				sessionAttributes.recOrSnap = false;
				sessionAttributes.isRec = recordingFragment.isRecording();
				showRecordFragment(true);
			}else if(item == LiveMenuItem.MIC){
				showTalkbackFragment(true);
			}else if( item == LiveMenuItem.PAN){
				showPanFragment(true);
			}else if( item == LiveMenuItem.MELODY){
				showMelodyFragment(true);
			}else if( item == LiveMenuItem.TEMP){
				showTemperatureFragment(true);
			}else if(item == LiveMenuItem.SETTINGS){
				onSettings(true);
			}else if(item == LiveMenuItem.ZOOM){
				onZoom(true);
			}else if (item == LiveMenuItem.HD){
				onHD(item.getPressed());
			}else{

				leftSideMenuImageAdapter.clearPressed();
				switchToCameraEventFragment();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Menu state is only re-applied once the views are wired.
		sessionAttributes.currentBottomMenuPosition = -1;
        if (initialized) {
		    updateActionFragmentsWithMenustate();
            doOrientationLayout();
        }
	}

    /**
     * Landscape makes the video full screen, hides the action bar and floats the controls
     * bottom-right. Portrait puts the controls under the video and hides the video holder if the
     * device is missing or unavailable. Both then recompute screen sizes and reset zoom to 1×.
     */
    private void doOrientationLayout() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mLiveFragmentHolder.setVisibility(View.VISIBLE);

            ((MainActivity)getActivity()).notDisplayOverlaySensorEvents();
            if ("hubblefirmware".equalsIgnoreCase("hubble")
                    || "hubblefirmware".equalsIgnoreCase("inanny")) {
                if (isF86Camera && cameraEventLogFragment != null) {
                    ((CameraSensorEventLogFragment) cameraEventLogFragment).dismissSensorListDialogue();
                }
            }

            setupLandscapeVideoLayout();
            setupLandscapeControlLayout();
            getActionBar().hide();
        } else {
            if (selectedDevice == null || !selectedDevice.getProfile().isAvailable()) {
                mLiveFragmentHolder.setVisibility(View.GONE);
            }
            setupPortraitVideoLayout();
            setupPortraitControlLayout();
            getActionBar().show();
        }
        if (mLiveFragmentHolder != null) {
            recalcDefaultScreenSize();
            // resizeFFmpegView applies 1.0 even when the change is small, so this reset is always
            // laid out again.
            sessionAttributes.scale = 1.0f;
            resizeFFmpegView(sessionAttributes.scale);
        }
    }

    /**
     * The holder is removed from its current parent first, since Android refuses to add a view
     * that already has one. The weight of 17 from the constructor is overwritten to 1.
     */
    private void setupPortraitControlLayout() {
        ViewGroup parent = (ViewGroup) mBottomViewHolder.getParent();
        if (parent != null)
            parent.removeView(mBottomViewHolder);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 17.0f);
        param.weight = 1f;
        param.setMargins(0, 0, 0, 0);


        mLinearLayoutHolder.addView(mBottomViewHolder);
        mBottomViewHolder.setLayoutParams(param);
    }

    /**
     * The height starts at 180 dp, or 360 dp when the screen is wider than 480 dp (960 px at
     * density 2.0). In portrait it is then replaced by 16:9 of the width: 1080 px gives
     * (int)(1080/1.777778) = 607.
     */
    private void setupPortraitVideoLayout() {
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        display.getSize(size);
        float portrait_height =TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics());

        if (size.x > 480 * metrics.density)
        {
            portrait_height =TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360, getResources().getDisplayMetrics());
        }
        sessionAttributes.isPortrait = true;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        android.widget.LinearLayout.LayoutParams f = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)portrait_height);

        final DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int height = displaymetrics.heightPixels;
        final int width = displaymetrics.widthPixels;
        if (width < height)
        {
            f.width = width;
            f.height = (int) (f.width / 1.777778f);
        }

        // When no menu item is pressed and the screen is active, the event log is shown, but only
        // if an event fragment exists and the model allows the microphone.
        if (sessionAttributes.currentBottomMenuPosition == -1 || liveFragment == null || liveFragment.getMenuAdapter() == null)
        {
            if (!deviceAttributes.activity_has_stopped)
            {
                if(eventFragment !=null)
                    if (selectedDevice != null && PublicDefine.shouldEnableMic(PublicDefine.getModelIdFromRegId(selectedDevice.getProfile().getRegistrationId())))
                        switchToCameraEventFragment();
            }
        }
        mLiveFragmentHolder.setLayoutParams(f);
        if( liveFragment!=null)
            liveFragment.showSettingsMenu(true);
    }

    /**
     * Moves the control holder into the root frame, bottom-right, at the landscape dimensions. A
     * melody fragment gets wrap-content height instead. An open settings fragment is removed,
     * since onSettings refuses settings in landscape.
     */
    private void setupLandscapeControlLayout() {
        ViewGroup parent = (ViewGroup)mBottomViewHolder.getParent();
        if (parent != null)
            parent.removeView(mBottomViewHolder);

        int bottomViewWidth = Math.round(mActivity.getResources().getDimension(R.dimen.bottom_video_view_width_landscape));
        int bottomViewHeight = Math.round(mActivity.getResources().getDimension(R.dimen.bottom_video_view_height_landscape));
        int bottomViewMargin = Math.round(mActivity.getResources().getDimension(R.dimen.bottom_video_view_margin_bottom_landscape));

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                bottomViewWidth,
                bottomViewHeight,
                android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT);

        // Change bottom video view height to follow melody fragment
        Fragment tempFragment = getChildFragmentManager().findFragmentById(R.id.fragmentVideoView_bottomViewFragmentHolder);
        if (tempFragment instanceof MelodyFragment){
            param = new FrameLayout.LayoutParams(
                    bottomViewWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT);
        }
        param.setMargins(0, 0, 0, bottomViewMargin);

        mRootViewHolder.addView(mBottomViewHolder);
        mBottomViewHolder.setLayoutParams(param);

        if (settingsFragment != null && settingsFragment.isVisible()) {
            removeFragment(settingsFragment);
        }
    }

    /**
     * Full screen, video filling the holder, the event log removed while active, and the settings
     * menu hidden.
     */
    private void setupLandscapeVideoLayout() {
        sessionAttributes.isPortrait = false;
        android.widget.LinearLayout.LayoutParams f = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (!deviceAttributes.activity_has_stopped)
        {
            if( cameraEventLogFragment !=null)
                removeFragment(cameraEventLogFragment);
        }
        mLiveFragmentHolder.setLayoutParams(f);

        if( liveFragment!=null)
            liveFragment.showSettingsMenu(false);
    }

    private WindowManager getWindowManager() {
        return mActivity.getWindowManager();
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Shared cameras, detected from the MAC inside the registration id, get an empty options
		// menu.
		if (selectedDevice != null)
		{
			String mac = PublicDefine.getMacFromRegId(selectedDevice.getProfile().getRegistrationId());
			if (PublicDefine.isSharedCam(mac))
			{
				menu.clear();
			}
		}
	}

	@Override
	public void onStart() {
		Log.d(TAG, "VideoViewFragment onStart");
		super.onStart();
		// Flags and retry counters are reset before any early return, so a later restart begins
		// from zero.
		deviceAttributes.activity_has_stopped = false;
		sessionAttributes.userWantToCancel = false;
		sessionAttributes.unexpectedLocalRetries = 0;

        if (P2pManager.hasP2pFeature()) {
            sessionAttributes.p2pClients = null;
            sessionAttributes.p2pTries = 0;
            sessionAttributes.reservedRtmpUrl = null;
            sessionAttributes.mobileIspNatType = P2pManager.P2P_NAT_TYPE_UNKNOWN;
            // On mobile data, NAT detection starts early so its type may be known before P2P
            // retries are judged.
            if (isMobileDataConnected()) {
                Log.d(TAG, "Using mobile network, query send NAT info now");
                checkAndUpdateNatType();
            }
        }

		if (sessionAttributes.isVideoTimeout) {
			return;
		}
		if (deviceAttributes.is_upgrading) {
			return;
		}

        mVideoViewFragment = this;

        // Any P2P handler left over from an earlier session is dropped before the new scan.
        if (P2pManager.hasP2pFeature()) {
            P2pCommunicationManager.getInstance().updateP2pCommHandler(null);
        }
        scanAndViewCamera();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "VideoViewFragment onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Makes the next onCreateView run initialize() against the new views.
		initialized = false;
		super.onDestroyView();

	}

	// /////////////////
	// HANDLER METHODS//
	// /////////////////
	private void stopBackgroundTasks() {
		// Stops the timers, countdown, Wi-Fi scan and relay task. With P2P enabled it also stops
		// the P2P task and drops the comm handler. A P2P session in progress is switched to
		// passive mode for relay-capable devices and destroyed for others.
		if( videoPlaybackTasks!=null) {
            videoPlaybackTasks.stopAllTimers();
            videoPlaybackTasks.stopCountDownTimer();
            videoPlaybackTasks.stopRunningWifiScanTask();
            videoPlaybackTasks.stopRelayStreamTask();
            // P2P is a supported feature on this build?
            if (P2pManager.hasP2pFeature() && P2pManager.getInstance().isP2pStreamingEnabled()) {
                videoPlaybackTasks.stopP2pStreamTask();
                P2pCommunicationManager.getInstance().updateP2pCommHandler(null);
                if (isP2pStreaming()) {
                    if (selectedDevice != null && selectedDevice.getProfile() != null
                            && selectedDevice.getProfile().canUseP2p() && selectedDevice.getProfile().canUseP2pRelay()) {
                        // Try to switch back to passive mode
                        P2pManager.getInstance().switchToPassiveModeAsync();
                    } else {
                        P2pManager.getInstance().destroyP2pSession();
                    }
                }
            }
            videoPlaybackTasks.stopRunningWifiScanTask();
        }
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages after detach, or null messages, are ignored. Returning false lets
		// Handler.handleMessage run as well, which the Handler.Callback contract allows.
		if (mActivity == null || mActivity.getApplication() == null || msg == null) {
			return false;
		}
		switch (msg.what) {
		case -570425343: // MSG_VIEW_CAM_SUCCESS
			Log.d(TAG, "<-- handleMessage MSG_VIEW_CAM_SUCCESS");
			onViewCameraSuccess(msg);
			break;
		case 1000: // async task started
			showSpinner();
			break;
		case 1001: // async task done
			hideSpinner();
			break;
		case -570425342: // MSG_VIEW_CAM_FALIED
			int statusCode = msg.arg1;
			int deviceResponseCode = msg.arg2;
			Log.d(TAG, "<-- handleMessage MSG_VIEW_CAM_FALIED, errorCode? " + statusCode
					+ ", device res code? " + deviceResponseCode);
			// Non-P2P failure analytics prefer the device response code when it is present (not
			// -1) and not 200; otherwise the status code is used. Example: arg2=404 reports 404,
			// while arg2=200 reports arg1.
			if (!sessionAttributes.viewP2p && shouldSendP2pAnalyticsEvent()) {
				if (deviceResponseCode != -1 && deviceResponseCode != 200) {
					sendOpenNonP2pFailedErrorType(isLocalStreaming(), -570425342, deviceResponseCode);
				} else {
					sendOpenNonP2pFailedErrorType(isLocalStreaming(), -570425342, statusCode);
				}
			}
			onViewCameraFailed(msg);
            break;
		case CheckVersionFW.MSG_FW_UPGRADE_FOUND:
			showDeviceFirmwareUpgradeDialog(msg);
			break;
		case CheckVersionFW.MSG_FW_UPGRADE_DONE:
			showFirmwareUpgradeDoneDialog();
			break;
		case CheckVersionFW.MSG_FW_UPGRADE_FAILED:
			showFirmwareUpgradeFailedDialog(msg);
			break;
		case -905969661: // MSG_VIDEO_STREAM_HAS_STOPPED_UNEXPECTEDLY
			Log.d(TAG, "<-- handleMessage MSG_VIDEO_STREAM_HAS_STOPPED_UNEXPECTEDLY");
            // Unexpected ends are tracked only while the user is still watching.
            if (!sessionAttributes.userWantToCancel && !deviceAttributes.activity_has_stopped && isAdded()) {
                AnalyticsController.getInstance()
                        .trackEvent(
                                getSafeString(R.string.accessing_stream_event_unexcpected_end),
                                AnalyticsController.getInstance().getCameraInfo(
                                        selectedDevice, isLocalStreaming()));
            }

            if (P2pManager.hasP2pFeature()) {
                P2pCommunicationManager.getInstance().updateP2pCommHandler(null);
                if (shouldSendP2pAnalyticsEvent()) {
                    // A P2P failure is reported only after at least one P2P try. A non-P2P remote
                    // failure is reported only after at least one reconnect.
                    if (isP2pStreaming() && sessionAttributes.p2pTries > 0) {
                        sendOpenSessionFailedEvent();
                    } else if (deviceAttributes.currentConnectionMode == 1
                            && sessionAttributes.remote_reconnect_times > 0) {
                        sendOpenNonP2pFailedErrorType(false, -905969661, -1);
                    }
                }
            }

			onUnexpectedStreamEnd();
			break;
		case -905969657: // MSG_VIDEO_STREAM_HAS_STOPPED
			Log.d(TAG, "<-- handleMessage MSG_VIDEO_STREAM_HAS_STOPPED:" );
			onUnexpectedStreamEnd();
			break;
		case -905969655: // MSG_CAMERA_IS_NOT_AVAILABLE
			Log.d(TAG, "<-- handleMessage MSG_CAMERA_IS_NOT_AVAILABLE");
			if (shouldSendP2pAnalyticsEvent()) {
                sendOpenSessionFailedEvent();
            }

            onCameraNotAvailable();
            break;
		case -905969650: // MSG_VIDEO_STREAM_STATUS
			int errorType = msg.arg1;
			Log.d(TAG, "<-- handleMessage MSG_VIDEO_STREAM_STATUS, errorType? " + errorType);

			if (shouldSendP2pAnalyticsEvent()) {
                sendOpenNonP2pFailedErrorType(isLocalStreaming(), errorType, -1);
            }
            // The retry label is shown only for non-P2P remote streams.
            if (deviceAttributes.currentConnectionMode == 1) {
                mTvConnectionStatus.post(new Runnable() {
                    @Override
                    public void run() {
                        mTvConnectionStatus.setText(getSafeString(R.string.getting_stream_from_camera_retrying));
                        mTvConnectionStatus.setVisibility(View.VISIBLE);
                    }
                });
            }
			break;
		case -905969660: // video rendering started
			if (selectedDevice != null) {
				// The per-camera mute preference, saved by onAudioEnable, is re-applied by
				// pressing the MUTE item once frames render.
				boolean isMute = settings.getBoolean("mute" + selectedDevice.getProfile().getRegistrationId(), false);
				if (liveFragment != null && isMute) {
					Log.d("Disable Audio : ", "" + isMute);
					liveFragment.getMenuAdapter().selectItem(LiveMenuItem.MUTE);
				}
			}
			// Rendering means the session succeeded. Reconnect and P2P counters restart at 0, and
			// the reserved URL is dropped because it will not be needed.
			sessionAttributes.remote_reconnect_times = 0;
			if (P2pManager.hasP2pFeature()) {
				sessionAttributes.p2pTries = 0;
				if (sessionAttributes.reservedRtmpUrl != null) {
					sessionAttributes.reservedRtmpUrl = null;
				}
				// The P2P comm handler is set to the live player only for remote P2P; every other
				// case clears it.
				if (sessionAttributes.viewP2p) {
					if (isLocalStreaming()) {
						P2pCommunicationManager.getInstance().updateP2pCommHandler(null);
					} else if (liveFragment != null && liveFragment.getFFMpegMovieViewAndroid() != null) {
						P2pCommunicationManager.getInstance()
								.updateP2pCommHandler(liveFragment.getFFMpegMovieViewAndroid().getFFMpegPlayer());
					} else {
						P2pCommunicationManager.getInstance().updateP2pCommHandler(null);
					}
				} else {
					P2pCommunicationManager.getInstance().updateP2pCommHandler(null);
				}
			}
			if (shouldSendP2pAnalyticsEvent()) {
				sendOpenSessionSuccessEvent(isP2pStreaming(), isLocalStreaming());
			}
			onVideoStreamStarted();
			break;
		case -905969652: // MSG_VIDEO_SIZE_CHANGED
			Log.d(TAG, "<-- handleMessage MSG_VIDEO_SIZE_CHANGED");
			onVideoSizeChanged(msg);
			break;
		case 1003: // buffering started
			startMediaBuffering();
			break;
		case 1004: // buffering ended
			stopMediaBuffering();
			break;
		case -905969651: // video FPS
			if (mIsFirstTime) {
				mIsFirstTime = false;
			}
			// FPS and bitrate messages update the screen only when debug mode is on.
			if (sessionAttributes.isDebugEnabled) {
				updateFPS(msg.arg1);
			}
			break;
		case -905969653: // bitrate
			if (sessionAttributes.isDebugEnabled) {
				updateDebugBitrateDisplay(msg.arg1);
			}
			break;
		case 1002: // recording tick
			updateRecordingTime(msg.arg1);
			break;
		case 1006: // MSG_MEDIA_STREAM_SEND_KEEP_ALIVE
			Log.d(TAG, "Receive MSG_MEDIA_STREAM_SEND_KEEP_ALIVE");
			sendKeepAliveRelaySession();
			break;
        // Only logged; no session is closed here.
        case 1009: // close all media sessions exclude index
            int sessionIdx = msg.arg1;
            Log.i(TAG, "Close all media session exclude index " + sessionIdx);
            break;
        case 1010: // MSG_MEDIA_INFO_P2P_HANDSHAKE_FAILED
            Log.d(TAG, "<-- handleMessage MSG_MEDIA_INFO_P2P_HANDSHAKE_FAILED");
            if (shouldSendP2pAnalyticsEvent()) {
                sendOpenSessionFailedEvent();
            }
            if (P2pManager.hasP2pFeature()) {
                P2pCommunicationManager.getInstance().updateP2pCommHandler(null);
            }
            onUnexpectedStreamEnd();
            break;
		default:
			break;
		}
		return false;
	}

	private int onViewCameraFailed(Message msg) {
        final int status = msg.arg1;
        final int arg2 = msg.arg2;
        // Only non-P2P failures are handled here; P2P failures come through
        // onP2pSessionOpenFailed. After a toast, except for registration ids with that prefix, a
        // background thread waits 3 s, checks the flags again and retries through relay. Each
        // failure schedules another retry without a limit.
        if (!sessionAttributes.viewP2p) {
            sessionAttributes.viewRelayRtmp = false;
            if (!sessionAttributes.userWantToCancel
                    && !deviceAttributes.activity_has_stopped) {

                AnalyticsController.getInstance().sendCreateSessionFailedEvent(getActivity());
                if (!selectedDevice.getProfile().registrationId.startsWith(
                        "070004") && mActivity != null) {
                    Toast.makeText(
                            mActivity,
                            mActivity
                                    .getString(R.string.camera_is_not_accessible),
                            Toast.LENGTH_SHORT).show();
                }

                AsyncPackage.doInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {

                        }

                        if (!sessionAttributes.userWantToCancel
                                && !deviceAttributes.activity_has_stopped) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    prepareToViewCameraViaRelay();
                                }
                            });
                        }
                    }
                });
            }
        }
        return status;
	}

	/**
	 * Runs once frames render while active. It records the start time, hides the status and
	 * snapshot, and saves a fresh snapshot after 1.5 s. A local stream runs the firmware check if
	 * needed. A remote stream arms the 15-minute timeout if enabled. Finally it resets the bitrate
	 * and its label and lays the video out at 1×.
	 */
	private void onVideoStreamStarted() {
		if (!deviceAttributes.activity_has_stopped
				&& !sessionAttributes.userWantToCancel) {
			sessionAttributes.view_session_start_time = System
					.currentTimeMillis();
            if (liveFragment != null) {
                liveFragment.setViewSessionStartTime(sessionAttributes.view_session_start_time);
            }

			mTvConnectionStatus.post(new Runnable() {
				    @Override
					public void run() {
						mTvConnectionStatus.setVisibility(View.INVISIBLE);
					}
			});

			mLatestSnap.setVisibility(View.INVISIBLE);
			// The Handler binds to the looper of the thread running this code; the snapshot
			// refresh is skipped if the fragment has been detached by then.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
                    if (getActivity() != null) {
                        doUpdateLatestSnapTask();
                    }
				}
			}, 1500);

			// The firmware check runs only for local streams, and only when the model and firmware
			// version qualify.
			if (isLocalStreaming()) {
				if (PublicDefine.shouldCheckFwUpgrade(PublicDefine
						.getModelIdFromRegId(selectedDevice.getProfile()
								.getRegistrationId()), selectedDevice.getProfile().getFirmwareVersion()))
				{
					doCheckFwUpgradeTaskOld();
				}
			} else {

				// A fresh timer is prepared before scheduling, because the previous one may have
				// been stopped.
				videoPlaybackTasks.initRemoteVideoTimer();
				if (shouldVideoTimeout())
				{
                	videoPlaybackTasks.scheduleRemoteVideoTimerTask(new VideoTimeoutTask(), VIDEO_TIMEOUT);
				}


			}

			HubbleSessionManager.getInstance().adjustToDefaultVideoBitrate();
			updateGlobalBitrateView(HubbleSessionManager.getInstance().getCurrentVideoBitrate());

			recalcDefaultScreenSize();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resizeFFmpegView(1);
					hideSpinner();
				}
			});
		}
	}

	/**
	 * Snapshot capture and saving run on a plain thread, away from the UI thread; the result is
	 * only logged.
	 */
	private void doUpdateLatestSnapTask() {
		Runnable runn = new Runnable() {
			@Override
			public void run() {
				if( liveFragment!=null && liveFragment.getFFMpegMovieViewAndroid()!=null) {
                    Log.i(TAG, "Start updating latest snapshot...");
					boolean isSuccess = liveFragment.getFFMpegMovieViewAndroid().updateLatestSnapshot(selectedDevice.getProfile().getRegistrationId());
                    Log.i(TAG, "Update latest snapshot DONE, isSuccess? " + isSuccess);
				}
			}
		};
		Thread worker = new Thread(runn);
		worker.start();
	}

	/**
	 * Local means mode 0 (non-P2P local) or a P2P session reported local by the P2P manager.
	 * Because the mode starts at 0, this is true before any path is chosen.
	 */
	public boolean isLocalStreaming() {
        boolean isInLocalMode = false;
        // 0: non-p2p local
        if (deviceAttributes.currentConnectionMode == 0 ||
                P2pManager.getInstance().isP2pLocalStreaming()) {
            isInLocalMode = true;
        }
        return isInLocalMode;
	}

    /**
     * Every mode other than 0 and 1 counts as P2P, including 4 (relay).
     */
    public boolean isP2pStreaming() {
        boolean isInP2pMode = true;
        // 1: non-p2p remote, 0: non-p2p local
        if (deviceAttributes.currentConnectionMode == 1 ||
                deviceAttributes.currentConnectionMode == 0) {
            isInP2pMode = false;
        }
        return isInP2pMode;
    }

    /**
     * P2P analytics are sent only when the feature is built in and the camera can use P2P.
     */
    private boolean shouldSendP2pAnalyticsEvent() {
        boolean shouldSend = false;
        if (P2pManager.hasP2pFeature() && selectedDevice.getProfile().canUseP2p()) {
            shouldSend = true;
        }
        return shouldSend;
    }

    private void sendOpenSessionSuccessEvent(boolean isP2pStreaming, boolean isInLocal) {
        AnalyticsController.getInstance().sendOpenSessionSuccessEvent(isP2pStreaming, isInLocal, selectedDevice);
    }

    /**
     * Non-P2P modes send nothing. Mode 3 reports only once hasP2pReallyFailed says no tries
     * remain. Mode 2 reports every time. Mode 4 sends nothing.
     */
    private void sendOpenSessionFailedEvent() {
        if ((deviceAttributes.currentConnectionMode != 1) &&
               (deviceAttributes.currentConnectionMode != 0)) {
            // 3: p2p remote
            if (deviceAttributes.currentConnectionMode == 3) {
                boolean hasP2pFailed = hasP2pReallyFailed();
                if (hasP2pFailed) {
                    sendOpenSessionFailedEvent(isP2pStreaming(), false);
                } else {
                    Log.d(TAG, "Need to retry p2p more, dont send failed event now");
                }
            // 2: p2p local
            } else if (deviceAttributes.currentConnectionMode == 2) {
                sendOpenSessionFailedEvent(isP2pStreaming(), true);
            }
        }
    }

    /**
     * Maps a message or error code to an analytics label; codes not listed give null, which is
     * passed on as-is.
     */
    private String getErrorMsg(int errorType, int errorCode) {
        String errorMsg = null;
        if (errorType == 1) {
            errorMsg = "Stream ID not found";
        } else if (errorType == -570425342) {
            if (errorCode == -1) {
                errorMsg = "Create Session Failure (STUN command) - others";
            } else {
                errorMsg = "Create Session Failure (STUN command) - " + errorCode;
            }
        } else if (errorType == 0) {
            errorMsg = "Streaming timeout";
        } else if (errorType == -905969661) {
            errorMsg = "Streaming timeout";
        }
        return errorMsg;
    }

    private void sendOpenNonP2pFailedErrorType(boolean isInLocal, int errorType, int errorCode) {
        AnalyticsController.getInstance().sendOpenNonP2pFailedError(isInLocal,
                getErrorMsg(errorType, errorCode), selectedDevice);
    }

    private void sendOpenSessionFailedEvent(boolean isP2pStreaming, boolean isInLocal) {
        AnalyticsController.getInstance().sendOpenSessionFailedEvent(isP2pStreaming, isInLocal, selectedDevice);
    }

    /**
     * On Wi-Fi, P2P is still live while p2pTries < P2P_MAX_TRY. On mobile data, the NAT type must
     * also be the supported one, so an unknown type counts as failed at once.
     */
    private boolean hasP2pReallyFailed() {
        boolean hasP2pFailed = true;
        boolean usingMobileNetwork = isMobileDataConnected();
        if (usingMobileNetwork) {
            if (sessionAttributes.mobileIspNatType == P2pManager.P2P_NAT_TYPE_SUPPORTED &&
                    sessionAttributes.p2pTries < P2pManager.P2P_MAX_TRY) {
                hasP2pFailed = false;
            }
        } else {
            if (sessionAttributes.p2pTries < P2pManager.P2P_MAX_TRY) {
                hasP2pFailed = false;
            }
        }
        return hasP2pFailed;
    }

	private void disconnectTalkbackIfAvailable() {
		Log.d(TAG, "disconnectTalkbackIfAvailable, talkbackFragment null? " + (talkbackFragment == null));
		if (talkbackFragment != null) {
			talkbackFragment.disconnectTalkback();
		}
	}

	private boolean shouldVideoTimeout() {
		// Defaults to true, so remote sessions time out until the user chooses Retry in the
		// timeout dialog.
		return settings.getBoolean(SHOULD_VIDEO_TIMEOUT, true);
	}

	/**
	 * Runs off the UI thread and posts UI work back. It shows the last snapshot and spinner and
	 * zeroes the bitrate label. Unless an upgrade is running, it then stops timers and any
	 * recording and reconnects. A camera on the same network goes through resolveLocalStream;
	 * otherwise the remote restart path is used.
	 */
	private void onUnexpectedStreamEnd() {
		AsyncPackage.doInBackground(new Runnable() {

			@Override
			public void run() {
				if (!sessionAttributes.userWantToCancel
						&& !deviceAttributes.activity_has_stopped) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadLatestCameraSnap();
							updateDebugBitrateDisplay(0);
							showSpinner();
						}
					});
					if (!deviceAttributes.is_upgrading) {
						videoPlaybackTasks.stopAllTimers();

						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								if(recordingFragment != null && recordingFragment.isRecording()){
									recordingFragment.stopRecording();
									recordingFragment.refreshRecordingUI();
								}
							}

						});

						Log.d(TAG, "onUnexpectedStreamEnd, checking isCameraInSameNetwork");
						boolean isInSameNetwork = isCameraInSameNetwork();
						Log.d(TAG, "onUnexpectedStreamEnd, isCameraInSameNetwork? " + isInSameNetwork);
						if (isInSameNetwork) {
							resolveLocalStream();
						} else {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (isWifiConnected()) {
										resolveRemoteStream(true);
									} else {
										resolveRemoteStream(false);
									}
								}
							});
						}
					}
				}
			}
		});
	}

	/**
	 * The Wi-Fi flag is only logged; both cases restart through remoteVideoHasStopped.
	 */
	private void resolveRemoteStream(boolean shouldConnectViaWifi) {
        Log.d(TAG, "Resolve remote stream, shouldConnectViaWifi? " + shouldConnectViaWifi);
        // video stream has stopped unexpectedly
        remoteVideoHasStopped(-905969661);
	}

	private void onCameraNotAvailable() {
		// Treated as an unexpected end, so the normal retry paths run; without a selected device
		// nothing happens.
		if (selectedDevice != null) {
			onUnexpectedStreamEnd();
		}
	}

	/**
	 * The ratio is width over height: 1280×720 gives 1.7778. A zero width or height keeps the old
	 * ratio. The video is laid out at 1×, the debug labels are refreshed, and HD is marked pressed
	 * when the height is 1080 or more.
	 */
	private void onVideoSizeChanged(Message msg) {
		deviceAttributes.video_width = msg.arg1;
		deviceAttributes.video_height = msg.arg2;
		if (deviceAttributes.video_width != 0 && deviceAttributes.video_height != 0) {
			sessionAttributes.ratio = ((float)deviceAttributes.video_width/deviceAttributes.video_height);
		}

		recalcDefaultScreenSize();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resizeFFmpegView(1.0f);
				TextView txtRes = (TextView)findViewById(R.id.textResolution);
				if (txtRes != null)
				{
					String res_str = String.format("%dx%d", deviceAttributes.video_width, deviceAttributes.video_height);
					txtRes.setText(res_str);
				}

				TextView txtFps = (TextView)findViewById(R.id.textFrameRate);
				if (txtFps != null)
				{
					String fps_str;
	                if (P2pManager.hasP2pFeature()) {
	                    // The size message carries no frame rate, so the label shows the mode
	                    // letter with 0 until FPS messages arrive.
	                    fps_str = String.format("%s %d", getCurrentConnectionModeLetter(), 0);
	                } else{
	                    fps_str = String.format("%s %d", isInLocalString(), 0);
	                }
					txtFps.setText(fps_str);
				}
				//Update HD selection
				if (liveFragment != null && liveFragment.getMenuAdapter() != null) {
					PlaybackMenuAdapter leftSideMenuImageAdapter = liveFragment.getMenuAdapter();
					if (leftSideMenuImageAdapter != null) {
						if (deviceAttributes.video_height >= 1080){
							Log.d(TAG,"Got video resolution, is HD? true");
							leftSideMenuImageAdapter.setItemPressed(LiveMenuItem.HD,true);
						}else{
							Log.d(TAG,"Got video resolution, is HD? false");
							leftSideMenuImageAdapter.setItemPressed(LiveMenuItem.HD,false);
						}
					}
				}
			}
		});
	}

    private String isInLocalString() {
        return isLocalStreaming() ? "L" : "R";
	}

    /**
     * Letters for non-P2P modes are fixed; P2P modes 2–4 ask the P2P manager; unknown codes give
     * an empty string.
     */
    private String getCurrentConnectionModeLetter() {
        String modeStr;
        switch (deviceAttributes.currentConnectionMode) {
            case 0: // non-p2p local
                modeStr = "L";
                break;
            case 1: // non-p2p remote
                modeStr = "R";
                break;
            case 2: // p2p local
            case 3: // p2p remote
            case 4: // relay
                modeStr = P2pManager.getInstance().getCurrConnectionMode();
                break;
            default:
                modeStr = "";
                break;
        }
        return modeStr;
    }

	private void onViewCameraSuccess(Message msg) {
		if (!sessionAttributes.userWantToCancel
				&& !deviceAttributes.activity_has_stopped) {
			BabyMonitorAuthentication bm_auth = (BabyMonitorAuthentication) msg.obj;
            // During P2P, a session URL is only kept as a fallback for the relay path
            // (viewRelayCameraWithExistingUrl).
            if (sessionAttributes.viewP2p) {
                // P2P scenario
                sessionAttributes.reservedRtmpUrl = bm_auth.getStreamUrl();
                Log.d(TAG, "Save reserved rtmp url: " + sessionAttributes.reservedRtmpUrl);
            } else {
                 // Non-P2P scenario
                if (videoPlaybackTasks.setStreamingState()) {

                    mTvConnectionStatus.post(new Runnable() {
                            @Override
                        public void run() {
                            mTvConnectionStatus.setText(getSafeString(R.string.getting_stream_from_camera));
                            mTvConnectionStatus.setVisibility(View.VISIBLE);
                        }
                    });

                    try {
                        // Resolves the camera host before streaming; an unknown host sends the
                        // user back to the device list.
                        InetAddress.getByName(bm_auth.getIP());
                        String stream_url = bm_auth.getStreamUrl();
                        remoteIP = stream_url;
                        videoPlaybackTasks.setStreamUrl(stream_url);

                        AnalyticsController.getInstance().sendCreateSessionSuccessEvent(mActivity);
                        sessionAttributes.open_stream_start_time = System.currentTimeMillis();

                        setupRemoteCamera(bm_auth);
                    } catch (UnknownHostException e) {
                        ((MainActivity) mActivity).switchToDeviceList();
                    }
                }
            }
		}
	}

    @Override
    public void onP2pSessionOpenSucceeded(P2pClient[] p2pClients) {
        // An empty or null client array, or a stopped screen, does nothing. Otherwise the clients
        // are stored, the file path is cleared, and in each case openFFmpegFragment hands the
        // clients to the player.
        if (p2pClients != null && p2pClients.length > 0) {
            Log.i(TAG, "onP2pSessionOpenSucceeded, p2p session count? " + p2pClients.length);
            if (!sessionAttributes.userWantToCancel && !deviceAttributes.activity_has_stopped) {
                sessionAttributes.p2pClients = p2pClients;
                sessionAttributes.filePath = "";

                if (isMobileDataConnected()) {
                    if (p2pClients[0].getUpnp() == 0 && p2pClients[0].getMobileNatType() == P2pManager.P2P_NAT_TYPE_UNSUPPORTED) {
                        Log.i(TAG, "Upnp: " + p2pClients[0].getUpnp()
                                + ", mobile nat type: " + p2pClients[0].getMobileNatType()
                                + ", switch to relay rtmp");
                        openFFmpegFragment();
                    } else {
                        openFFmpegFragment();
                    }
                } else {
                    openFFmpegFragment();
                }
            } else {
                Log.d(TAG, "onP2pSessionOpenSucceeded, fragment has stopped -> do nothing");
            }
        } else {
            Log.d(TAG, "onP2pSessionOpenSucceeded, p2pClients is empty -> do nothing");
        }
    }

    @Override
    public void onP2pSessionOpenFailed() {
        // P2P failed while active: report it, then fall back to RTSP when local or to relay when
        // remote.
        if (!sessionAttributes.userWantToCancel && !deviceAttributes.activity_has_stopped) {
            Log.d(TAG, "Create p2p session failed, try relay rtmp");
            sendOpenSessionFailedEvent(isP2pStreaming(), P2pManager.getInstance().isP2pLocalStreaming());
            if (isLocalStreaming()) {
                prepareToViewCameraViaRtsp();
            } else {
                prepareToViewCameraViaRelay();
            }
        } else {
            Log.d(TAG, "Create p2p session failed, fragment has stopped -> do nothing");
        }
    }

    @Override
    public void onP2pSessionClosed(boolean isSucceeded) {

    }

	public int getStreamingState() {
        // -1 means there is no task holder to ask.
        return videoPlaybackTasks!=null? videoPlaybackTasks.getStreamingState(): -1;
	}

	public String getRemoteIP() {
		return remoteIP;
	}

	/**
	 * Posted to the UI thread, so it can be called from any thread.
	 */
	private void showSpinner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("hubblefirmware".equals("vtech")) {
                    ProgressBar bar = (ProgressBar) findViewById(R.id.videoView_progressBar);
                    bar.setVisibility(View.VISIBLE);
                } else {
                    ImageView hubbleSpinner = (ImageView) findViewById(R.id.videoView_hubbleSpinner);
                    hubbleSpinner.setVisibility(View.VISIBLE);
                    // The drawable is set again before start() so the frame animation starts from
                    // its first frame.
                    hubbleSpinner.setImageResource(R.drawable.loader_anim1);
                    AnimationDrawable animationDrawable = (AnimationDrawable) hubbleSpinner.getDrawable();
                    animationDrawable.start();
                }
            }
        });
	}

	private void hideSpinner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("hubblefirmware".equals("vtech")) {
                    ProgressBar bar=(ProgressBar) findViewById(R.id.videoView_progressBar);
                    bar.setVisibility(View.INVISIBLE);
                } else {
                    ImageView hubbleSpinner = (ImageView) findViewById(R.id.videoView_hubbleSpinner);
                    hubbleSpinner.clearAnimation();
                    hubbleSpinner.setVisibility(View.INVISIBLE);
                }
            }
        });

	}

    @Override
    public void updateDebugBitrate(int bitrate) {
        updateGlobalBitrateView(bitrate);
    }

    private void updateDebugBitrateDisplay(int data_in_bytes) {
		// Converts bytes to kilobits: 25 000 bytes × 8 / 1000 = 200 kbps. The label updates only
		// while it is visible.
		final int data_in_kb = data_in_bytes * 8 / 1000;

		if (liveFragment != null)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView txtBitrate = (TextView)findViewById(R.id.textBitrate);
					if (txtBitrate != null && txtBitrate.getVisibility() == View.VISIBLE)
					{
						String bitrate_str = String.format("%d %s", data_in_kb, "kbps");
						txtBitrate.setText(bitrate_str);
					}
				}
			});
		}
	}

    private void updateFPS(final int fps) {
		if( liveFragment!=null && mActivity!=null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView txtFps = (TextView) findViewById(R.id.textFrameRate);
                    if (txtFps != null && txtFps.getVisibility() == View.VISIBLE) {
                            String fps_str;
                            if (P2pManager.hasP2pFeature()) {
                                fps_str = String.format("%s %d", getCurrentConnectionModeLetter(), fps);
                            } else {
                                fps_str = String.format("%s %d", isInLocalString(), fps);
                            }
                            txtFps.setText(fps_str);
                    }
                }
            });
        }
	}

    public void updateRecordingTime(int time_in_sec)
    {
		// Ticks are ignored unless a recording is in progress.
		if( recordingFragment!=null && recordingFragment.isRecording()) {
            recordingFragment.updateRecordingTime(time_in_sec);
        }
	}

    private void stopMediaBuffering()
    {
		videoPlaybackTasks.stopBufferingTimer();
    }

	private void startMediaBuffering()
    {
		// Arms a 30 s watchdog, which stopMediaBuffering cancels. If it fires while active, it
		// toasts, cancels the video timeout, and reconnects locally or remotely by the current
		// mode.
		videoPlaybackTasks.initBufferingTimer();

		TimerTask timeOutTask = new TimerTask(){
			@Override
			public void run() {
				if (!sessionAttributes.userWantToCancel){
					if( deviceAttributes.activity_has_stopped) return;

					if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								Toast.makeText(mActivity, "Video timeout task completed...", Toast.LENGTH_SHORT).show();
							}
						});
					}
					cancelVideoTimeoutTask();
					if (isLocalStreaming()) {
						resolveLocalStream();
					}else{
						remoteVideoHasStopped(-905969661);
					}
				}
			}
		};

		videoPlaybackTasks.scheduleBufferTimerTask(timeOutTask, MAX_BUFFERING_TIME);
	}

	private void showFirmwareUpgradeFailedDialog(Message msg) {
		// The upgrade flag is cleared first, even when no dialog is shown, so streaming can
		// restart later. OK sends the user back to the camera list.
		deviceAttributes.is_upgrading = false;
		String reason = (String) msg.obj;
		if (!sessionAttributes.userWantToCancel
				&& !deviceAttributes.activity_has_stopped) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			Spanned message = Html.fromHtml("<big>"
					+ getString(R.string.upgrade_fw_failed)
					+ " "
					+ getString(R.string.reason)
					+ ": "
					+ reason
					+ " "
					+ getString(R.string.please_manually_reboot_the_camera)
					+ "</big>");
			builder.setMessage(message)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.app_brand)
					.setPositiveButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									switchToCameraListFragment();
								}
							});

			AlertDialog alert = builder.create();

			try {
				alert.show();
			} catch (Exception e) {

			}
		}
	}

	private void showFirmwareUpgradeDoneDialog() {
		// OK calls cancel() rather than dismiss(), so the cancel listener runs. Both OK and the
		// back key restart streaming through scanAndViewCamera.
		deviceAttributes.is_upgrading = false;
		if (!sessionAttributes.userWantToCancel
				&& !deviceAttributes.activity_has_stopped) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			Spanned message = Html.fromHtml("<big>"
					+ getString(R.string.upgrade_fw_done) + "</big>");
			builder.setMessage(message)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(getString(R.string.updating))
					.setPositiveButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					scanAndViewCamera();
				}
			});
			AlertDialog alert = builder.create();

			try {
				alert.show();
			} catch (Exception e) {

			}
		}
	}

	private void showDeviceFirmwareUpgradeDialog(Message msg) {
		if (!sessionAttributes.userWantToCancel
				&& !deviceAttributes.activity_has_stopped) {
			// The found message is stored in the static device field for the upgrade request. The
			// prompt appears only if the reported IP matches the selected camera's local IP,
			// ignoring case.
			device = (IpAndVersion) msg.obj;
			String device_ip = device.device_ip;
			if (device_ip != null
					&& selectedDevice != null
					&& selectedDevice.getProfile().getDeviceLocation()
							.getLocalIp().equalsIgnoreCase(device_ip)) {
				showDialogFwPatchFound();
			}
		}
	}

	/**
	 * Drops the runnable when the fragment has no activity, so late callbacks after detach do
	 * nothing.
	 */
	private void runOnUiThread(Runnable r) {
	    if (getActivity() != null && r != null) {
            getActivity().runOnUiThread(r);
        }
	}

	// /////////////////////////////////////////////////////
	// Zoom GESTURE SeekBar.OnSeekBarChangeListener methods//
	// /////////////////////////////////////////////////////
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// When the user moves the bar, progress 0..100 maps to a scale of 5 * progress / 100, with
		// a floor of 1.0. Progress 20 or less gives 1.0, 60 gives 3.0 and 100 gives 5.0. Progress
		// set by a pinch or double tap keeps the gesture's scale.
		if (fromUser) {
			float fProgress = (float) (progress * 0.01);
			sessionAttributes.scale = Math.max(1.0f, 5.0f * fProgress);
		}
		// The resize is skipped only when both the new and last applied scales are 1.0. The bar
		// fades out 3 s after any change.
		if (sessionAttributes.scale != 1.0f
				|| sessionAttributes.lastScaleFactor != 1.0f) {
			resizeFFmpegView(sessionAttributes.scale);
		}

        if( liveFragment!=null)
            liveFragment.fadeOutView(seekBar, 3000);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Pinch multiplies the zoom by the gesture factor, clamps it to 1–6, mirrors it on the seek
	 * bar and resizes. Example: 2.0 × 1.5 = 3.0 gives progress 50. 5.0 × 1.5 is clamped to 6.0,
	 * giving 100. 1.1 gives 18, which shows as 0.
	 */
	@Override
	public void setupScaleDetector() {
		mScaleDetector = new ScaleGestureDetector(mActivity,
				new ScaleGestureDetector.OnScaleGestureListener() {

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						return true;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
                        // Ignores scaling once the fragment has lost its activity or resources.
                        if (mActivity == null || getResources() == null ||
                                getResources().getConfiguration() == null) {
                            return true;
                        }

                        float scaleFactor = detector.getScaleFactor();
                        sessionAttributes.scale *= scaleFactor;

                        sessionAttributes.scale = Math.max(1.0f,
                                Math.min(sessionAttributes.scale, 6.0f));

                        if ((int)((sessionAttributes.scale/6.0f)*100) <= 20) {
                            liveFragment.getSeekBar().setProgress(0);
                        }else {
                            liveFragment.getSeekBar().setProgress((int)((sessionAttributes.scale/6.0f)*100));
                        }

                        resizeFFmpegView(sessionAttributes.scale);
                        if (sessionAttributes.scale == 1.0f) {

                        }

						return true;
					}
				});
	}

	@Override
	public void setupOnTouchEvent() {
		// Multi-touch goes to the pinch detector and single touch to the gesture detector; the
		// event is always consumed. setupScaleDetector must have run before the first multi-touch
		// event, or mScaleDetector is null.
		RelativeLayout mMovieLayout = (RelativeLayout)findViewById(R.id.content_frame);

		if (mMovieLayout!=null) {
			mMovieLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
                    CustomVerticalScrollView view = (CustomVerticalScrollView)findViewById(R.id.vscroll);
                    CustomHorizontalScrollView view1 = (CustomHorizontalScrollView)findViewById(R.id.hscroll);

					if (event.getPointerCount() > 1) {
						mScaleDetector.onTouchEvent(event);
					}
                    else {
                        mGestureDetector.onTouchEvent(event);
                    }
                    return true;
				}
			});
		}
	}

	private void removeFragment(Fragment f) {
        // In landscape the melody panel had a wrap-content height, so the standard control layout
        // is restored before it is removed. A null fragment still commits an empty transaction.
        // commitAllowingStateLoss lets this run after state is saved.
        if (f instanceof MelodyFragment && !sessionAttributes.isPortrait)
        {
            setupLandscapeControlLayout();
        }
        FragmentManager fm = getChildFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
        if (f != null) {
            tx.remove(f);
        }
		tx.commitAllowingStateLoss();
	}

	@Override
	public void updateScanResult(ScanProfile[] result, int startFrom,
			int totalRetries) {
		// The scan result itself is not read. The camera's MAC is saved as the one being viewed,
		// and the full scan-and-view path runs again while active.
		settings.putString("string_CameraBeingViewed",
				selectedDevice.getProfile().getMacAddress());

		if (!deviceAttributes.activity_has_stopped) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					scanAndViewCamera();
				}
			});
		}
	}

	private String getSavedToken() {
		String saved_token = settings.getString("string_PortalToken", null);
		return saved_token;
	}
	/////////////////////////////////
    // SDCard Storage Fragment
    ////////////////////////////////

    private void showDeviceStorageFragment(boolean isEnable) {
        // Closing any control panel falls back to the camera event log.
        if (isEnable) {
            switchToDeviceStorageFragment();
        } else {
            removeFragment(deviceStorageFragment);
            switchToCameraEventFragment();
        }
    }

	@Override
	public void onPan(boolean isEnable) {
		// Each toolbar action logs an analytics event first, then shows or hides its panel.
		AnalyticsController.getInstance().trackEvent(
				getString(R.string.selected_video_player_tool_item),
				getString(R.string.item),
				getString(R.string.ui_button_video_pan));
		showPanFragment(isEnable);
	}

	private void showPanFragment(boolean isEnable) {
		if (isEnable) {
			switchToDirectionFragment();
		} else {
			removeFragment(panTiltFragment);
			switchToCameraEventFragment();
		}
	}

	private void showPresetFragment(boolean isEnable) {
		if (isEnable) {
			switchToPresetFragment();
		} else {
			removeFragment(presetFragment);
			switchToCameraEventFragment();
		}
	}

	// ////////////////////////////
	// Camera Settings Fragment/////
	// ////////////////////////////

	@Override
	public void onSettings(boolean enabled) {

		// Settings are refused in landscape; the pressed menu item is cleared so the toolbar
		// matches.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Toast.makeText(mActivity,mActivity.getString(R.string.settings_unavailable_in_landscape) , Toast.LENGTH_SHORT).show();
			if( liveFragment.getMenuAdapter()!=null){
				liveFragment.getMenuAdapter().clearPressed();
				liveFragment.getMenuAdapter().notifyDataSetChanged();
			}
		}else{
			showSettingsFragment(enabled);
		}
	}

	private void showSettingsFragment(boolean enabled) {
		if (enabled) {
			// A new settings fragment is made on each open, with this fragment as its parent.
			settingsFragment = new CameraSettingsFragment();
			settingsFragment.setParentFragment(this);
			switchLowerFragmentTo(settingsFragment);
		} else {
			switchToCameraEventFragment();
		}
	}

    @Override
	public void onMic(boolean isEnable) {
		AnalyticsController.getInstance().trackEvent(
				getString(R.string.selected_video_player_tool_item),
				getString(R.string.item),
				getString(R.string.ui_button_video_mic));
		showTalkbackFragment(isEnable);
	}

	private void showTalkbackFragment(boolean isEnable) {
		// Models that do not allow the microphone get no talkback panel, and the request does
		// nothing.
		if (PublicDefine.shouldEnableMic(PublicDefine
				.getModelIdFromRegId(selectedDevice.getProfile()
						.getRegistrationId()))) {
			if (isEnable) {
				switchToTalkbackFragment();
			} else {
				removeFragment(talkbackFragment);
				switchToCameraEventFragment();
			}
		}
	}

	@Override
	public void onZoom(boolean isEnabled) {
		AnalyticsController.getInstance().trackEvent(getString(R.string.ui_interactions_title), getString(R.string.ui_interaction_button_press), getString(R.string.ui_button_video_zoom));
		// The zoom bar is shown whatever the flag is.
		if( liveFragment!=null)
			liveFragment.showZoomToastAndZoomBar();
	}

    @Override
	public void onRecord(boolean isEnable) {
		AnalyticsController.getInstance().trackEvent(
				getString(R.string.selected_video_player_tool_item),
				getString(R.string.item),
				getString(R.string.ui_button_video_record));
		showRecordFragment(isEnable);
	}

    @Override
    public void onStorage(boolean isEnable) {
        // Device storage can only be viewed in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(mActivity, getString(R.string.cannot_view_device_storage_in_landscape), Toast.LENGTH_SHORT).show();
        } else {
            showDeviceStorageFragment(isEnable);
        }
    }

    private void showRecordFragment(boolean isEnable) {
		// Opens only while the live view is visible. Closing is ignored while recording, so the
		// stop control stays reachable. Otherwise portrait returns to the event log and landscape
		// removes the panel.
		if (isEnable) {
			if (( liveFragment !=null && liveFragment.isVisible()) && recordingFragment != null) {
					sessionAttributes.recOrSnap = false;
					sessionAttributes.isRec = recordingFragment.isRecording();
					switchToRecordingFragment();
			}

		} else {
			if( !recordingFragment.isRecording() ){
				if( sessionAttributes.isPortrait)
					switchToCameraEventFragment();
				else
                	removeFragment(recordingFragment);
			}
		}
	}

	@Override
	public void onMelody(boolean isEnable) {
		AnalyticsController.getInstance().trackEvent(
				getString(R.string.selected_video_player_tool_item),
				getString(R.string.item),
				getString(R.string.ui_button_video_melody));

		showMelodyFragment(isEnable);
	}

	private void showMelodyFragment(boolean isEnable) {
		// The current melody index (-1 when there is no panel yet) carries over into the new
		// panel.
		int currentMelodyIdx = -1;
		if( melodyFragment!= null) {
			currentMelodyIdx = melodyFragment.getCurrentMelodyIdx();
		}
		if (isEnable) {
			switchToMelodyFragment(currentMelodyIdx);
		} else {
            removeFragment(melodyFragment);
            switchToCameraEventFragment();
		}
	}

    @Override
	public void onTemperature(boolean isEnable) {
		AnalyticsController.getInstance().trackEvent(
				getString(R.string.selected_video_player_tool_item),
				getString(R.string.item),
				getString(R.string.ui_button_video_temperature));
		showTemperatureFragment(isEnable);
	}

	private void onChangeResolutionStart(final boolean start) {
        // Starts or stops the resolution-change indicator on the menu, on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
				if( VideoViewFragment.this.liveFragment !=null && VideoViewFragment.this.liveFragment.getMenuAdapter()!=null){
					if( start )
						VideoViewFragment.this.liveFragment.getMenuAdapter().startChangeResolution();
					else
						VideoViewFragment.this.liveFragment.getMenuAdapter().stopChangeResolution();
				}
            }
        });
    }

	@Override
	public void onHD(final boolean isEnable) {
		// Sends 1080p or 720p on a background thread, with the menu's change indicator running
		// around the call. The HD state the user sees is set later by the size-changed message,
		// not here.
		if (!noTriggerResolutionChanged)
		{
			onChangeResolutionStart(true);
			AsyncPackage.doInBackground(new Runnable() {
				@Override
				public void run() {
					Pair<String, Object> result;
					if (isEnable) {
						result = selectedDevice.sendCommandGetValue(
								"set_resolution", "1080p", null);
						if (result != null)
							Log.d(TAG, "Change to 1080p result "
									+ result.getSecond());
					} else {
						result = selectedDevice.sendCommandGetValue(
								"set_resolution", "720p", null);
						if (result != null)
							Log.d(TAG, "Change to 720p result "
									+ result.getSecond());
					}
					onChangeResolutionStart(false);
				}
			});
		}
		else {
			noTriggerResolutionChanged = false;
		}
	}

	@Override
	public void onPreset(boolean enabled){
		showPresetFragment(enabled);
	}

	@Override
	public void onMotionCalibration(boolean enabled){
		Log.i(TAG, "On Motion calibration click " + enabled);

		// Motion calibration runs only when MainActivity reports local streaming; remote use gets
		// a toast.
		if(enabled) {

			boolean isInLocal = false;
			if( getActivity()!=null ) {
				isInLocal = ((MainActivity)getActivity()).isStreamingViaLocal();
			}

            if(isInLocal){
				motionCalibrationFragment = MotionCalibrationFragment.newInstance();
				motionCalibrationFragment.setMotionCalibrationListener(this);
				switchLowerFragmentTo(motionCalibrationFragment);
			}else{
				if( getActivity()!=null ) {
					Toast.makeText(getActivity(), R.string.motion_calibration_feature_is_not_support_in_remote, Toast.LENGTH_SHORT).show();
				}
				Log.w(TAG, "Motion calibration feature is not support in remote");
			}
		}else{
			switchToCameraEventFragment();
		}
	}

	@Override
	public void onMotionCalibrationEvent(MotionCalibrationFragment.MotionCalibrationEvent motionCalibrationEvent) {
		if(motionCalibrationEvent.getEventCode() == MotionCalibrationFragment.EVENT_SAVED){
		}
	}

	@Override
	public Device getSelectedDevice() {
		return selectedDevice;
	}

    @Override
    public void onAudioEnable(boolean isMuted) {
        if( liveFragment!=null) {
            if( selectedDevice!=null )
                settings.putBoolean("mute"+selectedDevice.getProfile().getRegistrationId(), isMuted);
            liveFragment.muteAudio(isMuted);
        }
    }

	private void showTemperatureFragment(boolean isEnable) {
		// The last shown temperature carries into the new panel; 25.0 is used before any panel
		// exists.
		float current_temp = 25.0f;
		if (tempFragment!=null) {
			current_temp = tempFragment.getCurrentTemperature();
		}

		if (isEnable) {
			switchToTemperatureFragment(current_temp);
		} else {
			if (sessionAttributes.isPortrait) {
				switchToCameraEventFragment();
			} else {
                removeFragment(tempFragment);
			}
		}
	}

	private void switchToLiveFragment() {
		// A new player fragment is built on every call. The commit is asynchronous, so the
		// fragment has not created its view when mMovieView is read.
		liveFragment = new LiveFragment();
		liveFragment.setLiveCameraActionButtonListener(this);
		liveFragment.setVideoViewCallback(this);
        liveFragment.setLiveFragmentListener(this);
        liveFragment.setParentInstance(this);
		if (switchUpperFragmentTo(liveFragment)) {
			mMovieView = liveFragment.getFFMpegMovieViewAndroid();
		}
	}

	private void switchToDirectionFragment() {
        // Each control panel is rebuilt with the current device when it is shown.
        panTiltFragment = PanTiltFragment.newInstance(selectedDevice);
        switchLowerFragmentTo(panTiltFragment);
	}

    private void switchToPresetFragment() {
        presetFragment = new PresetFragment();
        presetFragment.setDevice(selectedDevice);
        switchLowerFragmentTo(presetFragment);
    }

    private void switchToRecordingFragment() {
		recordingFragment = new RecordingFragment();
		recordingFragment.setRecording(sessionAttributes.isRec);
		recordingFragment.setDevice(selectedDevice);
		switchLowerFragmentTo(recordingFragment);
	}

    public void switchToDeviceStorageFragment() {
        deviceStorageFragment = new DeviceStorageFragment();
        deviceStorageFragment.setDevice(selectedDevice);
        switchLowerFragmentTo(deviceStorageFragment);
    }

	private void switchToMelodyFragment(int currentMelodyIdx) {
		melodyFragment = new MelodyFragment();
		melodyFragment.setCurrentMelodyIdx(currentMelodyIdx);
		melodyFragment.setDevice(selectedDevice);
		switchLowerFragmentTo(melodyFragment);
	}

	private void switchToCameraEventFragment() {
        // Does nothing in landscape. In portrait, registration ids with that prefix get the sensor
        // event log, unless that string check matches, and the rest get the generic event log with
        // the API key. The singleton's selected device is set so the log shows this camera.
        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) == Configuration.ORIENTATION_LANDSCAPE) {
        } else {
            isF86Camera = selectedDevice.getProfile().getRegistrationId().startsWith("010086");
            if (isF86Camera && ! "hubblefirmware".equalsIgnoreCase("vtech") ) {
                cameraEventLogFragment = new CameraSensorEventLogFragment();
                ((CameraSensorEventLogFragment)cameraEventLogFragment).setmSelectedCamera(selectedDevice);
            } else {
                EventLogFragment mEventLogFragment = new EventLogFragment();
                Bundle b = new Bundle();
                b.putString("apiKey", Global.getApiKey(mActivity.getApplicationContext()));
                mEventLogFragment.setUseSelectedDevice(true);
                mEventLogFragment.setArguments(b);
                cameraEventLogFragment = mEventLogFragment;
            }
            DeviceSingleton.INSTANCE.setSelectedDevice(selectedDevice);
            switchLowerFragmentTo(cameraEventLogFragment);
        }

	}
	/**
	 * Reuses a single EventLogFragment instance and skips the replace when it is already visible.
	 */
	private void switchToEventFragment(){
        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) == Configuration.ORIENTATION_LANDSCAPE) {
        } else {
            if( eventFragment ==null) {
                eventFragment = new EventLogFragment();
            }


            DeviceSingleton.INSTANCE.setSelectedDevice(selectedDevice);
            eventFragment.setUseSelectedDevice(true);
            if( !eventFragment.isVisible())
            {
                Log.d(TAG, " switchToEventFragment()  eventFragment is NOT visible");
                switchLowerFragmentTo(eventFragment);
            }
            else{
                Log.d(TAG, " switchToEventFragment()  eventFragment is Visible, skip Switching ");

            }


        }


    }

	private void switchToTemperatureFragment(float current_temp) {
		tempFragment = new TemperatureFragment();
		tempFragment.setCurrentTemperature(current_temp);
		tempFragment.setDevice(selectedDevice);
		switchLowerFragmentTo(tempFragment);
	}

	private void switchToTalkbackFragment() {
		talkbackFragment = new TalkbackFragment();
		talkbackFragment.setDevice(selectedDevice);
        talkbackFragment.setPortrait(sessionAttributes.isPortrait);
		switchLowerFragmentTo(talkbackFragment);
	}

	/**
	 * The snapshot is written at the decoded video size; a failure shows a 'wait until buffered'
	 * toast.
	 */
	public void onSnap() {
		// Only snap once the video size is known
		if (deviceAttributes.video_width != 0 && deviceAttributes.video_height != 0) {

            if( liveFragment!=null &&  liveFragment.isVisible()) {
                FFMpegMovieViewAndroid mMovieView = (FFMpegMovieViewAndroid) liveFragment.getView().findViewById(R.id.imageVideo);
                try {
                    boolean isToSdcard = true;
                    mMovieView.getSnapShot(deviceAttributes.video_width, deviceAttributes.video_height, isToSdcard);
                } catch (Exception e) {
                    e.printStackTrace();
                    //Display warning message if snapshot failed
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                                public void run() {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.wait_until_video_has_buffered), Toast.LENGTH_SHORT).show();
                            }
                        });
                                }
                            }
                    }
					}

	}

	public void setRecord(boolean enable, boolean isPhoneStorage) {
		if( liveFragment!=null &&  liveFragment.isVisible()) {
			FFMpegMovieViewAndroid mMovieView = (FFMpegMovieViewAndroid) liveFragment.getView().findViewById(R.id.imageVideo);
			if (enable) {
				// A new file path is made from the camera name for each start; stopping passes the
				// same name back.
				recordFileName = FileService.getFormattedVideoFilePath(selectedDevice.getProfile().getName()).getAbsolutePath();
				Log.i(TAG, "Record file name: " + recordFileName);
				mMovieView.startRecord(true, isPhoneStorage, selectedDevice, recordFileName,this);
			} else {
				mMovieView.startRecord(false, isPhoneStorage, selectedDevice, recordFileName,this);
			}
		}
	}

    public void stopRecording() {
        // Asks the player to stop only when the recording panel says a recording is running.
        if (recordingFragment != null && recordingFragment.isRecording()) {
            Log.i(TAG, "Recording is in progress, stop it now");
            setRecord(false, true);
        }
    }

    /**
     * Starts true and is re-armed by setCamera, so the first resume or switch for a camera opens
     * the event log once.
     */
    private boolean gotoEventFragment = true;
    /**
     * The context argument is not used. It stores the camera and re-arms the first-time and
     * event-log switches for the next resume or switch.
     */
    public void setCamera(Context context, Device selectedChannel) {
		mIsFirstTime = true;
		selectedDevice = selectedChannel;
        gotoEventFragment = true;
    }

    public void switchToSelectedCamera() {
        // Does the same as onResume plus the tail of onStart, without a lifecycle change, so a new
        // camera starts streaming in place.
        if (!sessionAttributes.isVideoTimeout && !deviceAttributes.is_upgrading) {
            updateActionFragmentsWithMenustate();

            if (gotoEventFragment){
                Log.i(TAG, "Go to event fragment");
                gotoEventFragment = false;
                switchToEventFragment();
                doOrientationLayout();
            }
        }

        if (P2pManager.hasP2pFeature()) {
            P2pCommunicationManager.getInstance().updateP2pCommHandler(null);
        }
        scanAndViewCamera();
    }

    /**
     * The main entry point for viewing; it does nothing after onPause. It keeps the screen on,
     * shows the live view or an offline notice, and resets the bitrate for the new camera, then
     * decides the path in the background. P2P-relay-capable cameras are treated as remote without
     * probing. Local is used only with Wi-Fi connected, the camera on the same network and remote
     * not forced. An offline camera opens the event log with a toast, or, for that id prefix,
     * leaves the spinner showing. Everything else goes remote.
     */
    public void scanAndViewCamera() {
        if( deviceAttributes.activity_has_stopped) return;

        if (getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (selectedDevice != null) {
            showSpinner();
            final boolean useRemoteOnly = settings.getBoolean(
                    "bool_use_remote_only", false);
            if (useRemoteOnly) {
                Toast.makeText(mActivity, "Forcing remote - set in debug preferences", Toast.LENGTH_SHORT).show();
            }

            checkToShowTimelineAndVideoView();
            Log.i(TAG, "Reset default video bitrate value to begin new view session.");
            HubbleSessionManager.getInstance().setCurrentCameraRegId(selectedDevice.getProfile().getRegistrationId());
            HubbleSessionManager.getInstance().resetVideoBitrate();

            AsyncPackage.doInBackground(new Runnable() {
                @Override
                public void run() {
                    boolean isInLocal;
                    if (P2pManager.hasP2pFeature() && P2pManager.getInstance().isP2pStreamingEnabled()
                            && selectedDevice.getProfile().canUseP2p() && selectedDevice.getProfile().canUseP2pRelay()) {
                        isInLocal = false;
                    } else {
                        isInLocal = isCameraInSameNetwork();
                    }
                    Log.i(TAG, "is camera in same network? " + isInLocal);

                    if (isWifiConnected() && isInLocal && !useRemoteOnly) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                prepareToViewCameraLocally();
                            }
                        });
                    } else {
                        if (!selectedDevice.getProfile().isAvailable() && !useRemoteOnly) {
                            if (!selectedDevice.getProfile().registrationId.startsWith(
                                    "070004")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mActivity, mActivity.getString(R.string.camera_offline), Toast.LENGTH_SHORT).show();
                                        ((MainActivity) mActivity).goToEventLog(selectedDevice);
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    viewRelayStream();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    private boolean isCameraInSameNetwork() {
        // Besides answering, it records the result on the device with setIsAvailableLocally.
        boolean isLocal = CameraAvailabilityManager.getInstance().isCameraInSameNetwork(HubbleApplication.AppContext, selectedDevice);
        selectedDevice.setIsAvailableLocally(isLocal);
        return isLocal;
    }

    private boolean isMobileDataConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Requires a connected mobile network, unlike checkIfDeviceIsMobileCapable.
        if (mobileInfo != null && mobileInfo.isConnected()) {
            return true;
        }
        return false;
    }

    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null && wifiInfo.isConnected()) {
            return true;
        }
        return false;
    }

	private void viewRelayStream() {
		// Stamps the connect start time, then goes through the remote path, which may still choose
		// P2P.
		sessionAttributes.connecting_start_time = System.currentTimeMillis();
		prepareToViewCameraRemotely();
	}

	private void updateGlobalBitrateView(final int bitrate) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView txtGlobalBitrate = (TextView) findViewById(R.id.textGlobalBitrate);
				if (txtGlobalBitrate != null) {
					String bitrate_str = String.format("%d %s", bitrate, "kbps");
					txtGlobalBitrate.setText(bitrate_str);
				}
			}
		});
	}

	/**
	 * The activity argument is not used; the flag is read from the shared settings.
	 */
	public static boolean getLocalOnlySetting(Activity activity) {
		boolean useLocalOnly = settings.getBoolean("USE_LOCAL_ONLY", false);
		return useLocalOnly;
	}

	/**
	 * Flips the local-only flag, saves it and shows a toast with the new state.
	 */
	public static boolean toggleLocalOnlySetting(Activity activity) {
		boolean useLocalOnly = settings.getBoolean("USE_LOCAL_ONLY", false);
		if (!useLocalOnly) {
			useLocalOnly = true;
		} else {
			useLocalOnly = false;
		}
		settings.putBoolean("USE_LOCAL_ONLY", useLocalOnly);
		Toast.makeText(activity, useLocalOnly ? "forcing local stream"
				: "allowing remote stream", Toast.LENGTH_SHORT).show();
		return useLocalOnly;
	}

	/**
	 * An empty string means no override; prepareToViewCameraViaRtsp uses any other value in place
	 * of the camera's local IP.
	 */
	public static void setIPOverrideSetting(Activity activity, String ip) {
		settings.putString("LOCAL_IP_OVERRIDE", ip);
		String message = "Saved overriding local IP: " + ip;
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	public static String getIPOverrideSetting(Activity activity) {
		String setting = settings.getString("LOCAL_IP_OVERRIDE", "");
		return setting;
	}

	/**
	 * Flips the flag that scanAndViewCamera reads to skip the local path.
	 */
	private void toggleRemoteOnlySetting() {
		boolean useRemoteOnly = settings.getBoolean("bool_use_remote_only",
				false);
		if (!useRemoteOnly) {
			useRemoteOnly = true;
		} else {
			useRemoteOnly = false;
		}
		settings.putBoolean("bool_use_remote_only", useRemoteOnly);
		String message = mActivity.getString(useRemoteOnly ? R.string.forcing_remote_stream
				: R.string.allowing_local_stream);
		Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
	}

	private String getSelectedRegistrationId() {
		return this.selectedDevice.getProfile().getRegistrationId();
	}

	private String getApiKey() {
		return getPrefString("string_PortalToken", null);
	}

	private String getPrefString(String prefKey, String optionalDefault) {
		String prefValue = settings.getString(prefKey, optionalDefault);
		return prefValue;
	}

    private void scheduleVideoTimeoutTask() {
        if (!shouldVideoTimeout()) {
                videoPlaybackTasks.scheduleRemoteVideoTimerTask(new VideoTimeoutTask(), VIDEO_TIMEOUT);
		}
	}

    /**
     * Stops the remote timer, which also drops any pending VideoTimeoutTask.
     */
    private void cancelVideoTimeoutTask() {
        videoPlaybackTasks.stopRemoteVideoTimer();
	}

    private void toggleAdaptiveBitrate() {
		String mode;
		if (sessionAttributes.isAdaptiveBitrateEnabled) {
			mode = "on";
		} else {
			mode = "off";
		}

		selectedDevice.sendCommandGetSuccess("set_adaptive_bitrate", mode, null);
		sessionAttributes.isAdaptiveBitrateEnabled = !sessionAttributes.isAdaptiveBitrateEnabled;
	}

	/**
	 * The debug overlay is shown only when debug mode is enabled, but the requested state is
	 * recorded either way.
	 */
	public void toggleDebugUIElements(boolean toggle) {
		if( mVideoViewFragment != null ) {
			RelativeLayout layoutFrameVideo = (RelativeLayout)mVideoViewFragment.findViewById(R.id.layout_frame_video);
			if (layoutFrameVideo != null && sessionAttributes.isDebugEnabled)
			{
				if (toggle) {
					layoutFrameVideo.setVisibility(View.VISIBLE);
					liveFragment.showSideMenusAndStatus();
				} else {
					layoutFrameVideo.setVisibility(View.GONE);
				}
			}
			mIsDebugUIOn = toggle;
		}
	}

	public boolean getToggleDebugUIElements() {
		return mIsDebugUIOn;
	}

    /**
     * With P2P enabled for this camera, it tries P2P until p2pTries reaches P2P_MAX_TRY, then uses
     * relay. Without P2P it uses RTSP, or relay when the camera's RTSP is outdated.
     */
    private void prepareToViewCameraLocally() {
        if (P2pManager.hasP2pFeature() && P2pManager.getInstance().isP2pStreamingEnabled()
                && selectedDevice.getProfile().canUseP2p()) {
            if (sessionAttributes.p2pTries < P2pManager.P2P_MAX_TRY) {
                prepareToViewCameraViaP2p(true);
            } else {
                Log.d(TAG, String.format("P2p tries? %d -> switch to relay",
                        sessionAttributes.p2pTries));
                prepareToViewCameraViaRelay();
            }
        } else {
            Log.d(TAG, "Try rtsp due to: isP2pStreamingEnabled? " + P2pManager.getInstance().isP2pStreamingEnabled()
                         + ", canUseP2p? " + selectedDevice.getProfile().canUseP2p());
            if( selectedDevice.getProfile().isRtspStreamingOutdated()) {
                Log.d(TAG, "Rtsp streaming is outdated, switch to rtmp relay");
                prepareToViewCameraViaRelay();
            }else {
                prepareToViewCameraViaRtsp();
            }
        }
    }

    private void prepareToViewCameraViaRtsp() {
        sessionAttributes.viewRelayRtmp = false;
        sessionAttributes.viewP2p = false;
        // non-p2p local
        deviceAttributes.currentConnectionMode = 0;
        HubbleSessionManager.getInstance().updateCurrentConnectionMode(deviceAttributes.currentConnectionMode);
        HubbleSessionManager.getInstance().resetVideoBitrate();

        deviceAttributes.device_ip = selectedDevice.getProfile().getDeviceLocation().getLocalIp();
        // An unparsable port leaves -1. The RTSP URL does not use this value, but the firmware
        // upgrade request does.
        int devicePort = -1;
        try {
            devicePort = Integer.parseInt(selectedDevice.getProfile()
                    .getDeviceLocation().getLocalPort1());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        deviceAttributes.device_port = devicePort;

        String deviceIPOverride = getIPOverrideSetting(mActivity);
        // The URL uses fixed credentials, port 6667 and a fixed path, with the override IP when
        // one is set.
        if (!deviceIPOverride.equals("")) {
            sessionAttributes.filePath = String.format("rtsp://user:pass@%s:%d/blinkhd", deviceIPOverride, 6667);
        } else {
            sessionAttributes.filePath = String.format("rtsp://user:pass@%s:%d/blinkhd",
                    deviceAttributes.device_ip, 6667);
        }
        openFFmpegFragment();
    }

	/**
	 * Mode 1 with the 'connecting' label. If P2P remote conditions hold and a reserved URL exists,
	 * that URL is reused instead of asking for a new session. Otherwise the relay task starts with
	 * the saved token and reports back through handleMessage. Task start-up exceptions are
	 * swallowed.
	 */
	private void prepareToViewCameraViaRelay() {
        sessionAttributes.viewRelayRtmp = true;
        sessionAttributes.viewP2p = false;
        // non-p2p remote
        deviceAttributes.currentConnectionMode = 1;
        HubbleSessionManager.getInstance().updateCurrentConnectionMode(deviceAttributes.currentConnectionMode);

        mTvConnectionStatus.post(new Runnable() {
                @Override
            public void run() {
                mTvConnectionStatus.setText(getString(R.string.EntryActivity_connecting_to_bm));
                mTvConnectionStatus.setVisibility(View.VISIBLE);
            }
            });

		String saved_token = getApiKey();
		String regId = getSelectedRegistrationId();

        if (P2pManager.hasP2pFeature() && P2pManager.getInstance().isP2pStreamingEnabled() &&
                P2pManager.getInstance().isRemoteP2pStreamingEnabled() && selectedDevice.getProfile().canUseP2p()) {
            HubbleSessionManager.getInstance().adjustToTempVideoBitrate();
            if (sessionAttributes.reservedRtmpUrl != null) {
                viewRelayCameraWithExistingUrl();
            } else {
                try {
                    videoPlaybackTasks.startRelayStreamTask(mActivity, this, LegacyCamProfile.fromDeviceProfile(selectedDevice.getProfile()),
                            regId, saved_token);
                } catch (Exception e) {

                }
            }
        } else {
            Log.d(TAG, "Try rtmp due to: isRemoteP2pEnabled? " + P2pManager.getInstance().isRemoteP2pStreamingEnabled()
                    + ", canUseP2p? " + selectedDevice.getProfile().canUseP2p());
            HubbleSessionManager.getInstance().adjustToTempVideoBitrate();
            try {
                videoPlaybackTasks.startRelayStreamTask(mActivity, this, LegacyCamProfile.fromDeviceProfile(selectedDevice.getProfile()),
                        regId, saved_token);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Uses the reserved URL once and clears it, then builds an authentication object around it
     * with port 80 and passes it to setupRemoteCamera.
     */
    private void viewRelayCameraWithExistingUrl() {
        Log.d(TAG, "viewRelayCameraWithExistingUrl: " + sessionAttributes.reservedRtmpUrl);
        String regId = getSelectedRegistrationId();
        String streamUrl = sessionAttributes.reservedRtmpUrl;
        sessionAttributes.reservedRtmpUrl = null;
        videoPlaybackTasks.setStreamUrl(streamUrl);
        BabyMonitorAuthentication bmAuth = new BabyMonitorRelayAuthentication(null, "80", null, regId, null, streamUrl, 80, null, null);
        setupRemoteCamera(bmAuth);
    }

	private void prepareToViewCameraRemotely() {
		// Stamps the session start, then uses P2P only when P2P and remote P2P are both enabled
		// and the camera can use P2P; otherwise relay.
		sessionAttributes.create_session_start_time = System.currentTimeMillis();

		if (P2pManager.hasP2pFeature() && P2pManager.getInstance().isP2pStreamingEnabled() &&
                P2pManager.getInstance().isRemoteP2pStreamingEnabled() && selectedDevice.getProfile().canUseP2p()) {
            prepareToViewCameraViaP2p(false);
        } else {
            prepareToViewCameraViaRelay();
        }
	}

    private void prepareToViewCameraViaP2p(boolean isInLocal) {
        Log.d(TAG, "prepareToViewCameraViaP2p, using mobile data? " + isMobileDataConnected());
        startP2pStreamTask(isInLocal);
    }

    private void startCombineStreamTask(boolean isInLocal) {
        Log.d(TAG, "Start combine stream task, isInLocal? " + isInLocal);

        sessionAttributes.viewRelayRtmp = false;
        sessionAttributes.viewP2p = true;
        sessionAttributes.p2pTries ++;

        // 2: p2p local, 3: p2p remote
        if (isInLocal) {
            deviceAttributes.currentConnectionMode = 2;
        } else {
            deviceAttributes.currentConnectionMode = 3;
        }
        HubbleSessionManager.getInstance().updateCurrentConnectionMode(deviceAttributes.currentConnectionMode);
        HubbleSessionManager.getInstance().resetVideoBitrate();

        String saved_token = getApiKey();
        String regId = getSelectedRegistrationId();

        // Only need to start relay stream task if relay stream has not started
        if (!P2pManager.getInstance().isRelayP2pStreamingEnabled()) {
            try {
                videoPlaybackTasks.startRelayStreamTask(mActivity, this, LegacyCamProfile.fromDeviceProfile(selectedDevice.getProfile()),
                        regId, saved_token);
            } catch (Exception e) {

            }
        }

        try {
            LegacyCamProfile currCamProfile = LegacyCamProfile.fromDeviceProfile(selectedDevice.getProfile());
            currCamProfile.setInLocal(isInLocal);
            videoPlaybackTasks.startP2pStreamTask(mActivity, this, currCamProfile,
                    regId, saved_token, isMobileDataConnected(),
                    selectedDevice.getProfile().canUseP2pRelay());
        } catch (Exception e) {

        }
    }

    /**
     * Counts the try, sets mode 2 (local) or 3 (remote), and starts the P2P task with this
     * fragment as listener. Results arrive in onP2pSessionOpenSucceeded or onP2pSessionOpenFailed.
     * Start-up exceptions are swallowed.
     */
    private void startP2pStreamTask(boolean isInLocal) {
        Log.d(TAG, "startP2pStreamTask, isInLocal? " + isInLocal);

        sessionAttributes.viewRelayRtmp = false;
        sessionAttributes.viewP2p = true;
        sessionAttributes.p2pTries ++;

        // 2: p2p local, 3: p2p remote
        if (isInLocal) {
            deviceAttributes.currentConnectionMode = 2;
        } else {
            deviceAttributes.currentConnectionMode = 3;
        }
        HubbleSessionManager.getInstance().updateCurrentConnectionMode(deviceAttributes.currentConnectionMode);
        HubbleSessionManager.getInstance().resetVideoBitrate();

        String saved_token = getApiKey();
        String regId = getSelectedRegistrationId();

        try {
            LegacyCamProfile currCamProfile = LegacyCamProfile.fromDeviceProfile(selectedDevice.getProfile());
            currCamProfile.setInLocal(isInLocal);
            videoPlaybackTasks.startP2pStreamTask(mActivity, this, currCamProfile,
                    regId, saved_token, isMobileDataConnected(),
                    selectedDevice.getProfile().canUseP2pRelay());
        } catch (Exception e) {

        }
    }

    private void stopCountDownTimer() {
        if( videoPlaybackTasks!=null )
            videoPlaybackTasks.stopCountDownTimer();
	}

    private void switchToCameraListFragment() {
		// The cast assumes the host is MainActivity.
		MainActivity sa = (MainActivity) mActivity;
		sa.switchToDeviceList();
	}

    /**
     * An unavailable camera hides the video area and shows a toast; an available one gets a new
     * live fragment. In both cases the last saved snapshot is shown as a placeholder.
     */
    private void checkToShowTimelineAndVideoView() {
        RelativeLayout videoContainer = (RelativeLayout) findViewById(R.id.fragmentVideoView_liveFragmentHolder);
        if (!selectedDevice.getProfile().isAvailable()) {
            videoContainer.setVisibility(View.GONE);
            Toast.makeText(mActivity.getApplicationContext(), getString(R.string.camera_disconnected), Toast.LENGTH_LONG).show();
        } else {
            videoContainer.setVisibility(View.VISIBLE);
            switchToLiveFragment();
        }
        loadLatestCameraSnap();
    }

    private void loadLatestCameraSnap() {

        String registrationId = selectedDevice.getProfile().getRegistrationId();
        if (Util.isLatestSnapshotAvailable(registrationId)) {
            if (getActivity() != null) {
                Log.i(TAG, "Loading latest snapshot for camera: " + registrationId + ", path: " + Util.getLatestSnapshotPath(registrationId));
                mLatestSnap.setVisibility(View.VISIBLE);
                // skipMemoryCache makes Picasso read the file again, because a newer snapshot is
                // saved under the same path.
                Picasso.with(getActivity()).load(new File(Util.getLatestSnapshotPath(registrationId))).skipMemoryCache().noFade().into(mLatestSnap);
            } else {
                mLatestSnap.setVisibility(View.INVISIBLE);
            }
        } else {
            mLatestSnap.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * Replaces the player slot under the tag "FFMpegPlayer". It returns true once the commit is
	 * queued, false when there is no activity or fragment, or when the transaction throws
	 * IllegalArgumentException.
	 */
	private boolean switchUpperFragmentTo(Fragment fragment) {
        boolean isSwitchable = false;

		if( getActivity()!=null) {
            if (fragment != null) {
                try {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.liveViewFragmentHolder, fragment, "FFMpegPlayer");
                    fragmentTransaction.commitAllowingStateLoss();
                    isSwitchable = true;
                } catch (IllegalArgumentException e) {
                }
            }
        }
        else
        {
            Log.i(TAG, "Activity has stopped, dont proceed switchUpperFragment");
        }
		return isSwitchable;
	}

	/**
	 * Uses commit(), which does not allow state loss. It returns true only when bImmediately is
	 * set and executePendingTransactions actually ran something.
	 */
	private boolean switchUpperFragmentTo(Fragment fragment, boolean bImmediately) {
        if (fragment == null || mVideoViewFragment == null) return false;

        boolean isSwitchable = false;
		try {
		    FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.liveViewFragmentHolder, fragment, "FFMpegPlayer");
			fragmentTransaction.commit();
			if(bImmediately) {
				isSwitchable =  fragmentManager.executePendingTransactions();
			}
		} catch (IllegalArgumentException e) {
		}
		return isSwitchable;
	}

	private void updateOptionsMenu() {
        mActivity.invalidateOptionsMenu();
	}

	private void setupRemoteCamera(final BabyMonitorAuthentication bm_auth) {
		// Keeps the relay's IP, port and authentication. The stream URL is read from the tasks, so
		// callers must call setStreamUrl first. P2P clients are cleared so openFFmpegFragment uses
		// the URL, and opening is posted to run after the current message.
		if (bm_auth != null) {
			deviceAttributes.device_ip = bm_auth.getIP();
			deviceAttributes.device_port = bm_auth.getPort();
            sessionAttributes.babyMonitorAuthentication = bm_auth;
		}
        sessionAttributes.filePath = videoPlaybackTasks.getStreamUrl();
        if (P2pManager.hasP2pFeature()) {
            sessionAttributes.p2pClients = null;
        }
		new Handler().post(new Runnable() {
			@Override
			public void run() {
                openFFmpegFragment();
			}
		});
	}

    /**
     * With P2P clients, the player gets the clients plus the file path, which is empty for P2P. A
     * null path or an active video timeout only logs. Otherwise the player gets the URL with no
     * P2P info. The device passed in comes from the singleton, not from selectedDevice.
     */
    @Deprecated
    private void openFFmpegFragment() {
        if (sessionAttributes.p2pClients != null) {
            if (liveFragment != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                liveFragment.setP2PInfo(sessionAttributes.p2pClients);
                                Device currentDevice = DeviceSingleton.INSTANCE.getSelectedDevice();
                                liveFragment.setDevice(currentDevice);
                                liveFragment.setStreamUrl(sessionAttributes.filePath);
                            }
                        });
                    }
                }).start();
            }
        } else if (sessionAttributes.filePath == null) {
            Log.d(TAG, "File path is null");
        } else if (!sessionAttributes.isVideoTimeout) {
            if( liveFragment!=null ) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                liveFragment.setP2PInfo(null);
                                Device currentDevice = DeviceSingleton.INSTANCE.getSelectedDevice();
                                liveFragment.setDevice(currentDevice);
                                liveFragment.setStreamUrl(sessionAttributes.filePath);
                            }
                        });
                    }
                }).start();
            } else {
                Log.d(TAG, "LiveFragment is null");
            }
        } else {
            Log.d(TAG, "openFFmpegFragment failed");
        }
    }

	// Send KeepAlive command manually to BMS to keep relay server connection:
	private void sendKeepAliveRelaySession() {
		// Runs on a background thread and requests a session key for the camera with the saved
		// token and client type "browser"; the result is ignored and errors are only printed.
		Log.d(TAG, "inside sendKeepAliveRelaySession method");

		if (selectedDevice != null) {
			AsyncPackage.doInBackground(new Runnable() {

				@Override
				public void run() {
					try {
						String saved_token = getSavedToken();
						String clientType = "browser";
						base.hubble.meapi.Device.getSessionKey2(saved_token,
								selectedDevice.getProfile()
										.getRegistrationId(),
								clientType);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void hideDialogFwPatchFound() {
		// Dismiss exceptions are swallowed, because the window may already be gone during onPause.
		if (fwUpgradeAlert != null && fwUpgradeAlert.isShowing()) {
            try {
                fwUpgradeAlert.dismiss();
            } catch (Exception e) {

            }
		}
	}

	/**
	 * Yes starts the upgrade once: it sets is_upgrading, stops streaming and timers, and sends the
	 * upgrade request. The request carries the IP and version from the last found message and the
	 * stored device port, and its results come back through handleMessage. The prompt does not
	 * close on outside taps.
	 */
	private void showDialogFwPatchFound() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        String msg = getString(R.string.camera_firmware_upgrade_available);
		builder.setMessage(msg)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.app_brand)
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									int id) {
								dialog.dismiss();

								if (!deviceAttributes.is_upgrading && selectedDevice != null) {
									deviceAttributes.is_upgrading = true;
                                    
									// Stop video streaming
									stopLiveFragmentStreaming();
                                    hideSpinner();

									// Stop all timers
									videoPlaybackTasks.stopAllTimers();
									stopCountDownTimer();

									String _portal_usrName = settings.getString("string_PortalUsr", null);
									String _portal_usrPwd = settings.getString("string_PortalPass", null);

									CheckVersionFW checkVersionTask = new CheckVersionFW(mActivity, new Handler(VideoViewFragment.this), true, device.device_version, selectedDevice.getProfile().getRegistrationId(), _portal_usrName, _portal_usrPwd);
	                                
									checkVersionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { device.device_ip,
											String.valueOf( deviceAttributes.device_port),
											"/?action=command&command=",
	                                        "request_fw_upgrade"});
								}
							}
						}).setNegativeButton(getResources().getString(R.string.No),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						});

		fwUpgradeAlert = builder.create();
		fwUpgradeAlert.setCanceledOnTouchOutside(false);
        try {
            fwUpgradeAlert.show();
        } catch (Exception e) {

        }
	}

	/**
	 * Checks for new firmware through CheckFirmwareUpdateTask. Each result is completed with
	 * locality, IP, API key and registration id, then passed to handleCheckFwUpdateResult.
	 */
	private void doCheckFwUpgradeTask() {
        String fwVersion = selectedDevice.getProfile().getFirmwareVersion();
        String regId = selectedDevice.getProfile().getRegistrationId();
        String modelId = selectedDevice.getProfile().getModelId();
        String saved_token = settings.getString("string_PortalToken", null);

        new CheckFirmwareUpdateTask(saved_token, regId,
                fwVersion, modelId, selectedDevice,
                new IAsyncTaskCommonHandler() {
                    @Override
                    public void onPreExecute() {

                    }

                    @Override
                    public void onPostExecute(Object object) {
                        if (object instanceof CheckFirmwareUpdateResult) {
                            CheckFirmwareUpdateResult result = (CheckFirmwareUpdateResult) object;
                            result.setLocalCamera(CameraAvailabilityManager.getInstance().isCameraInSameNetwork(getActivity()
                                            .getApplicationContext(), selectedDevice));
                            result.setInetAddress(selectedDevice.getProfile().getDeviceLocation().getLocalIp());
                            result.setApiKey(getApiKey());
                            result.setRegID(selectedDevice.getProfile().getRegistrationId());

                            handleCheckFwUpdateResult(result);
                        }
                    }

                    @Override
                    public void onCancelled() {
                    }
                }, settings.getBoolean("debug_use_dev_ota", false)).execute();
    }
            /**
             * Shows the prompt only when the camera is on the same network and a newer firmware
             * exists.
             */
            private void handleCheckFwUpdateResult(CheckFirmwareUpdateResult result) {

                boolean isInSameNetwork = CameraAvailabilityManager.getInstance().isCameraInSameNetwork(getActivity()
                        .getApplicationContext(), selectedDevice);
                if (isInSameNetwork && result.isHaveNewFirmwareVersion()) {
                    showConfirmFWDialog(result);
                }
    }

    /**
     * OK marks the result as request-upgrade-only and opens the upgrade dialog; Cancel and back
     * only dismiss.
     */
    private void showConfirmFWDialog(final CheckFirmwareUpdateResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Spanned spannedMsg = Html.fromHtml("<big>"
                + getString(R.string.camera_firmware_upgrade_available)
                + "</big>");
        builder.setMessage(spannedMsg)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(getActivity().getString(R.string.updating))
                .setPositiveButton(getActivity().getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                result.setRequestUpgradeOnly(true);
                                showUpdateDialog(result);
                            }
                        })
                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        }).create().show();
    }

    private void showFWDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Spanned spannedMsg = Html.fromHtml("<big>"
                + message
                + "</big>");
        builder.setMessage(spannedMsg)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(getActivity().getString(R.string.updating))
                .setPositiveButton(getActivity().getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * On success it stores the new firmware version and reopens the camera through MainActivity,
     * if still active. The dialog cannot be cancelled, and failures showing it are logged.
     */
    private void showUpdateDialog(final CheckFirmwareUpdateResult result) {
        final String newFirmwareVersion = result.getNewFirmwareVersion();
        final UpgradeDialog upgradeDialog = new UpgradeDialog(selectedDevice, result, new IUpgradeCallback() {
            @Override
            public void onUpgradeSucceed() {
                selectedDevice.getProfile().setFirmwareVersion(newFirmwareVersion);

                if (!sessionAttributes.userWantToCancel && !deviceAttributes.activity_has_stopped)
                {
            		if( getActivity()!=null )  {
						((MainActivity)getActivity()).switchToCameraFragment(selectedDevice);
            		}
            		else
            		    Log.i(TAG, "onUpgradeSucceed but fragment has stopped, do nothing");
            	}
            }

            @Override
            public void onUpgradeFail() {
            }

        });
        upgradeDialog.setCancelable(false);
        try {
            upgradeDialog.show(getActivity().getSupportFragmentManager(), "upgrade");
        } catch (Exception e) {
            if (e != null) {
                Log.e(TAG, "Show upgrade dialog failed, error: " + e.getMessage());
            }
        }
    }

	/**
	 * Asks the camera itself whether an upgrade exists, using its local IP and first port. A found
	 * upgrade arrives as a message and leads to showDeviceFirmwareUpgradeDialog.
	 */
	private void doCheckFwUpgradeTaskOld() {
		String _portal_usrName = settings.getString("string_PortalUsr", null);
		String _portal_usrPwd = settings.getString("string_PortalPass", null);

        CheckVersionFW checkVersionTask = new CheckVersionFW(mActivity,
				new Handler(this), false, null,
                selectedDevice.getProfile().getRegistrationId(), _portal_usrName, _portal_usrPwd);

		checkVersionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] {
						selectedDevice.getProfile().getDeviceLocation()
								.getLocalIp(),
						selectedDevice.getProfile().getDeviceLocation()
								.getLocalPort1(), "/?action=command&command=",
						"check_fw_upgrade" });
	}

    /**
     * Runs in the background: it disconnects talkback and blocks until the stream stops. While
     * active, from the second consecutive restart on, it lowers the default bitrate. For example,
     * the first stop finds a count of 0 and only raises it to 1; the second lowers the bitrate and
     * raises it to 2. Only the stopped-unexpectedly reason rebuilds the player and reconnects
     * remotely; other reasons are only counted.
     */
    private void remoteVideoHasStopped(final int reason) {
		AsyncPackage.doInBackground(new Runnable() {
			@Override
			public void run() {
                disconnectTalkbackIfAvailable();
				stopLiveFragmentStreamingBlocked();

				if (!sessionAttributes.userWantToCancel && !deviceAttributes.activity_has_stopped) {
					if (sessionAttributes.remote_reconnect_times > 0) {
                        HubbleSessionManager.getInstance().decreaseDefaultVideoBitrate();
					}
					sessionAttributes.remote_reconnect_times++;

					switch (reason) {
					case -905969661: // video stream has stopped unexpectedly
						Log.i(TAG, ">>>>> getActivity null? " + (getActivity()==null));

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								switchToLiveFragment();
                                prepareToViewCameraRemotely();
							}
						});


						break;
					default:
						break;
					}
				}
			}
		});
	}

    /**
     * Runs in the background to stop talkback and the stream, then continues on the UI thread. If
     * the phone is on the remembered SSID, it retries locally. The counter goes 0→1→2→3→4 over
     * four local retries; at 4, which exceeds 3, it resets and switches to relay. On another
     * network it starts the Wi-Fi scan loop instead.
     */
    private void resolveLocalStream() {
        Log.d(TAG, "Resolve local stream");
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                disconnectTalkbackIfAvailable();
                stopLiveFragmentStreamingBlocked();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null || sessionAttributes.userWantToCancel
                                || deviceAttributes.activity_has_stopped) {
                            return;
                        }
                        WifiManager wm = ((WifiManager) getSystemService(Context.WIFI_SERVICE));

                        String ssid_no_quote = settings.getString(sessionAttributes.string_currentSSID, null);
                        if (wm.getConnectionInfo() != null
                                && wm.getConnectionInfo().getSSID().equalsIgnoreCase(ssid_no_quote)) {

                            if (sessionAttributes.unexpectedLocalRetries > LOCAL_MAX_SCAN_RETRIES) {
                                sessionAttributes.unexpectedLocalRetries = 0;
                                prepareToViewCameraViaRelay();
                            } else {
                                sessionAttributes.unexpectedLocalRetries ++;
                                prepareToViewCameraLocally();
                            }
                        } else {
                            MiniWifiScanUpdater iw = new MiniWifiScanUpdater();
                            if (getActivity() != null) {
                                videoPlaybackTasks.startWifiTask(getActivity(), iw);
                            }
                        }
                    }
                });
            }
        });
    }

	/**
	 * Non-blocking stop, for use on the UI thread.
	 */
	public void stopLiveFragmentStreaming(){
		if(liveFragment !=null)
			liveFragment.stopStreaming();
	}

	/**
	 * Blocking stop; callers run it on background threads.
	 */
	public void stopLiveFragmentStreamingBlocked(){
		if(liveFragment !=null)
			liveFragment.stopStreamingBlocked();
	}

	/**
	 * Does nothing until the video ratio is known. Changes under 0.03 are skipped unless the
	 * target is exactly 1.0. Landscape uses default_width and default_height. Portrait fits the
	 * holder height: ratio 1.7778, short side 1080, holder 607 gives 1080/1.7778 = 607.5, which is
	 * not below 607, so the video is 607 × ceil(1079.1) = 1080. At 3× that becomes 3240 × 1821.
	 */
	private void resizeFFmpegView(float newScaleFactor) {
        if (sessionAttributes.ratio == 0.0f) return;
        if (Math.abs(newScaleFactor - sessionAttributes.lastScaleFactor) >= 0.03 || newScaleFactor == 1.0f) {
			sessionAttributes.lastScaleFactor = newScaleFactor;

            FFMpegMovieViewAndroid mMovieView = (FFMpegMovieViewAndroid)findViewById(R.id.imageVideo);
            RelativeLayout liveView = (RelativeLayout)findViewById(R.id.fragmentVideoView_liveFragmentHolder);
            if (mMovieView != null) {
                int new_width;
                int new_height;

                if ((getResources().getConfiguration().orientation
                        & Configuration.ORIENTATION_LANDSCAPE)
                        == Configuration.ORIENTATION_LANDSCAPE)
                {
                    new_width = sessionAttributes.default_width;
                    new_height = sessionAttributes.default_height;
                }
                else
                {
                    ViewGroup.LayoutParams live_params = liveView.getLayoutParams();
                    if (sessionAttributes.default_screen_height /
                            sessionAttributes.ratio < live_params.height) {
                        new_width = sessionAttributes.default_screen_height;
                        new_height = (int) Math.ceil(new_width / sessionAttributes.ratio);
                    } else {
                        new_height = live_params.height;
                        new_width = (int) Math.ceil(new_height * sessionAttributes.ratio);
                    }
                }

				new_width = (int) Math.ceil(new_width * newScaleFactor);
				new_height = (int) Math.ceil(new_height * newScaleFactor);

                ViewGroup.LayoutParams movie_params = mMovieView.getLayoutParams();
				movie_params.width = new_width;
				movie_params.height = new_height;

				mMovieView.setLayoutParams(movie_params);
			}
		}
	}

	/**
	 * Stores the short side as height and the long side as width. It then fits the video aspect in
	 * landscape. On 2280×1080 with ratio 1.7778, 1080 × 1.7778 = 1920 fits within 2280, giving
	 * 1920×1080. A ratio of 2.5 on 1920×1080 gives 2700, which is too wide, so the result is
	 * 1920×768.
	 */
	private void recalcDefaultScreenSize() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		if( getWindowManager()!=null )
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
			sessionAttributes.default_screen_height = displaymetrics.heightPixels;
			sessionAttributes.default_screen_width = displaymetrics.widthPixels;
		} else {
			sessionAttributes.default_screen_height = displaymetrics.widthPixels;
			sessionAttributes.default_screen_width = displaymetrics.heightPixels;
		}


		if (sessionAttributes.ratio != 0.0f) {
			if (sessionAttributes.default_screen_height * sessionAttributes.ratio > sessionAttributes.default_screen_width) {
				// Won't fit width
				sessionAttributes.default_width = sessionAttributes.default_screen_width;
				sessionAttributes.default_height = (int) (sessionAttributes.default_width / sessionAttributes.ratio);
			} else {
				// Won't fit height
				sessionAttributes.default_height = sessionAttributes.default_screen_height;
				sessionAttributes.default_width = (int) (sessionAttributes.default_height * sessionAttributes.ratio);
			}
		}	
	}

    /**
     * Also leaves full screen, so the status bar returns when streaming stops.
     */
    private void clearKeepScreenOnFlags() {
        if (getWindow() != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

	/**
	 * In landscape, the control holder is laid out first, with wrap-content height for the melody
	 * panel and the standard layout for others. Then the panel replaces the current one. A failing
	 * transaction shows an error toast and returns to the camera list.
	 */
	private void switchLowerFragmentTo(Fragment f) {
		if( getActivity()!=null) {
			if (f!=null) {
                if (!sessionAttributes.isPortrait) {
                    if (f instanceof MelodyFragment) {
                        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                                Math.round(getResources().getDimension(R.dimen.bottom_video_view_width_landscape)),
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT);
                        param.setMargins(0, 0, 0, Math.round(getResources().getDimension(R.dimen.bottom_video_view_margin_bottom_landscape)));
                        mBottomViewHolder.setLayoutParams(param);
                    } else {
                        setupLandscapeControlLayout();
                    }
                }

                FragmentTransaction fragTrans = getChildFragmentManager().beginTransaction();
                try {
                    fragTrans.replace(R.id.fragmentVideoView_bottomViewFragmentHolder, f);
                    fragTrans.commitAllowingStateLoss();
                } catch (Exception e) {
                    Toast.makeText(mActivity,
                            mActivity.getString(R.string.an_error), Toast.LENGTH_SHORT)
                            .show();
                    switchToCameraListFragment();
                }
            }
        }
        else
        {
            Log.i(TAG, "Activity has stopped, dont proceed switchLowerFragment");
        }
	}

	public void checkAndFlushAllBuffers() {
        if (liveFragment != null) {
            liveFragment.checkAndFlushAllBuffers();
        }
    }

	
	/**
	 * Runs STUN NAT detection off the UI thread, only when P2pUtils says an update is due, and
	 * uploads the result.
	 */
	private void checkAndUpdateNatType() {
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                if (P2pUtils.shouldUpdateNatType(mActivity)) {
                    Log.d(TAG, "Detect NAT type and update to server");
                    StunClient natClient = new StunClient();
                    natClient.detect_nat_type();
                    waitForUploadingNatType(natClient);
                } else {
                    Log.d(TAG, "Don't need to detect NAT type");
                }
            }
        });
    }

    private void waitForUploadingNatType(StunClient natClient) {
        if (natClient != null) {
            // Spaces become underscores, then the 9-character "NAT_TYPE_" prefix is cut: "NAT TYPE
            // Foo Bar" becomes "NAT_TYPE_Foo_Bar", then "Foo_Bar". The operator name and device
            // name are URL-encoded for the upload.
            String nat_type = natClient.get_nat_type();
            if (nat_type != null) {
                nat_type = nat_type.replace(" ", "_");
                if (nat_type != null && nat_type.startsWith("NAT_TYPE_"))
                    nat_type = nat_type.substring("NAT_TYPE".length() + 1); // Remove NAT_TYPE_ prefix
            }
            String networkOperator = null;
            String networkOperatorName = null;
            TelephonyManager teleMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if (teleMan != null) {
                networkOperator = teleMan.getNetworkOperator();
                networkOperatorName = teleMan.getNetworkOperatorName().replace(" ", "_");
            } else {
                Log.d(TAG, "TelephonyManager is null");
            }
            if (networkOperatorName != null) {
                networkOperatorName = Uri.encode(networkOperatorName);
            }
            String user_name = getPrefString("string_PortalUsrId", null);
            String device_name = P2pUtils.getDeviceName();
            if (device_name != null) {
                device_name = Uri.encode(device_name);
            }
            String app_version = P2pUtils.getAppVersion(mActivity);
            P2pUtils.uploadNatType(networkOperator, networkOperatorName, nat_type,
                    user_name, device_name, app_version);
        }
    }

	private String getSafeString(int resId) {
        // Returns an empty string after detach instead of throwing.
        return getActivity() != null ? getActivity().getString(resId) : "";
	}

    private View videoContainer = null;

	private ImageView mLatestSnap = null;
    /**
     * Set in switchToCameraEventFragment from the registration prefix. It picks the sensor event
     * log and is checked before dismissing its dialog in landscape.
     */
    boolean isF86Camera = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case CameraSensorEventLogFragment.REQUEST_SENSOR_TYPE: {
				// A chosen sensor type is passed to MainActivity to show sensor events over the
				// video.
				if (resultCode == CameraSensorEventLogFragment.RESULT_SENSOR_TYPE) {
					String sensorType = data.getStringExtra("sensor_type");
					((MainActivity) getActivity()).displayOverlaySensorEvents(sensorType);
				}
				break;
			}
		}
	}


    private void switchToDevice(Device device) {
        // Saves the camera's MAC as the last viewed and selects it globally; MainActivity then
        // rebuilds the view for it.
        settings.putString("com.jalbebex_last_camera", device.getProfile().getMacAddress());
        DeviceSingleton.INSTANCE.setSelectedDevice(device);
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.switchToSelectedCamera(device);
        } else {
            Log.d(TAG, "Switching device is not called in MainActivity");
        }
    }

    public void showDropdownButton() {
        if (btnShowCamList != null) {
            // Landscape shows the dropdown button and portrait hides it. The camera square is
            // closed in both cases.
            if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Clear animation
                btnShowCamList.clearAnimation();
                btnShowCamList.setVisibility(View.VISIBLE);
            } else if (btnShowCamList.getVisibility() == View.VISIBLE) {
                btnShowCamList.setVisibility(View.INVISIBLE);
            }
        }
        //Hide square list too
        if (cameraListSquare != null && cameraListSquare.getVisibility() != View.INVISIBLE) {
            cameraListSquare.clearAnimation();
            cameraListSquare.setVisibility(View.INVISIBLE);
        }
    }

    public void hideDropdownButton() {
        // Hides both the dropdown button and the camera square.
        if (btnShowCamList != null && btnShowCamList.getVisibility() != View.INVISIBLE) {
            btnShowCamList.setVisibility(View.INVISIBLE);
        }
        //Hide square list too
        if (cameraListSquare != null && cameraListSquare.getVisibility() != View.INVISIBLE) {
            cameraListSquare.setVisibility(View.INVISIBLE);
        }
    }
}

/*
 * Wraps the Localytics analytics SDK in a single shared instance. init(Context) must run before
 * getInstance, which otherwise logs an error and returns null. Besides user identity, plan
 * attributes, screen tags and plain events, it sends stream outcome events. Their "Connection
 * Type" attribute is built from the caller's flags and from haveInternetViaOtherMedia, which tests
 * only whether mobile data is connected or connecting. The getCameraInfo overloads build attribute
 * maps with a camera's model, firmware and remote flag for callers to attach to their own events.
 */
package com.jalbebex.registration;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import base.hubble.Models;
import base.hubble.SubscriptionWrapper;
import base.hubble.subscriptions.UserSubscription;

import com.jalbebex.devicecommunication.Device;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsController {

    /**
     * Set once by init and never reset; the check-then-create has no synchronisation.
     */
    private static AnalyticsController instance;

    private static final String TAG = "AnalyticsController";
    private static final String PROFILE_ATTRIBUTE_PLAN_NAME = "Plan Name";

    /**
     * Context given to init; used for lifecycle callbacks and for the mobile-data check in the
     * open-session events.
     */
    private Context mContext;


    /**
     * Only the first call creates the instance; later calls, even with another context, only log.
     */
    public static void init(Context context) {
        Log.d(TAG,"Init AnalyticsController");

        if (instance == null) {
            instance = new AnalyticsController(context);
        }
    }

    public static AnalyticsController getInstance() {
        if (instance == null) {
            Log.e(TAG, "instance is null! Ensure init(Context) has been set up in your Application.java");
        }
        return instance;
    }

    private AnalyticsController(Context context) {
        mContext = context;
        Log.d(TAG, "created new Localytics Session");
        // Runs once, because the constructor is only reached from init's first call.
        Localytics.integrate(context);
    }

    public LocalyticsActivityLifecycleCallbacks getLocalyticsLifecycleCallback() {
        Log.d(TAG, "get analytic lifecycle callback");
        // Returns a new callbacks object on every call, built on the stored context.
        return new LocalyticsActivityLifecycleCallbacks(mContext);
    }

    public void openMainSession(String projectNumber){
        Log.d(TAG, "Register analytics for push with project #" + projectNumber);
        Localytics.registerPush(projectNumber);
    }
    public void setUser(String userEmail){
        // The same string is used as both customer id and customer email.
        Localytics.setCustomerId(userEmail);
        Localytics.setCustomerEmail(userEmail);
    }

    /**
     * res.getData() must be non-null. A null plans list sets nothing, so any earlier plan
     * attribute stays in place.
     */
    public void setUserPlan(Models.ApiResponse<SubscriptionWrapper> res) {
        List<UserSubscription> subscriptions = res.getData().getPlans();
        if (subscriptions != null)
        {
            UserSubscription activeSubscription = findActiveSubscription(subscriptions);

            String plan;
            if (activeSubscription != null)
            {
                // The plan id of the first active subscription found; "None" is used below when
                // there is none.
                plan = activeSubscription.getPlanId();
            }
            else
            {
                plan = "None"; // Attribute placeholder if there is no active subscription
            }

            Localytics.setProfileAttribute(PROFILE_ATTRIBUTE_PLAN_NAME, plan);
            // Custom dimension 0 carries the same plan value as the profile attribute.
            Localytics.setCustomDimension(0, plan);
        }
    }

    public void trackScreen(String tag){
        Log.d(TAG, "tag screen " + tag);
        Localytics.tagScreen(tag);
    }

    public void trackEvent(String key, String subKey, String value){
        // One-entry attribute map: for key "Share", subKey "Target" and value "Mail", it tags
        // event "Share" with {Target=Mail}.
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put(subKey, value);

        Log.d(TAG,"Track " + key);
        Localytics.tagEvent(key,attributes);
    }

    public void trackEvent(String tag){
        Log.d(TAG,"Track " + tag);
        Localytics.tagEvent(tag);

    }

    public void trackEvent (String tag,  Map<String, String> attributes){
        Log.d(TAG,"Track " + tag);
        Localytics.tagEvent(tag,attributes);

    }

    /**
     * Uses the passed activity rather than the stored context for the network check. "Relay/Wifi"
     * is reported whenever mobile data is not connected or connecting, even with no network at
     * all.
     */
    public void sendCreateSessionFailedEvent(Activity mActivity) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("Event", "Create Session Failed");

        if (haveInternetViaOtherMedia(mActivity)) {
            values.put("Connection Type", "Relay/Mobile Data");
        } else {
            values.put("Connection Type", "Relay/Wifi");
        }
        Localytics.tagEvent("Accessing Stream", values);
    }

    public void sendCreateSessionSuccessEvent(Activity mActivity) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("Event", "Create Session Success");

        if (haveInternetViaOtherMedia(mActivity)) {
            values.put("Connection Type", "Relay/Mobile Data");
        } else {
            values.put("Connection Type", "Relay/Wifi");
        }
        Localytics.tagEvent("Accessing Stream", values);
    }


    /**
     * Sends nothing unless viewRelayRtmp is true.
     */
    public void sendOpenWowzaStreamFailedEvent(Activity mActivity, boolean viewRelayRtmp) {
        if (viewRelayRtmp) {
            Map<String, String> values = new HashMap<String, String>();
            values.put("Event", "Open Session Failed");

            if (haveInternetViaOtherMedia(mActivity)) {
                values.put("Connection Type", "Relay/Mobile Data");
            } else {
                values.put("Connection Type", "Relay/Wifi");
            }
            Localytics.tagEvent("Accessing Stream", values);
        }
    }

    public void sendOpenWowzaStreamSuccessEvent(Activity mActivity) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("Event", "Open Session Success");

        if (haveInternetViaOtherMedia(mActivity)) {
            values.put("Connection Type", "Relay/Mobile Data");
        } else {
            values.put("Connection Type", "Relay/Wifi");
        }

        Localytics.tagEvent("Accessing Stream", values);
    }


    /**
     * selectedProduct and its profile must be non-null, since they are read for the log and the
     * attributes. Example: P2P streaming, not through LAN, mobile data connected gives
     * "P2P/Remote/Mobile Data/Success". Non-P2P through LAN gives "RTSP/Success" whatever the
     * network.
     */
    public void sendOpenSessionSuccessEvent(boolean isP2pStreaming, boolean requestVideoThroughLan, Device selectedProduct) {
        boolean mUsingMobileData = haveInternetViaOtherMedia(mContext);

        Log.d(TAG,"Send open p2p session success event, "
                + "isP2pStreaming? " + isP2pStreaming
                + ", isInLocal? " + requestVideoThroughLan
                + ", using mobile data? " + mUsingMobileData
                + ", model: " + selectedProduct.getProfile().getModelId()
                + ", fw_version? " +  selectedProduct.getProfile().getFirmwareVersion());

        Map<String, String> values = new HashMap<String, String>();
        values.put("Camera Model", selectedProduct.getProfile().getModelId());
        values.put("Firmware Version",selectedProduct.getProfile().getFirmwareVersion());

        if (isP2pStreaming) {
            if (requestVideoThroughLan) {
                values.put("Connection Type", "P2P/Local/Success");
            } else {
                if (mUsingMobileData) {
                    values.put("Connection Type", "P2P/Remote/Mobile Data/Success");
                } else {
                    values.put("Connection Type", "P2P/Remote/Wifi/Success");
                }
            }
        } else {
            if (requestVideoThroughLan) {
                values.put("Connection Type", "RTSP/Success");
            } else if (mUsingMobileData) {
                values.put("Connection Type", "RTMP/Mobile Data/Success");
            } else {
                values.put("Connection Type", "RTMP/Wifi/Success");
            }
        }
        Localytics.tagEvent("P2P Streaming 2", values);
    }

    /**
     * Same decision tree as the success event, with "/Failed" endings and the same event name.
     */
    public void sendOpenSessionFailedEvent(boolean isP2pStreaming, boolean requestVideoThroughLan, Device selectedProduct) {
        boolean mUsingMobileData = haveInternetViaOtherMedia(mContext);

        Log.d(TAG,"Send open session failed event, " + "isP2pStreaming? "
                + isP2pStreaming
                + ", isInLocal? " + requestVideoThroughLan
                + ", using mobile data? " + mUsingMobileData
                + ", model: " + selectedProduct.getProfile().getModelId()
                + ", fw_version? " + selectedProduct.getProfile().getFirmwareVersion());


        Map<String, String> values = new HashMap<String, String>();
        values.put("Camera Model", selectedProduct.getProfile().getModelId());
        values.put("Firmware Version", selectedProduct.getProfile().getFirmwareVersion());

        if (isP2pStreaming) {
            if (requestVideoThroughLan) {
                values.put("Connection Type", "P2P/Local/Failed");
            } else {
                if (mUsingMobileData) {
                    values.put("Connection Type", "P2P/Remote/Mobile Data/Failed");
                } else {
                    values.put("Connection Type", "P2P/Remote/Wifi/Failed");
                }
            }
        } else {
            if (requestVideoThroughLan) {
                values.put("Connection Type", "RTSP/Failed");
            } else if (mUsingMobileData) {
                values.put("Connection Type", "RTMP/Mobile Data/Failed");
            } else {
                values.put("Connection Type", "RTMP/Wifi/Failed");
            }
        }

        Localytics.tagEvent("P2P Streaming 2", values);
    }


    /**
     * An empty or null errorType only logs. Otherwise, for example: not through LAN, no mobile
     * data, errorType "Timeout" gives "RTMP/Wifi/Timeout".
     */
    public void sendOpenNonP2pFailedError (boolean requestVideoThroughLan, String errorType, Device selectedProduct){
        boolean mUsingMobileData = haveInternetViaOtherMedia(mContext);

        Log.d(TAG,"Send open rtmp session failed event, " + "using mobile data? " + mUsingMobileData
                + ", errorType? " + errorType + ", model: " + selectedProduct.getProfile().getModelId()
                + ", fw_version? " +  selectedProduct.getProfile().getFirmwareVersion());

        if (!TextUtils.isEmpty(errorType)) {
            Map<String, String> values = new HashMap<String, String>();
            values.put("Camera Model", selectedProduct.getProfile().getModelId());
            values.put("Firmware Version", selectedProduct.getProfile().getFirmwareVersion());

            if (requestVideoThroughLan) {
                values.put("Connection Type", "RTSP/" + errorType);
            } else {
                if (mUsingMobileData) {
                    values.put("Connection Type", "RTMP/Mobile Data/" + errorType);
                } else {
                    values.put("Connection Type", "RTMP/Wifi/" + errorType);
                }
            }
            Localytics.tagEvent("P2P Streaming 2", values);
        }
    }

    public static boolean haveInternetViaOtherMedia(Context context) {

        boolean availableInternet = false;

        // The three listed models always get false; a null model still goes through the mobile
        // check.
        if ( Build.MODEL == null || !(Build.MODEL.equals("Home Phone MBP2000") || Build.MODEL.equals("MBP1000")|| Build.MODEL.equals("A13MID")))
        {
            // A null context returns false.
            if ( context != null) {
                ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Only the mobile network is checked. A device on Wi-Fi with mobile data also
                // connected still reports true, and one whose mobile info is null reports false.
                if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
                    //mobile
                    NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
                    if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                        availableInternet = true; // "Mobile"
                    }
                }
            }
        }
        return availableInternet;
    }

    /**
     * The remote flag comes from the device's own local availability: "No" when it is reachable
     * locally, else "Yes". Keys use lowercase "model" and "version", unlike the event maps above.
     */
    public HashMap<String, String> getCameraInfo(Device selectedProduct) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("Camera model", selectedProduct.getProfile().getModelId());
        values.put("Firmware version", selectedProduct.getProfile().getFirmwareVersion());
        String isRemote = "Yes";
        if (selectedProduct.isAvailableLocally()) {
            isRemote = "No";
        }
        values.put("Is Remote", isRemote);
        return values;
    }
    /**
     * Same map, but the remote flag follows the caller's LAN request flag instead of the device.
     */
    public HashMap<String, String> getCameraInfo(Device selectedProduct, boolean requestVideoThroughLan) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("Camera model", selectedProduct.getProfile().getModelId());
        values.put("Firmware version", selectedProduct.getProfile().getFirmwareVersion());
        String isRemote = "Yes";

        if (requestVideoThroughLan) {
            isRemote = "No";
        }
        values.put("Is Remote", isRemote);
        return values;
    }

    /**
     * Returns the first subscription whose state equals "active" exactly, with case counting. Null
     * states are skipped, and null is returned if none match.
     */
    private UserSubscription findActiveSubscription(List<UserSubscription> subscriptions)
    {
        for (UserSubscription subscription : subscriptions)
        {
            if ((subscription.getState() != null) && (subscription.getState().equals("active")))
            {
                return subscription;
            }
        }
        return null;
    }
}

// Stand-in for the Localytics analytics SDK: each call logs one line with its arguments (tag "Localytics").
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Nothing is recorded, uploaded or registered for push here, unlike the Localytics SDK, which
 * sends tagged events and profile data.
 */
public class Localytics {
    private static final String TAG = "Localytics";

    public static void integrate(Context context) {
        Log.i(TAG, "integrate");
    }

    public static void registerPush(String projectNumber) {
        Log.i(TAG, "registerPush " + projectNumber);
    }

    public static void setCustomerId(String customerId) {
        Log.i(TAG, "setCustomerId " + customerId);
    }

    public static void setCustomerEmail(String email) {
        Log.i(TAG, "setCustomerEmail " + email);
    }

    public static void setProfileAttribute(String name, String value) {
        Log.i(TAG, "setProfileAttribute " + name + "=" + value);
    }

    public static void setCustomDimension(int dimension, String value) {
        Log.i(TAG, "setCustomDimension " + dimension + "=" + value);
    }

    public static void tagScreen(String screen) {
        Log.i(TAG, "tagScreen " + screen);
    }

    public static void tagEvent(String event) {
        Log.i(TAG, "tagEvent " + event);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        Log.i(TAG, "tagEvent " + event + " " + attributes);
    }
}

/*
 * Helpers shared by the Robolectric tests. They start the stub cloud from stubs/account.json and
 * write the server URL, token and tutorial flag a signed-in phone holds. They also fake the
 * phone's Wi-Fi or mobile network in the shadow ConnectivityManager and pump the main looper until
 * a condition holds. startMain builds on waitFor, so tests that need the camera list call it after
 * signIn.
 */
package com.jalbebex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.calrizo.blinkhd.ui.MainActivity;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.stubs.CloudStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-ins and puts the app in the state a signed-in phone has.
 */
public final class TestSupport {

    public static CloudStub startCloud() throws IOException {
        // The account file is a relative path, so it is resolved against the test's working
        // directory.
        return CloudStub.start(new File("stubs/account.json"), 0);
    }

    public static void signIn(CloudStub cloud) {
        HubbleApplication.AppConfig.putString("string_ServerUrl", cloud.baseUrl());
        HubbleApplication.AppConfig.putString("string_PortalToken", cloud.apiKey());
        // False sends MainActivity straight to the camera list; tests that want the tutorial
        // remove this key again.
        HubbleApplication.AppConfig.putBoolean("com.jalbebex_should_show_tutorial", false);
    }

    public static void useWifi() {
        setNetworks(true);
    }

    public static void useMobileData() {
        setNetworks(false);
    }

    /**
     * Both network types are registered, one CONNECTED and one DISCONNECTED, and the connected one
     * is made active. Code asking for the active network, or for either type by number, therefore
     * sees the same answer.
     */
    private static void setNetworks(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi);
        NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.DISCONNECTED
                : NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, !wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobileInfo);
    }

    /**
     * Runs the main looper until the condition holds; fails after timeoutMs.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time. If the condition already holds, the loop is skipped and
        // only the final looper pass runs.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which also ends the loop.
                fail("condition not met in " + timeoutMs + " ms");
            }
            runMainLooper();
            try {
                // The short sleep gives threads outside the main looper time to post their results
                // before the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final pass runs tasks posted in the same turn that made the condition true, so UI
        // updates queued alongside it are applied before the caller asserts.
        runMainLooper();
    }

    /**
     * Runs the main looper's due tasks, at most a thousand, so an app that keeps posting cannot hang a test.
     */
    private static void runMainLooper() {
        // isIdle is checked again on each step because a task may post more tasks. With a cap of
        // 1000, a looper that never empties hands control back to waitFor, whose deadline then
        // decides.
        for (int i = 0; i < 1000 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /**
     * Starts MainActivity and waits until the camera list has loaded.
     */
    public static MainActivity startMain() {
        // Emptying the shared list first means the wait below can only end after a fresh load, not
        // on cameras kept from an earlier test.
        DeviceSingleton.INSTANCE.setDevices(new java.util.ArrayList<>());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !DeviceSingleton.INSTANCE.getDevices().isEmpty(), 10000);
        return activity;
    }
}

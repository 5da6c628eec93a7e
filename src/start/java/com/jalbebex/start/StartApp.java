/*
 * A single Robolectric test runs the app against the CloudStub from TestSupport and records what
 * it ends up showing. The screens deque tracks the app's activities with the front one on top, and
 * tap, showingDialog and writeScreen all act on that top screen and its dialog. Each tap finds a
 * shown TextView by its exact text and delivers the click, either as a list item click or as a
 * plain click. It then settles the looper and pushes any activities the click started. settle has
 * to run before writeScreen, since the picture takes the window's laid-out size.
 */
package com.jalbebex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calrizo.blinkhd.ui.MainActivity;
import com.jalbebex.HubbleApplication;
import com.jalbebex.TestSupport;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.stubs.CloudStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Starts the stand-ins, signs the app in to them as the sign-in service would, starts the app
 * (Application + MainActivity) on a phone on Wi-Fi (on mobile data with -Dnetwork=mobile), lets it
 * load the camera list, taps the texts given in -Dtap (comma-separated, in order; a showing dialog's
 * first), then writes the screen, with a showing dialog over it, to target/screen.png and prints
 * its visible texts, the dialog's last.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    /**
     * Stack of the app's activities: push and peek work at the head, so peek gives the screen in
     * front.
     */
    private final Deque<Activity> screens = new ArrayDeque<Activity>();

    @Test
    public void start() throws Exception {
        CloudStub cloud = TestSupport.startCloud();
        try {
            // Written before MainActivity is built, so both values are in AppConfig from the app's
            // first start.
            HubbleApplication.AppConfig.putString("string_ServerUrl", cloud.baseUrl());
            HubbleApplication.AppConfig.putString("string_PortalToken", cloud.apiKey());
            if ("mobile".equals(System.getProperty("network"))) {
                TestSupport.useMobileData();
            } else {
                TestSupport.useWifi();
            }
            screens.push(Robolectric.buildActivity(MainActivity.class).setup().get());
            // Waits up to 15000 ms for DeviceSingleton to hold at least one camera.
            TestSupport.waitFor(() -> !DeviceSingleton.INSTANCE.getDevices().isEmpty(), 15000);
            // Picks up the activities MainActivity started while loading.
            showStartedScreens();
            // With no -Dtap, the empty string splits into one blank entry, which the check skips;
            // " Live , Settings" becomes two taps.
            for (String text : System.getProperty("tap", "").split(",")) {
                if (!text.trim().isEmpty()) {
                    tap(text.trim());
                }
            }
            // Gives the last screen time to lay out and draw before the capture.
            settle(2000);
            writeScreen(new File(System.getProperty("buildDir", "target"), "screen.png"));
        } finally {
            // The cloud is stopped even when a tap or the capture throws.
            cloud.stop();
        }
    }

    private void tap(String text) throws InterruptedException {
        // The dialog is searched before the screen, so a text present in both is tapped in the
        // dialog.
        Dialog dialog = showingDialog();
        View view = dialog == null ? null : find(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            view = find(screens.peek().getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new IllegalStateException("Nothing on the screen reads \"" + text + "\"");
        }
        System.out.println("Tap: " + text);
        View item = view;
        // Climbs to the child of the nearest AdapterView ancestor, or to the top of the window
        // when there is none.
        while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        // A list row without its own listener gets an item click with its position and id, the
        // route that the AdapterView's OnItemClickListener takes.
        if (item.getParent() instanceof AdapterView && !item.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        } else {
            // A list row with its own click listener gets the click, as a finger's tap gives it.
            (item.getParent() instanceof AdapterView ? item : view).performClick();
        }
        // Lets the work queued by the click run for 3000 ms, then shows the screens it started.
        settle(3000);
        showStartedScreens();
    }

    /**
     * Lets the app's background work and main looper (its clock, and so layout and drawing) run
     * for a while.
     */
    private void settle(long ms) throws InterruptedException {
        // Each 100 ms step advances the main looper's clock and also sleeps that long in real time
        // for other threads, so settle(2000) runs 20 steps.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /**
     * Launches the activities the app started and drops the finished ones.
     */
    private void showStartedScreens() {
        Intent next;
        // Every queued start is built through setup and pushed, so the activity started last ends
        // up on top.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screens.push(Robolectric.buildActivity(cls, next).setup().get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // The first screen is never dropped, so peek always has an activity.
        while (screens.size() > 1 && screens.peek().isFinishing()) {
            screens.pop();
        }
    }

    /**
     * The latest dialog, while it shows over the top screen (the activity it was made for).
     */
    private Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context owner = dialog.getContext();
        // The dialog's context may be a ContextWrapper around the activity; unwrapping it reaches
        // the Activity so it can be compared with the top screen.
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        // A dialog that belongs to a screen now covered by another is ignored.
        return owner == screens.peek() ? dialog : null;
    }

    private View find(View view, String text) {
        // Matches the whole text exactly; the first match in depth-first child order wins, and a
        // view that is not shown is never returned.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void collectTexts(View view, List<String> texts) {
        // A hidden view, or one with no visible area on screen, is pruned together with its whole
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void writeScreen(File file) throws Exception {
        Activity top = screens.peek();
        View root = top.getWindow().getDecorView();
        // The decor view's laid-out size sets the picture's size, so layout must already have run.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = showingDialog();
        View box = dialog == null ? null : dialog.getWindow().getDecorView();
        if (box != null) {
            // Dims the screen, then draws the dialog centred: a 720 px wide screen and a 600 px
            // wide dialog put the dialog 60 px from the left.
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        List<String> texts = new ArrayList<String>();
        // The screen's texts come first in the list and the dialog's follow.
        collectTexts(root, texts);
        if (box != null) {
            collectTexts(box, texts);
        }
        System.out.println("Screen: " + top.getClass().getSimpleName() + " (" + file + ")");
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }
}

/*
 * Runs the app's start screens under Robolectric against the stub cloud that CloudTestCase starts
 * and signs in to before each test. With the key com.jalbebex_should_show_tutorial removed,
 * MainActivity starts TutorialActivity, while signIn sets that key to false. Tests that need the
 * tutorial therefore remove the key first. The last two tests check the camera list loaded from
 * the account, and the toast shown when the server refuses the token.
 */
package com.calrizo.blinkhd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbebex.CloudTestCase;
import com.jalbebex.HubbleApplication;
import com.jalbebex.TestSupport;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.firmware.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the tutorial on a first run, then the account's cameras.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends CloudTestCase {
    @Test
    public void firstStartShowsTutorialAndSecondDoesNot() {
        // Removing the key undoes signIn's false value, so this run counts as a first start.
        HubbleApplication.AppConfig.remove("com.jalbebex_should_show_tutorial");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivity only returns the intent MainActivity asked to start during setup.
        // The tutorial does not run until it is built from that intent below.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup();
        ViewPager pager = (ViewPager) tutorial.get().findViewById(R.id.tutorial_pager);
        Button button = (Button) tutorial.get().findViewById(R.id.tutorial_btn_skip);
        // There are six pages, and the label reads 'Page 1 of 6'. The button reads OK only on the
        // last page, index 5, and going back to index 4 brings Skip back, so the text follows the
        // current page rather than whether the end was ever reached.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Page 1 of 6", ((TextView) pager.getChildAt(0).findViewById(R.id.tutorial_pager_textview_pagenumber)).getText());
        assertEquals("Skip", button.getText());
        // Passing false skips the scroll animation, so the page change and the button text take
        // effect before the next assertion.
        pager.setCurrentItem(5, false);
        assertEquals("OK", button.getText());
        pager.setCurrentItem(4, false);
        assertEquals("Skip", button.getText());
        // Skip on a page before the last still finishes the tutorial. The second MainActivity
        // starting nothing shows that finishing recorded the tutorial as seen.
        button.performClick();
        assertTrue(tutorial.get().isFinishing());

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void backLeavesTheTutorialForGood() {
        HubbleApplication.AppConfig.remove("com.jalbebex_should_show_tutorial");
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Back finishes the tutorial just as Skip does. Reading the key with a default of true
        // proves that a false value was written, not merely that the key is absent.
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());
        assertFalse(HubbleApplication.AppConfig.getBoolean("com.jalbebex_should_show_tutorial", true));
    }

    @Test
    public void cameraListShowsTheAccountsCameras() {
        // startMain empties the shared device list and waits until it is filled again from the
        // stub account.
        MainActivity main = TestSupport.startMain();
        ListView list = (ListView) main.findViewById(R.id.camera_list);
        // The account has three cameras, and row 2 (the third) must show the name Garage above the
        // status Offline.
        assertEquals(3, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row instead of reusing one.
        android.view.View row = list.getAdapter().getView(2, null, list);
        assertEquals("Garage", ((TextView) row.findViewById(android.R.id.text1)).getText());
        assertEquals("Offline", ((TextView) row.findViewById(android.R.id.text2)).getText());
    }

    @Test
    public void wrongKeyIsRefused() {
        // The server refuses this token. The device list is emptied first so that cameras left
        // over from an earlier test cannot hide the failed load.
        HubbleApplication.AppConfig.putString("string_PortalToken", "not-the-key");
        DeviceSingleton.INSTANCE.setDevices(new java.util.ArrayList<>());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 10 s for a toast. The refusal must appear as a toast containing the status
        // 401, and the list must stay empty.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("401"));
        assertEquals(0, ((ListView) main.findViewById(R.id.camera_list)).getAdapter().getCount());
    }
}

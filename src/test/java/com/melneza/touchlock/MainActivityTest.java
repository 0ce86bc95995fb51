/*
 * Tests MainActivity through its views, its static button fields and the strings it writes through
 * Prefs. They cover the defaults stored on first launch, the permission dialogs shown on each
 * resume, the swap between the start and okay buttons when ScreenService is running, the sample
 * panel shown only on the first start, and the close button and line checkbox. Each test builds
 * its own activity and reads the static buttons after doing so.
 */
package com.melneza.touchlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

import storage.Prefs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity uses this same application, so Prefs reads here see what the activity wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start, resume and makes the activity visible, so onResume's checks have
     * already run when a test acts.
     */
    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstLaunchStoresDefaultsAndLaterLaunchUsesThem() {
        // Robolectric gives each test a fresh application and preferences, so the key starts unset
        // and the next assertion proves that the activity itself writes it.
        assertNull(Prefs.getString(app, "cizgi_color"));
        MainActivity first = open();
        // The colour default is stored as the decimal string of an int, the same form
        // String.valueOf gives below.
        assertEquals("-16749085", Prefs.getString(app, "cizgi_color"));
        assertEquals("true", Prefs.getString(app, "cizgi_aktif_check_box_shared"));
        assertTrue(first.lineActiveCheckBox.isChecked());

        // Values are stored in the form the activity writes, so the second activity must read them
        // instead of writing its defaults again.
        Prefs.putString(app, "cizgi_color", String.valueOf(Color.RED));
        Prefs.putString(app, "cizgi_aktif_check_box_shared", "false");
        MainActivity later = open();
        // The cast requires the preview's background to be a ColorDrawable; any other drawable
        // throws ClassCastException.
        assertEquals(Color.RED, ((ColorDrawable) later.lineSelectImage.getBackground()).getColor());
        assertFalse(later.lineActiveCheckBox.isChecked());
    }

    /** The dialog that the last resume showed, or null; OK is pressed on it when asked. */
    private String dialogOnResume(ActivityController<MainActivity> controller, boolean pressOk) {
        // Without the reset, getLatestAlertDialog would return a dialog left from an earlier step,
        // and a resume that shows no dialog could not be detected.
        ShadowAlertDialog.reset();
        // Pausing and then resuming reruns the resume checks against the shadow settings as they
        // stand now.
        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            return null;
        }
        // Every dialog that a resume shows must be non-cancelable, so the user can only leave it
        // through its button.
        assertFalse(shadowOf(dialog).isCancelable());
        if (pressOk) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs whatever the click queued on the main looper before the caller looks at the
            // activities that were started.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void resumeFollowsServiceAndAsksForPermissions() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Before anything runs, ScreenService is not in the running-service list, so start shows
        // and okay hides.
        assertEquals(View.VISIBLE, MainActivity.startButton.getVisibility());
        assertEquals(View.GONE, MainActivity.okayButton.getVisibility());

        // With notifications turned off for the whole app, the dialog's OK opens the app's
        // notification settings.
        notifications.setNotificationsEnabled(false);
        assertEquals("Notification permission must be opened.", dialogOnResume(controller, true));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        notifications.setNotificationsEnabled(true);
        // Notifications are on, but channel 91111 at IMPORTANCE_NONE still brings the same dialog,
        // so the channel's importance is checked too; OK is not pressed, so no settings screen is
        // started.
        manager.createNotificationChannel(new NotificationChannel("91111", "channel_name", NotificationManager.IMPORTANCE_NONE));
        assertEquals("Notification permission must be opened.", dialogOnResume(controller, false));

        // Deleting the channel clears the notification condition, so the overlay permission is
        // asked next, with this package's URI in the intent.
        manager.deleteNotificationChannel("91111");
        assertEquals("Drawing over permission of 'Touch Lock' must be opened.", dialogOnResume(controller, true));
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.melneza.touchlock", overlay.getDataString());

        // Granting the overlay permission and listing ScreenService in ActivityManager's running
        // services are the only changes here; after them no dialog shows and the buttons swap.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ScreenService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertNull(dialogOnResume(controller, false));
        assertEquals(View.GONE, MainActivity.startButton.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.okayButton.getVisibility());
    }

    @Test
    public void startButtonStartsServiceAndShowsSampleOnFirstStartOnly() {
        MainActivity activity = open();
        // Clears earlier log entries so that only this click's entries are counted.
        ShadowLog.clear();
        MainActivity.startButton.performClick();
        assertEquals(ScreenService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(View.GONE, MainActivity.startButton.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.okayButton.getVisibility());
        // The click must log at least one entry under the ironsource_mesaj_failed tag.
        assertFalse(ShadowLog.getLogsForTag("ironsource_mesaj_failed").isEmpty());
        assertEquals("true", Prefs.getString(app, "ilk_yukleme"));
        assertEquals(View.VISIBLE, activity.emptyLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.startSampleLayout.getVisibility());

        // Closes the panel first, so its GONE state after the second click comes from that click
        // and is not left over from the first.
        MainActivity.closeNotificationButton.performClick();
        MainActivity.startButton.performClick();
        assertEquals("false", Prefs.getString(app, "ilk_yukleme"));
        assertEquals(View.GONE, activity.startSampleLayout.getVisibility());
    }

    @Test
    public void helpShowsSamplePanelOverTouchSwallowingLayer() {
        MainActivity activity = open();
        MainActivity.helpButton.performClick();
        assertEquals(View.VISIBLE, activity.emptyLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.startSampleLayout.getVisibility());
        // A true result means emptyLayout consumes the touch, so while the panel shows, taps do
        // not reach the views beneath it.
        assertTrue(activity.emptyLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));

        MainActivity.closeNotificationButton.performClick();
        assertEquals(View.GONE, activity.emptyLayout.getVisibility());
        assertEquals(View.GONE, activity.startSampleLayout.getVisibility());
    }

    @Test
    public void closeButtonClosesTheApp() {
        MainActivity activity = open();
        MainActivity.closeAppButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lineCheckboxStoresItsState() {
        MainActivity activity = open();
        // The checkbox starts checked, its first-launch default, so the first click stores "false"
        // and the second stores "true" again.
        activity.lineActiveCheckBox.performClick();
        assertEquals("false", Prefs.getString(app, "cizgi_aktif_check_box_shared"));
        activity.lineActiveCheckBox.performClick();
        assertEquals("true", Prefs.getString(app, "cizgi_aktif_check_box_shared"));
    }
}

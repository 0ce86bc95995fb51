/*
 * Tests ScreenService the way a user drives it: the service starts through MainActivity's start
 * button, and the user then presses buttons in the foreground notification's custom view or sends
 * the app's com.melneza.touchlock broadcast. The tests check the notification's text, colour and
 * button visibility, the overlay windows added on lock, vibration, the fullscreen flag set after a
 * delay, registration of the broadcast receiver, stopping from the notification or from helper
 * activities, and stopping when notifications are turned off. ScreenService.locked is static state
 * shared across tests and is cleared after each one.
 */
package com.melneza.touchlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import storage.Prefs;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearLockState() {
        // locked is static, so it does not go away with the service; clearing it keeps one test's
        // lock from reaching the next test.
        ScreenService.locked = false;
    }

    /** Starts the service as the main screen's start button does. */
    private ScreenService startService() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.startButton.performClick();
        Intent started = shadowOf(main).getNextStartedService();
        // Starting the service with the exact intent the button sent gives it the same component
        // and extras; startCommand passes flags 0 and startId 1.
        return Robolectric.buildService(ScreenService.class, started).create().startCommand(0, 1).get();
    }

    /** The posted notification's custom view, applied as the shade would show it. */
    private View notificationView() {
        // 91111 is used both as the notification id and, as a string, as its channel id.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(91111);
        assertEquals("91111", notification.getChannelId());
        // getNotification returns the latest notification posted under the id, and each call
        // inflates its RemoteViews afresh, so every check sees the current state.
        return notification.contentView.apply(app, null);
    }

    private void press(int button) {
        notificationView().findViewById(button).performClick();
        // Runs on the main looper whatever the button's click queued, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNotificationState(String text, int lockVisibility, int unlockVisibility) {
        View view = notificationView();
        assertEquals(text, ((TextView) view.findViewById(R.id.bildirim_active_yazi)).getText().toString());
        assertEquals(lockVisibility, view.findViewById(R.id.servis_kilitle).getVisibility());
        assertEquals(unlockVisibility, view.findViewById(R.id.servis_kilit_ac).getVisibility());
        // The stop button shows in both states, while lock and unlock take turns.
        assertEquals(View.VISIBLE, view.findViewById(R.id.servis_durdur).getVisibility());
    }

    /** The windows added over other apps, leaving out the activities' own. */
    private List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The window manager also holds the activities' own windows, so only
        // TYPE_APPLICATION_OVERLAY windows are kept.
        return windows.getViews().stream().filter(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).collect(Collectors.toList());
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to this app's receivers, and idle lets them run before the
        // caller asserts.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceStartShowsUnlockedNotificationAndListens() {
        ScreenService service = startService();
        // The start toast reads active while the notification still reads deactivated, because
        // starting the service does not lock the screen.
        assertEquals(app.getString(R.string.active), ShadowToast.getTextOfLatestToast());
        assertEquals(91111, shadowOf(service).getLastForegroundNotificationId());
        assertNotificationState(app.getString(R.string.deactivated), View.VISIBLE, View.GONE);
        assertEquals(0xff000000, ((ColorDrawable) notificationView().getBackground()).getColor());
        // Exactly one receiver must be registered for the action, so the service registers it once
        // per start.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.melneza.touchlock")).size());
    }

    @Test
    public void lockCoversScreenOnceWithLineAsSet() {
        startService();
        press(R.id.servis_kilitle);
        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        assertEquals(1.0f, overlay.getAlpha(), 0);
        assertNotificationState(app.getString(R.string.active), View.GONE, View.VISIBLE);
        assertEquals(0xff53a800, ((ColorDrawable) notificationView().getBackground()).getColor());
        // Locking vibrates for 200 ms.
        assertEquals(200, shadowOf(vibrator()).getMilliseconds());
        // The fullscreen flag is not set at once; it appears only after 4 s of main-looper time,
        // so a delayed task sets it.
        assertEquals(0, overlay.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue((overlay.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // A second lock request while already locked must not add another overlay.
        broadcast(new Intent("com.melneza.touchlock").putExtra("buton", "kilitle"));
        assertEquals(1, overlays().size());

        ScreenService.instance.unlock();
        Prefs.putString(app, "cizgi_aktif_check_box_shared", "false");
        // With the line setting off, creating ServisAktif locks again and finishes at once; the
        // new overlay has alpha 0 instead of the alpha 1 that the default setting gave above.
        assertTrue(Robolectric.buildActivity(ServisAktif.class).create().get().isFinishing());
        assertEquals(0.0f, overlays().get(0).getAlpha(), 0);
    }

    /** A device where the draw-over-other-apps grant is missing or revoked refuses the overlay. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class OverlayDeniedWindowManager extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Only overlay windows are refused, so the activity's own window still attaches
            // normally.
            if (((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                throw new WindowManager.BadTokenException("permission denied for window type 2038");
            super.addView(view, params);
        }
    }

    @Test
    @Config(shadows = OverlayDeniedWindowManager.class)
    public void lockWithoutOverlayPermissionStaysUnlockedInForeground() {
        ScreenService service = startService();
        press(R.id.servis_kilitle);
        // A refused overlay leaves the service unlocked but still in the foreground, and the
        // notification stays in its unlocked form.
        assertFalse(ScreenService.locked);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotificationState(app.getString(R.string.deactivated), View.VISIBLE, View.GONE);
    }

    @Test
    public void unlockRemovesOverlayAndStopsImmersiveLoop() {
        startService();
        press(R.id.servis_kilitle);
        // Cancelling the lock's vibration means isVibrating afterwards can only come from the
        // unlock.
        vibrator().cancel();
        press(R.id.servis_kilit_ac);
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertTrue(overlays().isEmpty());
        assertFalse(ScreenService.locked);
        assertNotificationState(app.getString(R.string.deactivated), View.VISIBLE, View.GONE);
        // Running 9 s of delayed tasks after the unlock must not fail, so a leftover fullscreen
        // task would show up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));

        ScreenService.instance.lock();
        // Creating ServisDuraklat unlocks the locked service, removing its overlay, and finishes
        // at once.
        assertTrue(Robolectric.buildActivity(ServisDuraklat.class).create().get().isFinishing());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void stopEndsServiceAndOpensMainScreen() {
        ScreenService service = startService();
        broadcast(new Intent("com.melneza.touchlock"));
        // A broadcast with no buton extra or with an unknown value leaves the service running.
        broadcast(new Intent("com.melneza.touchlock").putExtra("buton", "other"));
        assertFalse(shadowOf(service).isStoppedBySelf());

        press(R.id.servis_durdur);
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.melneza.touchlock")).isEmpty());
        assertEquals(app.getString(R.string.servis_kapatildi), ShadowToast.getTextOfLatestToast());
        // Stopping must not log a show message under the ironsource_mesaj tag.
        assertFalse(ShadowLog.getLogsForTag("ironsource_mesaj").stream().anyMatch(log -> log.msg.equals("show")));

        ScreenService second = startService();
        // Creating ServisDurdurma stops the running service and finishes at once.
        assertTrue(Robolectric.buildActivity(ServisDurdurma.class).create().get().isFinishing());
        assertTrue(shadowOf(second).isStoppedBySelf());
    }

    @Test
    public void watchdogStopsServiceWhenNotificationsAreOff() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ScreenService service = startService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // No check within the first 2 s finds a problem, so the service keeps running.
        assertFalse(shadowOf(service).isStoppedBySelf());
        manager.getNotificationChannel("91111").setImportance(NotificationManager.IMPORTANCE_NONE);
        // Within 2 s of the channel being set to IMPORTANCE_NONE a check finds it and the service
        // stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service).isStoppedBySelf());

        ScreenService second = startService();
        // Turning notifications off for the whole app stops the service in the same way.
        shadowOf(manager).setNotificationsEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(second).isStoppedBySelf());
    }
}

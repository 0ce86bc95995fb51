/*
 * Runs a foreground service that can cover the whole screen with a full-screen overlay window,
 * driven by buttons in its ongoing notification. Each button sends a broadcast restricted to this
 * package and tagged with a "buton" extra, which the registered receiver turns into lock(),
 * unlock() or shutdown(). lock() adds the overlay and sets the static locked flag, and the
 * one-second notification loop reads that flag to pick the locked or unlocked layout. A two-second
 * watchdog shuts the service down once notifications are blocked, and shutdown() sets stopped,
 * which ends both loops at their next tick.
 */
package com.melneza.touchlock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import storage.Prefs;

import com.ironsource.mediationsdk.IronSource;

public class ScreenService extends Service implements View.OnClickListener, View.OnTouchListener {
    private WindowManager windowManager;
    private View lockView;
    /**
     * Both views are rebuilt from scratch on every updateNotification call, so no visibility
     * change carries over from the previous state.
     */
    static RemoteViews bigNotificationViews;
    static RemoteViews smallNotificationViews;
    /**
     * TYPE_APPLICATION_OVERLAY from Android O onward, TYPE_PHONE before; chosen in lock().
     */
    int overlayType;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Set in onCreate; the trampoline activities call lock, unlock and shutdown through it, so
     * they only work while the service has been created.
     */
    static ScreenService instance;
    NotificationManager notificationManager;
    /**
     * Read by both polling loops; once true, each loop stops rescheduling itself.
     */
    Boolean stopped = false;
    /**
     * Static, so it outlives a single service object; shutdown() resets it for that reason.
     */
    static boolean locked;
    /**
     * Holds the last notification passed to startForeground.
     */
    static Notification currentNotification;
    static Context appContext;
    /**
     * Created on the thread running onCreate; only the navigation-hiding chain and its removal in
     * unlock and shutdown use it, because the two loops build their own handlers.
     */
    Handler handler;
    Runnable hideNavRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Toast.makeText(this, getString(R.string.active), Toast.LENGTH_SHORT).show();
        instance = ScreenService.this;
        appContext = getApplicationContext();
        stopped = false;
        // Posts the unlocked notification and enters the foreground before either loop starts.
        updateNotification(0);
        startNotificationLoop();
        startServiceWatchdog();
        // The receiver is not exported, which is why every PendingIntent in updateNotification
        // sets this app's package explicitly.
        ContextCompat.registerReceiver(this, controlReceiver, new IntentFilter("com.melneza.touchlock"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        handler = new Handler();
    }

    // Re-applies the immersive flags on the lock overlay every 4 seconds while locked
    public void startNavigationHide() {
        // lock() sets locked before calling this, so the chain only starts once the overlay is
        // really attached.
        if (locked) {
            hideNavRunnable = new Runnable() {
                @Override
                public void run() {
                    // Unlike the flags set in lock(), this set also includes
                    // SYSTEM_UI_FLAG_FULLSCREEN.
                    lockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
                    // The new flags only reach the window when the layout is pushed again.
                    windowManager.updateViewLayout(lockView, layoutParams);
                    Log.d("hide_navigation_handler", "true");
                    // Reposting itself keeps the chain alive until unlock or shutdown removes
                    // hideNavRunnable.
                    handler.postDelayed(hideNavRunnable, 4000);
                }
            };
            // The first re-application comes 4 seconds after locking, not at once.
            handler.postDelayed(hideNavRunnable, 4000);
        }
    }

    // Refreshes the notification every second until the service is stopped
    public void startNotificationLoop() {
        // Strictly above API 26, so on API 26 itself the notification only changes on explicit
        // calls.
        if (Build.VERSION.SDK_INT > 26) {
            // Each tick builds a new Handler and Runnable on the calling thread's looper, forming
            // one chain of single posts.
            Handler handler = new Handler(Looper.myLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!stopped) {

                        if (locked) {
                            updateNotification(1);
                        } else {
                            updateNotification(0);
                        }

                        // The next tick is scheduled only from inside a run that saw stopped
                        // false.
                        startNotificationLoop();
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
            // This only withdraws the post when stopped was already true at scheduling time;
            // otherwise the next run ends the chain itself.
            if (stopped)
                handler.removeCallbacks(runnable);
        }
    }

    /**
     * state 0 builds the unlocked state, any other value the locked state; only the small view is
     * attached to the notification.
     */
    public void updateNotification(int state) {
        //ui
        bigNotificationViews = new RemoteViews(getPackageName(), R.layout.bildirim_buyuk);
        smallNotificationViews = new RemoteViews(getPackageName(), R.layout.bildirim_kucuk);

        //kilitle
        Intent intent = new Intent("com.melneza.touchlock");
        // An explicit package lets the non-exported receiver registered in onCreate accept the
        // broadcast.
        intent.setPackage(getPackageName());
        intent.putExtra("buton", "kilitle");
        PendingIntent clickIntent;
        // Request codes 4, 3 and 2 keep the three PendingIntents apart: the intents differ only in
        // their extras, and PendingIntent matching ignores extras, so equal codes would collapse
        // them into one.
        if (Build.VERSION.SDK_INT >= 31)
            clickIntent = PendingIntent.getBroadcast(this, 4, intent, PendingIntent.FLAG_IMMUTABLE);
        else
            clickIntent = PendingIntent.getBroadcast(this, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotificationViews.setOnClickPendingIntent(R.id.servis_kilitle, clickIntent);

        //kilit aç
        intent = new Intent("com.melneza.touchlock");
        intent.setPackage(getPackageName());
        intent.putExtra("buton", "kilit_ac");
        if (Build.VERSION.SDK_INT >= 31)
            clickIntent = PendingIntent.getBroadcast(this, 3, intent, PendingIntent.FLAG_IMMUTABLE);
        else
            clickIntent = PendingIntent.getBroadcast(this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotificationViews.setOnClickPendingIntent(R.id.servis_kilit_ac, clickIntent);

        //durdur
        intent = new Intent("com.melneza.touchlock");
        intent.setPackage(getPackageName());
        intent.putExtra("buton", "durdur");
        if (Build.VERSION.SDK_INT >= 31)
            clickIntent = PendingIntent.getBroadcast(this, 2, intent, PendingIntent.FLAG_IMMUTABLE);
        else
            clickIntent = PendingIntent.getBroadcast(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotificationViews.setOnClickPendingIntent(R.id.servis_durdur, clickIntent);

        // Exactly one of the lock and unlock buttons stays visible: state 0 hides unlock and uses
        // a black background, any other state hides lock and uses green.
        if (state == 0) {
            smallNotificationViews.setViewVisibility(R.id.servis_kilit_ac, View.GONE);
            smallNotificationViews.setInt(R.id.bildirim_active_layout, "setBackgroundColor", 0xff000000);
            smallNotificationViews.setTextViewText(R.id.bildirim_active_yazi, getString(R.string.deactivated));
        } else {
            smallNotificationViews.setViewVisibility(R.id.servis_kilitle, View.GONE);

            smallNotificationViews.setInt(R.id.bildirim_active_layout, "setBackgroundColor", Color.parseColor("#53A800"));
            smallNotificationViews.setTextViewText(R.id.bildirim_active_yazi, getString(R.string.active));

        }


        if (Build.VERSION.SDK_INT >= 26) {
            // The same number serves as notification id and, as the string "91111", as channel id;
            // checkNotificationPermission looks the channel up by that string.
            int notificationId = 91111;
            String channelId = String.valueOf(notificationId);
            // The channel is registered on every call; the platform keeps the settings the user
            // has chosen for an existing channel.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "channel_name", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(false);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            if (Build.VERSION.SDK_INT > 26)
                builder.setOngoing(true);
            builder.setCustomContentView(smallNotificationViews);
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setSmallIcon(R.drawable.status_bar);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));
            // Posts with notify, then calls startForeground with the same id; a second built copy
            // is kept in currentNotification.
            notificationManager.notify(notificationId, builder.build());
            startForeground(notificationId, currentNotification = builder.build());
        } else {
            NotificationCompat.Builder builder;
            builder = new NotificationCompat.Builder(this).
                    setSmallIcon(R.drawable.status_bar).
                    setCustomContentView(smallNotificationViews).
                    setOngoing(false);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(987664, builder.build());
            startForeground(987664, currentNotification = builder.build());
        }

    }

    // Stops the service every 2 seconds check if notifications have been disabled
    public void startServiceWatchdog() {

        // Runs from API 26 inclusive, unlike the notification loop, which needs a higher level.
        if (Build.VERSION.SDK_INT >= 26) {
            Handler handler = new Handler(Looper.myLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!stopped) {
                        Log.d("serviskontrol", "1");
                        // Passing false only checks and never opens the settings screen.
                        if (!checkNotificationPermission(false)) {
                            Log.d("serviskontrol", "2");
                            // shutdown sets stopped, so the call below posts once more and
                            // withdraws the post at once, which ends the chain.
                            shutdown();
                        }

                        startServiceWatchdog();
                    }
                }
            };
            handler.postDelayed(runnable, 2000);
            if (stopped)
                handler.removeCallbacks(runnable);
        }
    }

    /**
     * With openAction true, also opens the app's notification settings. A missing channel counts
     * as allowed.
     */
    public boolean checkNotificationPermission(boolean openAction) { //servis durdurma hatasi bildirim izni
        if (Build.VERSION.SDK_INT >= 26) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);

            // The app-wide switch is checked first; only when it is on is the channel's own
            // importance examined.
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                if (openAction)
                    startActivity(intent);
                Log.d("bildirim_izni", "1");
                return false;
            } else {
                NotificationManager notificationManager;
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(String.valueOf(91111));
                // IMPORTANCE_NONE means the user turned this one channel off while app
                // notifications stay on.
                if (notificationChannel != null && notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    intent.putExtra("android.provider.extra.CHANNEL_ID", String.valueOf(91111));
                    if (openAction)
                        startActivity(intent);
                    Log.d("bildirim_izni", "2");
                    return false;
                }
            }


        }
        // Below API 26, and in every case where nothing is blocked, the result is true.
        Log.d("bildirim_izni", "3");
        return true;
    }


    /**
     * addView throws without the draw-over-other-apps permission; locked then stays false and the
     * unlocked notification is posted again, since the receiver has left the foreground.
     */
    public void lock() {
        if (!locked) {
            // Inflated with a null root because the view becomes the root of its own window.
            lockView = LayoutInflater.from(this).inflate(R.layout.lock_layout, null);
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                overlayType = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // MATCH_PARENT in both directions makes the overlay cover the whole screen.
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, overlayType,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, PixelFormat.TRANSLUCENT);
            lockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE);

            // Alpha 0 keeps the overlay attached and full-screen but invisible; alpha 1 shows its
            // layout, and only the stored string "true" selects that.
            if (Prefs.getString(getApplicationContext(), "cizgi_aktif_check_box_shared").equals("true"))
                lockView.setAlpha(1.0f);
            else
                lockView.setAlpha(0.0f);

            try {
                windowManager.addView(lockView, layoutParams);
            } catch (WindowManager.BadTokenException e) {
                updateNotification(0);
                return;
            }

            // Set only after addView succeeds, so the navigation loop and the locked notification
            // always refer to an attached view.
            locked = true;
            startNavigationHide();
            updateNotification(1);

            // A 200 ms vibration confirms the lock, using VibrationEffect from API 26 and the
            // older millisecond call before.
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(200);
            }
        }

    }

    public void unlock() {
        if (locked) {
            if (lockView != null) {
                // lockView stays non-null after this removal, which is why shutdown wraps its own
                // removeView in a try block.
                windowManager.removeView(lockView);
            }
            if (handler != null) {
                // Ends the 4-second navigation-hiding chain so it no longer touches the removed
                // view.
                handler.removeCallbacks(hideNavRunnable);
            }
            locked = false;
            // Leaves the foreground and drops the notification; updateNotification(0) then
            // re-enters the foreground with the unlocked layout.
            stopForeground(true);
            updateNotification(0);
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(200);
            }
        }
    }

    public void shutdown() {
        // Set first so both polling loops stop at their next run.
        stopped = true;
        stopForeground(true);
        stopSelf();
        this.stopService(new Intent(this, ScreenService.class));
        // Removing a view that unlock already detached throws, so the error is swallowed here.
        try {
            if (lockView != null) {
                windowManager.removeView(lockView);
            }
        } catch (Exception e) {
        }

        Intent intent = new Intent(this, MainActivity.class);
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // Shows an IronSource interstitial only when one is already loaded; otherwise it just
        // logs.
        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial("DefaultInterstitial");
            Log.d("ironsource_mesaj", "show");
        } else {
            Log.d("ironsource_mesaj", "hazır değil");
        }

        this.unregisterReceiver(controlReceiver);
        Toast.makeText(instance, getString(R.string.servis_kapatildi), Toast.LENGTH_SHORT).show();

        if (handler != null) {
            handler.removeCallbacks(hideNavRunnable);
        }
        // Cleared because the flag is static and would otherwise still read locked for a later
        // service instance.
        locked = false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }


    // Handles the lock, unlock and stop buttons of the notification
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras, or without a "buton" value, is ignored, as is any value
            // other than the three cases.
            Bundle extras = intent.getExtras();
            String buton = extras != null ? extras.getString("buton") : null;
            if (buton != null) {
                switch (buton) {
                    case "kilitle":
                        // lock() calls startForeground again through updateNotification(1), or
                        // updateNotification(0) when the overlay is refused.
                        stopForeground(true);
                        lock();
                        break;
                    case "kilit_ac":
                        unlock();
                        break;
                    case "durdur":
                        shutdown();
                        break;
                }
            }
        }
    };


}

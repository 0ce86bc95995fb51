/*
 * Main screen that starts ScreenService, shows AdMob banner and IronSource interstitial ads, keeps
 * the line-colour and line-enabled settings in Prefs, and asks for notification and overlay
 * permissions. onCreate sets the static instance, starts the ads, binds the views, wires the
 * listeners, starts a background version check and then restores the saved settings. onResume
 * matches the start and okay buttons to whether ScreenService is running, then shows at most one
 * permission dialog. The views sit in public static fields next to a static pointer to the most
 * recently created activity, so they can be reached from outside this class.
 */
package com.melneza.touchlock;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import storage.Prefs;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    //Temel değişkenler
    RelativeLayout startSampleLayout, emptyLayout;
    /**
     * Its background shows the saved line colour once one has been stored.
     */
    ImageView lineSelectImage;
    /**
     * Mirrors the "cizgi_aktif_check_box_shared" preference, which is stored as the string "true"
     * or "false".
     */
    CheckBox lineActiveCheckBox;
    /**
     * Set by the start button: "true" only on the first start ever recorded in Prefs, and "false"
     * after that.
     */
    String firstRunValue;
    /**
     * Reassigned on every onCreate and never cleared in this class, so it points at the latest
     * created activity.
     */
    public static MainActivity instance;
    //Butonlar ve yazılar belirtilir
    public static Button startButton, disableMainButton, okayButton, closeNotificationButton, closeAppButton, helpButton;
    public static ImageView accessibilityOkayImage;
    public static TextView notificationSampleText;
    //Çizgi renkleri belirtilir
    int lineColor = Color.parseColor("#006DE3");

    /**
     * Sent as the v query parameter of the version check in checkAppVersion.
     */
    String appVersion = "10";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Assigned before anything else so the static pointer is ready before the views and
        // listeners are set up.
        instance = this;

        // The completion callback does nothing, and the banner request below is made without
        // waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        //AD MOB
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The guard in initInterstitialAds stops a second IronSource init, for example when the
        // activity is created again.
        initInterstitialAds();

        // Must run before setClickListeners and before the Prefs reads below, because both use the
        // view fields that it fills.
        initViews();

        // Each listener reads fields filled by initViews, so calling this first would fail with a
        // NullPointerException.
        setClickListeners();

        // Runs on its own thread and may later finish this activity from the UI thread.
        checkAppVersion();

        String cizgiReferansKaydet = Prefs.getString(getApplicationContext(), "cizgi_color");

        // A missing colour key means first launch: a default colour and an enabled line are
        // stored, while lineColor and the image background keep their defaults.
        if (cizgiReferansKaydet == null) {
            Prefs.putString(getApplicationContext(), "cizgi_color", "-16749085");
            Prefs.putString(getApplicationContext(), "cizgi_aktif_check_box_shared", "true");
        } else {
            // The colour is stored as a signed decimal int string, so a value that is not an
            // integer would make parseInt throw.
            Log.d("color_d", cizgiReferansKaydet);
            lineColor = Integer.parseInt(cizgiReferansKaydet);
            lineSelectImage.setBackgroundColor(lineColor);
        }

        // parseBoolean gives false for null or for anything other than "true" (case ignored), so a
        // missing key leaves the box unchecked.
        String cizgiAktifPasif = Prefs.getString(getApplicationContext(), "cizgi_aktif_check_box_shared");
        lineActiveCheckBox.setChecked(Boolean.parseBoolean(cizgiAktifPasif));
    }

    /**
     * The dialog is built but shown only when the permission check fails, and it can't be
     * cancelled, so OK is the only way out.
     */
    private void showNotificationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Notification permission must be opened.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // With true, the check opens the system notification settings when notifications
                // are off.
                checkNotificationPermission(true);
            }
        });
        if (!checkNotificationPermission(false)) {
            builder.show();
        }
    }

    /**
     * Does nothing below API 23, where there is no overlay permission to request.
     */
    private void showOverlayPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Drawing over permission of 'Touch Lock' must be opened.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Checked again on click because the permission may have changed while the
                    // dialog was open.
                    if (!Settings.canDrawOverlays(getApplicationContext())) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                builder.show();
            }
        }
    }

    /**
     * Matches by fully qualified class name against every running service the ActivityManager
     * reports, and returns on the first match.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void initViews() {
        startButton = findViewById(R.id.service_start);
        okayButton = findViewById(R.id.okay_button);
        closeNotificationButton = findViewById(R.id.close_bildirim);
        notificationSampleText = findViewById(R.id.bildirim_ornek_yazi);
        accessibilityOkayImage = findViewById(R.id.accessibility_okay_image);
        disableMainButton = findViewById(R.id.ana_buton_devre_disi_birak);
        helpButton = findViewById(R.id.help_button);
        closeAppButton = findViewById(R.id.app_close_button);
        lineSelectImage = findViewById(R.id.cizgi_sec_button);
        lineActiveCheckBox = findViewById(R.id.cizgi_aktif_checkbox);
        startSampleLayout = findViewById(R.id.baslama_ornek_bildirim_relative);
        emptyLayout = findViewById(R.id.bos_relative);

        // Returning true consumes every touch, so the views under this layout get no input while
        // the help sample is shown.
        emptyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * 0 until IronSource has been initialised and 1 afterwards; the start button only reloads an
     * interstitial once it is 1.
     */
    int ironSourceState = 0;

    /**
     * The interstitial listener below is set again on every call, even when the init is skipped.
     */
    public void initInterstitialAds() {
        if (ironSourceState == 1) {
            Log.d("ironsource_mesaj", "ironCalisma 1");
        } else {
            IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);
            IronSource.loadInterstitial();
            ironSourceState = 1;
        }


        //set event listeners
        IronSource.setInterstitialListener(new InterstitialListener() {

            @Override
            public void onInterstitialAdReady() {
                Log.d("ironsource_mesaj", "ready");
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                Log.d("ironsource_mesaj_failed", String.valueOf(ironSourceError));
            }

            @Override
            public void onInterstitialAdOpened() {
            }

            @Override
            public void onInterstitialAdClosed() {
                Log.d("ironsource_mesaj", "adclosed");
            }

            @Override
            public void onInterstitialAdShowSucceeded() {
                Log.d("ironsource_mesaj", "showsucced");
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                Log.d("ironsource_mesaj", "adshowfailed" + ironSourceError);
            }

            @Override
            public void onInterstitialAdClicked() {
            }
        });
    }

    /**
     * Returns false when app notifications are disabled or when channel "91111" exists with
     * IMPORTANCE_NONE, and true otherwise, including on every level below API 26, where nothing is
     * checked. With openAction true, a failed check also opens the matching settings page.
     */
    public boolean checkNotificationPermission(boolean openAction) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent();
            i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // This replaces the action set on the line above with the constant for the same
            // settings page.
            i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // The settings page is given the package both through the older app_package/app_uid
            // extras and through the platform APP_PACKAGE extra.
            i.putExtra("app_package", getPackageName());
            i.putExtra("app_uid", getApplicationInfo().uid);
            i.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());

            boolean enablePermission = NotificationManagerCompat.from(this).areNotificationsEnabled();

            if (!enablePermission) {
                if (openAction) {
                    startActivity(i);
                }
                Log.d("bildirim_izni", "1");
                return false;
            } else {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = mNotificationManager.getNotificationChannel("91111");
                // A channel that has not been created yet (null) counts as enabled.
                if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    //Channel is disabled
                    i.putExtra("android.provider.extra.CHANNEL_ID", "91111");
                    if (openAction) {
                        startActivity(i);
                    }
                    Log.d("bildirim_izni", "2");
                    return false;
                }
            }
        }
        // The log values 1, 2 and 3 show which return path was taken.
        Log.d("bildirim_izni", "3");
        return true;
    }



    public void setClickListeners() {
        // Does nothing while ScreenService runs. On the first press ever, "ilk_yukleme" is
        // missing, so "true" is stored and the help overlay is shown. Every later press stores
        // "false" and skips it.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isServiceRunning(ScreenService.class)) {
                    Intent intent = new Intent(MainActivity.this, ScreenService.class);
                    startService(intent);

                    // Only reloads an interstitial when none is ready, so a loaded ad is not
                    // requested again.
                    if (ironSourceState == 1) {
                        if (!IronSource.isInterstitialReady()) {
                            IronSource.loadInterstitial();
                        }
                    }
                    Log.d("ironsource_mesaj", "tıklama_load");

                    // Hides start and shows okay, the same state onResume sets while the service
                    // runs.
                    startButton.setVisibility(View.GONE);
                    okayButton.setVisibility(View.VISIBLE);
                    if (Prefs.getString(getApplicationContext(), "ilk_yukleme") == null) {
                        Prefs.putString(getApplicationContext(), "ilk_yukleme", "true");
                        firstRunValue = "true";
                    } else {
                        Prefs.putString(getApplicationContext(), "ilk_yukleme", "false");
                        firstRunValue = "false";
                    }

                    if (firstRunValue.equals("true")) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        startSampleLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Hides both layouts that the help button and the first start show.
        closeNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emptyLayout.setVisibility(View.GONE);
                startSampleLayout.setVisibility(View.GONE);
            }
        });

        closeAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emptyLayout.setVisibility(View.VISIBLE);
                startSampleLayout.setVisibility(View.VISIBLE);
            }
        });

        // Stores the new checked state as a string, which onCreate reads back on the next launch.
        lineActiveCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lineActiveCheckBox.isChecked()) {
                    Prefs.putString(getApplicationContext(), "cizgi_aktif_check_box_shared", "true");
                } else {
                    Prefs.putString(getApplicationContext(), "cizgi_aktif_check_box_shared", "false");
                }
            }
        });
    }

    /**
     * Does a GET with appVersion on a new thread, so the network call stays off the UI thread. The
     * first byte of the reply is then handled on the UI thread, where activities can be started
     * and finished.
     */
    public void checkAppVersion() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                String baglanti = "http://www.appserver.example/app/uygulamakontrol.php?v=" + appVersion;
                InputStream inputStream;
                try {
                    URL url = new URL(baglanti);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();
                    inputStream = connection.getInputStream();
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] bytes = new byte[1024];
                    // A single read of at most 1024 bytes. Only byte 0 is looked at later, so if
                    // the response is empty byte 0 stays 0 and nothing happens.
                    inputStream.read(bytes);
                    buffer.write(bytes);

                    // The first byte of the response decides whether a newer app is announced ('1')
                    final int code = buffer.toByteArray()[0];
                    // Starting an activity and finishing this one are done on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On a match, YeniUygulama_Touch opens and this activity finishes, so
                            // the user leaves the main screen.
                            if (code == 49) {
                                Intent intent = new Intent(getApplicationContext(), YeniUygulama_Touch.class);
                                startActivity(intent);
                                MainActivity.this.finish();
                            }
                            try {
                                buffer.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (MalformedURLException mue) {
                    mue.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                    // Runs whether the request worked or not. The posted runnable only uses the
                    // buffer already read, so disconnecting first is fine.
                    if (connection != null)
                        connection.disconnect();
                }

            }
        };
        thread.start();

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Restores the button state after a return from the background or from a settings screen.
        if (isServiceRunning(ScreenService.class)) {
            startButton.setVisibility(View.GONE);
            okayButton.setVisibility(View.VISIBLE);
        } else {
            startButton.setVisibility(View.VISIBLE);
            okayButton.setVisibility(View.GONE);
        }
        // The notification dialog appears only when the check fails, and the overlay dialog only
        // when it passes, so each resume shows at most one of them. Coming back from settings runs
        // onResume again and checks both once more.
        showNotificationPermissionDialog();
        if (checkNotificationPermission(false)) {
            showOverlayPermissionDialog();
        }

    }


    @Override
    protected void onPause() {
        super.onPause();

    }


}

package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

/**
 * Stand-in for the ironSource mediation SDK: there is no ad service here, so no interstitial is
 * ever ready; each load and show reports its failure to the listener.
 */
public class IronSource {

    public enum AD_UNIT { INTERSTITIAL }

    private static InterstitialListener listener;

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    public static void loadInterstitial() {
        if (listener != null) {
            listener.onInterstitialAdLoadFailed(new IronSourceError("no ad service"));
        }
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitial(String placementName) {
        if (listener != null) {
            listener.onInterstitialAdShowFailed(new IronSourceError("no interstitial ready"));
        }
    }
}

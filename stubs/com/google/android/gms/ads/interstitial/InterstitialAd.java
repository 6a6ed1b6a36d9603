/* Stand-in for the Google Mobile Ads SDK (not served by Maven Central): serves no ad. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * A load answers "no fill" unless a caller has supplied an ad with {@link #supply}; show() only
 * reports the show, click() and dismiss() report the user's click and closing it.
 */
public class InterstitialAd {
    private static InterstitialAd supplied;
    private FullScreenContentCallback callback;

    public static void supply(InterstitialAd ad) {
        supplied = ad;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        InterstitialAd ad = supplied;
        supplied = null;
        if (ad != null) {
            callback.onAdLoaded(ad);
        } else {
            callback.onAdFailedToLoad(new LoadAdError(3, "No fill"));
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
    }

    public void click() {
        if (callback != null) {
            callback.onAdClicked();
        }
    }

    public void dismiss() {
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}

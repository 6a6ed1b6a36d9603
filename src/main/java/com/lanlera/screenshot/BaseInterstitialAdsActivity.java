/*
 * Adds interstitial ads on top of BaseActivity: onCreate loads one through InterstitialAdManager
 * with a listener that forwards only the close event to onInterstitialClosed, and
 * showInterstitialIfReady shows it only once enough time has passed since the last ad. Custom ads
 * open as a separate activity carrying a result string.
 */
package com.lanlera.screenshot;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.lanlera.screenshot.ads.CustomAdDialog;
import com.lanlera.screenshot.ads.InterstitialAdListener;
import com.lanlera.screenshot.ads.InterstitialAdManager;

public class BaseInterstitialAdsActivity extends BaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadInterstitialAd();
    }

    protected void loadInterstitialAd() {
        InterstitialAdManager.getInstance(appContext).load(this, new InterstitialAdListener() {
            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdClosed() {
                onInterstitialClosed();
            }
        });
    }

    /**
     * Hook for subclasses, run after the user closes an interstitial; empty by default.
     */
    protected void onInterstitialClosed() {

    }



    protected boolean showInterstitialIfReady() {
        // The wait must be strictly longer than fullAdDelay: with a delay of 30000 ms and the last
        // ad 20 s ago, it returns false without asking the manager.
        if ((System.currentTimeMillis() - appState.getLastAdShownTime()) > InterstitialAdManager.fullAdDelay) {
            return InterstitialAdManager.getInstance(appContext).show(this);
        }
        return false;
    }

    /**
     * Opens the custom ad dialog with the given result.
     */
    public void showCustomAd(String result, final String actionText, final CustomAdDialog.OnResultListener listener) {
        showCustomAdDialog(result,actionText,listener, null);
    }

    /**
     * Opens the custom ad dialog with the given result; the other arguments are not used.
     */
    public void showCustomAdDialog(String result, final String actionText, final CustomAdDialog.OnResultListener listener,
        final CustomAdDialog.OnDismissListener onDismissListener) {
            // The dialog is an activity, so only the result string crosses over, as the "result"
            // extra.
            startActivity(new Intent(this, CustomAdDialog.class).putExtra("result",result));
    }

}

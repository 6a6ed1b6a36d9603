/*
 * Base screen that may load an interstitial ad when it is created and can open an ad dialog for a
 * result. onCreate calls showAd only when both the settings and the consent state allow ads.
 * showAd registers a listener with the shared InterstitialManager, and a dismissed ad reaches
 * subclasses through onAdClosed. startAdDialogWithCallback stores a done listener, and
 * onActivityResult runs it once when the dialog returns; onDestroy detaches the ad listener.
 */
package app.album;

import android.content.Intent;
import android.os.Bundle;

import ads.interstitial.InterstitialListener;
import ads.interstitial.InterstitialManager;

import com.lanlera.screenshot.BaseActivity;
import com.lanlera.screenshot.ads.CustomAdDialog;

public class AdActivity extends BaseActivity {
    /**
     * Request code that ties the dialog's result back to onActivityResult; a result with any other
     * request code leaves the stored listener untouched.
     */
    private static final int AD_DIALOG_REQUEST = 30124;
    private InterstitialListener adListener;
    private CustomAdDialog.OnDoneListener adDialogDoneListener;

    protected void showAd() {
        InterstitialManager manager = InterstitialManager.getInstance(context);
        // The listener is kept in a field so that onDestroy can pass this same object to
        // removeListener.
        manager.prepareAd(this, adListener = new InterstitialListener() {
            @Override
            public void onAdFailed() {
            }

            @Override
            public void onAdDismissed() {
                onAdClosed();
            }

            @Override
            public void onAdClicked() {
            }
        });
    }

    protected boolean shouldShowAd() {
        // True only when more than adIntervalMs has passed since the last recorded show; because
        // && stops early, show() is called only in that case.
        boolean timeLimit = System.currentTimeMillis() - settings.getLastInterstitialAdShowTime() > InterstitialManager.adIntervalMs;
        return timeLimit && InterstitialManager.getInstance(context).show(this);
    }

    public void startAdDialog(String adId, String message, CustomAdDialog.OnDoneListener callback) {
        startAdDialogWithCallback(adId, message, callback, null);
    }

    /**
     * The done listener runs when the dialog closes and its result comes back here.
     */
    public void startAdDialogWithCallback(String adId, String message, CustomAdDialog.OnDoneListener listener, CustomAdDialog.AdDialogCallback callback) {
        adDialogDoneListener = listener;
        final Intent intent = new Intent(this, CustomAdDialog.class)
                .putExtra("result", adId)
                .putExtra("message", message);
        startActivityForResult(intent, AD_DIALOG_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AD_DIALOG_REQUEST && adDialogDoneListener != null) {
            // The field is cleared before onDone runs, so each listener runs at most once, and a
            // listener set by a dialog that onDone opens is not wiped.
            CustomAdDialog.OnDoneListener listener = adDialogDoneListener;
            adDialogDoneListener = null;
            listener.onDone();
        }
    }

    /**
     * Hook for subclasses, empty by default; the ad listener calls it when an ad is dismissed.
     */
    protected void onAdClosed() {
    }

    @Override
    protected void onDestroy() {
        // The manager outlives this screen, so it must not keep this screen's listener.
        InterstitialManager.getInstance(context).removeListener(adListener);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (settings.shouldShowInterstitial()) {
            if (consentInfo.canRequestAds()) {
                showAd();
            }
        }
    }
}

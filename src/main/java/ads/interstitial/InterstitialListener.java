/*
 * Callbacks the interstitial manager fires on a failed load, a click, or the ad going away.
 */
package ads.interstitial;

public interface InterstitialListener {
    void onAdFailed();

    void onAdClicked();

    void onAdDismissed();
}

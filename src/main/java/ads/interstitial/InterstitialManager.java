/*
 * Holds one process-wide AdMob interstitial and controls when it is fetched and shown. prepareAd
 * starts a load only when the settings allow interstitials and the last recorded show is older
 * than adIntervalMs. show displays the held ad only if it loaded within the past hour, then
 * records the show time and drops the ad. Load and full-screen events go to a single registered
 * listener and to analytics. show never starts a load itself, so prepareAd or loadAd must run
 * first.
 */
package ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.album.SettingsStore;

import app.util.AnalyticsTracker;
import app.util.ScreenshotLog;

public class InterstitialManager {
    /**
     * Minimum gap in needsReload between the last show and the next load: 2*60*60*1000 = 7,200,000
     * ms, which is two hours. It is public, static and mutable, so any caller can change it at
     * runtime.
     */
    public static  long adIntervalMs = 2 * 60 * 60 * 1000;
    /**
     * Ad unit passed to every load request; it is public and static, so it can be reassigned
     * before loadAd.
     */
    public    static String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Set only in onAdLoaded and cleared after show, so a non-null value is a loaded ad that has
     * not been shown yet.
     */
    public InterstitialAd interstitialAd;
    private SettingsStore prefs;
    private Context context;
    private InterstitialListener listener;
    private static InterstitialManager instance;
    private AnalyticsTracker analytics;
    /**
     * Wall-clock time of the last successful load, read by isAdFresh; stays 0 until a load
     * succeeds.
     */
    private long lastLoadTime;
    /**
     * Set before each request and cleared in both load callbacks, so a loadAd call made while a
     * request is in flight returns early.
     */
    private boolean isLoading = false;
    private boolean isShowing = false;
    private InterstitialManager(Context context) {
        this.prefs = SettingsStore.getInstance(context);
        this.context = context;
        this.analytics = AnalyticsTracker.getInstance(context);
    }

    /**
     * Synchronized so concurrent first calls build only one instance; later calls ignore their
     * context and return the first instance.
     */
    public static synchronized InterstitialManager getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialManager(context);
        }
        return instance;
    }

    // A loaded ad is treated as usable for one hour
    private boolean isAdFresh() {
        return System.currentTimeMillis() - lastLoadTime <= DateUtils.HOUR_IN_MILLIS;
    }
    private boolean isReady() {
        return interstitialAd!=null&& isAdFresh();
    }
    private boolean needsReload() {
        // A stored show time in the future, for example after the device clock moved back, is
        // reset to now. The wait then lasts one interval from now rather than until the clock
        // reaches the stored time.
        if (System.currentTimeMillis() < prefs.getLastInterstitialAdShowTime()) {
            prefs.setLastInterstitialAdShowTime(System.currentTimeMillis());
        }
        // Example: a show 3 hours ago gives 10,800,000 > 7,200,000, so the result is true; a show
        // 1 hour ago gives false.
        return System.currentTimeMillis() - prefs.getLastInterstitialAdShowTime() > adIntervalMs;
    }

    public void loadAd() {

        if (isLoading) {
            ScreenshotLog.logErrorWithTag("main", "loadInterstitialAd isLoading return");
            return;
        }
        // Same test as isReady: a held ad older than one hour falls through here and is replaced
        // by a new request.
        if (interstitialAd!=null&& isAdFresh()) {
            ScreenshotLog.logErrorWithTag("main", "loadInterstitialAd isLoaded return");
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        isLoading = true;
        InterstitialAd.load(context, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // Freshness is measured from this moment, so the one-hour window starts at
                        // load time, not at request time.
                        lastLoadTime=System.currentTimeMillis();
                        interstitialAd = ad;
                        ScreenshotLog.logErrorWithTag("main", "onAdLoaded");
                        AnalyticsTracker.getInstance(context).logEvent("load_admob_interstitial_ad");
                        isLoading = false;
                        // A new content callback is attached to each loaded ad, so events always
                        // reach whichever listener is current when they fire.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                if (listener != null) {
                                    listener.onAdClicked();
                                }
                                analytics.logEvent("click_admob_interstitial_ad");
                                SettingsStore.getInstance(context).recordAdClick();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                ScreenshotLog.logErrorWithTag("Admob", "onInterstitialAdAdClosed");
                                if (listener != null) {
                                    listener.onAdDismissed();
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                analytics.logEvent("show_admob_interstitial_ad");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // An ad that cannot show is out of the way as if dismissed, so the
                                // action waiting on it still runs.
                                if (listener != null) {
                                    listener.onAdDismissed();
                                }
                            }

                            @Override
                            public void onAdImpression() {
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // The listener is called before isLoading is cleared, so a loadAd call
                        // made from inside onAdFailed hits the isLoading guard and returns.
                        ScreenshotLog.logErrorWithTag("main", "onAdFailedToLoad");
                        if (listener != null) {
                            listener.onAdFailed();
                        }
                        isLoading = false;
                    }
                });
    }

    public void prepareAd(Activity activity, InterstitialListener listener) {
        // When interstitials are disabled, the method returns before storing the listener, so the
        // previous listener stays registered.
        if (!prefs.shouldShowInterstitial()) {
            return;
        }
        // The listener is replaced before the interval check, so it also receives events from an
        // ad that is already held.
        this.listener = listener;
        if (!needsReload()) {
            ScreenshotLog.logErrorWithTag("main", "no  needGetInterstitialAd");
            return;
        }

        loadAd();
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    /** Clears the listener only if it is still the given one. */
    public void removeListener(InterstitialListener listener) {
        // Compared by reference, so a caller unregistering late leaves alone a listener that
        // another caller has set since.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * Returns true only when an ad was handed to the SDK. It returns false when interstitials are
     * disabled or no fresh ad is held.
     */
    public boolean show(Activity activity) {
        if (!prefs.shouldShowInterstitial()) {
            return false;
        }
        if (isReady()) {
            interstitialAd.show(activity);
            // The show time is recorded when the show is requested rather than in
            // onAdShowedFullScreenContent, so the interval counts from here even if the show
            // fails.
            prefs.setLastInterstitialAdShowTime(System.currentTimeMillis());
            // Dropping the ad prevents a second show and lets the next loadAd pass its freshness
            // check.
            interstitialAd =null;
            return true;
        }
        return false;
    }


}

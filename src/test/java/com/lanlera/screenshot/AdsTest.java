/*
 * Robolectric tests for the ad flow. They check when an interstitial is requested, how an action
 * deferred behind it runs, the ad dialog's result round trip, banner switching and hiding, the
 * daily click cap, and remote config values reaching static settings. setUp resets shared
 * singletons and hands one InterstitialAd to InterstitialAd.supply, so a loaded ad can be compared
 * against it by identity. tearDown restores the static AppLovin flag, the recorded consent and the
 * supplied ad, because these are static and would otherwise carry into the next test.
 */
package com.lanlera.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ads.interstitial.InterstitialManager;
import app.album.PicAlbumFragment;
import app.album.SettingsStore;
import app.model.MediaItem;

import com.lanlera.screenshot.ads.CustomAdDialog;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import testing.Singletons;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Application app;
    private SettingsStore settings;
    /**
     * The one instance supplied in setUp; assertSame and the dismiss and click calls all depend on
     * this being the object the manager received.
     */
    private final InterstitialAd ad = new InterstitialAd();

    @Before
    public void setUp() {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        settings = SettingsStore.getInstance(app);
        InterstitialAd.supply(ad);
    }

    @After
    public void tearDown() {
        SettingsStore.appLovinEnabled = false;
        UserMessagingPlatform.recordConsent(false);
        InterstitialAd.supply(null);
    }

    /**
     * Reads the interstitial held by the InterstitialManager singleton; null means nothing was
     * loaded.
     */
    private InterstitialAd loaded() {
        return InterstitialManager.getInstance(app).interstitialAd;
    }

    @Test
    public void noInterstitialIsRequestedWithoutConsentOrWhenPaid() {
        // With no recorded consent, a fresh MainActivity setup leaves no interstitial loaded.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(loaded());

        // Consent alone is not enough: with the ImFlag setting on, nothing is loaded either.
        UserMessagingPlatform.recordConsent(true);
        settings.setImFlag(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(loaded());

        // Only consent together with ImFlag off makes the new activity load the supplied ad.
        settings.setImFlag(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(ad, loaded());
    }

    @Test
    public void deferredActionRunsAfterTheAdAndTheNextOneAtOnce() {
        UserMessagingPlatform.recordConsent(true);
        MediaItem photo = new MediaItem();
        photo.path = photo.filePath = "/none.jpg";
        photo.uri = "content://media/external/images/media/1";
        // The viewer pages through the static PicAlbumFragment.mediaList, so it is filled with the
        // same photo the intent carries.
        PicAlbumFragment.mediaList = new java.util.ArrayList<>(Collections.singletonList(photo));
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class,
                new Intent(app, PlayActivity.class).putExtra("photo", photo)).setup().get();

        // The delete click is held while the interstitial shows, so no dialog exists yet.
        activity.findViewById(R.id.imgDelete).performClick();
        assertNull(ShadowDialog.getLatestDialog()); // waits behind the ad
        // Dismissing the ad runs the held action, which shows the delete confirmation.
        ad.dismiss();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowDialog.getLatestDialog().dismiss();
        // Clearing the shadow's record ensures the next check sees only a newly shown dialog.
        ShadowDialog.reset();
        activity.findViewById(R.id.imgDelete).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // within the interval: no ad
    }

    @Test
    public void adDialogShowsTheMessageAndReportsWhenItCloses() {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean[] done = {false};
        // A one-element array lets the lambda set a flag that the test can read afterwards.
        host.startAdDialog("Deleted", "2 left", () -> done[0] = true);
        // startAdDialog starts CustomAdDialog for a result; the captured intent is reused both to
        // build the dialog and to answer the host.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        CustomAdDialog dialog = Robolectric.buildActivity(CustomAdDialog.class, started.intent).setup().get();
        // The two strings are shown joined by a newline.
        assertEquals("Deleted\n2 left", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.close).performClick();
        assertTrue(dialog.isFinishing());
        // Closing finishes the dialog, but the callback waits until the result reaches the host.
        assertFalse(done[0]);
        // Delivering RESULT_CANCELED runs the callback, so a cancel counts as the dialog having
        // closed.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(done[0]);
    }

    @Test
    public void bannerFollowsTheRemoteFlagAndHidesWhenAdsMayNot() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FrameLayout container = new FrameLayout(controller.get());
        // With the AppLovin flag off, loadBanner puts an AdMob AdView into the container.
        controller.get().loadBanner(container);
        assertTrue(container.getChildAt(0) instanceof AdView);
        // With the static flag on, the same call replaces it with an AppLovin MaxAdView.
        SettingsStore.appLovinEnabled = true;
        controller.get().loadBanner(container);
        assertTrue(container.getChildAt(0) instanceof MaxAdView);

        settings.setImFlag(true);
        // The pause and resume cycle makes the activity check ImFlag again, and it empties and
        // hides the banner container.
        controller.pause().resume();
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void tenClicksStopInterstitialsUntilTheNextDay() {
        UserMessagingPlatform.recordConsent(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(settings.shouldShowInterstitial());
        // After ten clicks, shouldShowInterstitial turns false; the tenth click is also logged as
        // an event, with the count stored as a user property.
        for (int i = 0; i < 10; i++) {
            ad.click();
        }
        assertFalse(settings.shouldShowInterstitial());
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        assertTrue(analytics.events.contains("ads_clicks_10"));
        assertEquals("10", analytics.userProperties.get("AdHighRisk"));

        // Moving the stored click time back one day (86,400,000 ms) makes the count stale, so
        // interstitials are allowed again.
        settings.setTodayAdClickTime(settings.getTodayAdClickTime() - 24L * 60 * 60 * 1000);
        assertTrue(settings.shouldShowInterstitial());
    }

    @Test
    public void remoteConfigReachesTheSettingsAndMarksABlacklistedGaid() {
        // The statics are seeded with values unlike the remote ones, so the assertions show that
        // the fetch overwrote them.
        InterstitialManager.adIntervalMs = 1;
        InterstitialManager.adUnitId = "other";
        SettingsStore.adClickLimit = 3;
        settings.setGaId("gaid-123");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper lets the remote config completion callback run.
        shadowOf(Looper.getMainLooper()).idle();
        // 7,200,000 ms is two hours between interstitials.
        assertEquals(7200000L, InterstitialManager.adIntervalMs);
        assertEquals("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", InterstitialManager.adUnitId);
        assertEquals(10L, SettingsStore.adClickLimit);
        // No blacklist is published yet, so the stored GAID is not flagged.
        assertFalse(settings.isGaidInBlacklist());

        // The published blacklist holds comma-separated GAIDs inside a JSON field, including the
        // stored one; a new MainActivity fetch then flags it.
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("gaid_black_list", "{\"gaids\": \"gaid-123,gaid-456\"}"));
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isGaidInBlacklist());
    }
}

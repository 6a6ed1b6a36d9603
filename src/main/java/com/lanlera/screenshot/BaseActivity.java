/*
 * Base activity for the app's screens: it sets up shared state, AdMob and AppLovin MAX banners,
 * runtime permission requests, image sharing and a Firebase Remote Config fetch. onCreate takes
 * the application context, settings store and consent info, starts the remote fetch, which writes
 * ad switches and unit ids into static fields when it completes, and initializes the AppLovin SDK.
 * Subclasses later call loadBanner, which picks the banner network from that fetched flag, and
 * onResume hides the banner container again when settings say ads should not show.
 * requestPermission records a pending permission that onRequestPermissionsResult matches later; a
 * denial that can no longer be re-asked leads to an app-settings dialog.
 */
package com.lanlera.screenshot;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import ads.interstitial.InterstitialManager;
import app.album.ScreenshotUtils;
import app.album.SettingsStore;
import app.util.ScreenshotLog;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.lanlera.screenshot.views.RatingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    /**
     * Holds the application context rather than the activity, so it outlives the screen; dialogs
     * and startActivity calls use the activity itself instead.
     */
    protected Context context;
    /**
     * True from onCreate until onDestroy.
     */
    protected boolean alive;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so posted runnables run on the UI thread.
     */
    protected Handler handler = new Handler();
    protected SettingsStore settings;
    protected ConsentInformation consentInfo;
    protected final ScreenshotUtils screenshotStore = new ScreenshotUtils();
    /**
     * Last permission passed to requestPermission or isPermissionGranted; the result callback only
     * acts when the first returned permission equals it, and the denied dialog picks its message
     * from it.
     */
    private String pendingPermission;
    protected MainApplication application;
    protected AdView adView; // admob banner
    protected MaxAdView maxAdView; // AppLovin banner
    protected ViewGroup adContainer;
    /**
     * Static, so the id fetchRemoteConfig writes here is shared by every activity and used by
     * later loadBanner calls.
     */
    public static String adBannerUnitId = "YOUR_ADMOB_BANNER_UNIT_ID";
    /**
     * Set by the delayed runnable in shareImage (and by PlayActivity when it shares); nothing in
     * this class clears it, PlayActivity.onResume does.
     */
    protected boolean shareStarted;

    /**
     * Below API 23 permissions are granted at install, so this returns true; unlike
     * isPermissionGranted it leaves pendingPermission alone.
     */
    public static boolean hasPermission(final Context context, final String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Hook run from the AppLovin init callback, only when the SDK was not yet initialized during
     * this activity's onCreate, so activities created after initialization never get it.
     */
    protected void onSdkReady() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenshotLog.logDebug("Activity", getClass().getName() + "onCreate ");
        context = getApplicationContext();
        settings = SettingsStore.getInstance(context);
        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        alive = true;
        application = (MainApplication) getApplication();
        fetchRemoteConfig();
        AppLovinSdk.getInstance(this).setMediationProvider("max");
        // Initialization runs once per process; if another activity has already started it but it
        // hasn't finished, a new init call is made.
        if (!AppLovinSdk.getInstance(this).isInitialized()) {
            AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    // AppLovin SDK is initialized
                    onSdkReady();
                }
            });
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        ScreenshotLog.logDebug("Activity", getClass().getName() + "onDestroy ");
        // Banners are destroyed to release their resources and nulled so onPause and onResume skip
        // them.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (maxAdView != null) {
            maxAdView.destroy();
            maxAdView = null;
        }
        alive = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ScreenshotLog.logDebug("Activity", getClass().getName() + "onPause ");
        // Pause max ads auto refresh
        if (maxAdView != null) {
            maxAdView.stopAutoRefresh();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Request code 0 is the one requestPermission uses; only the first entry is checked since
        // each request carries a single permission.
        if (requestCode == 0) {
            if (permissions != null && permissions.length > 0) {
                if (permissions[0].equals(pendingPermission)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        onPermissionGranted(pendingPermission);
                    else {
                        // The default hook returns false; when a subclass returns true, a denial
                        // is dropped silently, otherwise the settings dialog shows only once the
                        // system also stops offering a rationale.
                        if (!shouldShowPermissionRationale(pendingPermission)) {
                            // "Never ask again" selected
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                    this, pendingPermission)) {
                                showPermissionDeniedDialog();
                            }
                        }
                    }
                }
            }
        }
    }

    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        // Only the storage and record-audio permissions get a message; any other permission yields
        // a dialog with just the title and buttons.
        if (pendingPermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                pendingPermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            builder.setMessage(getString(R.string.permission_request, getString(R.string.storage_permission)));
        } else if (pendingPermission.equals(Manifest.permission.RECORD_AUDIO)) {
            builder.setMessage(getString(R.string.permission_request, getString(R.string.record_permission)));
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface d, final int w) {
                // OK sends the user to this app's system settings page to grant the permission by
                // hand; Cancel only dismisses.
                openAppSettings();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    protected boolean shouldShowPermissionRationale(String permission) {
        return false;
    }

    protected void onPermissionGranted(final String permission) {
    }

    /**
     * Request a permission that has not been granted. Permission granted results are returned to
     * onRequestPermissionsResult
     *
     * @return true if permission already granted
     */
    public boolean requestPermission(final String permission) {
        // Below API 23 it returns true without recording pendingPermission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Stored before the check so the asynchronous result can be matched against it.
        pendingPermission = permission;
        if (PermissionChecker.checkSelfPermission(context, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            // The result arrives later in onRequestPermissionsResult, so a false return means
            // "asked", not "refused".
            requestPermissions(new String[]{permission}, 0);
            return false;
        }
        return true;
    }

    protected void showRatingDialogIfNeeded() {
        // Shown at most once: the shown flag is saved before the dialog opens, so a dismissed
        // dialog never returns; it also needs an enter count of at least 2.
        if (!settings.hasRate() && !settings.hasShowRate() && settings.getEnterMainCount() > 1) {
            settings.setHasShowRate(true);
            new RatingDialog(this).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenshotLog.logDebug("Activity", getClass().getName() + "onResume ");
        // adContainer is null until a banner has been loaded, in which case this does nothing.
        hideAdsIfDisabled(adContainer);
        // Resume max ads auto refresh
        if (maxAdView != null) {
            maxAdView.startAutoRefresh();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ScreenshotLog.logDebug("Activity", getClass().getName() + "onStart ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        ScreenshotLog.logDebug("Activity", getClass().getName() + "onStop ");
    }

    public boolean isPermissionGranted(final String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // This also overwrites pendingPermission, so calling it between a request and its result
        // changes which permission the callback matches.
        pendingPermission = permission;
        return (PermissionChecker.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED);
    }

    public void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The package URI opens this app's details page; any exception, such as no activity
            // handling the intent, is printed and ignored.
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void hideAdsIfDisabled(final ViewGroup container) {
        // The interstitial setting gates banners as well: when off, the container is emptied and
        // collapsed.
        if (!settings.shouldShowInterstitial()) {
            if (container != null) {
                container.removeAllViews();
                container.setVisibility(View.GONE);
            }
        }
    }

    public void loadAdMobBanner(String adUnitId, final ViewGroup container) {
        // Remembered so onResume can hide the banner if ads get disabled later.
        adContainer = container;
        container.removeAllViews();
        adView = new AdView(this);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Visibility is decided when the ad arrives, so a setting changed after loadBanner
                // still applies.
                if (settings.shouldShowInterstitial()) {
                    container.setVisibility(View.VISIBLE);
                } else {
                    container.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdFailedToLoad(final LoadAdError loadAdError) {
                // The failed view is destroyed and nulled; the container's visibility is not
                // touched here.
                if (adView != null) {
                    adView.destroy();
                    adView = null;
                }

            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Each ad open is recorded as an ad click in the settings store.
                settings.recordAdClick();
            }
        });
        adView.setAdUnitId(adUnitId);
        container.addView(adView);
        // Size is computed from the current display width just before the load request.
        adView.setAdSize(getAdSize());
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void loadBanner(final ViewGroup container){
        // appLovinEnabled comes from the remote fetch, so a call made before it completes uses the
        // earlier value; with AppLovin chosen but its SDK not yet initialized, nothing loads and
        // the container is untouched.
        if (SettingsStore.appLovinEnabled) {
            if (AppLovinSdk.getInstance(this).isInitialized()) {
                loadAppLovinBanner("YOUR_MAX_BANNER_UNIT_ID", container);
            }
        } else {
            loadAdMobBanner(getBannerAdUnitId(), container);
        }
    }

    private void loadAppLovinBanner(String adUnitId, final ViewGroup container) {
        container.removeAllViews();
        adContainer = container;
        maxAdView = new MaxAdView(adUnitId, this);
        maxAdView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {

            }

            @Override
            public void onAdCollapsed(MaxAd ad) {

            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                if (SettingsStore.getInstance(context).shouldShowInterstitial()) {
                    container.setVisibility(View.VISIBLE);
                } else {
                    container.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdHidden(MaxAd ad) {

            }

            @Override
            public void onAdClicked(MaxAd ad) {
                SettingsStore.getInstance(context).recordAdClick();
            }

            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            }

            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            }
        });
        // Stretch to the width of the container and use height of the adaptive banner
        int height = AppLovinSdkUtils.dpToPx(this, MaxAdFormat.BANNER.getAdaptiveSize(this).getHeight());
        maxAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
        // Tells MAX to serve an adaptive banner matching the height computed above.
        maxAdView.setExtraParameter("adaptive_banner", "true");
        maxAdView.setGravity(Gravity.CENTER);
        container.addView(maxAdView);
    }

    /**
     * Width in dp is pixel width divided by density, truncated; for example 1080 px at density
     * 2.625 gives 411 dp, passed to the anchored adaptive size for the current orientation.
     */
    public AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    public String getBannerAdUnitId() {
        return adBannerUnitId;
    }


    /**
     * Looks up the MediaStore image row whose DATA column equals the path, sorted by bucket name,
     * takes the first row, re-checks the path and builds a content URI from its _ID (id 42 gives
     * the images URI plus "/42"). Returns null when the cursor is null, empty or the path differs.
     */
    protected Uri findImageUri(String filePath) {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media.DATA + "=?", new String[]{filePath},
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        Uri uri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if (filePath.equals(data)) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "" + id);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    public void shareImage(final Uri shareImageUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The read grant lets the receiving app open a content URI it could not otherwise read.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
        intent.setType("image/*");
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
        // The flag is raised 300 ms after the chooser is launched rather than at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shareStarted = true;
            }
        }, 300);
    }

    /**
     * Defaults come from the bundled XML; the listener is tied to this activity, so it is dropped
     * if the activity stops before the fetch completes.
     */
    protected void fetchRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().build());
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull final Task<Boolean> task) {
                // Values reach the static fields only on success; a failed fetch leaves whatever
                // they held before.
                if (task.isSuccessful()) {
                    ScreenshotLog.logInfo("Fetch remote config Succeeded");
                    boolean activatedUpdatedConfig = task.getResult();
                    SettingsStore.appLovinEnabled = remoteConfig.getBoolean("is_applovin_enable");
                    InterstitialManager.adUnitId = remoteConfig.getString("admob_interstitial_id");
                    adBannerUnitId = remoteConfig.getString("admob_banner_id");
                    InterstitialManager.adIntervalMs = remoteConfig.getLong("full_ad_delay");
                    settings.setLatestVersionCode(remoteConfig.getLong("vcode"));
                    SettingsStore.adClickLimit = remoteConfig.getLong("max_ad_clicks_daily");
                    SettingsStore.canUseApp = remoteConfig.getBoolean("can_use_app");
                    // The blacklist flag is recomputed only when this fetch activated new values;
                    // otherwise the stored flag stays as it was.
                    if (activatedUpdatedConfig) {
                        SettingsStore.getInstance(context).setGaidInBlacklist(isGaidBlacklisted(remoteConfig));
                    }
                } else {
                    ScreenshotLog.logInfo("Fetch remote config failed");
                }
            }
        });
    }

    /**
     * Expects a JSON object whose "gaids" field is a string and tests whether it contains the
     * locally stored GaId as a substring. An empty config value, empty strings, or a parse error
     * all give false.
     */
    private boolean isGaidBlacklisted(final FirebaseRemoteConfig remoteConfig) {
        String blackList = remoteConfig.getString("gaid_black_list");
        ScreenshotLog.logDebug("updateRemoteConfig", "blackList= " + blackList);
        if (!TextUtils.isEmpty(blackList)) {
            try {
                JSONObject jsonObject = new JSONObject(blackList);
                String gaids = jsonObject.getString("gaids");
                String localGAID = SettingsStore.getInstance(context).getGaId();
                ScreenshotLog.logDebug("updateRemoteConfig", "gaids= " + gaids);
                ScreenshotLog.logDebug("updateRemoteConfig", "localGAID= " + localGAID);
                if (!TextUtils.isEmpty(gaids) && !TextUtils.isEmpty(localGAID)) {
                    return gaids.contains(localGAID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}

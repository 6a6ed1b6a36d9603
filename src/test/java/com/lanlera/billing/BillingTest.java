package com.lanlera.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.album.SettingsStore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.lanlera.screenshot.MainApplication;
import com.lanlera.screenshot.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import testing.Singletons;
import vip.VipManager;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private MainApplication app;

    @Before
    public void setUp() {
        Singletons.reset();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        BillingClient.reset();
        app.getBillingClientLifecycle().refreshPurchases();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10); // offers are queried off the main thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String result(Activity activity) {
        return shadowOf(activity).getResultIntent().getStringExtra("key_result");
    }

    @Test
    public void noOffersShowsTheTipAndClosesWithNone() throws Exception {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        TextView tip = activity.findViewById(R.id.empty_or_vip);
        await(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.billing_empty), tip.getText().toString());
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("None", result(activity));
    }

    @Test
    public void purchaseFlowReportsCancelFailureAndSuccess() throws Exception {
        BillingClient.addProduct(new ProductDetails(VipManager.VIP_PRODUCT_ID, "VIP", "$1", false));
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("VIP", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        row.performClick();
        assertEquals("Failure", activity.getPurchaseResult());
        BillingClient.setFlowResult(BillingClient.BillingResponseCode.USER_CANCELED);
        row.performClick();
        assertEquals("Cancel", activity.getPurchaseResult());
        assertFalse(activity.isFinishing());

        BillingClient.setFlowResult(BillingClient.BillingResponseCode.OK);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.isFinishing());
        assertEquals("Success", result(activity));
        assertTrue(VipManager.INSTANCE.isVip());
    }

    @Test
    public void vipPurchaseSetsThePurchaseFlagAndClosesTheScreen() {
        BillingClient.recordPurchase(new Purchase(Collections.singletonList(VipManager.VIP_PRODUCT_ID)));
        Singletons.reset();
        app.onCreate(); // the store's purchases are read at start
        assertTrue(VipManager.INSTANCE.isVip());
        assertTrue(SettingsStore.getInstance(app).isIm());

        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("None", result(activity));
        assertEquals(app.getString(R.string.billing_vip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void termsOpenTheDetails() {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        activity.findViewById(R.id.terms).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillingDetailsActivity.class.getName(), details.getComponent().getClassName());
        BillingDetailsActivity screen = Robolectric.buildActivity(BillingDetailsActivity.class, details).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.details_content)).getText().toString().contains("Terms"));
    }

    @Test
    public void freeTrialButtonShowsOnlyWithAFreeTrialOffer() throws Exception {
        ActivityController<BillingDetailsActivity> host = Robolectric.buildActivity(BillingDetailsActivity.class).setup();
        BillingFreeTrialButton without = new BillingFreeTrialButton(host.get(), null);
        without.onWindowFocusChanged(true);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, without.getVisibility());

        BillingClient.addProduct(new ProductDetails("trial", "Trial", "$0", true));
        BillingFreeTrialButton with = new BillingFreeTrialButton(host.get(), null);
        with.onWindowFocusChanged(true);
        await(() -> with.getVisibility() == View.VISIBLE);
        with.performClick();
        Intent billing = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        assertEquals(1, billing.getIntExtra("key_style", 0));
    }
}

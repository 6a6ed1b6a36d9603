/*
 * Drives in-app billing through one static IabHelper that the public entry points create on demand
 * with setUp. The support check reports its outcome through i.a(context) and, when it succeeds,
 * starts an inventory query. The query and purchase listeners report ownership the same way. The
 * purchase, query and consume listeners release the helper through unBindService when they finish,
 * so the next call builds a new one. requestPurchase registers an observer that carries purchase
 * results to the caller's Handler, and activity results reach the helper through
 * handleActivityResult.
 */
package com.google.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.v3.InAppPurchaseV3Observer;
import com.lanlera.screenshot.MainActivity;
import com.lanlera.screenshot.i;
import com.lanlera.screenshot.o.d_2;

import java.util.List;

import org.greenrobot.eventbus.c;

/**
 * Google Play V3内购工具类
 * 功能：
 * 1.检测是否支持Google Play V3内购
 * 2.查询当前用户购买了哪些商品
 * 3.购买商品
 */
public class InAppBillingUtil {
	// 是否已经绑定到服务
	private static IabHelper mHelper = null;
	// Debug的Tag
	public static final String TAG = "InAppBillingUtil";
	// request code for the purchase flow
	public static final int RC_REQUEST = 10001;

	/**
	 * Replaced on each requestPurchase and cleared by unBindService; purchaseResponse does nothing
	 * while it is null.
	 */
	private static InAppPurchaseV3Observer mInAppPurchaseV3Observer;

	/**
	 * 初始化
	 */
	private static void setUp(Context context){
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		// Create the helper, passing it our context and the public key
		mHelper = new IabHelper(context, base64EncodedPublicKey);

		// disable debug logging
		mHelper.enableDebugLogging(false);

	}

	/**
	 * 是否支持V3内购功能
	 */
	public static void isSupportV3Billing(final Context context) {
		// The helper can be missing because unBindService sets it to null after each completed
		// flow, so it is created again here.
		if (mHelper==null) {
			setUp(context);
		}
		// The specified listener will be called once the check completes.
		mHelper.checkBillingSupported(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				d_2.b("InAppBillingUtilSetup finished.");

				// Response 9 adds a v(false) call on top of the u(isSuccess) call that every
				// result gets.
				if (result.mResponse == 9) {
					i.a(context).v(false);
				}

				boolean isSuccess = result.isSuccess();
				i.a(context).u(isSuccess);
				// A null helper means it was disposed while the check ran, so it is handled like a
				// failure. On success, the null sku makes the query look at all purchases.
				if (!isSuccess|| mHelper == null) {
					// Oh noes, there was a problem.
					d_2.b("InAppBillingUtilSetup failed. The problem is:" + result);
					unBindService();
				} else {
					queryInventoryAsync(context, null);
					d_2.b("InAppBillingUtilSetup successful.");
				}
			}
		});
	}

	/**
	 * 是否支持订阅
	 */
	public static boolean getIsSupportSubs(Context context) {
		return i.a(context).y();
	}

	/**
	 * 购买商品
	 * @param productId （购买这需要知道在google play的商品ID）
	 * @param developerPayload （开发者信息）
	 */
	public static boolean requestPurchase(Activity context, String productId, String developerPayload, Handler handler) {
		// 设置监听器
		registerObserver(handler);
		// 进行交易
		if (mHelper==null){
			setUp(context.getApplicationContext());
		}
		// The observer is registered before this call so the listener's result can reach this
		// handler. The same payload goes to the helper and to the listener, which compares the
		// two.
		return mHelper.purchaseRequest(context, productId, "inapp", RC_REQUEST, new PurchaseFinishedListener(context.getApplicationContext(), productId, developerPayload), developerPayload);

	}


	/**
	 * 查询已购买的商品
	 */
	public static void queryInventoryAsync(Context context, String sku) {
		if (mHelper==null){
			setUp(context);
		}
		// The sku is only used by the listener, where it decides between checking every purchase
		// and checking a single one.
		mHelper.getPurchasedInfo(false, null, new QueryInventoryFinishedListener(context, sku));
	}


	/**
	 * 添加观察者监听事件
	 */
	private static void registerObserver(Handler handler){
		mInAppPurchaseV3Observer = new InAppPurchaseV3Observer(handler);
	}


	/**
	 * @param requestCode：请求的Code
	 * @param resultCode：请求返回的结果
	 * @param data：账户购买该商品后的一些信息
	 * @return：是否处理成功
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (mHelper == null)
			return false;
		// Returns false when no helper exists, for example after a finished flow has disposed it.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
    private static void purchaseResponse(IabResult result){
		if (mInAppPurchaseV3Observer != null) {
			mInAppPurchaseV3Observer.postPurchaseStateChange(result);
		}
    }
	

	/**
	 * 解绑服务
	 */
	private static void unBindService(){
		// Also drops the observer, so results arriving after this point are not posted to any
		// handler.
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
		if (mInAppPurchaseV3Observer != null) {
			mInAppPurchaseV3Observer = null;
		}
	}


    /**
   	 * 购买商品完成监听器
   	 */
   	static class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		String sku, payload;
		Context context;

		public PurchaseFinishedListener(Context context, String sku, String payload) {
			this.sku = sku;
			this.payload = payload;
			this.context = context;
		}

		/**
   	     * 商品购买完成监听器
   	     * @param result 发起购买请求的结果
   	     * @param purchase 发起购买请求的商品对应的一些参数
   	     */
       	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
       		d_2.b("InAppBillingUtilPurchase finished: " + result + ", purchase: " + purchase);
			// verifyDeveloperPayload accepts a null purchase, so this branch is taken only for a
			// disposed helper or a payload mismatch. The result is still forwarded below.
			if (mHelper == null || !verifyDeveloperPayload(purchase, payload)) {
                d_2.b("InAppBillingUtilPurchase error: " + result + ", purchase: " + purchase);
            }
			else if (result.isSuccess()) {
				Log.d(TAG, "Purchase successful.");
				// d(true) is called only when the bought sku equals the requested one and the item
				// type is "inapp".
				if (purchase.getSku().equals(sku) && purchase.mItemType.equals("inapp")) {
					// bought the premium upgrade!
					i.a(context).d(true);
				}
			}
			else {
				// Response 7 still leads to d(true), the same as a successful purchase.
				if (result.mResponse == 7) {
					Log.d(TAG, "Purchase has already owned.");
					// bought the premium upgrade!
					i.a(context).d(true);
				} else {
					Log.d(TAG, "Purchase failed.");
				}
			}

			// The result must be posted before unBindService clears the observer. In the other
			// order it would be dropped.
			purchaseResponse(result);
			unBindService();
   		}
	}


	/**
	 * 查询完成监听器
	 */
	static class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener{
		String sku = "";
		Context context;
		public QueryInventoryFinishedListener(Context context, String sku) {
			this.context = context;
			this.sku = sku;
		}
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			// Disposed of in the meantime, or a failure?
			if (mHelper == null || result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
			} else {
				Log.d(TAG, "Query inventory was successful.");

				// With no sku, any "inapp" purchase leads to d(true) and an empty list leads to
				// d(false). A non-empty list without an "inapp" item leads to neither call.
				if (sku==null || TextUtils.isEmpty(sku) || sku.equals("")) {
					List<Purchase> gasPurchases = inventory.getAllPurchases();
					d_2.b("InAppBillingUtilQuery inventory gasPurchases size = " + gasPurchases.size());
					if (gasPurchases != null && gasPurchases.size()>0) {
						for(Purchase purchases:gasPurchases){
							if (purchases.mItemType.equals("inapp")){
								Log.d(TAG, "We have gas. Consuming it.");
								i.a(context).d(true);
							}
						}
					} else {
						i.a(context).d(false);
					}
				} else {
					// With a sku, only that product is looked up. A missing purchase leads to
					// d(false).
					Purchase purchase = inventory.getPurchase(sku);
					boolean isHasPremiumSkin = purchase != null;
					if (isHasPremiumSkin) {
						if (purchase.mItemType.equals("inapp")){
							Log.d(TAG, "We have gas. Consuming it.");
							i.a(context).d(true);
						}
					} else {
						i.a(context).d(false);
					}
				}
			}

			// Runs after failures as well as successes, so the helper is always released and the
			// event is always posted.
			unBindService();

			c.c().a(new MainActivity.k());

			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}

	}

	/**
	 * 消费商品监听器
	 */
	static class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		private Context mContext;
		public ConsumeFinishedListener(Context context) {
			mContext = context;

		}
		/**
		 * Returns early if the helper was disposed meanwhile. Otherwise it only logs the outcome
		 * and releases the helper.
		 */
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			d_2.b("InAppBillingUtilConsumption finished. Purchase: " + purchase + ", result: " + result);
			
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;
			if (result.isSuccess()) {
				d_2.b("InAppBillingUtilConsumption successful. Provisioning.");
			}
			else {
				d_2.b("InAppBillingUtilError while consuming: " + result);
			}
			unBindService();
			d_2.b("InAppBillingUtilEnd consumption flow.");
		}
	};


	/**
	 * 校验开发者信息
	 */
	private static boolean verifyDeveloperPayload(Purchase p, String payload) {
		// A null purchase counts as verified. Otherwise the stored payload must equal the
		// requested payload exactly.
		if (p==null){
			return true;
		}
		return p.getDeveloperPayload().equals(payload);
	}
}

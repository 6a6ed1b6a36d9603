/*
 * Turns a billing result's response code into one of the PaymentHandler status codes and sends it
 * as an empty message through the handler given at construction. postPurchaseStateChange defers
 * that mapping to the handler's own thread with post, and does nothing when the handler is null.
 */
package com.google.v3;

import android.os.Handler;

import com.google.v3.util.IabResult;
import com.lanlera.screenshot.o.d_2;

/**
 * 将接收消息的Handler作为参数传入
 * 通过postPurchaseStateChange方法把接收的消息转换为内部Handler可识别的消息，通过Handler传递给Activity
 */

public class InAppPurchaseV3Observer {
	
	private Handler mHandler;

	public InAppPurchaseV3Observer(Handler mHandler){
		this.mHandler = mHandler;
	}

	private void onPurchaseStateChange(IabResult result) {
		d_2.b("InAppBillingService purchaseResponse， purchaseState="+result.getResponse());
		
		// Response 0 becomes STATUS_SUCCESS (100), 1 becomes STATUS_CANCELED (0), 5 or 6 becomes
		// STATUS_ERROR (-300), and any other code, for example 7, becomes STATUS_FAILED (-200).
		switch (result.getResponse()) {
			case 0://交易成功
				mHandler.sendEmptyMessage(PaymentHandler.STATUS_SUCCESS);
				break;
			case 1://操作已取消
				mHandler.sendEmptyMessage(PaymentHandler.STATUS_CANCELED);//不做处理
				break;
			case 5:
			case 6:
				mHandler.sendEmptyMessage(PaymentHandler.STATUS_ERROR);//交易错误
				break;
			default:
				mHandler.sendEmptyMessage(PaymentHandler.STATUS_FAILED);//交易失败
				break;
		}
	}
	
	public void postPurchaseStateChange(final IabResult result) {
		if (mHandler!=null) {
			mHandler.post(new Runnable() {
				public void run() {
					onPurchaseStateChange(result);
				}
			});
		}
	}
	
	
}

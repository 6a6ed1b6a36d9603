/*
 * Abstract Handler that passes each incoming message's what code, together with the message
 * itself, to the subclass's handleMessage(int, Message). The constants are the what values that
 * InAppPurchaseV3Observer sends.
 */
package com.google.v3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 处理交易结果消息的Handler，把收到的消息按what交给
 * handleMessage(int, Message)处理
 */

public abstract class PaymentHandler extends Handler {

	public static final int STATUS_SUCCESS = 100;    // 交易成功
	public static final int STATUS_MISS_PARAMETERS = -99; //参数缺失
	public static final int STATUS_UN_SUPPORT_TYPE = -404;//不支持的类型
	public static final int STATUS_FAILED = -200;    // 交易失败
	public static final int STATUS_CANCELED = 0;    //撤销交易
	public static final int STATUS_ERROR = -300;    // 交易错误

	public PaymentHandler(){}
	public PaymentHandler(Looper looper) {
		super(looper);
	}

	/**
	 * Final, so subclasses cannot skip the what-based dispatch.
	 */
	@Override
	public final void handleMessage(Message msg) {
		handleMessage(msg.what, msg);
	}

	protected abstract void handleMessage(int what, Message msg);
}

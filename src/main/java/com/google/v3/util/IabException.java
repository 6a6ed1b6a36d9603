/*
 * Checked exception that carries an IabResult. The int and message constructors build that result,
 * and every constructor ends in the (IabResult, Exception) form, which uses the result's message
 * as the exception message and keeps the result for getResult.
 */
package com.google.v3.util;

/**
 * 包含错误信息的异常
 */

public class IabException extends Exception {
    private static final long serialVersionUID = -3472384458782001078L;
    IabResult mResult;
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabResult getResult() { return mResult; }
}

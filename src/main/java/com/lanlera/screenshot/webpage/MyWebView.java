/*
 * A WebView subclass that takes its content width from the horizontal scroll range and holds a
 * capturing flag, which the screenshot activity switches on before a capture.
 */
package com.lanlera.screenshot.webpage;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {

    private boolean capturing;

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    @Override
    public int getContentWidth() {
        // The activity uses this width as it is, but multiplies the content height by the page
        // scale.
        return computeHorizontalScrollRange();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}

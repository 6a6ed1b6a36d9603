/*
 * Wires ScreenshotDialog's layout: three views fill its bottomLayout, indicator and viewPager
 * fields, and the share, home, delete and edit buttons each call their own dialog method through a
 * debouncing listener. The one-argument constructor binds against the dialog window's decor view.
 * unbind nulls those fields and removes the listeners, and may run only once.
 */
package com.lanlera.screenshot;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanlera.screenshot.views.ViewPagerIndicator;

public class ScreenshotDialog_ViewBinding implements Unbinder {
  private ScreenshotDialog target;

  private View shareView;

  private View homeView;

  private View deleteView;

  private View editView;

  public ScreenshotDialog_ViewBinding(ScreenshotDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  public ScreenshotDialog_ViewBinding(final ScreenshotDialog target, View source) {
    this.target = target;

    View view;
    target.bottomLayout = Utils.findRequiredViewAsType(source, R.id.llBottom, "field 'llBottom'", LinearLayout.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.viewPagerIndicator, "field 'viewPagerIndicator'", ViewPagerIndicator.class);
    // The quoted text only appears in the exception raised when the view is missing.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mPager'", ViewPager.class);
    // Taps run shareCurrent; the quoted method name serves only the error message.
    view = Utils.findRequiredView(source, R.id.imgShare, "method 'onClickShare'");
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.shareCurrent();
      }
    });
    view = Utils.findRequiredView(source, R.id.imgHome, "method 'onClickHome'");
    homeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goHome();
      }
    });
    view = Utils.findRequiredView(source, R.id.imgDelete, "method 'onClickDelete'");
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.deleteCurrent();
      }
    });
    view = Utils.findRequiredView(source, R.id.imgEdit, "method 'onClickEdit'");
    editView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.editCurrent();
      }
    });
  }

  @Override
  public void unbind() {
    ScreenshotDialog target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bottomLayout = null;
    target.indicator = null;
    target.viewPager = null;

    // Each button's listener is removed before its reference is dropped, so taps no longer reach
    // the dialog.
    shareView.setOnClickListener(null);
    shareView = null;
    homeView.setOnClickListener(null);
    homeView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
    editView.setOnClickListener(null);
    editView = null;
  }
}

/*
 * Finds OverlayView's button container, stop and pause icons and duration label, storing them in
 * its fields. Clicks on the container call onPauseClicked, and clicks on the stop button call
 * onStopClicked. Both click targets are kept in private fields, so unbind can remove their
 * listeners after the overlay's fields are nulled. Searching starts at the overlay itself.
 */
package com.lanlera.screenshot.recording;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanlera.screenshot.R;

public class OverlayView_ViewBinding implements Unbinder {
  private OverlayView target;

  private View overlayButtonView;

  private View stopButtonView;

  public OverlayView_ViewBinding(OverlayView target) {
    this(target, target);
  }

  public OverlayView_ViewBinding(final OverlayView target, View source) {
    this.target = target;

    View view;
    // The container view serves as both the field and the pause target, so a click anywhere on it
    // pauses; pauseView gets no listener of its own.
    view = Utils.findRequiredView(source, R.id.record_overlay_buttons, "field 'overlayView' and method 'onPauseClicked'");
    target.overlayView = view;
    overlayButtonView = view;
    // The debouncing listener drops rapid repeat clicks, so a quick double tap calls
    // onPauseClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onPauseClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.overlay_stop_button, "field 'stopView' and method 'onStopClicked'");
    target.stopView = Utils.castView(view, R.id.overlay_stop_button, "field 'stopView'", ImageView.class);
    stopButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onStopClicked();
      }
    });
    target.pauseView = Utils.findRequiredViewAsType(source, R.id.overlay_pause_button, "field 'pauseView'", ImageView.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", TextView.class);
  }

  @Override
  public void unbind() {
    OverlayView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.overlayView = null;
    target.stopView = null;
    target.pauseView = null;
    target.tvDuration = null;

    // The saved references are needed here because overlayView and stopView were nulled just
    // above.
    overlayButtonView.setOnClickListener(null);
    overlayButtonView = null;
    stopButtonView.setOnClickListener(null);
    stopButtonView = null;
  }
}

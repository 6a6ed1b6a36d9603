/*
 * Connects PlayActivity's layout to its fields and clicks. Eight views are looked up by id and
 * assigned to the activity's fields, and the delete, edit, share and details buttons each route
 * taps to onClickMenu through a debouncing listener. The one-argument constructor binds against
 * the activity window's decor view. unbind nulls those fields, removes the four listeners and
 * drops the button references; calling it a second time throws IllegalStateException.
 */
package com.lanlera.screenshot;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatSeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PlayActivity_ViewBinding implements Unbinder {
  private PlayActivity target;

  /**
   * The four button views are kept only so unbind can remove their listeners.
   */
  private View deleteView;

  private View editView;

  private View shareView;

  private View detailsView;

  public PlayActivity_ViewBinding(PlayActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PlayActivity_ViewBinding(final PlayActivity target, View source) {
    this.target = target;

    View view;
    target.actionMenuView = Utils.findRequiredViewAsType(source, R.id.toolbar2, "field 'actionMenuView'", ActionMenuView.class);
    target.frameLayout = Utils.findRequiredViewAsType(source, R.id.fragment, "field 'frameLayout'", FrameLayout.class);
    target.llBottom = Utils.findRequiredViewAsType(source, R.id.llBottom, "field 'llBottom'", LinearLayout.class);
    target.llProgress = Utils.findRequiredViewAsType(source, R.id.llProgress, "field 'llProgress'", LinearLayout.class);
    // imgDelete is both a field and a click source, so it is looked up once, cast for the field
    // and then given a listener.
    view = Utils.findRequiredView(source, R.id.imgDelete, "field 'imgDelete' and method 'onClickMenu'");
    target.imgDelete = Utils.castView(view, R.id.imgDelete, "field 'imgDelete'", ImageButton.class);
    deleteView = view;
    // The debouncing listener ignores extra taps that arrive before it re-enables itself on the
    // main thread, so a quick double tap runs onClickMenu once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All four buttons share onClickMenu, which receives the tapped view and must tell them
        // apart from it.
        target.onClickMenu(v);
      }
    });
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", AppCompatSeekBar.class);
    target.tvCurrentDuration = Utils.findRequiredViewAsType(source, R.id.tvCurrentDuration, "field 'tvCurrentDuration'", TextView.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", TextView.class);
    // Edit, share and details are not activity fields; only their clicks are bound.
    view = Utils.findRequiredView(source, R.id.imgEdit, "method 'onClickMenu'");
    editView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMenu(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.imgShare, "method 'onClickMenu'");
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMenu(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.imgDetails, "method 'onClickMenu'");
    detailsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMenu(v);
      }
    });
  }

  @Override
  public void unbind() {
    PlayActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionMenuView = null;
    target.frameLayout = null;
    target.llBottom = null;
    target.llProgress = null;
    target.imgDelete = null;
    target.seekBar = null;
    target.tvCurrentDuration = null;
    target.tvDuration = null;

    // Listeners are removed so the views no longer call into the unbound activity.
    deleteView.setOnClickListener(null);
    deleteView = null;
    editView.setOnClickListener(null);
    editView = null;
    shareView.setOnClickListener(null);
    shareView = null;
    detailsView.setOnClickListener(null);
    detailsView = null;
  }
}

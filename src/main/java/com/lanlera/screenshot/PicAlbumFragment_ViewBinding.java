/*
 * Binds the album fragment's recycler view and start button and routes button clicks to
 * onClickStart. On unbind it drops both fields and the click listener.
 */
package com.lanlera.screenshot;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanlera.screenshot.views.PinnedHeaderRecyclerView;

public class PicAlbumFragment_ViewBinding implements Unbinder {
  private PicAlbumFragment target;

  /**
   * Kept so unbind can detach the click listener after the fragment's fields are cleared.
   */
  private View startBtnView;

  public PicAlbumFragment_ViewBinding(final PicAlbumFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", PinnedHeaderRecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.startBtn, "field 'startBtn' and method 'onClickStart'");
    target.startBtn = Utils.castView(view, R.id.startBtn, "field 'startBtn'", Button.class);
    startBtnView = view;
    // The debouncing listener ignores a click that arrives right after another, so a quick double
    // tap calls onClickStart only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickStart();
      }
    });
  }

  @Override
  public void unbind() {
    PicAlbumFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind throw instead of working on a fragment it no
    // longer holds.
    this.target = null;

    target.recyclerView = null;
    target.startBtn = null;

    startBtnView.setOnClickListener(null);
    startBtnView = null;
  }
}

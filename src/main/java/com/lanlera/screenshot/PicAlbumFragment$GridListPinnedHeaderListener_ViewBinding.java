/*
 * Binds the pinned header's title TextView from a header view through ButterKnife, and clears that
 * field again on unbind.
 */
package com.lanlera.screenshot;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PicAlbumFragment$GridListPinnedHeaderListener_ViewBinding implements Unbinder {
  private PicAlbumFragment.GridListPinnedHeaderListener target;

  public PicAlbumFragment$GridListPinnedHeaderListener_ViewBinding(
      PicAlbumFragment.GridListPinnedHeaderListener target, View source) {
    this.target = target;

    // Throws if the header view has no section_text view or if that view is not a TextView.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.section_text, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    PicAlbumFragment.GridListPinnedHeaderListener target = this.target;
    // Clearing target first makes a second unbind throw instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
  }
}

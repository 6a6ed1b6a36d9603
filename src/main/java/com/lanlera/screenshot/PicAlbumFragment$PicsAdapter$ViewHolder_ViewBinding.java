/*
 * Looks up a grid cell's image, video overlay and duration label when a view holder is built and
 * stores them in its fields. On unbind it drops all three references, and that works only once.
 */
package com.lanlera.screenshot;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PicAlbumFragment$PicsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PicAlbumFragment.PicsAdapter.ViewHolder target;

  public PicAlbumFragment$PicsAdapter$ViewHolder_ViewBinding(
      PicAlbumFragment.PicsAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws when the id is missing or the view has another type, so the cell layout
    // must contain all three.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.videoView = Utils.findRequiredViewAsType(source, R.id.llVideo, "field 'videoView'", LinearLayout.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", TextView.class);
  }

  @Override
  public void unbind() {
    PicAlbumFragment.PicsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.videoView = null;
    target.tvDuration = null;
  }
}

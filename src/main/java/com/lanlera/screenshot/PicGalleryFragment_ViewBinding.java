/*
 * Binds PicGalleryFragment.mPager to the layout's view pager and clears it on unbind; a second
 * unbind throws IllegalStateException.
 */
package com.lanlera.screenshot;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PicGalleryFragment_ViewBinding implements Unbinder {
  private PicGalleryFragment target;

  public PicGalleryFragment_ViewBinding(PicGalleryFragment target, View source) {
    this.target = target;

    // Fails with an exception if the layout has no ViewPager under this id.
    target.mPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    PicGalleryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
  }
}

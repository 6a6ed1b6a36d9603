/*
 * Finds CameraOverlayView's texture view and three control views by resource id and stores them in
 * its fields. The one-argument constructor searches the overlay itself, so these views must be its
 * descendants. No listeners are set here, so unbind only nulls the fields, and it throws if called
 * twice.
 */
package com.lanlera.screenshot.recording;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanlera.screenshot.R;

public class CameraOverlayView_ViewBinding implements Unbinder {
  private CameraOverlayView target;

  public CameraOverlayView_ViewBinding(CameraOverlayView target) {
    this(target, target);
  }

  public CameraOverlayView_ViewBinding(CameraOverlayView target, View source) {
    this.target = target;

    target.autoFitTextureView = Utils.findRequiredViewAsType(source, R.id.textureView, "field 'autoFitTextureView'", AutoFitTextureView.class);
    target.llTop = Utils.findRequiredView(source, R.id.llTop, "field 'llTop'");
    target.imgClose = Utils.findRequiredView(source, R.id.imgClose, "field 'imgClose'");
    target.switchCamera = Utils.findRequiredView(source, R.id.switchCamera, "field 'switchCamera'");
  }

  @Override
  public void unbind() {
    CameraOverlayView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.autoFitTextureView = null;
    target.llTop = null;
    target.imgClose = null;
    target.switchCamera = null;
  }
}

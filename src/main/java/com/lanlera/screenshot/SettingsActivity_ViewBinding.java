/*
 * Finds SettingsActivity's switches, spinners and layouts by resource id, stores them in the
 * activity's fields, and routes both spinners' selections to the activity's handlers. The
 * one-argument constructor searches the activity window's decor view, while the two-argument one
 * accepts any root view. The two spinner views are also saved in private fields, so unbind can
 * detach their listeners after the activity's fields are nulled. unbind may run once per binding,
 * and a second call throws.
 */
package com.lanlera.screenshot;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  private View maxTimeSpinnerView;

  private View videoSizeSpinnerView;

  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // The whole window is the search root, so the activity's content must already be set, or the
    // required lookups below fail.
    this(target, target.getWindow().getDecorView());
  }

  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws, naming the field, when the id is absent or the view has another
    // type, so the layout must hold every id used below.
    target.switchView = Utils.findRequiredViewAsType(source, R.id.switchView, "field 'switchView'", Switch.class);
    target.switchViewStatusBar = Utils.findRequiredViewAsType(source, R.id.switchViewStatusBar, "field 'switchViewStatusBar'", Switch.class);
    target.switchView2 = Utils.findRequiredViewAsType(source, R.id.switchView2, "field 'switchView2'", Switch.class);
    target.switchView3 = Utils.findRequiredViewAsType(source, R.id.switchView3, "field 'switchView3'", Switch.class);
    target.switchViewFloat = Utils.findRequiredViewAsType(source, R.id.switchViewFloat, "field 'switchViewFloat'", Switch.class);
    target.switchViewMic = Utils.findRequiredViewAsType(source, R.id.switchViewMic, "field 'switchViewMic'", Switch.class);
    target.switchCamera = Utils.findRequiredViewAsType(source, R.id.switchCamera, "field 'switchCamera'", Switch.class);
    // The view is fetched as a plain View first, so one reference can be cast into the field, kept
    // for unbind and given a listener.
    view = Utils.findRequiredView(source, R.id.spinnerMaxTime, "field 'spinnerMaxTime' and method 'onMaxTimeSelected'");
    target.spinnerMaxTime = Utils.castView(view, R.id.spinnerMaxTime, "field 'spinnerMaxTime'", Spinner.class);
    maxTimeSpinnerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        // Only the adapter position is passed: picking the third entry calls onMaxTimeSelected(2),
        // and the activity maps positions to values.
        target.onMaxTimeSelected(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    view = Utils.findRequiredView(source, R.id.spinnerVideoSize, "field 'spinnerVideoSize' and method 'onVideoSizePercentageSelected'");
    target.spinnerVideoSize = Utils.castView(view, R.id.spinnerVideoSize, "field 'spinnerVideoSize'", Spinner.class);
    videoSizeSpinnerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        // As with the time spinner, the raw position is forwarded; picking the first entry calls
        // onVideoSizePercentageSelected(0).
        target.onVideoSizePercentageSelected(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    target.llTouch = Utils.findRequiredViewAsType(source, R.id.llTouch, "field 'llTouch'", LinearLayout.class);
    target.switchTouch = Utils.findRequiredViewAsType(source, R.id.switchTouch, "field 'switchTouch'", Switch.class);
    target.switchShakeStop = Utils.findRequiredViewAsType(source, R.id.switchShakeStop, "field 'switchShakeStop'", Switch.class);
    target.switchHideRecordingIcon = Utils.findRequiredViewAsType(source, R.id.switchHideRecordingIcon, "field 'switchHideRecordingIcon'", Switch.class);
    // This field is bound as a plain View with no type check, unlike the switches around it.
    target.record_overlay_button = Utils.findRequiredView(source, R.id.record_overlay_button, "field 'record_overlay_button'");
    target.switchViewAppAudio = Utils.findRequiredViewAsType(source, R.id.switchViewAppAudio, "field 'switchViewAppAudio'", Switch.class);
    target.llAudioApp = Utils.findRequiredView(source, R.id.llAudioApp, "field 'llAudioApp'");
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // A second unbind finds target already null and fails here instead of touching the activity
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference before nulling fields means any later unbind throws, even if a step
    // below fails.
    this.target = null;

    target.switchView = null;
    target.switchViewStatusBar = null;
    target.switchView2 = null;
    target.switchView3 = null;
    target.switchViewFloat = null;
    target.switchViewMic = null;
    target.switchCamera = null;
    target.spinnerMaxTime = null;
    target.spinnerVideoSize = null;
    target.llTouch = null;
    target.switchTouch = null;
    target.switchShakeStop = null;
    target.switchHideRecordingIcon = null;
    target.record_overlay_button = null;
    target.switchViewAppAudio = null;
    target.llAudioApp = null;

    ((AdapterView<?>) maxTimeSpinnerView).setOnItemSelectedListener(null);
    maxTimeSpinnerView = null;
    ((AdapterView<?>) videoSizeSpinnerView).setOnItemSelectedListener(null);
    videoSizeSpinnerView = null;
  }
}

package com.dalroto.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalroto.R;

/**
 * Binds and clears the settings list the activity marks with BindView.
 */
public class GenericDiaryNotificationSettings_ViewBinding<T extends GenericDiaryNotificationSettings> implements Unbinder {
  protected T target;

  @UiThread public GenericDiaryNotificationSettings_ViewBinding(T target, View source) {
    this.target = target;

    // Throws if the view is missing from the layout or has another type.
    target.settingsList = Utils.findRequiredViewAsType(source, R.id.recyclerview_setting_items, "field 'settingsList'", RecyclerView.class);
  }

  @CallSuper @Override public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.settingsList = null;

    this.target = null;
  }
}

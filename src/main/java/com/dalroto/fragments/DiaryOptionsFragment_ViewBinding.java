package com.dalroto.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalroto.R;

/**
 * Binds and clears the options list the fragment marks with BindView.
 */
public class DiaryOptionsFragment_ViewBinding<T extends DiaryOptionsFragment> implements Unbinder {
  protected T target;

  @UiThread public DiaryOptionsFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Throws if the view is missing from the layout or has another type.
    target.diaryOptions = Utils.findRequiredViewAsType(source, R.id.diary_options, "field 'diaryOptions'", RecyclerView.class);
  }

  @CallSuper @Override public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.diaryOptions = null;

    this.target = null;
  }
}

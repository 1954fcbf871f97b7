/*
 * Connects the three view fields of PhotoDiaryToeFragment to views found in a given root, and
 * clears them again. The constructor looks up each id by type and fails when a required view is
 * missing. unbind sets the fields and the stored target to null.
 */
package com.dalroto.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalroto.R;

public class PhotoDiaryToeFragment_ViewBinding<T extends PhotoDiaryToeFragment> implements Unbinder {
  protected T target;

  @UiThread public PhotoDiaryToeFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.toe_types_rv = Utils.findRequiredViewAsType(source, R.id.toe_types_rv, "field 'toe_types_rv'", RecyclerView.class);
    target.pb = Utils.findRequiredViewAsType(source, R.id.progressBar2, "field 'pb'", ProgressBar.class);
    target.no_photo_tv = Utils.findRequiredViewAsType(source, R.id.no_photo_tv, "field 'no_photo_tv'", TextView.class);
  }

  @CallSuper @Override public void unbind() {
    T target = this.target;
    // A null target marks the bindings as cleared, so each binding can be unbound only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.toe_types_rv = null;
    target.pb = null;
    target.no_photo_tv = null;

    this.target = null;
  }
}

/*
 * Assigns the four views of an ImageAccessoryViewHolder layout to the holder's fields by id, and
 * unbind clears them again. No listeners are set, so unbind only nulls the fields and the target,
 * and calling it a second time throws IllegalStateException.
 */
package com.dalroto.viewholders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalroto.R;

public class ImageAccessoryViewHolder_ViewBinding<T extends ImageAccessoryViewHolder> implements Unbinder
{
  protected T target;

  @UiThread
  public ImageAccessoryViewHolder_ViewBinding(T target, View source)
  {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view is not of the given class.
    target.layout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'layout'", RelativeLayout.class);
    target.leftImage = Utils.findRequiredViewAsType(source, R.id.accessory_view_holder_left_image, "field 'leftImage'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.accessory_view_holder_title, "field 'title'", TextView.class);
    target.accessoryView = Utils.findRequiredViewAsType(source, R.id.accessory_view_holder_accessory_image, "field 'accessoryView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind()
  {
    T t = this.target;
    // target is cleared at the end of the first unbind, so this marks a repeated call.
    if(t == null) throw new IllegalStateException("Bindings already cleared.");

    t.layout = null;
    t.leftImage = null;
    t.title = null;
    t.accessoryView = null;

    this.target = null;
  }
}

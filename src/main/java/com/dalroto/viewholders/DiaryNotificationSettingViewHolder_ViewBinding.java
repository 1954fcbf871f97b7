/*
 * Connects the views of a DiaryNotificationSettingViewHolder layout to its fields and handler
 * methods, and later disconnects them. The constructor looks up each view by id, fails if a view
 * is missing or of the wrong type, and assigns it to the target holder. It also puts a click
 * listener on the root layout that calls rowClicked and a check-change listener on the switch that
 * calls onCheckedChanged. The root and the switch are kept in fields so that unbind can remove
 * those listeners; unbind can run only once.
 */
package com.dalroto.viewholders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dalroto.R;

public class DiaryNotificationSettingViewHolder_ViewBinding<T extends DiaryNotificationSettingViewHolder> implements Unbinder
{
  protected T target;

  /**
   * Kept only so unbind can clear the click listener.
   */
  private View constraintLayoutView;

  private View accessorySwitchView;

  @UiThread
  public DiaryNotificationSettingViewHolder_ViewBinding(final T target, View source)
  {
    this.target = target;

    View view;
    // findRequiredView throws when the id is not found, and the description string names the field
    // and method in that error.
    view = Utils.findRequiredView(source, R.id.constraint_layout_root, "field 'constraintLayout' and method 'rowClicked'");
    target.constraintLayout = Utils.castView(view, R.id.constraint_layout_root, "field 'constraintLayout'", ConstraintLayout.class);
    constraintLayoutView = view;
    // The debouncing listener filters rapid repeat clicks before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View clickedView)
      {
        target.rowClicked();
      }
    });
    target.label = Utils.findRequiredViewAsType(source, R.id.textView_label, "field 'label'", TextView.class);
    view = Utils.findRequiredView(source, R.id.accessory_switch, "field 'accessorySwitch' and method 'onCheckedChanged'");
    target.accessorySwitch = Utils.castView(view, R.id.accessory_switch, "field 'accessorySwitch'", Switch.class);
    accessorySwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        target.onCheckedChanged(buttonView, isChecked);
      }
    });
    target.accessoryText = Utils.findRequiredViewAsType(source, R.id.accessory_text, "field 'accessoryText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind()
  {
    T t = this.target;
    // target is nulled at the end of the first unbind, so a second call lands here and throws.
    if(t == null) throw new IllegalStateException("Bindings already cleared.");

    this.target.constraintLayout = null;
    this.target.label = null;
    this.target.accessorySwitch = null;
    this.target.accessoryText = null;

    // Removing the listeners stops these views from calling into a holder whose fields are now
    // null.
    constraintLayoutView.setOnClickListener(null);
    constraintLayoutView = null;
    ((CompoundButton) accessorySwitchView).setOnCheckedChangeListener(null);
    accessorySwitchView = null;

    this.target = null;
  }
}

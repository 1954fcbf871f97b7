/*
 * Shows one notification-setting row in a RecyclerView and keeps it in step with its
 * DiaryNotificationSettingItem in both directions. bind registers the holder as a listener on the
 * item, fills the label, text and switch, and shows only the accessory that matches the item's
 * type. The item's callbacks then push new text or switch state into the views, while row clicks
 * and switch toggles go back to the item through itemClicked and itemChecked. The item field is
 * set only in bind, so the click and check handlers depend on bind having run first.
 */
package com.dalroto.viewholders;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.dalroto.R;
import com.dalroto.model.DiaryNotificationSettingItem;

import java.util.HashMap;
import java.util.Map;

public class DiaryNotificationSettingViewHolder extends RecyclerView.ViewHolder  implements DiaryNotificationSettingItem.DiarySettingItemListener
{
    @BindView(R.id.accessory_switch) Switch accessorySwitch;
    @BindView(R.id.accessory_text) TextView accessoryText;
    @BindView(R.id.textView_label) TextView label;
    @BindView(R.id.constraint_layout_root) ConstraintLayout constraintLayout;

    private DiaryNotificationSettingItem item;

    /**
     * Maps each item type to the accessory view shown for it; bind fills it with one entry each
     * for TEXT and SWITCH.
     */
    private Map<DiaryNotificationSettingItem.SettingsItemType, View> accessoriesMap;

    public DiaryNotificationSettingViewHolder(View itemView)
    {
        super(itemView);

        ButterKnife.bind(this, itemView);

        accessoriesMap = new HashMap<>();
    }

    public void bind(final DiaryNotificationSettingItem item)
    {
        // A recycled holder stops listening to the item it showed before.
        if (this.item != null) this.item.removeItemListener(this);
        this.item = item;

        // Putting the same two keys on every bind replaces the existing values, so the map stays
        // at two entries.
        accessoriesMap.put(DiaryNotificationSettingItem.SettingsItemType.TEXT, accessoryText);
        accessoriesMap.put(DiaryNotificationSettingItem.SettingsItemType.SWITCH, accessorySwitch);

        item.addItemListener(this);

        label.setText(item.getLabel());
        accessoryText.setText(item.getTextValue());
        // If this changes the switch's state, Switch fires its check listener, so onCheckedChanged
        // passes the value on to item.itemChecked.
        accessorySwitch.setChecked(item.isChecked());

        // showAccessory reads this.item, so it must run after the assignment above.
        showAccessory(item.getType());
    }

    /**
     * Hides every accessory, then shows the one mapped to type; a type with no entry leaves both
     * hidden.
     */
    private void showAccessory(DiaryNotificationSettingItem.SettingsItemType type)
    {
        for(View view : accessoriesMap.values())
        {
            view.setVisibility(View.GONE);
        }

        View view = accessoriesMap.get(type);

        if(view != null)
        {
            view.setVisibility(View.VISIBLE);
        }

        // The row only takes clicks when the item says it is clickable.
        constraintLayout.setClickable(item.isClickable());
    }

    @Override
    public boolean onTextValueChanged(String value)
    {
        accessoryText.setText(value);

        return false;
    }

    @Override
    public boolean onSwitchToggled(boolean isChecked)
    {
        accessorySwitch.setChecked(isChecked);

        return false;
    }

    /**
     * Tapping needs no view update here, so this only returns false.
     */
    @Override
    public boolean onTapped()
    {
        return false;
    }

    @OnClick(R.id.constraint_layout_root)
    public void rowClicked()
    {
        // item is null until bind has run, so a click before then would throw
        // NullPointerException.
        item.itemClicked();
    }

    @OnCheckedChanged(R.id.accessory_switch)
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        item.itemChecked(isChecked);
    }
}

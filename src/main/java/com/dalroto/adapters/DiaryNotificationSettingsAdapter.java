/*
 * Shows notification setting items that are added one at a time, and each row fills itself through
 * DiaryNotificationSettingViewHolder.bind. The adapter creates and owns the list, which starts
 * empty.
 */
package com.dalroto.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalroto.R;
import com.dalroto.model.DiaryNotificationSettingItem;
import com.dalroto.viewholders.DiaryNotificationSettingViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DiaryNotificationSettingsAdapter extends RecyclerView.Adapter<DiaryNotificationSettingViewHolder> {

    private List<DiaryNotificationSettingItem> settingItems = new ArrayList<>();

    public void addSettingItem(final DiaryNotificationSettingItem settingItem) {
        settingItems.add(settingItem);
        // Signals only the new last index, so RecyclerView inserts a single row instead of
        // redrawing all of them; e.g. adding to a 3-item list reports an insert at index 3.
        notifyItemInserted(settingItems.size() - 1);
    }

    @Override
    public DiaryNotificationSettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_setting_row, parent, false);
        return new DiaryNotificationSettingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DiaryNotificationSettingViewHolder holder, int position) {
        final DiaryNotificationSettingItem settingItem = settingItems.get(position);
        holder.bind(settingItem);
    }

    @Override
    public int getItemCount() {
        return settingItems.size();
    }
}

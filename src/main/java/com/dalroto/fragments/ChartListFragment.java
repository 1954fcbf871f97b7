/*
 * A list fragment that shows chart names for one diary content id and opens a locked bar chart for
 * the tapped entry. The arguments are read in onViewCreated. Chart entries come from DiaryType
 * rows for that diary, plus an optional extra entry built from the information object. Each row's
 * position indexes charts, which keeps ids in the same order as the displayed names.
 */
package com.dalroto.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalroto.activities.ViewDiaryChartActivity;
import com.dalroto.model.DiaryType;
import com.dalroto.model.GenericPhotoDiaryInformation;

import java.util.ArrayList;
import java.util.List;

import org.orman.mapper.C;
import org.orman.sql.Criteria;

public class ChartListFragment extends ListFragment {
    public static String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";
    public static String EXTRA_INFORMATION = "EXTRA_INFORMATION";
    /**
     * -1 means no content id, in which case getCharts returns null and the list is empty.
     */
    long contentId = -1;
    ArrayList<Chart> charts;
    GenericPhotoDiaryInformation information;

    public static ChartListFragment newInstance(long contentId, @Nullable GenericPhotoDiaryInformation information) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_CONTENT_ID, contentId);
        args.putSerializable(EXTRA_INFORMATION, information);
        ChartListFragment fragment = new ChartListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ChartListFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bundle.getLong returns 0 when the key is missing, so an instance made without
        // newInstance queries diary 0 rather than returning null.
        contentId = getArguments().getLong(EXTRA_CONTENT_ID);
        information = (GenericPhotoDiaryInformation) getArguments().getSerializable(EXTRA_INFORMATION);
        charts = getCharts();

        List<String> typeNames = new ArrayList<>();
        // A null charts list leaves the adapter empty, so no click can reach onListItemClick.
        if (charts != null) {
            for (Chart chart : charts) typeNames.add(chart.getTypeName());
        }

        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, typeNames));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = new Intent(getActivity(), ViewDiaryChartActivity.class);
        intent.putExtra(ViewDiaryChartActivity.EXTRA_CONTENT_ID, contentId);
        // -1 marks the entry built from information, which is opened without a diary type id;
        // every other entry passes its DiaryType id.
        if (charts.get(position).getTypeId() != -1) intent.putExtra(ViewDiaryChartActivity.EXTRA_DIARY_TYPE_ID, charts.get(position).getTypeId());
        intent.putExtra(ViewDiaryChartActivity.EXTRA_CHART_TYPE, ViewDiaryChartActivity.DiaryChartType.BarChart);
        intent.putExtra(ViewDiaryChartActivity.EXTRA_CHART_LOCKED, true);
        intent.putExtra(ViewDiaryChartActivity.EXTRA_IS_PHOTO_DIARY, true);
        getActivity().startActivity(intent);
    }

    @Nullable
    private ArrayList<Chart> getCharts() {
        if (contentId == -1) return null;
        ArrayList<Chart> charts = new ArrayList<>();

        // Selects types for this diary except those named "note", ordered by sortNumber.
        Criteria criteria = C.and(C.eq("diary", Long.valueOf(contentId)), C.notEq("name", "note"));
        String[] order = new String[]{"+DiaryType.sortNumber"};
        for (DiaryType type : DiaryType.findAll(DiaryType.class, criteria, order)) {
            // Types whose chart title is the literal text "null" are skipped.
            if (type.chartTitle.equals("null")) continue;
            charts.add(new Chart(type.id, type.chartTitle));
        }
        // The information chart, if it has a title, is always added last, with id -1.
        if (information != null &&
                information.getChartTitle() != null)
            charts.add(new Chart(-1, information.getChartTitle()));
        return charts;
    }

    /**
     * Pairs a diary type id with the name shown in the list.
     */
    private class Chart {
        private long typeId;
        private String typeName;

        Chart(long typeId, String typeName) {
            this.typeId = typeId;
            this.typeName = typeName;
        }

        public long getTypeId() {
            return typeId;
        }

        public String getTypeName() {
            return typeName;
        }
    }
}

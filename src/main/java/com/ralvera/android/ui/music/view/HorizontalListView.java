package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontally scrolling row of a ListAdapter's views, with optional leading (header) and
 * trailing (footer) views. Every adapter view is created when the adapter is set or reports a
 * change, so it suits the short playlist pages of the music discovery screen. Click positions
 * count the header views first, as in a ListView.
 */
public class HorizontalListView extends HorizontalScrollView {

    public interface OnItemClickListener {
        /**
         * position counts the header views, so the adapter index is position minus
         * getHeaderViewsCount().
         */
        void onItemClick(int position);
    }

    private final LinearLayout row;
    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            layoutItems();
        }

        @Override
        public void onInvalidated() {
            layoutItems();
        }
    };
    private ListAdapter adapter;
    private OnItemClickListener itemClickListener;

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addHeaderView(View view) {
        headers.add(view);
        layoutItems();
    }

    public void addFooterView(View view) {
        footers.add(view);
        layoutItems();
    }

    public int getHeaderViewsCount() {
        return headers.size();
    }

    public int getFooterViewsCount() {
        return footers.size();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(adapterObserver);
        }
        layoutItems();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * The child views of the row: headers, adapter views, footers.
     */
    public int getRowChildCount() {
        return row.getChildCount();
    }

    public View getRowChildAt(int index) {
        return row.getChildAt(index);
    }

    /**
     * Reports a click on the given position (headers included) as a tap on it would; returns
     * false when no listener is set.
     */
    public boolean performItemClick(int position) {
        if (itemClickListener == null) {
            return false;
        }
        itemClickListener.onItemClick(position);
        return true;
    }

    private void layoutItems() {
        row.removeAllViews();
        for (View header : headers) {
            row.addView(header);
        }
        final int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = headers.size() + i;
            final View child = adapter.getView(i, null, row);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(position);
                }
            });
            row.addView(child);
        }
        for (View footer : footers) {
            row.addView(footer);
        }
    }
}

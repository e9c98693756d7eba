package com.ralvera.android.ui.music.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Space;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

    private Activity activity;
    private HorizontalListView list;
    private final List<Integer> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new HorizontalListView(activity);
        list.setOnItemClickListener(new HorizontalListView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicks.add(position);
            }
        });
    }

    @Test
    public void theAdapterViewsFollowTheHeadersAndPrecedeTheFooters() {
        final Space header = new Space(activity);
        final Space footer = new Space(activity);
        list.addHeaderView(header);
        list.addFooterView(footer);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));

        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(5, list.getRowChildCount());
        assertSame(header, list.getRowChildAt(0));
        assertEquals("b", ((TextView) list.getRowChildAt(2)).getText().toString());
        assertSame(footer, list.getRowChildAt(4));
    }

    @Test
    public void aTapOnAnItemReportsItsPositionCountingTheHeaders() {
        list.addHeaderView(new Space(activity));
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));

        final View third = list.getRowChildAt(3);
        assertTrue(third.performClick());

        assertEquals(Arrays.asList(3), clicks);
        // The adapter index is the position minus the headers.
        assertEquals("c", list.getAdapter().getItem(clicks.get(0) - list.getHeaderViewsCount()));
    }

    @Test
    public void theRowFollowsTheAdaptersChanges() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a")));
        list.setAdapter(adapter);
        assertEquals(1, list.getRowChildCount());

        adapter.add("b");
        adapter.add("c");

        assertEquals(3, list.getRowChildCount());
    }

    @Test
    public void withoutAListenerAClickIsNotReported() {
        list.setOnItemClickListener(null);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a")));

        assertFalse(list.performItemClick(0));
        assertTrue(clicks.isEmpty());
    }
}

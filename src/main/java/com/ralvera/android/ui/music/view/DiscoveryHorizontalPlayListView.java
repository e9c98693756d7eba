/*
 * A horizontal, titled list of playlists that hands its list, spinner and connection-lost views to
 * the LoadingFrameLayout base. Instances come from create, which goes through the
 * DiscoveryHorizontalPlayListView_ subclass so the layout is inflated and the view fields are
 * bound before initViews runs. The Listener given at construction is called when the user asks to
 * retry.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.ralvera.DimensionValue;
import com.ralvera.Preconditions;
import com.ralvera.android.ui.util.layout.LoadingFrameLayout;


public class DiscoveryHorizontalPlayListView extends LoadingFrameLayout {
    /**
     * Passed through Preconditions.checkNotNull at construction; the subclass calls onRetry on it
     * from the try-again button.
     */
    final Listener listener;
    protected HorizontalListView listView;
    protected View connectionLostView;
    protected TextView titleView;
    protected ProgressBar loadingSpinner;

    public DiscoveryHorizontalPlayListView(Context context, Listener listener) {
        super(context);

        this.listener = Preconditions.checkNotNull(listener);
    }

    /**
     * Use this instead of the constructor: a plain instance never inflates its layout, so listView
     * and the other view fields stay null.
     */
    public static DiscoveryHorizontalPlayListView create(Context context, Listener listener) {
        return DiscoveryHorizontalPlayListView_.build(context, listener);
    }

    /**
     * This runs only after the views are bound; before that, listView, loadingSpinner and
     * connectionLostView are null.
     */
    protected final void initViews() {
        setContentView(listView);
        setLoadingView(loadingSpinner);
        setConnectionLostView(connectionLostView);
    }

    public int getHeaderViewsCount() {
        return listView.getHeaderViewsCount();
    }
    
    /**
     * Width of each edge spacer: 11 dp, converted to pixels for the given context each time a
     * spacer is made.
     */
    private static final DimensionValue spacerSizer = DimensionValue.of(11, TypedValue.COMPLEX_UNIT_DIP);

    private static Space createSpacer(Context context) {
        Space spacer = new Space(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(spacerSizer.toPixels(context), LinearLayout.LayoutParams.MATCH_PARENT));

        return spacer;
    }

    /**
     * Pads both ends of the list with one spacer each, but only when the list has no header and no
     * footer yet, so calling setAdapter again swaps the adapter without stacking more spacers.
     */
    public void setAdapter(ListAdapter adapter) {
        if (listView.getHeaderViewsCount() == 0 && listView.getFooterViewsCount() == 0) {
            Context context = getContext();
            listView.addHeaderView(createSpacer(context));
            listView.addFooterView(createSpacer(context));
        }

        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(HorizontalListView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setTitle(int title) {
        this.titleView.setText(title);
    }

    public interface Listener {
        void onRetry();
    }
}

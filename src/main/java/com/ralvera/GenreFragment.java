/*
 * Shows every GenreSelection value as a card in a grid built in code, with 10 dp spacing and
 * padding and two columns in portrait or three in landscape. Each card gets a tinted icon, a title
 * and a background, and tapping it opens the feed activity for that genre. onConfigurationChanged
 * updates the column count on the existing grid instead of building a new view.
 */
package com.ralvera;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.movie.GenreSelection;
import com.ralvera.android.ui.movie.activity.FeedActivity_;
import com.ralvera.android.ui.movie.view.GenreCardView;

import java.util.Arrays;

public class GenreFragment extends BaseActivityFragment {

    private static final DimensionValue SPACING = DimensionValue.of(10, TypedValue.COMPLEX_UNIT_DIP);

    public static GenreFragment newInstance() {
        // Returns the GenreFragment_ subclass with the builder's argument bundle, so that
        // subclass's options menu applies.
        GenreFragment_.GenreFragmentBuilder builder = new GenreFragment_.GenreFragmentBuilder();
        GenreFragment_ fragment = new GenreFragment_();
        fragment.setArguments(builder.args());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();

        int spacing = SPACING.toPixels(activity);
        final GridView gridView = new GridView(activity);
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);
        gridView.setPadding(spacing, spacing, spacing, spacing);
        // Without clipping, the first and last rows can scroll into the padding instead of being
        // cut off at its edge.
        gridView.setClipToPadding(false);
        gridView.setClipChildren(false);
        gridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        int columns = isLandscape(activity) ? 3 : 2;
        gridView.setNumColumns(columns);

        // The resource id is 0 because getView below builds or reuses cards itself and never
        // inflates from it.
        ArrayAdapter<GenreSelection> adapter = new ArrayAdapter<GenreSelection>(activity, 0,
                Arrays.asList(GenreSelection.values())) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                GenreCardView view;

                // A recycled card is reused only if it is a GenreCardView; anything else is
                // replaced by a new card.
                if (convertView instanceof GenreCardView) {
                    view = (GenreCardView) convertView;
                } else {
                    view = new GenreCardView(parent.getContext());
                }

                final GenreSelection selection = getItem(position);

                Context context = view.getContext();
                // 0xFF * 75 / 100 is 191, so the icon tint is the genre color at about 75%
                // opacity.
                int tintColor = ColorUtils.setAlphaComponent(selection.color, 0xFF * 75 / 100);
                view.icon.setImageTintColor(tintColor);

                Size size = selection.getSize();
                // The drawable is decoded at the selection's size in RGB_565, which uses 2 bytes
                // per pixel instead of the 4 of ARGB_8888.
                WiperApplication.getInstance().imageLoader.load(selection.drawable)
                        .resize(size.width, size.height)
                        .config(Bitmap.Config.RGB_565)
                        .into(view.icon);

                view.title.setText(selection.title);
                view.setForeground(GenreCardView.createBackground(context, selection));
                // The listener is set again on each bind so a recycled card opens the genre it now
                // shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Context context = v.getContext();
                        // With CLEAR_TOP and SINGLE_TOP, an existing feed activity in the task has
                        // the activities above it cleared and receives this intent instead of a
                        // new instance starting.
                        context.startActivity(FeedActivity_.createIntent(context)
                                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .withGenreSelection(selection).get());
                    }
                });
                return view;
            }
        };
        gridView.setAdapter(adapter);

        return gridView;
    }

    private static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        View view = getView();

        // Before onCreateView has built the grid the view is not a GridView and nothing changes.
        if (view instanceof GridView) {
            ((GridView) view).setNumColumns(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2);
        }
    }
}

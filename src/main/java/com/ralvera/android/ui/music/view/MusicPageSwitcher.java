/*
 * Segmented control of four buttons (search, inbox, outbox, favourites) that tracks which one is
 * active. The constructor inflates the layout and stores each button under its position. A click
 * maps the button back to that position and calls setCurrentSegment. setCurrentSegment clamps the
 * index, moves the activated state from the old button to the new one, and notifies the single
 * registered listener only when the segment actually changes.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.collect.ImmutableList;
import com.ralvera.android.R;
import com.ralvera.ViewUtils;

public class MusicPageSwitcher extends FrameLayout {
    
    public MusicPageSwitcher(Context context) {
        this(context, null);
    }
    
    public MusicPageSwitcher( Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public MusicPageSwitcher( Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_music_page_switcher, this);
        
        SegmentClickListener listener = new SegmentClickListener();
        
        
        // The order of this list fixes the segment indexes, so search is 0 and favourites is 3;
        // these match the MusicTab order and the pager positions.
        ImmutableList<View> buttons = ImmutableList.of( 
                                findViewById(R.id.music_search),
                                findViewById(R.id.music_inbox),
                                findViewById(R.id.music_outbox),
                                findViewById(R.id.music_favourites));
        
        for ( int i = 0; i < buttons.size(); i++ ) {
            View button = buttons.get(i);
            // Keys are appended as 0..3 in order, so a key always equals its index in the array;
            // the click listener relies on this when it uses indexOfValue.
            segments.append(i, button);
            button.setOnClickListener(listener);
        }
    }

    public static interface OnSegmentChangedListener {
        void onSegmentChanged(int segment);
    }

    final class SegmentClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            // indexOfValue returns -1 for a view that is not stored, and setCurrentSegment then
            // clamps that to segment 0.
            MusicPageSwitcher.this.setCurrentSegment(segments.indexOfValue(view));
        }
    }

    /**
     * -1 means no segment is active yet. The first change therefore looks up key -1, which
     * SparseArray answers with null.
     */
    private int currentSegment = -1;
    private final SparseArray<View> segments = new SparseArray<View>(4);
    
    public void setCurrentSegment(int segment) {
        // Clamps to the range 0..size-1. With four segments, 7 becomes 3 and -2 becomes 0; with
        // none stored, every value becomes 0.
        segment = Math.max(Math.min(segment, segments.size() - 1), 0);
        // Selecting the segment that is already active does nothing. This ends the loop when the
        // pager and the switcher update each other.
        if ( currentSegment != segment ) {
            ViewUtils.setActivatedView(segments.get(currentSegment), false);
            currentSegment = segment;
            ViewUtils.setActivatedView(segments.get(currentSegment), true);
            
            // The listener also fires for changes made in code, such as those forwarded from the
            // pager, and not only for clicks.
            if ( segmentChangedListener != null ) {
                segmentChangedListener.onSegmentChanged(segment);
            }
        }
    }

    private OnSegmentChangedListener segmentChangedListener;
    
    public void setOnCurrentSegmentChangedListener(OnSegmentChangedListener listener) {
        segmentChangedListener = listener;
    }
}

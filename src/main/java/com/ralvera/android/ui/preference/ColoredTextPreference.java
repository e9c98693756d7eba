/*
 * Colors the text of a settings row by walking the row's view tree each time the row is bound and
 * setting the text color of every TextView it finds to the color resource wiper_red.
 */
package com.ralvera.android.ui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvera.android.R;

public class ColoredTextPreference extends Preference {
    
    
    public ColoredTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ColoredTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ColoredTextPreference(Context context) {
        super(context);
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // This runs after the superclass has bound the title and summary, so any color those views
        // got from the layout or theme is overwritten on every bind, including when a recycled row
        // is bound again.
        adjustViews(view);
    }

    // Recursively colors every TextView in the bound view hierarchy
    private void adjustViews(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;

            // Only leaves are colored; a nested ViewGroup is walked, but a view that is neither a
            // group nor a TextView is left alone.
            for (int i=0; i < vg.getChildCount(); i++) {
                adjustViews(vg.getChildAt(i));
            }
        }
        else if(view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setTextColor(view.getResources().getColor(R.color.wiper_red));
        }
    }
}

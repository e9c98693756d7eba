package com.ralvera.android.ui.contacts.profile.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.AddressBookItem;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A titled section of a profile or group screen: the title above a column of rows. Rows that act
 * carry their action as tag, so one click listener serves them all.
 */
public class CategoryView extends LinearLayout {

    public final TextView titleView;
    private final LinearLayout content;

    public CategoryView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        addView(titleView);
        addView(content);
    }

    public static CategoryView create(Context context, int titleRes, View child) {
        return createWithViews(context, titleRes, Collections.singletonList(child));
    }

    public static CategoryView createWithViews(Context context, int titleRes, List<View> children) {
        final CategoryView view = new CategoryView(context);
        view.titleView.setText(titleRes);
        for (final View child : children) {
            view.content.addView(child);
        }
        return view;
    }

    public static View createSection(Context context, int titleRes, List<View> children) {
        return createWithViews(context, titleRes, children);
    }

    public static View createItem(Context context, int labelRes, String value) {
        final TextView valueView = new TextView(context);
        valueView.setText(value);
        return create(context, labelRes, valueView);
    }

    public static View createContactItems(Context context, AddressBookItem contact, int labelRes, Set<String> values,
                                          Object action, OnClickListener listener) {
        final CategoryView view = new CategoryView(context);
        view.titleView.setText(labelRes);
        for (final String value : values) {
            final TextView item = new TextView(context);
            item.setText(value);
            item.setTag(action);
            item.setOnClickListener(listener);
            view.content.addView(item);
        }
        return view;
    }

    public static TextView createLabeledAction(Context context, int labelRes, Object action, OnClickListener listener) {
        final TextView view = new TextView(context);
        view.setText(labelRes);
        view.setTag(action);
        view.setOnClickListener(listener);
        return view;
    }

    public static TextView createAction(Context context, int labelRes, Object action, OnClickListener listener) {
        return createLabeledAction(context, labelRes, action, listener);
    }

    public static TextView createAction(Context context, Enum<?> action, OnClickListener listener) {
        final TextView view = new TextView(context);
        final String name = action.name().replace('_', ' ').toLowerCase(Locale.US);
        view.setText(Character.toUpperCase(name.charAt(0)) + name.substring(1));
        view.setTag(action);
        view.setOnClickListener(listener);
        return view;
    }

    public static SwitchCompat createToggle(Context context, int labelRes, Object action,
                                            CompoundButton.OnCheckedChangeListener listener) {
        final SwitchCompat view = new SwitchCompat(context);
        view.setText(labelRes);
        view.setTag(action);
        view.setOnCheckedChangeListener(listener);
        return view;
    }

    public static SwitchCompat createWithToggle(Context context, int labelRes, OnClickListener listener, Object action) {
        final SwitchCompat view = new SwitchCompat(context);
        view.setText(labelRes);
        view.setTag(action);
        view.setOnClickListener(listener);
        return view;
    }

    public void setCardViewMargin(int left, int top, int right, int bottom) {
        final MarginLayoutParams params = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(left, top, right, bottom);
        setLayoutParams(params);
    }

    public void setContentVisibility(boolean visible) {
        content.setVisibility(visible ? VISIBLE : GONE);
    }

    public View findViewByAction(Object action) {
        return findViewWithTag(action);
    }
}

package com.ralvera.android.ui.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.ui.activity.MainActivity;
import com.ralvera.android.utils.Android;

/**
 * Action bar tab of the main screen: the tab's icon and a badge with the unread count.
 */
public class TabView extends FrameLayout {
    private ImageView icon;
    private TextView counter;

    public TabView(Context context) {
        super(context);
    }

    public static TabView build(Context context) {
        TabView view = new TabView(context);
        inflate(context, R.layout.view_tab, view);
        view.icon = (ImageView) view.findViewById(R.id.image);
        view.counter = (TextView) view.findViewById(R.id.label);
        view.update(0);
        return view;
    }

    public void bind(MainActivity.TabType type) {
        icon.setImageResource(type.iconResId);
    }

    public void update(int unreadCount) {
        counter.setText(String.valueOf(unreadCount));
        Android.setViewVisible(counter, unreadCount > 0);
    }
}

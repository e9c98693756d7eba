package com.ralvera.android.ui.widget;

import android.content.Context;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.CategoryHeaderView;

/**
 * Category header of the profile screen's contact list; create() returns an inflated instance.
 */
public class CategoryProfileHeaderView extends CategoryHeaderView {

    public CategoryProfileHeaderView(Context context) {
        super(context);
    }

    public static CategoryProfileHeaderView create(Context context) {
        CategoryProfileHeaderView view = new CategoryProfileHeaderView(context);
        inflate(context, R.layout.view_category_header, view);
        view.categoryNameView = (TextView) view.findViewById(R.id.category_name);
        return view;
    }
}

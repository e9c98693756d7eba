package com.ralvera.android.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.utils.Android;

/**
 * Row of the contact info list: one e-mail, phone or network entry, marked when it belongs to a
 * Wiper account and shown in bold when it was just updated.
 */
public class ContactEmailView extends LinearLayout {
    private TextView valueView;
    private ImageView wiperView;

    public ContactEmailView(Context context) {
        super(context);
    }

    public static ContactEmailView create(Context context) {
        ContactEmailView view = new ContactEmailView(context);
        inflate(context, R.layout.view_contact_email, view);
        view.valueView = (TextView) view.findViewById(R.id.text_view);
        view.wiperView = (ImageView) view.findViewById(R.id.contact_type_wiper);
        return view;
    }

    public void bind(String value, boolean isWiper, boolean isUpdate) {
        valueView.setText(value);
        valueView.setTypeface(null, isUpdate ? Typeface.BOLD : Typeface.NORMAL);
        Android.setViewVisible(wiperView, isWiper);
    }
}

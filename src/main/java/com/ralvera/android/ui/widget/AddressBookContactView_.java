package com.ralvera.android.ui.widget;

import android.content.Context;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.android.R;

/**
 * Inflates the contact row and binds its child views; build() returns an inflated instance.
 */
public final class AddressBookContactView_ extends AddressBookContactView {
    private boolean alreadyInflated_ = false;

    public AddressBookContactView_(Context context) {
        super(context);
    }

    public static AddressBookContactView build(Context context) {
        AddressBookContactView_ instance = new AddressBookContactView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_addressbook_contact, this);
            contactImage = (ImageView) findViewById(R.id.contact_image);
            name = (TextView) findViewById(R.id.name);
            wiperContactView = (ImageView) findViewById(R.id.contact_type_wiper);
            checkBox = (CheckedTextView) findViewById(R.id.checkbox);
        }
        super.onFinishInflate();
    }
}

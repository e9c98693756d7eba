package com.ralvera.android.ui.widget;

import android.content.Context;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.android.R;

/**
 * Inflates the invite row and binds its child views; build() returns an inflated instance.
 */
public final class AddressBookInviteView_ extends AddressBookInviteView {
    private boolean alreadyInflated_ = false;

    public AddressBookInviteView_(Context context) {
        super(context);
    }

    public static AddressBookInviteView build(Context context) {
        AddressBookInviteView_ instance = new AddressBookInviteView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_addressbook_invite, this);
            contactImage = (ImageView) findViewById(R.id.contact_image);
            name = (TextView) findViewById(R.id.name);
            contactView = (TextView) findViewById(R.id.contact);
            checkBox = (CheckedTextView) findViewById(R.id.checkbox);
        }
        super.onFinishInflate();
    }
}

package com.ralvera.android.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.contact.Contact;

import org.apache.commons.lang3.StringUtils;

/**
 * Row of the conversations list: the contact, its last message (bold while unread) and a selection
 * mark.
 */
public class MessagesItemView extends AbstractAvatarItemView {
    private TextView lastMessage;
    private CheckedTextView checkBox;

    public MessagesItemView(Context context) {
        super(context);
    }

    public static MessagesItemView create(Context context) {
        MessagesItemView view = new MessagesItemView(context);
        inflate(context, R.layout.view_messages_item, view);
        view.contactImage = (ImageView) view.findViewById(R.id.contact_image);
        view.name = (TextView) view.findViewById(R.id.name);
        view.lastMessage = (TextView) view.findViewById(R.id.text_view);
        view.checkBox = (CheckedTextView) view.findViewById(R.id.checkbox);
        return view;
    }

    /**
     * The contact's custom status, empty when it has none.
     */
    public static String getStatusString(Context context, Contact contact) {
        return StringUtils.defaultString(Contact.getCustomStatus.apply(contact));
    }

    public void bind(Contact contact, Optional<AddressBookItem> addressBookItem, boolean selected) {
        item = addressBookItem;
        name.setText(StringUtils.defaultString(contact.getName()));
        ChatMessage message = contact.getLastChatMessage();
        lastMessage.setText(message == null ? getStatusString(getContext(), contact) : StringUtils.defaultString(message.getText()));
        lastMessage.setTypeface(null, contact.isChatUnread() ? Typeface.BOLD : Typeface.NORMAL);
        checkBox.setChecked(selected);
    }
}

/*
 * Shows one address-book row with a name, an avatar, and optionally a type icon, a check box and
 * an add-contact action. The static factories build the subclass that inflates the layout and
 * binds the child views. The bind methods then fill the row from an address-book item, a contact
 * or an account, and each one stores the text later returned by getName.
 */
package com.ralvera.android.ui.contacts;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.ralvera.FlakeId;
import com.ralvera.AddressBookItem;
import com.ralvera.Contact;
import com.ralvera.StringUtils2;
import com.ralvera.UiUtils;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.core.struct.TAccount;

public class AddressBookContactView extends AbstractAddressBookView {
    protected CheckedTextView checkBox;
    protected ImageView typeIcon;
    protected View addContactView;

    /**
     * Set only by bindAccount; while either is null, a click on the add-contact view does nothing.
     */
    TAccount account;
    Activity activity;

    /**
     * Both flags stay false unless createWithFlags sets them, so views from create or
     * createWithPadding hide the check box and type icon on every contact or entry bind.
     */
    private boolean showCheckBox;
    private boolean showTypeIcon;
    private CharSequence displayName;

    public AddressBookContactView(Context context) {
        super(context);
    }

    public static AddressBookContactView create(Context context) {
        return AddressBookContactView_.build(context);
    }

    public static AddressBookContactView createWithPadding(Context context) {
        AddressBookContactView view = AddressBookContactView_.build(context);
        // The dimension is truncated to int. Horizontal padding gets the full value and vertical
        // padding half, so 15 gives 15 left and right and 7 top and bottom; zero or less leaves
        // the layout's padding as it is.
        int paddingSize = (int) context.getResources().getDimension(R.dimen.toolbar_fragment_padding_size);
        if(paddingSize > 0) {
            view.setPadding(paddingSize, paddingSize/2, paddingSize, paddingSize/2);
        }
        return view;
    }

    public static AddressBookContactView createWithFlags(Context context, boolean showTypeIcon,
            boolean showCheckBox) {
        AddressBookContactView view = AddressBookContactView_.build(context);
        view.showTypeIcon = showTypeIcon;
        view.showCheckBox = showCheckBox;

        return view;
    }

    @Override
    public CharSequence getName() {
        return displayName;
    }

    public final void bindContact(AddressBookItem item, boolean checked) {
        this.displayName = StringUtils2.toDisplayText(item.getDisplayName());
        nameView.setText(displayName);

        // Unlike bindEntry, the type icon here also needs the item to have an account. The checked
        // state is applied even when the check box is hidden.
        boolean showIcon = showTypeIcon && item.hasAccount();
        ViewUtils.setVisibleOrGone(typeIcon, showIcon);
        ViewUtils.setVisibleOrGone(checkBox, showCheckBox);
        checkBox.setChecked(checked);

        bindNameImageAndOptions(displayName, item.getAvatarId(), Optional.of(item));
    }

    public final void bindEntry(Contact entry, Optional<AddressBookItem> addressBookItem,
            boolean checked) {

        // Here the checked state comes from the parameter, while visibility still follows
        // showCheckBox.
        checkBox.setChecked(checked);
        ViewUtils.setVisibleOrGone(typeIcon, showTypeIcon);
        ViewUtils.setVisibleOrGone(checkBox, showCheckBox);

        this.displayName = StringUtils2.toDisplayText(entry.getName());
        nameView.setText(displayName);

        // The contact's avatar id is preferred. The item's avatar id is used only when the
        // contact's is null and an item is given.
        Optional<FlakeId> avatarId = Optional.fromNullable(entry.getAvatarId());
        if (!avatarId.isPresent() && addressBookItem.isPresent()) {
            avatarId = addressBookItem.get().getAvatarId();
        }


        bindNameImageAndOptions(displayName, avatarId, addressBookItem);
    }

    final void addContactClick() {
        if(activity == null || account == null) {
            return;
        }
        UiUtils.openChatWithAccount(activity, account);
    }

    public final void bindAccount(Activity activity, TAccount entry, boolean hideAction) {
        this.account = entry;
        this.activity = activity;

        this.displayName = StringUtils2.toDisplayText(entry.getName());
        // The row shows the username when present, else the name, while displayName, used by
        // getName and the avatar binding, always comes from the name. Check box and type icon
        // visibility are not touched, so they keep whatever an earlier bind set.
        nameView.setText(StringUtils2.toDisplayText(entry.getUsername().isPresent() ? entry.getUsername().get() : entry.getName()));
        ViewUtils.setVisibleOrGone(addContactView, !hideAction);

        FlakeId avatarId = entry.getAvatarID();
        bindNameAndImage(displayName, Optional.fromNullable(avatarId));
    }
}

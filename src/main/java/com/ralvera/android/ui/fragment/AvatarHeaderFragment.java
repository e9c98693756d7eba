/*
 * Shows a contact's avatar header. create stores an optional account and address book entry. Once
 * the layout is injected, init wires the header view to the host activity's content,
 * expanded-image and progress views. It then gives the header the account if one is present, and
 * otherwise the address book entry.
 */
package com.ralvera.android.ui.fragment;

import android.app.Activity;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.ui.fragment.base.WiperFragment;
import com.ralvera.android.ui.widget.ContactHeaderView;
import com.ralvera.core.struct.TAccountFull;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_avatar_header)
public class AvatarHeaderFragment extends WiperFragment {

    @ViewById(R.id.avatar_header)
    protected ContactHeaderView headerView;
    private Optional<AddressBookItem> addressBookItem = Optional.absent();
    private Optional<TAccountFull> account = Optional.absent();

    public AvatarHeaderFragment() {
        // Needed by EFragment
    }

    /**
     * The fields are set right after the generated subclass is built and before any view exists,
     * so init reads them. If both values are absent, the header is handed an absent address book
     * item.
     */
    public static AvatarHeaderFragment create(Optional<AddressBookItem> abItem, Optional<TAccountFull> account) {
        AvatarHeaderFragment fragment = AvatarHeaderFragment_.builder().build();
        fragment.addressBookItem = abItem;
        fragment.account = account;
        return fragment;
    }

    @AfterViews
    protected void init() {
        final Activity activity = getActivity();

        headerView.setActivity(activity);
        headerView.initPullToRefresh(activity);

        headerView.setParentView(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        headerView.setExpandedImage((ImageView)activity.findViewById(R.id.expanded_image));
        headerView.setProgressView(activity.findViewById(R.id.progress));

        // An account takes precedence over the address book entry when both are given.
        if(account.isPresent()) {
            headerView.setAccountFull(account.get());
        } else {
            headerView.setAddressBookItem(addressBookItem);
        }
    }
}

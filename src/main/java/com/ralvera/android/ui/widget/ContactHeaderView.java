package com.ralvera.android.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.client.CurrentUser;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.FlakeId;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Profile header of a contact: a Wiper account, or else an address book entry. A subclass that
 * inflates its own layout keeps it; otherwise the contact header layout is inflated.
 */
public class ContactHeaderView extends AbstractAvatarHeaderZoomView {
    private static final float PART_SCREEN_HEADER_HEIGHT = 2.5f;

    private Optional<TAccountFull> account = Optional.absent();

    public ContactHeaderView(Context context) {
        super(context);
    }

    public ContactHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        if (getChildCount() == 0) {
            inflate(getContext(), R.layout.view_contact_header, this);
        }
        opponentNameView = (TextView) findViewById(R.id.contact_name);
        opponentAvatarView = (ImageView) findViewById(R.id.contact_avatar);
        opponentImageView = (ImageView) findViewById(R.id.contact_image);
        statusView = (TextView) findViewById(R.id.status_view);
        qualityView = findViewById(R.id.quality);
        qualityText = (TextView) findViewById(R.id.quality_text);
        qualityImage = (ImageView) findViewById(R.id.quality_image);
        opponentAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAvatar();
            }
        });
        super.onFinishInflate();
    }

    public void initPullToRefresh(Activity activity) {
        pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pull_to_refresh);
        if (pullToRefreshLayout != null) {
            ActionBarPullToRefresh.from(activity).setup(pullToRefreshLayout);
        }
    }

    @Override
    protected float getPartScreenHeaderHeight() {
        return PART_SCREEN_HEADER_HEIGHT;
    }

    @Override
    protected void initWiperAvatar() {
        if (account.isPresent()) {
            setWiperAvatarID(Optional.fromNullable(account.get().getAvatarID()));
        } else {
            setWiperAvatarID(addressBookItem.isPresent() ? addressBookItem.get().getAvatarID() : Optional.<FlakeId>absent());
        }
    }

    protected void initWiperAvatar(CurrentUser user) {
        if (user != null) {
            currentUser = Optional.of(user);
            opponentNameView.setText(user.getName());
            setWiperAvatarID(Optional.fromNullable(user.getAvatarID()));
        }
    }

    public void setAccountFull(TAccountFull account) {
        this.account = Optional.of(account);
        opponentNameView.setText(account.getName());
        initWiperAvatar();
    }

    @Override
    public boolean setAddressBookItem(Optional<AddressBookItem> item) {
        boolean changed = super.setAddressBookItem(item);
        if (changed && item.isPresent()) {
            opponentNameView.setText(item.get().getName());
            initWiperAvatar();
        }
        return changed;
    }
}

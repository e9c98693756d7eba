package com.ralvera.android.ui.contacts.profile.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.ralvera.CurrentUser;
import com.ralvera.FlakeId;
import com.ralvera.MainThreadExecutor;
import com.ralvera.ProfileAvatarAdapter;
import com.ralvera.ProfilePhotosItemDecoration;
import com.ralvera.UiUtils;
import com.ralvera.ValueListener;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.contacts.profile.AddUsernameActivity_;
import com.ralvera.android.ui.contacts.profile.CustomStatusActivity;
import com.ralvera.android.ui.contacts.profile.view.CategoryView;
import com.ralvera.android.ui.contacts.profile.view.ProfilePlaylistView;
import com.ralvera.android.ui.contacts.profile.view.ProfileTab;
import com.ralvera.android.ui.gallery.GalleryView;
import com.ralvera.android.ui.gallery.ImageContainer;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.core.struct.TAccount;
import com.ralvera.utils.observers.Observer;

import java.util.List;

/**
 * The signed-in user's own profile: the avatar album on top (a tap on it or on the button opens the
 * avatar editor), the user's favourites, and the profile details, each of which opens the screen
 * that changes it; the details start with the avatar strip (ProfileAvatarAdapter), whose plus
 * button uploads a new avatar from the camera or a chosen image. Opened from an e-mail
 * confirmation link, it confirms the address with the link's key.
 */
@SuppressLint("Registered")
public class MyProfileActivity extends WiperActivity implements Observer<CurrentUser> {
    protected String confirmUrl;
    protected String confirmEmail;
    protected String emailToken;
    protected boolean openProfileTab;

    protected AppBarLayout appBarLayout;
    protected TabLayout tabLayout;
    protected View galleryHeader;
    protected Toolbar toolbar;
    protected TextView titleView;
    protected ViewPager viewPager;
    protected FloatingActionButton floatingButton;
    protected View galleryFooter;
    protected GalleryView galleryView;

    private Optional<CurrentUser> user = Optional.absent();
    private LinearLayout detailsView;
    private RecyclerView avatarStrip;
    private final ValueListener<ImmutableList<FlakeId>> albumListener = new ValueListener<ImmutableList<FlakeId>>() {
        @Override
        protected void deliver(ImmutableList<FlakeId> album) {
            showAlbum(album);
        }
    };

    public static void start(Context context) {
        MyProfileActivity_.builder(context).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
    }

    /** Opens the profile on its details, for a user who has not filled them in yet. */
    public static void startFresh(Context context) {
        MyProfileActivity_.builder(context).editProfile().flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
    }

    protected final void setupViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        user = UiUtils.getCurrentUser();
        if (!user.isPresent()) {
            finish();
            return;
        }
        final CurrentUser me = user.get();
        final View.OnClickListener avatarEditor = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(navigator.createAvatarEditorIntent(Optional.<String>absent()));
            }
        };
        galleryView.setOnClickListener(avatarEditor);
        floatingButton.setOnClickListener(avatarEditor);

        detailsView = new LinearLayout(this);
        detailsView.setOrientation(LinearLayout.VERTICAL);
        avatarStrip = new RecyclerView(this);
        avatarStrip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        avatarStrip.addItemDecoration(new ProfilePhotosItemDecoration(this));
        avatarStrip.setAdapter(new ProfileAvatarAdapter(me.getAlbum(), this));
        viewPager.setAdapter(new TabsAdapter());
        tabLayout.setupWithViewPager(viewPager);
        if (openProfileTab) {
            viewPager.setCurrentItem(ProfileTab.indexOfTab(ProfileTab.PROFILE));
        }

        me.getAlbum().addObserver(albumListener);
        showAlbum(me.getAlbum().get());
        me.addObserver(this);
        showDetails(me);

        if (emailToken != null) {
            confirmEmailAddress(me, emailToken);
        }
    }

    private void showAlbum(ImmutableList<FlakeId> album) {
        galleryView.setImages(ImmutableList.copyOf(Collections2.transform(album, ImageContainer.accountAvatarFunction)));
    }

    private void showDetails(final CurrentUser me) {
        titleView.setText(me.getName());
        detailsView.removeAllViews();
        detailsView.addView(avatarStrip);
        detailsView.addView(CategoryView.createItem(this, R.string.name, me.getName()));
        detailsView.addView(editable(CategoryView.createItem(this, R.string.username, me.getUsername().or("")),
                new Intent(this, AddUsernameActivity_.class)));
        detailsView.addView(CategoryView.createItem(this, R.string.contact_info_email, me.getEmail()));
        if (!me.isEmailConfirmed()) {
            detailsView.addView(CategoryView.createLabeledAction(this, R.string.my_profile_confirm_email, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigator.openConfirmEmail();
                }
            }));
        }
        detailsView.addView(CategoryView.createItem(this, R.string.contact_info_phone, me.getPhone()));
        detailsView.addView(editable(CategoryView.createItem(this, R.string.my_profile_status, me.getPresence().customStatus),
                new Intent(this, CustomStatusActivity.class)));
    }

    private View editable(View row, final Intent editor) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(editor);
            }
        });
        return row;
    }

    private void confirmEmailAddress(CurrentUser me, String key) {
        emailToken = null;
        Futures.addCallback(me.confirmEmail(key), new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                UiUtils.showToast(R.string.my_profile_email_confirmed, Toast.LENGTH_LONG);
            }

            @Override
            public void onFailure(Throwable t) {
                logger.error("Unable to confirm the e-mail address {}", confirmEmail, t);
                UiUtils.showToast(R.string.my_profile_email_not_confirmed, Toast.LENGTH_LONG);
            }
        }, MainThreadExecutor.getInstance());
    }

    @Override
    public void handleUpdate(final CurrentUser me) {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                showDetails(me);
            }
        });
    }

    @Override
    protected void onDestroy() {
        for (CurrentUser me : user.asSet()) {
            me.removeObserver(this);
            me.getAlbum().removeObserver(albumListener);
        }
        super.onDestroy();
    }

    final class TabsAdapter extends PagerAdapter {
        final List<ProfileTab> tabs = ProfileTab.list;

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(ProfileTab.tabAtIndex(tabs, position).getLabel());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View page;
            if (ProfileTab.tabAtIndex(tabs, position) == ProfileTab.FAVORITES) {
                final WiperClient client = WiperApplication.getInstance().getCurrentSession();
                final Optional<TAccount> account = client == null ? Optional.<TAccount>absent()
                        : Optional.<TAccount>fromNullable(client.accountManager.accountHolder.account);
                // Named as ProfileActivity titles a profile: the username, else the name.
                page = ProfilePlaylistView.create(MyProfileActivity.this, account,
                        user.get().getUsername().or(Optional.fromNullable(user.get().getName())).or(""));
            } else {
                final ScrollView scroll = new ScrollView(MyProfileActivity.this);
                scroll.addView(detailsView);
                page = scroll;
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final View page = (View) object;
            if (page instanceof ScrollView) {
                ((ScrollView) page).removeAllViews();
            }
            container.removeView(page);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}

/*
 * Shows a contact or account profile with an image gallery header, tabbed pages and a floating
 * action button. onCreate looks up the address-book contact from ids, resolves the account, and
 * derives the theme color and title from them; setupViews then fills the gallery from an observed
 * avatar album or a contact photo, builds the tabs and sets the button's visibility. The button
 * shows only on the profile tab, only when no account is resolved, and hides once the app bar
 * collapses past half its height. The call menu item's enabled state follows the call controller's
 * session observable, subscribed in onResume and dropped in onPause.
 */
package com.ralvera.android.ui.contacts.profile.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ralvera.AccountId;
import com.ralvera.AddressBook;
import com.ralvera.AddressBookItem;
import com.ralvera.AnalyticsEvents;
import com.ralvera.AndroidHelpers;
import com.ralvera.AvatarDrawable;
import com.ralvera.WiperClient;
import com.ralvera.CollectionUtils;
import com.ralvera.ChatMapNavigator;
import com.ralvera.Exceptions;
import com.ralvera.FlakeId;
import com.ralvera.ObservableValue;
import com.ralvera.ObservableValue2;
import com.ralvera.utils.observers.Observer;
import com.ralvera.OptionalUtils;
import android.support.v4.view.PagerAdapter;
import com.google.common.base.Predicate;
import com.ralvera.ProfileActionHandler;
import com.ralvera.UiUtils;
import com.ralvera.UiCallController;
import com.ralvera.ValueListener;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.AccountParcelable;
import com.ralvera.android.ui.gallery.AvatarEditorActivity_;
import com.ralvera.android.ui.gallery.AvatarViewerActivity_;
import com.ralvera.android.ui.gallery.ImageViewerActivity_;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.contacts.profile.view.AbstractProfileActionView;
import com.ralvera.android.ui.contacts.profile.view.ProfilePlaylistView;
import com.ralvera.android.ui.contacts.profile.view.ProfileTab;
import com.ralvera.android.ui.contacts.profile.view.ProfileView;
import com.ralvera.android.ui.gallery.GalleryView;
import com.ralvera.android.ui.gallery.ImageContainer;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.core.struct.TAccount;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class ProfileActivity extends WiperActivity implements AppBarLayout.OnOffsetChangedListener, Observer {
    private static final Logger logger = LoggerFactory.getLogger(ProfileActivity.class);
    
    /**
     * Shared, stateless test for whether an account belongs to the signed-in session; it decides
     * whether a gallery tap opens the editor.
     */
    private final static Predicate<ImmutablePair<WiperClient, TAccount>> sameAccountFilter = new SameAccountPredicate();


    protected AppBarLayout appBar;
    protected ViewPager viewPager;
    protected FloatingActionButton actionButton;
    protected TabLayout tabLayout;
    protected Toolbar toolbar;
    protected TextView titleView;
    protected GalleryView galleryView;
    protected View headerView;
    protected View shadowTop;
    protected CollapsingToolbarLayout collapsingToolbar;
    
    private final AddressBook addressBook = WiperApplication.getInstance().addressBook;
    private final UiCallController callController = WiperApplication.getInstance().callController;

    private final PageChangeListener pageListener = new PageChangeListener();
    private final AvatarClickListener avatarClickListener = new AvatarClickListener();
    private final ImagesSubscriber imagesSubscriber = new ImagesSubscriber();

    /**
     * Tab position compared with the pager's current page to decide whether the action button may
     * show.
     */
    private int profileTabIndex;
    private int themeColor;

    protected long contactId;
    protected AccountParcelable account;
    protected ArrayList<String> ids = new ArrayList<String>();

    /**
     * Album handle observed by imagesSubscriber, kept so onDestroy can detach the observer. Absent
     * when the gallery shows a contact photo or nothing.
     */
    private Optional<ObservableValue2<ImmutableList<FlakeId>>> imagesSubscription = Optional.absent();

    /**
     * Set to the profile page view when the pager instantiates it; startCall and sendMessage do
     * nothing until then.
     */
    private Optional<ProfileActionHandler> actionHandler = Optional.absent();
    private Optional<AddressBookItem> contact = Optional.absent();
    private Optional<? extends TAccount> resolvedAccount = Optional.absent();

    private Optional<MenuItem> callMenuItem = Optional.absent();
    private String title = "";

    /**
     * Each starter clears activities above an existing instance in the task and reuses that
     * instance when it is on top. Android delivers no result for a negative request code such as
     * -1.
     */
    public static void startWithId(Context context, long contactId) {
        ProfileActivity_.intentBuilder(context).withAccountId(contactId)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .startForResult(-1);
    }

    public static void startWithAccount(Context context, TAccount account) {
        ProfileActivity_.intentBuilder(context).withAccount(AccountParcelable.fromAccount(account))
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .startForResult(-1);
    }

    public static void startWithIds(Context context, ArrayList<String> identifiers) {
        ProfileActivity_.intentBuilder(context).withIdentifiers(identifiers)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .startForResult(-1);
    }
    
    /**
     * Sources are tried in order: the contact's account, the account passed in, then a lookup by
     * contactId when it is positive and a session exists. A present contact ends the search even
     * when it has no account, so the later sources are not consulted. ensureSession runs on every
     * call, whichever branch is taken.
     */
    private Optional<? extends TAccount> resolveAccount() {
        WiperClient client = WiperApplication.getInstance().ensureSession(this);
        Optional<? extends TAccount> result;

        if (contact.isPresent()) {
            result = contact.get().getAccount();
        } else if (account != null) {
            result = Optional.of(account.toAccount());
        } else if (contactId > 0 && client != null) {
            AccountId accountId = AccountId.fromLong(contactId);
            result = Optional.fromNullable(client.accountManager.getAccount(accountId));
        } else {
            result = Optional.absent();
        }

        return result;
    }

    private void showImages(ImmutableList<ImageContainer> images) {
        galleryView.setImages(images);
    }

    private void showAvatars(ImmutableList<FlakeId> avatars) {
        // Maps each avatar ID to an image container in order, so the gallery shows one page per
        // album entry.
        showImages(ImmutableList.copyOf(CollectionUtils.transform(avatars, ImageContainer.accountAvatarFunction)));
    }

    private void setFabVisible(boolean isVisible) {
        if (isVisible) {
            actionButton.show();
        } else {
            actionButton.hide();
        }
    }

    private void updateMenuItems() {

        // The loop body runs at most once, for the pair zipOptionals yields from the resolved
        // account and the call menu item; the item is enabled when the session observable holds
        // true.
        for (ImmutablePair<? extends TAccount, MenuItem> pair: OptionalUtils.zipOptionals(resolvedAccount, callMenuItem).asSet()) {
            pair.getRight().setEnabled(callController.getSessionObservable().get());
        }
    }
    
    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // Offset is 0 when the app bar is fully expanded and grows negative as it collapses. With
        // height 600 the button stays up to an offset of -300 and hides at -301; integer division
        // rounds down, so height 601 gives the same limit.
        if (pageListener.isProfileTabCurrent()) {
            boolean showFab = appBarLayout.getHeight()/2 >= -offset;
            showFab = showFab && !resolvedAccount.isPresent();
            setFabVisible(showFab);
        }
    }

    @Override
    public final void handleUpdate(Object source) {
        updateMenuItems();
    }

 
    static final class SameAccountPredicate implements Predicate<ImmutablePair<WiperClient, TAccount>> {
  
        @Override
        public final boolean apply(ImmutablePair<WiperClient, TAccount> input) {
            WiperClient client = input.getLeft();
            TAccount comparand = input.getRight();
            // ObjectUtils.equals treats two nulls as equal, so a null account ID matches a null
            // session ID.
            return ObjectUtils.equals(comparand.getID(), client.getSession().getId());
        }
        
    }

    final class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, so before any page selection the profile tab counts as current only when
         * profileTabIndex is 0.
         */
        private int currentPage;

        public final boolean isProfileTabCurrent() {
            // The button should only be visible on the profile tab. profileTabIndex is set in setupViews.
            return profileTabIndex == currentPage;
        }

        @Override
        public final void onPageSelected(int position) {
            currentPage = position;
            // Same visibility rule as at the end of setupViews, reapplied on each page change; the
            // app bar offset is not rechecked here.
            setFabVisible(!resolvedAccount.isPresent() && isProfileTabCurrent());
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            
        }
    }

    protected final void setupViews() {
        // The toolbar becomes the action bar with an up arrow; its built-in title is cleared
        // because the name goes into titleView or the collapsing toolbar further down.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");

        actionButton.setBackgroundTintList(ColorStateList.valueOf(themeColor));
        
        galleryView.setOnClickListener(avatarClickListener);
        final Optional<Uri> photoUri = OptionalUtils.flatten(contact.transform(AddressBookItem.PHOTO_URI_GETTER));

        boolean imagesShown = false;
        WiperClient client = WiperApplication.getInstance().ensureSession(this);
        
        Optional<ImmutablePair<TAccount, FlakeId>> avatarLink = findAvatarAccount();
        
        // Gallery source precedence: an avatar album when an account with an avatar is found and a
        // session exists, else the contact's photo as a single image, else the gallery, its header
        // and the top shadow are hidden.
        if (avatarLink.isPresent() && client != null) {
            ObservableValue2<ImmutableList<FlakeId>> avatarsHandle = client.loadAvatarAlbum(avatarLink.get().getLeft().getID(), Optional.fromNullable(avatarLink.get().getLeft().getAvatarID()));
            // Subscribes before showing the current value, so album updates from this point reach
            // imagesSubscriber; the handle is stored for removal in onDestroy.
            avatarsHandle.addObserver(imagesSubscriber);
            
            showAvatars(avatarsHandle.get());
            
            imagesSubscription = Optional.of(avatarsHandle);
            imagesShown = true;
            
        } else if (photoUri.isPresent()) {
            ImmutableList<ImageContainer> images = ImmutableList.of(new ImageContainer(photoUri.get()));

            showImages(images);
            imagesShown = true;
        } else {
            ViewUtils.setVisibleOrGone(galleryView, false);
            ViewUtils.setVisibleOrGone(headerView, false);
            ViewUtils.setVisibleOrGone(shadowTop, false);
        }


        // The theme color is applied when there is no image header, or in landscape.
        if (AndroidHelpers.isLandscape(this) || !imagesShown) {
            applyThemeColor(themeColor);
        }

        final TabsAdapter adapter = new TabsAdapter();
        // This must be set before the adapter and listener are attached, because isProfileTabCurrent
        // compares against it.
        profileTabIndex = ProfileTab.indexOfTab(adapter.tabs, ProfileTab.PROFILE);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageListener);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setPadding(0, 0, 0, 0);

        // With one tab or none, the tab strip is hidden and the title moves to the collapsing
        // toolbar if the layout has one, otherwise to titleView.
        if (adapter.getCount() <= 1) {
            if (collapsingToolbar == null) {
                titleView.setText(title);
            } else {
                collapsingToolbar.setTitle(title);
            }
            ViewUtils.setVisibleOrGone(tabLayout, false);
            ViewUtils.setVisibleOrGone(titleView, collapsingToolbar == null);

            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            // Pinning keeps the toolbar fixed while the collapsing layout scrolls, and
            // requestLayout applies the new collapse mode. A toolbar without a collapsing parent
            // is left as it is.
            if (params instanceof CollapsingToolbarLayout.LayoutParams) {
                CollapsingToolbarLayout.LayoutParams collapsingParams = (CollapsingToolbarLayout.LayoutParams) params;
                collapsingParams.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN);
                
                toolbar.setLayoutParams(collapsingParams);
                toolbar.requestLayout();
            }

        } else {
            titleView.setText(title);
        }

        // Visible only with no resolved account and the profile tab current; with currentPage
        // still 0, this needs the profile tab to come first.
        boolean showFab = resolvedAccount.isPresent() || !pageListener.isProfileTabCurrent() ? false : true;
        
        setFabVisible(showFab);
    }

    private Optional<ImmutablePair<TAccount, FlakeId>> findAvatarAccount() {
        // The contact's avatar is used only when no account is resolved. The result is paired with
        // the resolved account, whose ID and avatar ID setupViews uses to load the album.
        Optional<FlakeId> avatarId = resolvedAccount.transform(TAccount.getAvatarID).or(OptionalUtils.flatMapOptional(contact, AddressBookItem.AVATAR_GETTER));
        return OptionalUtils.zipOptionals(resolvedAccount, avatarId);
    }

    final class ImagesSubscriber extends ValueListener<ImmutableList<FlakeId>> {
        @Override
        protected final void deliver(ImmutableList<FlakeId> value) {
            showAvatars(value);
        }
    }
    
    final class AvatarClickListener implements View.OnClickListener {
        private final ChatMapNavigator launcher = WiperApplication.getInstance().navigator;


        @Override
        public final void onClick(View v) {
            Optional<Uri> photoUri = OptionalUtils.flatMapOptional(contact, AddressBookItem.PHOTO_URI_GETTER);
            Optional<ImmutablePair<TAccount, FlakeId>> avatarPair = findAvatarAccount();

            Optional<ImmutablePair<WiperClient, TAccount>> sessionAndAccount = OptionalUtils.zipOptionals(Optional.fromNullable(WiperApplication.getInstance().getCurrentSession()), resolvedAccount);
            // True when the current session's ID equals the resolved account's ID, which marks the
            // viewer's own profile.
            boolean myProfile = OptionalUtils.filterOptional(sessionAndAccount,  sameAccountFilter).isPresent();
            

            ImageContainer imageContainer = galleryView.getCurrentImageContainer();
            
            // URI string of the image on screen, absent when the gallery has none; each viewer
            // below opens at this page.
            Optional<String> currentImage = Optional.fromNullable(imageContainer).transform(ImageContainer.uriStringFunction);

            // Own profile opens the avatar editor expecting a result under code 63214. Other
            // profiles open the album viewer, or a one-image viewer for a contact photo, and with
            // neither the tap does nothing.
            if (myProfile) {
                Intent intent = AvatarEditorActivity_.intentBuilder(ProfileActivity.this).withPage(currentImage).get();
                startActivityForResult(intent, 63214);
                overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_exit_third);
                
            } else {
                if (avatarPair.isPresent()) {
                    AvatarViewerActivity_.intentBuilder(ProfileActivity.this).withAccount(AccountParcelable.fromAccount(avatarPair.get().getLeft())).withPage(currentImage).start();
                    overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_exit_third);
                    
                } else if (photoUri.isPresent()) {
                    List<ImageContainer> gallery = Lists.newArrayList(new ImageContainer(photoUri.get()));
                    ImageViewerActivity_.intent(ProfileActivity.this).images(Lists.newArrayList(gallery)).page(currentImage).start();
                    overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_exit_third);
                    
                }
            }
        }
    }

    final class TabsAdapter extends PagerAdapter {
        /**
         * Fixed when the adapter is built: profiles with an account get the full tab list, others
         * the list without favorites. setupViews reads this list to find the profile tab index.
         */
        final List<ProfileTab> tabs = resolvedAccount.isPresent() ? ProfileTab.list : ProfileTab.withoutFavorites;

        private ProfileTab tabAt(int position) {
            return ProfileTab.tabAtIndex(tabs, position);
        }

        @Override
        public final int getCount() {
            return tabs.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return getString(tabAt(position).getLabel());
        }

        /**
         * The created view is itself the page key, which is why destroyItem removes it directly
         * and isViewFromObject compares by identity.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object result = null;
            switch (tabAt(position)) {
                case PROFILE:
                    FrameLayout profileView;
                    if (contact.isPresent()) {
                        profileView = ProfileView.createForContact(ProfileActivity.this, actionButton, contact);
                        
                    } else {
                        profileView = ProfileView.createForAccount(ProfileActivity.this, resolvedAccount);
                    }
                    // The profile view is cast to ProfileActionHandler, so both factories must
                    // return one; each new instantiation replaces the stored handler.
                    actionHandler = Optional.of((ProfileActionHandler) profileView);

                    container.addView(profileView);
                    result = profileView;
                    break;
                case FAVORITES:
                    FrameLayout playlistView = ProfilePlaylistView.create(ProfileActivity.this, resolvedAccount, title);
                    container.addView(playlistView);
                    result = playlistView;
                    break;
                default:
                    // Any tab other than profile and favorites throws, so the tab lists must hold
                    // only those two.
                    throw Exceptions.unsupported("STUB!");
            }
            return result;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    protected final void startCall() {
        // Calls need connectivity; offline the user gets a long toast and the handler is not
        // invoked.
        if (WiperApplication.getInstance().connectivityMonitor.isConnected()) {
            for (ProfileActionHandler handler : actionHandler.asSet()) {
                handler.onProfileAction(resolvedAccount.asSet(), galleryView, AbstractProfileActionView.ActionType.CALL);
            }
            
        } else {
            UiUtils.showToast(R.string.connection_lost, Toast.LENGTH_LONG);
        }

    }

    protected final void sendMessage() {
        // No connectivity check here, unlike startCall; an absent resolved account is passed as an
        // empty set.
        for (ProfileActionHandler handler : actionHandler.asSet()) {
            handler.onProfileAction(resolvedAccount.asSet(), galleryView, AbstractProfileActionView.ActionType.SEND_MSG);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Reads ids, account and contactId, which must hold the launch values by now, since the
        // contact and account are resolved from them right after super.onCreate.
        super.onCreate(savedInstanceState);

        contact = addressBook.findByIdentifiers(ids);
        resolvedAccount = resolveAccount();

        // Tracks a tap on an address-book entry that has no account.
        if (contact.isPresent() && !contact.get().hasAccount()) {
            trackEvent(AnalyticsEvents.facebookFriendTapped(Properties.TapedSource.CONTACTS));
        }

        Optional<AddressBookItem> contactOpt = contact;
        Optional<? extends TAccount> accountOpt = resolvedAccount;

        // The name that picks colors prefers the contact's display name, while the title below
        // prefers the username. For a display name X and username y, the colors come from X and
        // the title is y.
        String name = contactOpt.transform(AddressBookItem.DISPLAY_NAME_GETTER)
                .or(OptionalUtils.flatMapOptional(accountOpt, TAccount.getName))
                .or(OptionalUtils.flatMapOptional(accountOpt, TAccount.getUsername))
                .or("");

        // Both colors come from the same name, so the same name always gets the same colors;
        // themeColor tints the action button in setupViews, and the letter-tile color selects the
        // activity theme.
        themeColor = AvatarDrawable.getAvatarColorFromArray(getResources(), name, R.array.dark_colors);
        int letterTileColor = AvatarDrawable.getAvatarColor(getResources(), name);
        
        setTheme(getThemeForColor(getResources(), letterTileColor));
        
        contactOpt = contact;
        accountOpt = resolvedAccount;

        title = accountOpt.transform(TAccount.getUsername)
                .or(contactOpt.transform(AddressBookItem.DISPLAY_NAME_GETTER))
                .or(OptionalUtils.flatMapOptional(accountOpt, TAccount.getName)).or("");


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Resolves the account again instead of reading resolvedAccount. The menu must already
        // hold menu_call and menu_chat, or findItem returns null.
        Optional<? extends TAccount> account = resolveAccount();
        boolean hasAccount = account.isPresent();

        MenuItem callItem = menu.findItem(R.id.menu_call);
        MenuItem chatItem = menu.findItem(R.id.menu_chat);

        callItem.setVisible(hasAccount);
        chatItem.setVisible(hasAccount);

        // Stored so later session changes can update the call item through updateMenuItems.
        callMenuItem = Optional.of(callItem);

        callController.getSessionObservable();
        updateMenuItems();

        return true;
    }

    @Override
    protected void onDestroy() {
        // Detaches the album observer so it stops updating the gallery after destruction; there is
        // nothing to do when the gallery never subscribed.
        for (ObservableValue2<ImmutableList<FlakeId>> handle: imagesSubscription.asSet()) {
            handle.removeObserver(imagesSubscriber);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the offset listener and the session observer are attached only while
        // the activity is in the foreground.
        appBar.removeOnOffsetChangedListener(this);

        if (callController.hasSession()) {
            callController.getSessionObservable().removeObserver(this);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        appBar.addOnOffsetChangedListener(this);

        // Without a call session no observer is attached; with one, the menu is refreshed at once
        // to catch changes made while paused.
        if (callController.hasSession()) {
            callController.getSessionObservable().addObserver(this);
            
            callController.getSessionObservable();

            updateMenuItems();
        }
    }
}

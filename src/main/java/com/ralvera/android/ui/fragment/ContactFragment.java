/*
 * Shows a contact's details as a list with sticky headers, in one of two modes: the signed-in
 * user's own profile, or another contact built from an address-book entry, a full account, or
 * both. In profile mode `init` builds items from the user's email, phone and social id. In contact
 * mode it also adds a header with message and call buttons, whose labels and visibility depend on
 * whether the contact has linked accounts or a social id. Button clicks, context-menu picks and
 * row taps all end in a call, a chat or an invitation. A shared observer on the active calls keeps
 * the call button enabled only while no call is active. `create` must set the mode fields, and
 * `list` must exist, before `init` runs.
 */
package com.ralvera.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.ui.activity.ChatActivity;
import com.ralvera.android.ui.adapter.ContactInfoAdapter;
import com.ralvera.android.ui.fragment.base.TrackedFragment;
import com.ralvera.android.utils.Android;
import com.ralvera.client.CurrentUser;
import com.ralvera.client.calls.Calls;
import com.ralvera.core.struct.TAccount;
import com.ralvera.AccountId;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.Either;
import com.ralvera.utils.observers.Observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * `actionType` is the only state carried between a button click and the context menu it may open.
 */
public class ContactFragment extends TrackedFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final static Logger log = LoggerFactory.getLogger(ContactFragment.class);

    /**
     * A single listener instance is kept so each remove call targets the same object that was
     * added.
     */
    private final ActiveCallsListener callsListener = new ActiveCallsListener();

    protected StickyListHeadersListView list;
    private Button callButton;
    /**
     * Set in `onClick` from the clicked button's tag and read later in `onContextItemSelected`, so
     * a menu pick knows whether to call or chat.
     */
    private Type actionType;
    private boolean profile;
    /**
     * When `profile` is false, at least one of these must be present, or `init` binds nothing and
     * the list stays empty.
     */
    private Optional<AddressBookItem> addressBookItem = Optional.absent();
    private Optional<TAccountFull> account = Optional.absent();

    protected Optional<CurrentUser> currentUser = Optional.absent();
    protected ContactInfoAdapter adapter;
    protected float screenScale;

    private final Calls.Active activeCalls;

    /**
     * Gets the active calls from the application singleton and subscribes before any view exists,
     * so updates can arrive as soon as the fragment is built.
     */
    public ContactFragment() {
        WiperApplication app = WiperApplication.getInstance();
        this.activeCalls = app.getCallsHandler().getActiveCalls();

        if (activeCalls != null) {
            activeCalls.addObserver(callsListener);
        }
    }

    /**
     * The fields are assigned on the built instance, not passed in through arguments.
     */
    public static ContactFragment create(boolean profile, Optional<AddressBookItem> abItem, Optional<TAccountFull> account) {
        ContactFragment fragment = ContactFragment_.builder().build();
        fragment.profile = profile;
        fragment.addressBookItem = abItem;
        fragment.account = account;
        return fragment;
    }

    /**
     * Used as view tags: the message button carries `EMAIL` and the call button carries `PHONE`.
     * Both `startActionByType` overloads treat any value other than `PHONE`, including null, as a
     * chat.
     */
    public static enum Type {
        EMAIL(0),
        PHONE(1),
        FACEBOOK(2);

        private final int label;

        Type(int label) {
            this.label = label;
        }

        public int getLabel() {
            return label;
        }
    }

    /**
     * This removes the observer added in the constructor or onViewCreated, so call updates no
     * longer reach this fragment after its view is gone.
     */
    @Override
    public void onDestroyView() {
        if (activeCalls != null) {
            activeCalls.removeObserver(callsListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removing first means a listener already added by the constructor or by an earlier view
        // is not added a second time.
        if (activeCalls != null) {
            activeCalls.removeObserver(callsListener);
            activeCalls.addObserver(callsListener);
        }
    }

    /**
     * Needs an attached activity, because it reads the screen density, and an assigned `list`. The
     * profile flag wins over any contact data that is also set.
     */
    protected void init() {
        screenScale = getActivity().getResources().getDisplayMetrics().density;

        if (profile) {
            bind();
        } else if (addressBookItem.isPresent() || account.isPresent()) {
            bind(addressBookItem, account);
        }
    }

    /**
     * Stores the current user in the field; if there is no signed-in user, nothing is bound.
     */
    public void bind() {
        currentUser = Wiper.getCurrentUser();
        if (currentUser.isPresent()) {
            bind(currentUser.get());
        }
    }

    /**
     * Header and footer are added only when none exist, so binding again does not stack them. The
     * adapter, however, is replaced on every call.
     */
    protected void bind(CurrentUser currentUser) {
        Activity activity = getActivity();

        View v = activity.getLayoutInflater().inflate(R.layout.view_profile_info_header, null);
        List<ContactItem> contactItems = getUserContactItems(currentUser);

        adapter = new ContactInfoAdapter(activity, contactItems, true);

        if (list.getHeaderViewsCount() < 1) {
            list.addHeaderView(v, null, false);
        }
        if (list.getFooterViewsCount() < 1) {
            list.addFooterView(getFooterTipView(activity, screenScale, false, true), null, false);
        }
        list.setAdapter(adapter);
    }

    /**
     * Builds at most three items, in the order email, phone, Facebook, skipping blank values. All
     * are flagged as linked. The Facebook item shows the localized label, not the id: for example,
     * email "a@b", a blank phone and a set social id give two items, EMAIL then FACEBOOK.
     */
    protected List<ContactItem> getUserContactItems(CurrentUser currentUser) {
        String email = currentUser.getEmail();
        String phone = currentUser.getPhone();
        List<ContactItem> contactItems = new ArrayList<>();

        if (StringUtils.isNotBlank(email)) {
            ContactItem contactItem = new ContactItem();
            contactItem.setValue(email);
            contactItem.setType(Type.EMAIL);
            contactItem.setWiper(true);
            contactItems.add(contactItem);
        } if (StringUtils.isNotBlank(phone)) {
            ContactItem contactItem = new ContactItem();
            contactItem.setValue(phone);
            contactItem.setType(Type.PHONE);
            contactItem.setWiper(true);
            contactItems.add(contactItem);
        } if (StringUtils.isNotBlank(currentUser.getSocialID())) {
            ContactItem contactItem = new ContactItem();
            contactItem.setValue(getString(R.string.facebook));
            contactItem.setType(Type.FACEBOOK);
            contactItem.setWiper(true);
            contactItems.add(contactItem);
        }
        return contactItems;
    }

    /**
     * Updates are dropped while no adapter exists or the fragment is not added, so an early call
     * has no effect.
     */
    public void updateCurrentUser(CurrentUser currentUser) {
        if (adapter != null && this.isAdded()) {
            adapter.setValues(getUserContactItems(currentUser));
        }
    }

    /**
     * Unlike the profile bind, this adds the header and footer without checking for existing ones.
     */
    private void bind(Optional<AddressBookItem> addressBookItem, Optional<TAccountFull> account) {
        Activity activity = getActivity();

        String socialId = "";
        List<ContactItem> contactItems = new ArrayList<>();
        Map<String, TAccountFull> accounts = Collections.emptyMap();

        if (addressBookItem.isPresent()) {
            AddressBookItem item = addressBookItem.get();
            accounts = item.accounts();

            for (String value : item.getEmailsAndPhones()) {
                ContactItem contactItem = new ContactItem();
                contactItem.setValue(value);
                // A value found in the emails set is typed EMAIL; every other value is typed
                // PHONE.
                contactItem.setType(item.getEmails().contains(value) ? Type.EMAIL : Type.PHONE);
                // An item counts as linked only when its exact value is a key in the item's
                // account map.
                contactItem.setWiper(accounts.containsKey(value));
                contactItems.add(contactItem);
            }
            socialId = item.getSocialID();
            if (StringUtils.isNotEmpty(socialId)) {
                ContactItem contactItem = new ContactItem();
                contactItem.setValue(getString(R.string.facebook));
                contactItem.setType(Type.FACEBOOK);
                contactItem.setWiper(true);
                contactItems.add(contactItem);
            }
        }
        final View v = activity.getLayoutInflater().inflate(R.layout.view_contact_info_header, null);

        Android.setViewVisible(v.findViewById(R.id.info), addressBookItem.isPresent());

        boolean isSocial = StringUtils.isNotBlank(socialId);
        // Invite mode means nothing links the contact to an account or a social id. For example,
        // an entry with two phone numbers and no accounts gives invite=true, the call button
        // hidden, and the message button enabled with the long invite label.
        boolean invite = !isSocial && accounts.isEmpty() && !account.isPresent();

        boolean callAllow = initCallButton(v, !accounts.isEmpty() || account.isPresent() || isSocial);
        initMessageButton(v, !contactItems.isEmpty() || account.isPresent() || isSocial, invite, callAllow);

        adapter = new ContactInfoAdapter(activity, contactItems, false);

        list.addHeaderView(v, null, false);
        list.addFooterView(getFooterTipView(activity, screenScale, addressBookItem.isPresent(), false), null, false);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    /**
     * Long click is turned off although the button is registered for a context menu, so the menu
     * opens only through `openContextMenu` in the click paths.
     */
    private void initMessageButton(View v, boolean enabled, boolean invite, boolean isCallAllow) {
        Button btn = (Button) v.findViewById(R.id.message_btn);
        registerForContextMenu(btn);
        btn.setTag(Type.EMAIL);
        btn.setOnClickListener(this);
        btn.setLongClickable(false);
        btn.setEnabled(enabled);
        btn.setText(getResources().getText(getMessageButtonTextId(invite, isCallAllow)));
    }

    /**
     * The short labels are picked when the call button is also shown, and the two buttons share
     * the row.
     */
    private static int getMessageButtonTextId(boolean invite, boolean isCallAllow) {
        if (invite) {
            return isCallAllow ? R.string.contact_info_invite_short : R.string.contact_info_invite;
        } else {
            return isCallAllow ? R.string.contact_info_chat_short : R.string.contact_info_chat;
        }
    }

    /**
     * Returns its input unchanged; the caller uses it to pick the message button label. When
     * calling is not allowed, the spacer is hidden along with the button.
     */
    private boolean initCallButton(View v, boolean isCallAllow) {
        // The call button is looked up in the current header each time.
        callButton = (Button) v.findViewById(R.id.call_btn);
        Android.setViewVisible(callButton, isCallAllow);

        boolean result = isCallAllow;

        if (isCallAllow) {
            callButton.setTag(Type.PHONE);
            registerForContextMenu(callButton);
            callButton.setOnClickListener(this);
            callButton.setLongClickable(false);

            updateCallButton(activeCalls);
        } else {
            View spacer = v.findViewById(R.id.spacer);
            Android.setViewVisible(spacer, false);
        }
        return result;
    }

    /**
     * Runs on the application executor and reads the `callButton` field when it runs, so it acts
     * on the most recently bound header's button. The button is enabled only when the active-calls
     * set is empty.
     */
    private void updateCallButton(final Calls.Active calls) {
        WiperApplication.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Android.setViewEnabled(callButton, calls.isEmpty());
            }
        });
    }

    /**
     * Menu item ids run 0..n-1 in the iteration order of `getContacts`. `onContextItemSelected`
     * rebuilds the same list to map an id back to a contact, so the two rely on the same order.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (addressBookItem.isPresent()) {
            int itemID = 0;
            AddressBookItem item = addressBookItem.get();

            for (final String str : getContacts(item)) {
                menu.add(0, itemID++, 0, str);
            }
        }
    }

    /**
     * When linked accounts exist, the menu lists only the values that map to an account; otherwise
     * it lists every email and phone.
     */
    private List<String> getContacts(AddressBookItem item) {
        return item.accounts().isEmpty() ?
                Lists.newArrayList(item.getEmailsAndPhones()) :
                Lists.newArrayList(item.accounts().keySet());
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemID = menuItem.getItemId();
        boolean result = false;

        // Account-only mode builds no menu items, so any selection there goes to the superclass.
        if (itemID >= 0 && addressBookItem.isPresent()) {
            AddressBookItem item = addressBookItem.get();

            if (item.accounts().isEmpty()) {
                // Index matches the list built in `getContacts` for the no-account case.
                final String contact = Lists.newArrayList(item.getEmailsAndPhones()).get(itemID);
                invite(item, contact);
            } else {
                final String contact = Lists.newArrayList(item.accounts().keySet()).get(itemID);
                final TAccount account = item.accounts().get(contact);
                // The call-or-chat choice comes from the button clicked before the menu opened.
                startActionByType(account, actionType);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        actionType = v.getTag() == null ? null :(Type) v.getTag();

        if (addressBookItem.isPresent()) {
            AddressBookItem item = addressBookItem.get();
            Map<String, TAccountFull> accountMap = item.accounts();

            // Several emails or phones can map to the same account. Deduplicating means an email
            // and a phone that both map to account A give a size of 1 and act directly, with no
            // menu.
            Set<TAccountFull> uniqueAccounts = Sets.newHashSet(accountMap.values());

            // With no linked accounts, a social friend is reached through the social id; anyone
            // else gets an invitation.
            if (uniqueAccounts.isEmpty()) {
                if (item.isSocialFriend()) {
                    startActionByType(item.getSocialID(), actionType);
                } else {
                    inviteAction(item, v);
                }
            } else {
                wiperAction(uniqueAccounts, v);
            }
        } else if (account.isPresent()) {
            wiperAction(Collections.singleton(account.get()), v);
        }
    }

    /**
     * More than one address opens the chooser menu, exactly one is invited directly, and none does
     * nothing.
     */
    private void inviteAction(AddressBookItem item, View v){
        Set<String> emailsAndPhones = item.getEmailsAndPhones();

        if (emailsAndPhones.size() > 1) {
            getActivity().openContextMenu(v);
        } else if (emailsAndPhones.size() == 1) {
            String contact = emailsAndPhones.iterator().next();
            invite(item, contact);
        }
    }

    private void wiperAction(Set<TAccountFull> uniqueAccounts, View view) {
        if (uniqueAccounts.size() > 1) {
            getActivity().openContextMenu(view);
        } else {
            // Reached only with at least one account, because callers pass a non-empty set.
            TAccount account = uniqueAccounts.iterator().next();
            startActionByType(account, (Type)view.getTag());
        }
    }

    /**
     * Email is checked first. A contact found in neither set sends nothing and tracks nothing.
     */
    private void invite(AddressBookItem item, String contact) {
        if (item.getEmails().contains(contact)) {
            track(MixPanel.Event.INVITED_USER(MixPanel.Event.InvitationSource.INVITE_CONTACT_INFO,
                    MixPanel.Event.InvitationMethod.EMAIL));
            Wiper.sendInviteEmail(getActivity(), contact, item.getName());
        } else if (item.getPhones().contains(contact)) {
            track(MixPanel.Event.INVITED_USER(MixPanel.Event.InvitationSource.INVITE_CONTACT_INFO,
                    MixPanel.Event.InvitationMethod.SMS));
            Wiper.sendInviteSms(getActivity(), Collections.singletonList(contact));
        }
    }

    /**
     * The profile flag takes priority over `fromContactBook`, and address-book contacts get an
     * empty tip.
     */
    private static View getFooterTipView(Activity activity, float screenScale, boolean fromContactBook, boolean profile) {
        TextView tv = new TextView(activity);
        if (profile) {
            tv.setText(activity.getResources().getString(R.string.profile_tip_footer));
        } else if (fromContactBook) {
            tv.setText("");
        } else {
            tv.setText(activity.getResources().getString(R.string.contact_info_tip_footer_connected));
        }
        tv.setTextColor(activity.getResources().getColor(R.color.wiper_dark_grey));
        // Converts 15 dp to pixels, rounding to nearest: density 2.0 gives 15*2+0.5=30.5, which
        // truncates to 30; density 1.5 gives 22.5+0.5=23.
        int padding = (int)(15 * screenScale + 0.5f);
        tv.setPadding(padding, 0, padding, padding);
        return tv;
    }

    /**
     * Row taps act only in address-book mode; account-only contacts and the profile ignore them.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (adapter != null && addressBookItem.isPresent()) {
            // Positions count header views, so with one header a tap at position 1 maps to adapter
            // item 0.
            ContactItem contactItem = adapter.getItem(position - list.getHeaderViewsCount());
            AddressBookItem item = addressBookItem.get();

            if (contactItem.isWiper() && item.accounts().containsKey(contactItem.getValue())) {
                TAccount account = item.accounts().get(contactItem.getValue());
                // A tapped linked row always opens a chat, never a call.
                startActionByType(account, Type.EMAIL);
            } else {
                if (item.isSocialFriend()) {
                    startActionByType(item.getSocialID(), Type.EMAIL);
                } else {
                    invite(item, contactItem.getValue());
                }
            }
        }
    }

    /**
     * Used for linked accounts, so the call event is tracked as a call to a non-Wiper user of NO.
     */
    private void startActionByType(TAccount account, Type type) {
        if (Type.PHONE == type) {
            track(MixPanel.Event.CALL_OUTGOING(MixPanel.Event.CallOutgoingFrom.CONTACT_INFO,
                    MixPanel.Event.NonWiperUser.NO));
            Wiper.callToOpponent(getActivity(), account);
        } else {
            track(MixPanel.Event.STARTED_CHAT(MixPanel.Event.ChatInitiatedFrom.CONTACT_DETAILS_SCREEN));
            Wiper.startChatWith(getActivity(), account, true);
        }
    }

    /**
     * Wraps the social id as the right side of `Either` for both the call and the chat. The chat
     * starts through `ChatActivity` directly, and the call is tracked as a call to a non-Wiper
     * user of YES.
     */
    private void startActionByType(String account, Type type) {
        if (Type.PHONE == type) {
            track(MixPanel.Event.CALL_OUTGOING(MixPanel.Event.CallOutgoingFrom.CONTACT_INFO,
                    MixPanel.Event.NonWiperUser.YES));
            Wiper.callToOpponent(getActivity(), Either.<AccountId, String>ofRight(account));
        } else {
            track(MixPanel.Event.STARTED_CHAT(MixPanel.Event.ChatInitiatedFrom.CONTACT_DETAILS_SCREEN));
            ChatActivity.actionStart(getActivity(), Either.<AccountId, String>ofRight(account));
        }
    }

    /**
     * Forwards every active-calls change to `updateCallButton`.
     */
    private class ActiveCallsListener implements Observer<Calls.Active> {
        @Override
        public void handleUpdate(Calls.Active calls) {
            updateCallButton(calls);
        }
    }

    @Data
    public static class ContactItem {
        private String value;
        private boolean wiper;
        private boolean update;
        private Type type;
    }
}

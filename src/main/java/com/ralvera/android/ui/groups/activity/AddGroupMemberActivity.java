/*
 * Lets the user pick one contact to add to a group and returns that pick in the result intent,
 * hiding the accounts listed in selectedAccounts. MembersLoader builds the list by running
 * CONTACTS_FUNCTION and then ExcludeMembersListFunction, which keeps only contacts whose account
 * is not in the excluded set. selectedAccounts must be filled before onCreate, since
 * createPresenter, the subtitle and the size limit all read it.
 */
package com.ralvera.android.ui.groups.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.ralvera.AccountId;
import com.ralvera.CollectionUtils;
import com.ralvera.Contact;
import com.ralvera.ContactArchive;
import com.ralvera.ContactsPresenter;
import com.google.common.base.Function;
import com.ralvera.GroupSizeLimitToast;
import com.google.common.base.Predicate;
import com.ralvera.android.R;
import com.ralvera.android.app.account.UAccountIDParcelable;
import com.ralvera.android.ui.contacts.invite.ContactsActivity;

import java.util.ArrayList;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class AddGroupMemberActivity extends ContactsActivity {

    private final static Logger log = LoggerFactory.getLogger(AddGroupMemberActivity.class);
    static final class ExcludeMembersFunction implements Function {

        private final Set<AccountId> excluded;

        ExcludeMembersFunction(Set<AccountId> excluded) {
            this.excluded = excluded;
        }

        /**
         * Returns null for a contact whose account is excluded and the contact itself otherwise,
         * so null acts as the drop marker for the list filter.
         */
        @Override
        public Object apply(Object input) {
            Contact contact = (Contact) input;
            if (CollectionUtils.contains(excluded, contact.getAccount()))
                return null;

            return contact;
        }

    }

    static final class ExcludeMembersListFunction implements Function {

        private final Set<AccountId> excluded;

        ExcludeMembersListFunction(Set<AccountId> excluded) {
            this.excluded = excluded;
        }

        @Override
        public Object apply(Object input) {
            ImmutableList list = (ImmutableList) input;
            // Composing notNull over ExcludeMembersFunction yields a predicate that is true
            // exactly when the contact's account is not excluded. The filtered result is copied
            // into a new ImmutableList.
            Predicate existingContactsFilter = Predicates.compose(Predicates.notNull(), new ExcludeMembersFunction(excluded));
            return ImmutableList.copyOf(CollectionUtils.filter(list, existingContactsFilter));
        }

    }

    static final class MembersLoader extends ContactsPresenter {

        public MembersLoader(ContactArchive archive, Set<AccountId> excluded) {
            // Functions.compose applies its second argument first, so contacts are produced by
            // CONTACTS_FUNCTION and only then filtered by exclusion.
            super(archive, Functions.compose(new ExcludeMembersListFunction(excluded), ContactsPresenter.CONTACTS_FUNCTION), false);
        }

    }

    protected ArrayList<UAccountIDParcelable> selectedAccounts;

    @Override
    protected final ContactsPresenter createPresenter(ContactArchive archive) {
        // Account parcelables are turned into ids and collected into an ImmutableSet, so duplicate
        // entries in selectedAccounts collapse into one excluded id.
        return new MembersLoader(archive,
                ImmutableSet.copyOf(CollectionUtils.transform(selectedAccounts, UAccountIDParcelable.toIdConverter)));
    }

    @Override
    public final void onContactClick(Contact contact) {
        // A group already holding 100 or more members gets the size limit toast and the screen
        // stays open. With 99 members the pick goes through and the group reaches 100.
        if (selectedAccounts.size() >= 100) {
            GroupSizeLimitToast.showGroupSizeLimit(this);
            return;
        }

        Intent intent = new Intent();
        // The picked account is returned as a one-element list, under the same key on which this
        // screen receives the current members.
        intent.putExtra("com.ralvera.android.selected.accounts",
                Lists.newArrayList(UAccountIDParcelable.of(contact.getAccount())));
        finishWithResult(RESULT_OK, intent);
    }

    @Override
    protected final Optional<String> getTitle(int count) {
        return Optional.absent();
    }

    @Override
    protected final Optional<Integer> getHintTextRes() {
        // No hint is shown when selectedAccounts is empty; otherwise the add_member_empty text is
        // used.
        return selectedAccounts.isEmpty() ? Optional.<Integer>absent() : Optional.of(R.string.add_member_empty);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int memberCount = selectedAccounts.size();
        // The member count serves as both the plural selector and the format argument. For
        // example, 3 picks the plural form for 3 and fills in 3.
        getSupportActionBar().setSubtitle(getResources().getQuantityString(R.plurals.members, memberCount, memberCount));
    }

}

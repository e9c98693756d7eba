/*
 * Builds a profile screen's content when the view is attached, for either an address-book contact
 * or an account. Each factory fills only its own optional fields. onAttachedToWindow adds name,
 * username, phone and email rows to contentLayout, then an actions section when any account is
 * known, and ends with a footer label; it also sets up the optional floating button. Clicks and
 * mute toggles go through shared listeners, which route the action to the profile's account, to
 * the contact's account, or to invite options for a contact with no account.
 */
package com.ralvera.android.ui.contacts.profile.view;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.CompoundButton;

import com.google.common.base.Optional;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.AddressBookItem;
import com.ralvera.CollectionUtils;
import com.ralvera.OptionalUtils;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.activity.ActivityWithCallbacks;
import com.ralvera.core.struct.TAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileView extends AbstractProfileActionView {
  private static final Logger log = LoggerFactory.getLogger(ProfileView.class);

  /**
   * One instance of each listener serves every row and button this view creates.
   */
  private final CompoundButton.OnCheckedChangeListener checkedListener = new MuteCheckedListener();
  private final OnClickListener clickListener = new ActionClickListener();

  /**
   * The action read from the last clicked view's tag. It is absent until a click, and becomes
   * absent again if a tag is not an ActionType.
   */
  private Optional<ActionType> actionType = Optional.absent();
  private Optional<AddressBookItem> contact = Optional.absent();
  private Optional<FloatingActionButton> fab = Optional.absent();
  private Optional<? extends TAccount> account = Optional.absent();

  public ProfileView(final Context context) {
    super(context);
  }

  public final static ProfileView createForContact(final ActivityWithCallbacks activity,
                                                   final FloatingActionButton fab,
                                                   final Optional<AddressBookItem> contact) {
    final ProfileView view = new ProfileView(activity);
    view.activity = activity;
    view.contact = contact;
    // The button may be null; wrapping it lets the attach code skip it.
    view.fab = Optional.fromNullable(fab);
    return view;
  }

  public final static ProfileView createForAccount(final ActivityWithCallbacks activity,
                                                   final Optional<? extends TAccount> account) {
    final ProfileView view = new ProfileView(activity);
    view.activity = activity;
    view.account = account;
    return view;
  }

  public Optional<ActionType> getActionType() {
    return actionType;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    final Context context = getContext();

    // Adds the name row only when a contact is present.
    for (final String displayName : contact.transform(AddressBookItem.DISPLAY_NAME_GETTER).asSet()) {
      contentLayout.addView(CategoryView.createItem(context, R.string.name, displayName));
    }

    // username of the account, or else of the contact's account
    final Optional<String> optionalUsername =
        OptionalUtils.flatMapOptional(account, TAccount.getUsername)
            .or(OptionalUtils.flatMapOptional(
                    OptionalUtils.flatMapOptional(contact, AddressBookItem.ACCOUNT_GETTER),
                    TAccount.getUsername));

    for (final String username : optionalUsername.asSet()) {
      contentLayout.addView(CategoryView.createItem(context, R.string.username, username));
    }

    for (final AddressBookItem contactObj : contact.asSet()) {
      final Set<String> phones = contactObj.getPhones();
      final Set<String> emails = contactObj.getEmails();

      // A single tip heading is added above the phone list, the email list, or both.
      if (!phones.isEmpty() || !emails.isEmpty()) {
        contentLayout.addView(createLabel(context, R.string.contact_info_tip));
      }

      if (!phones.isEmpty()) {
        // Phone rows carry CALL and email rows SEND_MSG, the actions the click listener later
        // reads.
        final View phoneLayout =
            CategoryView.createContactItems(context, contactObj, R.string.contact_info_phone, phones,
                                    ActionType.CALL, clickListener);
        contentLayout.addView(phoneLayout);
      }

      if (!emails.isEmpty()) {
        final View emailLayout =
            CategoryView.createContactItems(context, contactObj, R.string.contact_info_email, emails,
                                    ActionType.SEND_MSG, clickListener);
        contentLayout.addView(emailLayout);
      }
    }

    final Optional<? extends TAccount> contactAccount =
        OptionalUtils.flatMapOptional(contact, AddressBookItem.ACCOUNT_GETTER);
    // The contact's account comes first, then the profile's account. The result is empty when
    // neither is known, and that emptiness decides the button setup below.
    final Iterable<? extends TAccount> accounts = CollectionUtils.concat(contactAccount.asSet(), account.asSet());

    // Only the account field is checked, so on a contact profile system is false and mute and
    // block are offered.
    final boolean system = OptionalUtils.matches(account, TAccount.isSystem);
    final boolean connected = contactAccount.isPresent() || account.isPresent();
    if (connected) {
      final List<View> actionsList = new ArrayList<View>();
      // System accounts get only the wipe action; mute and block are not created for them.
      if (!system) {
        muteSwitch = CategoryView.createToggle(context, R.string.mute_notifications, null, null);
        blockLabel = CategoryView.createAction(context, R.string.block_user, 
                                             ActionType.BLOCK, clickListener);
        actionsList.add(muteSwitch);
        actionsList.add(blockLabel);
      }

      final View wipeLayout = CategoryView.createAction(context, R.string.wipe_conversation_history,
                                                      ActionType.WIPE_CHAT, clickListener);
      actionsList.add(wipeLayout);

      final View actionsSection = CategoryView.createSection(context, R.string.actions, actionsList);
      contentLayout.addView(actionsSection);

      bindAccounts(accounts);
      // Listens only once the switch shows the contact's state, so showing it toggles nothing.
      if (muteSwitch != null) muteSwitch.setOnCheckedChangeListener(checkedListener);
    }

    for (final FloatingActionButton fab : this.fab.asSet()) {
      fab.setOnClickListener(clickListener);
      // With no account known, the button becomes an invite button tagged INVITE. Otherwise its
      // tag, image and description are left unchanged.
      if (CollectionUtils.isEmpty(accounts)) {
        fab.setTag(ActionType.INVITE);
        fab.setImageResource(R.drawable.ic_new_contact);
        fab.setContentDescription(getContext().getString(R.string.contact_info_call));
      }
    }

    // Account profiles, where the contact is absent, get the connected footer; contact profiles
    // get the contact footer.
    final int labelId =
        (!contact.isPresent()) ? R.string.contact_info_tip_footer_connected
            : R.string.profile_tip_footer_contact;
    contentLayout.addView(createLabel(context, labelId));
  }

  /**
   * Lets callers reset or preset the action that clicks otherwise overwrite.
   */
  public void setActionType(final Optional<ActionType> actionType) {
    this.actionType = actionType;
  }

  final class MuteCheckedListener implements CompoundButton.OnCheckedChangeListener {

    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
      // Mutes the contact's account on a contact profile, else the profile's account.
      if ((!account.isPresent()) && contact.isPresent()) {
        final AddressBookItem contactObj = contact.get();

        // A contact without an account is ignored here, whereas a click offers invite options.
        final Optional<TAccountFull> optionalAcc = contactObj.getAccount();
        if (optionalAcc.isPresent()) {
          // The switch itself is passed as the source view of the action.
          performAction(optionalAcc.asSet(), compoundButton, ActionType.MUTE);
        }
      } else if (account.isPresent()) {
        performAction(account.asSet(), compoundButton, ActionType.MUTE);
      }
    }
  }

  final class ActionClickListener implements OnClickListener {

    @Override
    public final void onClick(final View view) {
      // A view without an ActionType tag leaves actionType absent, so the loop below does nothing.
      actionType = OptionalUtils.filterByType(Optional.fromNullable(view.getTag()), ActionType.class);

      for (final ActionType action : actionType.asSet()) {
        // On a contact profile, the action goes to the contact's account. A contact without an
        // account gets invite options for any action, such as the button's INVITE tag.
        if ((!account.isPresent()) && contact.isPresent()) {
          final AddressBookItem contactObj = contact.get();
          final Optional<TAccountFull> optionalAcc = contactObj.getAccount();
          if (optionalAcc.isPresent()) {
            performAction(optionalAcc.asSet(), view, action);
          } else {
            showInviteOptions(contactObj, view);
          }
        } else if (account.isPresent()) {
          performAction(account.asSet(), view, action);
        }
      }

    }
  }

}

/*
 * Static helpers that turn user actions into Android intents and asynchronous contact work.
 * Invites go out by email, SMS or a plain-text share chooser, each started in a new task, and are
 * only logged at debug level when no activity can take them. Calls and chats first resolve a
 * Contact through getOrAddContact, which yields an already-cancelled future when the opponent is
 * the current user, no client is installed or no identifier is given. Callers then show a progress
 * dialog tied to that future and react to its outcome, mostly on the GUI task executor. Profile
 * and contact screens, duration formatting and a connection-lost toast complete the set.
 */
package com.ralvera.android.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.ui.activity.CallActivity;
import com.ralvera.android.ui.activity.ChatActivity;
import com.ralvera.android.ui.activity.ContactActivity;
import com.ralvera.android.ui.activity.ContactActivity_;
import com.ralvera.android.ui.activity.FacebookCallActivity;
import com.ralvera.android.ui.fragment.ProgressDialogFragment;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.intent.email.EmailContent;
import com.ralvera.android.utils.intent.email.EmailIntentBuilder;
import com.ralvera.android.utils.intent.sms.SmsContent;
import com.ralvera.android.utils.intent.sms.SmsIntentBuilder;
import com.ralvera.client.CurrentUser;
import com.ralvera.client.WiperClient;
import com.ralvera.client.calls.Call;
import com.ralvera.client.contact.Contact;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.protocol.request.account.FBAccountRequest;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.AccountId;
import com.ralvera.CallOpponent;
import com.ralvera.utils.CodeStyle;
import com.ralvera.Either;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Wiper {
	private static final Logger log = LoggerFactory.getLogger(Wiper.class);
	/**
	 * Built once and shared; prints minutes, a colon, then seconds padded to two digits.
	 */
	private static final PeriodFormatter DURATION_FORMATTER = createDurationFormatter();
	/**
	 * Stateless, so one instance serves every call; it is applied only through Optional.transform,
	 * so it sees present accounts only.
	 */
	private static final AccountTransform ACCOUNT_TRANSFORM = new AccountTransform();
	
	private Wiper() {
		CodeStyle.stub();
	}
	
	/**
	 * With zero or one address the invite goes straight to it. With more, the invitees go to BCC,
	 * which hides each address from the others, and To holds the current user's own email, or an
	 * empty string when no client exists.
	 */
	public static void sendInviteEmail(Context context, Collection<String> emails, String name) {
		if (emails.size() <= 1) {
			sendInviteEmails(context, emails, Collections.<String>emptyList(), name);
		} else {
			WiperClient wiperClient = WiperApplication.getInstance().getWiperClient();
			sendInviteEmails(context, Collections.singleton((wiperClient == null ? "" : wiperClient.getCurrentUser().getEmail())), emails, name);
		}
	}

	/**
	 * In debuggable builds the throwable is rethrown unchanged, and SneakyThrows lets checked
	 * types escape without a throws clause. Otherwise it is only logged and the caller continues.
	 */
	@SneakyThrows
	public static <T extends Throwable> void logOrDie(String errorMessage, T throwable) {
		if (WiperApplication.getInstance().getBuildInfo().isDebugable()) {
			throw throwable;
		} else {
			log.error(errorMessage, throwable);
		}	
	}
	
	public static void sendInviteEmail(Context context, String email, String name) {
		sendInviteEmails(context, Arrays.asList(email), Collections.<String>emptyList(), name);
	}
	
	/**
	 * The body resource is HTML with the name substituted. The plain body is derived by parsing
	 * that HTML, and both forms are set. FLAG_ACTIVITY_NEW_TASK is needed when the context is not
	 * an Activity.
	 */
	public static void sendInviteEmails(Context context, Collection<String> to, Collection<String> bcc, String name) {
		try {
			String chooserTitle = context.getResources().getString(R.string.tell_a_friend);
			String body = context.getResources().getString(R.string.invite_email_body, name);

			EmailContent emailContent = new EmailContent();
			emailContent.setTo(to);
			emailContent.setBcc(bcc);
			emailContent.setSubject(context.getResources().getString(R.string.invite_email_subject));
			emailContent.setBody(Html.fromHtml(body).toString());
			emailContent.setHtmlBody(body);

			Intent sendMailIntent = EmailIntentBuilder.build(context, emailContent, chooserTitle);
			sendMailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(sendMailIntent);
						
		} catch (ActivityNotFoundException e) {
			log.debug("Failed to launch activity to send email", e);
		}
	}
	
	public static void sendInviteSms(Context context,Collection<String> recipients) {
		try{
		String chooserTitle = context.getResources().getString(R.string.tell_a_friend);
		String body = context.getResources().getString(R.string.invite_sms);

		SmsContent smsContent = new SmsContent();
		smsContent.setRecipients(recipients);
		// Parsing the resource as HTML strips any markup, so the SMS carries plain text only.
		smsContent.setBody(Html.fromHtml(body).toString());

		Intent sendSmsIntent = SmsIntentBuilder.build(context, smsContent, chooserTitle);
		sendSmsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(sendSmsIntent);
		}catch (ActivityNotFoundException e) {
			log.debug("Failed to launch activity to send sms", e);
		}
	}
	
	public static void sendInviteSocial(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.invite_social));
			Intent chooser = Intent.createChooser(intent, context.getResources().getString(R.string.tell_a_friend));
			// Skips the launch when nothing resolves the chooser; the catch still covers a launch
			// that fails.
			if (chooser.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(chooser);
			}
		} catch (ActivityNotFoundException e) {
			log.debug("Failed to launch activity to send invite", e);
		}
	}

	public static ListenableFuture<Boolean> callToOpponent(final Activity activity, final TAccount account) {
		return callToOpponent(activity, getOrAddContact(account));
	}
	
	public static ListenableFuture<Boolean> callToOpponent(final Activity activity, Either<AccountId, String> opponentId) {
		return callToOpponent(activity, getOrAddContact(opponentId));
	}
	
	/**
	 * A future that is already cancelled returns a cancelled result at once, with no dialog.
	 * Otherwise the returned future maps the contact: null gives false; a fake-type contact goes
	 * to the invite-and-call flow, which needs its ID's left AccountId to be present; any other
	 * contact goes to CallActivity. The Boolean is whatever the chosen action returns.
	 */
	private static ListenableFuture<Boolean> callToOpponent(final Activity activity, ListenableFuture<Contact> opponentContact) {
        if (opponentContact.isCancelled()) {
        	return Futures.immediateCancelledFuture();
        } else {
	        showProgressDialog(activity, opponentContact);
	
	        // Success needs nothing here because the transform below handles it. Only failure is
	        // reported, as an exception dialog run on the GUI executor.
	        Futures.addCallback(opponentContact, new FutureCallback<Contact>() {
				@Override
				public void onSuccess(Contact result) {
					CodeStyle.noop();
				}
	
				@Override
				public void onFailure(Throwable t) {
					Android.showExceptionDialog(activity, t);
				}
		    }, WiperApplication.getInstance().getGuiTaskExecutor());
	        
	        return Futures.transform(opponentContact, new Function<Contact, Boolean>() {
				@Override
				public Boolean apply(Contact input) {
					return (input == null ? Boolean.FALSE : (input.getType() == TAccount.Type.fake ? FacebookCallActivity.actionInviteAndCallTo(activity, input.getID().left.get()) : CallActivity
					        .actionCallTo(activity, input)));
				}
	        });
        }
	}
	
	/**
	 * Waits for the account rather than a contact, then delegates with finishActivityAfter set to
	 * true. Unlike the other paths, a failure here is only logged and no error dialog appears.
	 */
	public static void startChatWith(final Activity activity, ListenableFuture<TAccount> accountFuture) {
			
			// Wait for result of Future 
	        showProgressDialog(activity, accountFuture);
	        
	        Futures.addCallback(accountFuture, new FutureCallback<TAccount>() {
				@Override
				public void onSuccess(TAccount result) {
					startChatWith(activity, result, false, true);
				}
	
				@Override
				public void onFailure(Throwable t) {
					log.debug("Wiper: startChatWith failed {}", t);
				}
		    });
	}
	
	public static void startChatWith(final Activity activity, TAccount account) {
		startChatWith(activity, account, false, false);
	}
	
	public static void startChatWith(final Activity activity, TAccount account, boolean showKeyboard) {
		startChatWith(activity, account, showKeyboard, false);
	}
	
	/**
	 * If the contact future is already cancelled, nothing happens and no dialog appears. On
	 * success the chat opens for the contact's ID, and the calling activity is closed afterwards
	 * only when finishActivityAfter is set.
	 */
	public static void startChatWith(final Activity activity, TAccount account, final boolean showKeyboard, final boolean finishActivityAfter) {	
		ListenableFuture<Contact> opponentContact = getOrAddContact(account);
		if (!opponentContact.isCancelled()) {    	
	    	showProgressDialog(activity, opponentContact);
	
	        Futures.addCallback(opponentContact, new FutureCallback<Contact>() {
				@Override
				public void onSuccess(Contact result) {
					ChatActivity.actionStart(activity, result.getID(), showKeyboard);
					if (finishActivityAfter) {
						activity.finish();
					}
				}
	
				@Override
				public void onFailure(Throwable t) {
					Android.showExceptionDialog(activity, t);
				}
	        }, WiperApplication.getInstance().getGuiTaskExecutor());

		}
	}
	
	/**
	 * When the right side holds a phone or email, the contact comes from the local address book.
	 * Otherwise the left AccountId is used, and it must be present because Optional.get throws on
	 * absent.
	 */
	public static ListenableFuture<Contact> getOrAddContact(Either<AccountId, String> opponentId) {
		return opponentId.right.isPresent() 
		        ? addToContacts(opponentId) 
		        : getOrAddContact(opponentId.left.get());
	}

	public static ListenableFuture<Contact> getOrAddContact(TAccount account) {
		return getOrAddContact(Optional.fromNullable(account), Optional.<AccountId>absent());
	}
	
	public static ListenableFuture<Contact> getOrAddContact(AccountId opponentId) {
		return getOrAddContact(Optional.<TAccount>absent(), Optional.fromNullable(opponentId));
	}
	
	/**
	 * An explicit opponentId takes precedence over the account's own ID. Optional equality
	 * compares the wrapped values, so two absent values also match. For example, with no client
	 * and no account, both sides are absent and the result is a cancelled future rather than a
	 * contact lookup.
	 */
	private static ListenableFuture<Contact> getOrAddContact(Optional<TAccount> account, final Optional<AccountId> opponentId) {
		Optional<CurrentUser> currentUser = getCurrentUser();
		
		final Optional<AccountId> chatOpponentID = opponentId.or(account.transform(ACCOUNT_TRANSFORM));
        final Optional<AccountId> myID = currentUser.transform(new Function<CurrentUser, AccountId>() {
    		@Override
            public AccountId apply(CurrentUser input) {
                return input.getID();
            }
        });
        
        return (ObjectUtils.equals(myID, chatOpponentID) 
    		    ? Futures.<Contact>immediateCancelledFuture()
    		    : addToContacts(account, opponentId));
	}
	
	/**
	 * A full account is preferred over a bare ID. A missing client, or neither value present,
	 * gives a cancelled future.
	 */
	private static ListenableFuture<Contact> addToContacts(Optional<TAccount> account, Optional<AccountId> opponentId) {
		WiperClient client = WiperApplication.getInstance().getWiperClient();
		
		if (client == null) {
	       	return Futures.<Contact>immediateCancelledFuture();

		} else if (account.isPresent()) {
			return client.getContacts().addToContacts(account.get());
		} else if (opponentId.isPresent()) {
			return client.getContacts().addToContacts(opponentId.get());
		} else {
			return Futures.<Contact>immediateCancelledFuture();
		}
	}
	
	/**
	 * An identifier that matches no local contact gives a cancelled future. Otherwise the server
	 * account is requested by the contact's social ID and name, and that account is then added.
	 */
	private static ListenableFuture<Contact> addToContacts(Either<AccountId, String> phoneOrEmailOrId) {
		LocalContacts localContacts = WiperApplication.getInstance().getLocalContacts();
		Contact contact = localContacts.get(phoneOrEmailOrId);
		if (contact == null) {
			return Futures.<Contact>immediateCancelledFuture();
		} else {
			String socialID = contact.getSocialID();
			String name = contact.getName();
			
			ListenableFuture<TAccount> accountFuture = Wiper.requestAccountBySocialID(socialID, name);
			
			// The contact is added once the account request completes, without blocking the calling
			// thread; a null account ends in a cancelled future, a failed request in a failed one.
			if (accountFuture.isCancelled()) {
				return Futures.<Contact>immediateCancelledFuture();
			} else {
				return Futures.transformAsync(accountFuture, new AsyncFunction<TAccount, Contact>() {
					@Override
					public ListenableFuture<Contact> apply(TAccount input) {
						try {
							return addToContacts(Optional.<TAccount>fromNullable(input), Optional.<AccountId>absent());
						
						} catch (Exception e) {
							log.error("Request account by social ID is failure {}", e);
							return Futures.<Contact>immediateCancelledFuture();					
						}
					}
				});
			}
		}
	}
	
	/**
	 * The request is sent only while the API connection is already up; otherwise a cancelled
	 * future returns at once and nothing is queued. On success the first data entry's account is
	 * written to account storage before being returned, so later lookups see it. A
	 * WiperApiException yields null, and any other exception, such as from an empty data list,
	 * fails the returned future.
	 */
	public static ListenableFuture<TAccount> requestAccountBySocialID(final String socialID, String socialName) {
		final WiperClient client = WiperApplication.getInstance().getWiperClient();
		// Without an installed client the result is a cancelled future.
		if (client == null) {
			return Futures.<TAccount>immediateCancelledFuture();
		}
		final WiperApiConnection apiConnection = client.getContext().getWiperApiConnection();
		
	    if (apiConnection.isConnected()) {  //TODO  refactoring, exceptional situation
			ListenableFuture<FBAccountRequest.Result> result = apiConnection.executeRequest(new FBAccountRequest.Request(socialName, socialID));
	        return Futures.transform(result, new Function<FBAccountRequest.Result, TAccount>() {
	        	@Override
	        	public TAccount apply(FBAccountRequest.Result input) {
	        		try {
		            	TAccountFull account = input.getData().get(0).getAccount();
		        		client.getAccountController().getAccountStorage().putUpdates(Collections.<TAccountFull>singleton(account));
		        		return account;
	        		} catch (WiperApiException e) {
	        			log.error("failed receive WiperAccount for facebook item {}. reason: {}", socialID, e);
	        			return null;
	        		}
	        	}
	        });
	    } else {
        	return Futures.<TAccount>immediateCancelledFuture();
	    }
	}
	
	/**
	 * If showing the dialog throws IllegalStateException, it is skipped and the caller's future
	 * carries on unaffected.
	 */
	public static void showProgressDialog(final Activity activity, ListenableFuture<?> future) {
		try {
            String waitMessage = activity.getResources().getString(R.string.please_wait);
            ProgressDialogFragment.show(activity, waitMessage, waitMessage, future);
		} catch (IllegalStateException e) {
			log.debug("showProgressDialog failed {}", e);
		}
	}

	/**
	 * Does nothing for a null context or call. Otherwise it opens the chat by the peer's person ID
	 * without resolving a Contact first.
	 */
	public static void startChatFromCall(Context context, Call call) {
		if ((context == null) || (call == null)) {
			return;
		}

		CallOpponent participant = call.getPeer();

		ChatActivity.actionStart(context, Either.<AccountId, String>ofLeft(participant.getPersonID()));
	}

	/**
	 * Each future gets its own callback, so sends go out in completion order and a failure for one
	 * account leaves the rest unaffected. Only tunes are sent, with no text and no attachments.
	 */
	public static void sendTunesToMultipleUsers(final Activity activity, List<ListenableFuture<TAccount>> accountList, final Collection<MediaItem> tunes) {
		for (ListenableFuture<TAccount> accountFuture: accountList) {
			// Wait for result of Future 
	        Futures.addCallback(accountFuture, new FutureCallback<TAccount>() {
				@Override
				public void onSuccess(TAccount result) {
					sendChatTo(activity, result, Optional.<String>absent(), Collections.<UploadData>emptyList(), tunes);
				}
	
				@Override
				public void onFailure(Throwable t) {
	        		log.debug("Wiper: sendMultipleChat failed {}", t);
				}
		    });        		
		}		
	}
	
	/**
	 * Each account resolves its own contact and shows its own progress dialog. Accounts whose
	 * contact future is cancelled, such as the current user, are skipped silently.
	 */
	public static void sendMultipleChat(final Activity activity, List<TAccount> accountList,
	                                    final Optional<String> text, 
	                                    final List<UploadData> attachments, 
	                                    final Collection<MediaItem> tunes) {
		
		for (TAccount account: accountList) {
			sendChatTo(activity, account, text, attachments, tunes);
		}
	}

	private static void sendChatTo(
	        final Activity activity, 
	        TAccount account,
	        final Optional<String> text, 
	        final List<UploadData> attachments, 
	        final Collection<MediaItem> tunes) 
	{
		ListenableFuture<Contact> opponentContact = getOrAddContact(account);
		if (!opponentContact.isCancelled()) {    	
	    	showProgressDialog(activity, opponentContact);
	
	        Futures.addCallback(opponentContact, new FutureCallback<Contact>() {
				@Override
				public void onSuccess(Contact result) {
					// An absent text is sent as an empty string, so attachments or tunes alone
					// still go out.
					result.getWhisper().sendMessage(text.or(""), attachments, tunes);
				}
	
				@Override
				public void onFailure(Throwable t) {
					Android.showExceptionDialog(activity, t);
				}
	        }, WiperApplication.getInstance().getGuiTaskExecutor());

		}
	}	

	/**
	 * Absent when the application has no client.
	 */
	public static Optional<CurrentUser> getCurrentUser() {
		return WiperApplication.getInstance()
	           .getWiperClientOpt()
	           .transform(WiperClient.getCurrentUser);
	}

	/**
	 * Both conditions must hold: no avatar and no real name.
	 */
	public static boolean isProfileUnfilled(CurrentUser currentUser) {
		return currentUser.getAvatarID() == null && isNoName(currentUser);
	}

	private static boolean isNoName(CurrentUser currentUser) {
		String name = currentUser.getName();
		String email = currentUser.getEmail();
		return StringUtils.isBlank(name) || StringUtils.equalsIgnoreCase(email, name) ||
					(StringUtils.startsWithIgnoreCase(email, name) && 
					 				(email.length() > name.length()) && 
					 				(email.charAt(name.length()) == '@'));
	}


	/**
	 * SINGLE_TOP with CLEAR_TOP reuses an existing ContactActivity_ instance. An unfilled profile
	 * opens in EDIT mode; a filled profile, or no current user, opens in PROFILE mode.
	 */
	public static void showUserProfile(Context context) {
		Optional<CurrentUser> currentUser = getCurrentUser();
	    Intent intent = new Intent(context, ContactActivity_.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

	    if (currentUser.isPresent() && isProfileUnfilled(currentUser.get())) {
			intent.putExtra("com.ralvera.android.type", ContactActivity.Type.EDIT);
	    } else {
			intent.putExtra("com.ralvera.android.type", ContactActivity.Type.PROFILE);
	    }
		context.startActivity(intent);
	}

	public static void showContactInfo(Context context, AddressBookItem addressBookItem) {
		List<String> identifiers = Lists.newArrayList(addressBookItem.getEmailsAndPhones());
		// The social ID is appended after all emails and phones, so it is always the last array
		// element.
		identifiers.add(addressBookItem.getSocialID());		
		
		String[] identifierArray = identifiers.toArray(new String[identifiers.size()]);
	    Intent intent = new Intent(context, ContactActivity_.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.ralvera.android.identifiers", identifierArray);
		context.startActivity(intent);
	}

	public static void showContactInfo(Context context, AccountId accountID) {
	    Intent intent = new Intent(context, ContactActivity_.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The ID extra is added only for a non-null positive ID; otherwise the screen starts
		// without it.
		if (accountID != null && accountID.isPositive()) {
			intent.putExtra("com.ralvera.android.accID", accountID.toLong());
		}
		context.startActivity(intent);
	}
	
	/**
	 * The duration is in milliseconds. Example: 125000 fills 2 minutes and 5 seconds and prints
	 * "2:05". The standard period type also fills hours, and the formatter does not print them.
	 */
	public static String durationToString(long duration) {
		Period elapsedPeriod = new Period(duration);
		return DURATION_FORMATTER.print(elapsedPeriod);		
	}
	
	/**
	 * printZeroAlways keeps the minutes field under one minute, so 5000 ms prints "0:05" instead
	 * of "05".
	 */
	private static PeriodFormatter createDurationFormatter() {
		return new PeriodFormatterBuilder()
				.printZeroAlways().appendMinutes()
                .appendSuffix(":").printZeroAlways().minimumPrintedDigits(2).appendSeconds()
                .toFormatter();        
	}

	/**
	 * Posting through the GUI task executor lets any thread call this. Nothing is shown when there
	 * is no application context.
	 */
	public static void showConnectionLostToast() {
		final WiperApplication app = WiperApplication.getInstance();
		final Context context = app.getApplicationContext();
		if (context != null) {
			app.getGuiTaskExecutor().execute(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.connection_lost, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	private static class AccountTransform implements Function<TAccount, AccountId> {
		@Override
        public AccountId apply(TAccount input) {
            return (input == null) ? null : input.getID();
        }
	}
}

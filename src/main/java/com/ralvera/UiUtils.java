/*
 * Static helpers used by screens for contact lookups, calls, chats, invitations, wallet actions
 * and formatting. Most paths start from the WiperApplication singleton and its current session;
 * without a session, lookups give empty or absent results and some actions only log. Contact-based
 * actions go through findContact, which returns a future; the callers here test isCancelled() to
 * skip the progress dialog, then attach callbacks on the application's main-thread executor that
 * open a chat, start a call, send media or show the error. The shared predicates, functions and
 * formatters are built once in the static initializer at the end of the class.
 */
package com.ralvera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.ralvera.android.R;
import com.ralvera.android.utils.intent.sms.SmsContent;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.notification.WiperNotificationService;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.app.wipermedia.video.MovieMediaItem;
import com.ralvera.android.ui.call.CallActivity;
import com.ralvera.android.ui.contacts.profile.activity.MyProfileActivity;
import com.ralvera.android.ui.contacts.profile.activity.ProfileActivity;
import com.ralvera.android.ui.wallet.activity.CreateTransactionActivity_;
import com.ralvera.android.ui.wallet.activity.TransactionDetailsActivity_;
import com.ralvera.android.ui.wallet.activity.WalletActivity;
import com.ralvera.android.ui.LauncherActivity;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.struct.TAccount;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.bitcoinj.core.InsufficientMoneyException;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.crypto.KeyCrypterException;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.core.struct.TAccountFull;

public final class UiUtils {
	private static final Logger logger = LoggerFactory.getLogger(UiUtils.class);
	/**
	 * Prints a period as minutes, a colon and seconds padded to two digits, with zero fields still
	 * printed; formatTimeSpan is its only user.
	 */
	private static final PeriodFormatter durationFormatter;
	private static final AccountIdFunction accountIdFunction;
	/**
	 * Function form of getContactForAddress, for use with Optional and collection transforms.
	 */
	public static final Function<AccountId, Optional<Contact>> contactByAddress;
	/**
	 * Lowercase letters, digits and underscores, 5 to 30 characters long; validAddressPredicate is
	 * built from it.
	 */
	public static final Pattern usernamePattern;
	/**
	 * findSmallestImage takes the maximum under this ordering; see ImageSizeComparator for how
	 * pairs rank.
	 */
	private static final Ordering<Attachment.AttachmentPreview> bySizeOrdering;
	/**
	 * Accepts a non-empty string that passes Validators.lengthAboveFour and either matches
	 * usernamePattern or passes Validators.EMAIL.
	 */
	public static final Predicate<String> validAddressPredicate;
	public static final Predicate<String> nonEmptyPredicate;
	/**
	 * Parses one word with URI.create, giving absent instead of throwing on bad syntax;
	 * expandMediaItems maps message words through it.
	 */
	public static final Function<String, Optional<URI>> toUriFunction;

	/**
	 * Throws on construction, so the class is only used through its static members.
	 */
	private UiUtils() {
		throw Exceptions.unsupported("STUB!");
	}

	/**
	 * Looks up the contact for the chat's opponent and flat-maps its optional bitcoin address, so
	 * the result is absent when either the contact or its address is missing.
	 */
	public static Optional<String> getContactBitcoinAddress(final Chat chat) {
		return OptionalUtils.flatMapOptional(getContactForAddress(chat.getOpponentID()), Contact.optionalBitcoinAddressFunction);
	}

	/**
	 * Shared by startCall and startCallWithMode. It binds a progress dialog to the contact future,
	 * then on the main-thread executor finishes the activity on success when finishAfter is set,
	 * or shows the error on failure. The returned future maps the resolved contact to whether
	 * CallActivity started; a null contact maps to false and nothing is started.
	 */
	private static ListenableFuture<Boolean> startCallWhenReady(final Activity activity,
			final ListenableFuture<Contact> contactFuture, final boolean video, final boolean finishAfter) {
		final ListenableFuture<Boolean> result;
		// An empty future from findContact is checked for here so that no progress dialog or
		// call is started for it.
		if (contactFuture.isCancelled()) {
			result = Futures.empty();
		} else {
			showProgressDialog(activity, contactFuture);
			final MainThreadExecutor executor = WiperApplication.getInstance().getExecutor();
			Futures.addCallback(contactFuture, new FutureCallback<Contact>() {
				@Override
				public void onSuccess(Contact success) {
					if (finishAfter) {
						activity.finish();
					}
				}

				@Override
				public void onFailure(Throwable thr) {
					AndroidHelpers.showException(activity, thr);
				}
			}, executor);
			logger.info("going to start new {} call", video ? "video" : "audio");
			result = Futures.transform(contactFuture, new Function<Contact, Boolean>() {
				@Override
				public Boolean apply(Contact target) {
					return target != null && CallActivity.startCallActivity(activity, target, video);
				}
			}, executor);
		}
		return result;
	}

	/**
	 * Audio call; the calling activity is finished once the contact resolves.
	 */
	public static ListenableFuture<Boolean> startCall(final Activity activity, final AccountId id) {
		return startCallWhenReady(activity, findContactByAddress(id), false, true);
	}

	/**
	 * Call in the given mode, true meaning video, leaving the calling activity open.
	 */
	public static ListenableFuture<Boolean> startCallWithMode(final Activity activity, final AccountId id, final boolean video) {
		return startCallWhenReady(activity, findContactByAddress(id), video, false);
	}

	/**
	 * Resolves a contact future from an account or an account id. The id checked against the
	 * current user comes from alternate when present, else from the recipient's ID via
	 * accountIdFunction. When both inputs are given, the recipient branch does the lookup. A
	 * contact already in the session's repository is returned as an immediate future; otherwise
	 * fetchContact runs and its result is transformed through contacts.optionalContactById and
	 * optionalGet.
	 */
	private static ListenableFuture<Contact> findContact(Optional<TAccount> recipient, Optional<AccountId> alternate) {
		final Optional<CurrentUser> currentUser = getCurrentUser();
		final Optional<AccountId> id = alternate.or(recipient.transform(accountIdFunction));
		final ListenableFuture<Contact> result;
		// Optionals are compared, so an absent user and an absent id count as equal: with no
		// session and no input, or when the id is the user's own, the empty future is returned.
		if (ObjectUtils.equals(currentUser.transform(CurrentUser::getId), id)) {
			result = Futures.empty();
		} else {
			final WiperClient2 session = WiperApplication.getInstance().getCurrentSession();
			if (session != null && recipient.isPresent()) {
				final ContactsRepository contacts = session.contactsRepository;
				final TAccount account = recipient.get();
				final Contact contact = contacts.getContactById(account.getID());
				result = contact == null
					? Futures.transform(contacts.contacts.fetchContact(account.getID()),
						FunctionCombinators.compose(contacts.optionalContactById, FunctionCombinators.<Contact>optionalGet()))
					: Futures.immediateFuture(contact);
			} else if (session != null && alternate.isPresent()) {
				final ContactsRepository contacts = session.contactsRepository;
				final AccountId accountId = alternate.get();
				final Contact contact = contacts.getContactById(accountId);
				result = contact == null
					? Futures.transform(contacts.contacts.fetchContact(accountId),
						FunctionCombinators.compose(contacts.optionalContactById, FunctionCombinators.<Contact>optionalGet()))
					: Futures.immediateFuture(contact);
			} else {
				// Reached when there is no session, or when neither input is present.
				result = Futures.empty();
			}
		}
		return result;
	}

	/**
	 * Turns links in the message text into movie media. The text is split on whitespace with empty
	 * words dropped, each word is parsed by toUriFunction with failures skipped, and
	 * WiperUriParser.MEDIA_ID keeps the present media ids, each loaded through
	 * facade.filterMovieLoader and combined by Futures.allAsList. Without a session the movie
	 * future is a failure built from Exceptions.unsupported.
	 */
	public static ListenableFuture<NewMessage> expandMediaItems(final NewMessage message) {
		final Iterable<URI> uris = Optional.presentInstances(
			CollectionUtils.transform(ImmutableList.copyOf(Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(message.text)), toUriFunction));
		final WiperClient2 session = WiperApplication.getInstance().getCurrentSession();
		final ListenableFuture<List<Movie>> movies;
		if (session == null) {
			movies = Futures.immediateFailure(Exceptions.unsupported("No client around"));
		} else {
			final MovieManager facade = session.getFacade();
			movies = Futures.allAsList(CollectionUtils.transform(
				Optional.presentInstances(CollectionUtils.transform(uris, WiperUriParser.MEDIA_ID)),
				facade.filterMovieLoader));
		}
		return Futures.transform(movies, new Function<List<Movie>, NewMessage>() {
			@Override
			public NewMessage apply(@Nonnull List<Movie> items) {
				final NewMessage result;
				// With no movies the original message is returned as is; otherwise a new message
				// is built whose builder is given only the movie media items.
				if (items.isEmpty()) {
					result = message;
				} else {
					final NewMessage.Builder builder = new NewMessage.Builder();
					builder.media = Lists.transform(items, MovieMediaItem.fromMovie);
					result = builder.build();
				}
				return result;
			}
		});
	}

	/**
	 * A null account leads findContact to the empty future, whether or not a user is signed in.
	 */
	private static ListenableFuture<Contact> findContactByAccount(TAccount account) {
		return findContact(Optional.fromNullable(account), Optional.<AccountId>absent());
	}

	/**
	 * A null id leads findContact to the empty future, as with a null account.
	 */
	public static ListenableFuture<Contact> findContactByAddress(AccountId addr) {
		return findContact(Optional.<TAccount>absent(), Optional.fromNullable(addr));
	}

	/**
	 * Builds the payment analytics event: fromChat picks CHAT or WALLET as the origin, toBitcoin
	 * picks BITCOIN or FIAT as the active currency, and the currency code and denomination come
	 * from currencyPreferences.
	 */
	public static AnalyticsEvent createPaymentInfo(
		CurrencyPreferences currencyPreferences,
		Properties.PaymentSendMethod sendMethod,
		Properties.PaymentAbandonedAt abandonedAt,
		boolean abandoned,
		boolean fromChat,
		boolean repeat,
		boolean toBitcoin
	) {
		Properties.PaymentInitiatedFrom initiatedFrom = fromChat
			? Properties.PaymentInitiatedFrom.CHAT
			: Properties.PaymentInitiatedFrom.WALLET;
		String currencyCode = currencyPreferences.getCurrencyCode();
		Properties.PreferredCurrencyProperty preferredCurrency = new Properties.PreferredCurrencyProperty(currencyCode);
		String denomCode = currencyPreferences.getDenomination().getCode();

		// The denomination code is matched with StringUtils2.same against the names BTC and mBTC;
		// any other code, known or not, maps to uBTC.
		return AnalyticsEvents.paymentSent(
			abandoned,
			initiatedFrom,
			sendMethod,
			repeat,
			preferredCurrency,
			StringUtils2.same(Properties.BitcoinDenomination.BTC.name(), denomCode) ? Properties.BitcoinDenomination.BTC
				: StringUtils2.same(Properties.BitcoinDenomination.mBTC.name(), denomCode)
				? Properties.BitcoinDenomination.mBTC
				: Properties.BitcoinDenomination.uBTC,
			toBitcoin ? Properties.ActiveCurrency.BITCOIN : Properties.ActiveCurrency.FIAT,
			abandonedAt
		);
	}

	/**
	 * Reads the subscription product from the current session's stateHolder, reached by casting
	 * the session to WiperClient, and returns its price via ProductDescription.priceGetter. With
	 * no session or an absent product, the default_subscription_price string resource is returned.
	 */
	public static String getDefaultSubscriptionPrice() {
		final WiperApplication app = WiperApplication.getInstance();
		return OptionalUtils.flatMapOptional(Optional.fromNullable(app.getCurrentSession()),
			new Function<Object, Optional<ProductDescription>>() {
				@Override
				public Optional<ProductDescription> apply(Object state) {
					return (Optional<ProductDescription>) ((WiperClient) state).stateHolder.subscriptionSupplier.get();
				}
			})
			.transform(ProductDescription.priceGetter)
			.or(app.getResources().getString(R.string.default_subscription_price));
	}

	/**
	 * Formats the magnitude of ms as localized plural units. Hours appear when nonzero, minutes
	 * when nonzero, and seconds only when both are zero: 3,725,000 ms (1 h 2 min 5 s) shows hours
	 * and minutes, 45,000 ms shows 45 seconds. Period(long) fills only time fields, so 90,000,000
	 * ms counts as 25 hours.
	 */
	public static String formatDuration(long ms) {
		final Period period = new Period(Math.abs(ms));
		final int hours = period.getHours();
		final int minutes = period.getMinutes();
		final int seconds = period.getSeconds();

		final Resources resources = WiperApplication.getInstance().getResources();
		StringBuilder sb = new StringBuilder();
		if (hours > 0) {
			sb.append(hours).append(' ').append(resources.getQuantityString(R.plurals.hours, hours)).append(' ');
		}
		if (minutes > 0) {
			sb.append(minutes).append(' ').append(resources.getQuantityString(R.plurals.minutes, minutes));
		} else if (hours == 0 && minutes == 0) {
			sb.append(seconds).append(' ').append(resources.getQuantityString(R.plurals.seconds, seconds));
		}
		return sb.toString();
	}

	/**
	 * Subtracts the time from start to answer from the recorded duration when both timestamps
	 * exist. Example: duration 60 s, start 1,000 ms, answer 11,000 ms gives 60,000 − 10,000 =
	 * 50,000 ms, shown as 50 seconds.
	 */
	public static String formatRemainingTime(CallRecord record) {
		final Timestamp start = record.getStartTime();
		final Timestamp answer = record.getAnswerTime();
		final long durationMs = TimeUnit.SECONDS.toMillis(record.getDuration());

		return answer != null && start != null  ? formatDuration(durationMs - (answer.millis - start.millis))
			: formatDuration(durationMs);
	}

	/**
	 * Returns null after showing the syntax error on the given context, so callers must handle a
	 * null URI.
	 */
	@Nullable
	public static URI parseUri(final Context context, final String uri) {
		try {
			return new URI(uri);
		} catch (URISyntaxException ex) {
			AndroidHelpers.showException(context, ex);
		}
		return null;
	}

	/**
	 * Passing -1 as gravity keeps the toast's default placement.
	 */
	public static void showToast(final int messageResource, int duration) {
		showToastWithGravity(messageResource, duration, -1);
	}

	/**
	 * Posts the toast through the application's main-thread executor, so callers on other threads
	 * can use it; nothing is shown when the application context is null. A gravity other than -1
	 * is applied with zero offsets.
	 */
	public static void showToastWithGravity(final int messageResource, final int duration, final int g) {
		final WiperApplication app = WiperApplication.getInstance();
		final Context context = app.getApplicationContext();

		if (context != null) {
			app.getExecutor().execute(() -> {
				final Toast toast = Toast.makeText(context, messageResource, duration);
				if (g != -1)  toast.setGravity(g, 0, 0);
				toast.show();
			});
		}
	}

	/**
	 * A cancelled contact future is skipped with no dialog; otherwise ContactLoadedCallback opens
	 * the chat or shows the error on the main-thread executor.
	 */
	private static void openChatWhenLoaded(final Activity activity, final ListenableFuture<Contact> contactFuture) {
		if (!contactFuture.isCancelled()) {
			showProgressDialog(activity, contactFuture);
			Futures.addCallback(contactFuture,new ContactLoadedCallback(activity),WiperApplication.getInstance().getExecutor());
		}
	}

	/**
	 * Shows a wait dialog tied to the future, then reports the outcome on
	 * MainThreadExecutor.getInstance(): a confirmation dialog on success, or an error message
	 * chosen from the failure.
	 */
	public static void showForgotPasswordResult(final Activity activity, ListenableFuture<Void> future,
			final boolean onlineUser) {
		ProgressDialogFragment.showWithResources(activity, R.string.please_wait, R.string.please_wait, future);

		Futures.addCallback(future, new FutureCallback<Object>() {
			@Override
			public void onSuccess(@Nullable Object result) {
				new AlertDialog.Builder(activity)
					.setTitle(R.string.forgot_password)
					.setMessage(R.string.forgot_password_email_sent)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}

			@Override
			public void onFailure(Throwable t) {
				if (t instanceof WiperApiException) {
					int messageId;
					// API codes 103 and 105 mean the user was not found; 112 reads as not found
					// for an online user and as no email otherwise; any other code shows the
					// internal server error. Failures that are not WiperApiException show the
					// network error title.
					switch (((WiperApiException) t).getError().code) {
						case 103:
						case 105:
							messageId = R.string.forgot_password_user_not_found_error;
							break;
						case 112:
							messageId = onlineUser ? R.string.forgot_password_user_not_found_error :  R.string.forgot_password_no_email_error;
							break;
						default:
							messageId = R.string.internal_server_error;
					}
					AndroidHelpers.showError(activity, messageId);
				} else {
					AndroidHelpers.showError(activity, R.string.network_error_title);
				}
			}
		}, MainThreadExecutor.getInstance());
	}

	/**
	 * Opens the create-transaction screen prefilled with the contact's bitcoin address and
	 * TO_CONTACT as the send method, with CLEAR_TOP and SINGLE_TOP so an instance already on the
	 * back stack is reused. An empty address only logs an error.
	 */
	public static void sendBitcoinToContact(Activity activity, Contact contact) {
		// The contact's bitcoin address is used as the identifier for the transaction.
		final String address = contact.getBitcoinAddress();
		if (StringUtils2.isNotEmpty(address)) {
			Intent intent = CreateTransactionActivity_
										.builder(WiperApplication.getInstance().navigator.intentFactory.context)
										.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
										.withRecipientAddress(address)
										.withSendMethod(Properties.PaymentSendMethod.TO_CONTACT)
										.get();

			// The activity receives the outcome under request code 720.
			activity.startActivityForResult(intent, 720);
		} else {
			logger.error("Contact hasn't bitcoin address {}", contact);
		}
	}

	public static void openChatWithAccount(final Activity activity, final TAccount account) {
		openChatWhenLoaded(activity, findContactByAccount(account));
	}

	/**
	 * Resolves the account's contact and, on the main-thread executor, sends one message to its
	 * chat with the text (an empty string when absent), the media and the transactions. A
	 * cancelled contact future sends nothing and shows no dialog.
	 */
	public static void sendMediaToAccount(
		final Activity activity,
		final TAccount account,
		final Optional<String> text,
		final Collection<MediaItem> media,
		final Collection<Transaction2> transactions
	) {
		ListenableFuture<Contact> contactFuture = findContactByAccount(account);
		if (!contactFuture.isCancelled()) {
			showProgressDialog(activity, contactFuture);
			Futures.addCallback(contactFuture, new FutureCallback<Contact>() {
				@Override
				public void onSuccess(Contact target) {
					// An IllegalArgumentException while building or sending is reported as the
					// file-too-big error; other exceptions are not caught here.
					try {
						final Chat chat = target.getChat();
						final NewMessage.Builder builder = new NewMessage.Builder();
						builder.text = text.or("");
						builder.media = media;
						builder.transactions = transactions;
						chat.send(builder.build());
					} catch (IllegalArgumentException ex) {
						AndroidHelpers.showError(activity, activity.getString(R.string.file_too_big));
					}
				}

				@Override
				public void onFailure(Throwable t) {
					AndroidHelpers.showException(activity, t);
				}
			}, WiperApplication.getInstance().getExecutor());
		}
	}

	/**
	 * The invitation text names the current user's username when there is one.
	 */
	public static void inviteOnSocialNetwork(Context context) {
		final Optional<String> username = OptionalUtils.flatMapOptional(getCurrentUser(), CurrentUser.usernameGetter);
		final String invitationText = username.isPresent()
			? context.getResources().getString(R.string.invite_social_username, username.get())
			: context.getResources().getString(R.string.invite_social);
		shareText(context, invitationText);
	}

	public static void openContactProfile(final Context context, @Nonnull final AddressBookItem item) {
		logger.debug("item = {}", item);

		// The identifier list holds the item's addresses followed by its label, and a fresh copy
		// of it is passed on.
		final List<String> ids = Lists.newArrayList(item.getAddresses());
		ids.add(item.getLabel());
		ProfileActivity.startWithIds(context, Lists.newArrayList(ids));
	}

	public static void shareMovie(Context context, Movie movie) {
		final String link = movie.getPublicLink();
		shareText(context, context.getString(R.string.movie_share, movie.getTitle(), link));
	}

	/**
	 * Zero or one recipient goes straight into To. With more, To holds the current user's own
	 * email, or an empty string without a session, and the recipients are passed as cc, which
	 * sendInviteEmail puts in Bcc.
	 */
	public static void inviteByEmail(Context context, Collection<String> recipients) {
		if (recipients.size() <= 1) {
			sendInviteEmail(context, recipients, Collections.<String>emptyList());
		} else {
			WiperClient2 session = WiperApplication.getInstance().getCurrentSession();
			sendInviteEmail(context, Collections.singleton(session == null ? "" : session.getSession().getEmail()), recipients);
		}
	}

	/**
	 * Builds the invitation email from string resources, using the username variant when the
	 * current user has one. The HTML text is the HTML body and, stripped by Html.fromHtml, the
	 * plain body too. FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it; with
	 * no email app the ActivityNotFoundException is only logged.
	 */
	private static void sendInviteEmail(Context context, Collection<String> to, Collection<String> cc) {
		try {
			String invitationText;
			final Optional<String> username = OptionalUtils.flatten(getCurrentUser().transform(CurrentUser.usernameGetter));
			String title = context.getResources().getString(R.string.tell_a_friend);

			if (username.isPresent()) {
				invitationText = context.getResources().getString(R.string.invite_email_body_username, username.get());
			} else {
				invitationText = context.getResources().getString(R.string.invite_email_body);
			}

			final EmailContent.EmailContentBuilder request = new EmailContent.EmailContentBuilder();
			request.to = to;
			request.bcc = cc;
			request.subject = context.getResources().getString(R.string.invite_email_subject);
			request.body = Html.fromHtml(invitationText).toString();
			request.htmlBody = invitationText;
			final Intent intent = EmailIntents.createEmailIntent(context, request.build(), title);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			logger.debug("Failed to launch activity to send email", ex);
		}
	}

	/**
	 * Without a current user nothing is sent and an error is logged.
	 */
	public static void setWalletAddress(final String newAddress) {
		final Optional<CurrentUser> currentUser = getCurrentUser();

		if (currentUser.isPresent()) {
			// The wallet address is stored through setBitcoinAddress. The result is only logged.
			Futures.addCallback(currentUser.get().setBitcoinAddress(newAddress), new FutureCallback<Object>() {
				@Override
				public void onSuccess(Object result) {
					logger.info("new wallet address was successfully set");
				}

				@Override
				public void onFailure(Throwable e) {
					logger.error("failed to set new wallet address ", e);
				}
			});
		} else {
			logger.error("Current user is not present");
		}
	}

	/**
	 * Maps the failure type to a message shown as a short toast; any unmatched type, null
	 * included, gives wallet_other_reasons.
	 */
	public static void showWalletError(final Throwable e) {
		int messageId = R.string.wallet_other_reasons;

		if (e instanceof InsufficientMoneyException) {
			messageId = R.string.wallet_insufficient_money;
		} else if (e instanceof KeyCrypterException) {
			messageId = R.string.wallet_incorrect_key;
		} else if (e instanceof Wallet.CouldNotAdjustDownwards) {
			messageId = R.string.wallet_adjust_downwards_problem;
		} else if (e instanceof InvalidParameterException) {
			messageId = R.string.wallet_invalid_address;
		}

		showToastWithGravity(messageId, Toast.LENGTH_SHORT, -1);
	}

	/**
	 * Builds one media-only message and sends that same instance to each contact's chat; an empty
	 * set sends nothing.
	 */
	public static void sendMediaToContacts(Set<Contact> contacts, Collection<MediaItem> media) {
		final NewMessage.Builder builder = new NewMessage.Builder();
		builder.media = media;
		final NewMessage message = builder.build();
		for (Contact contact : contacts) {
			contact.getChat().send(message);
		}
	}

	/**
	 * With a foreground activity the deprecated-version dialog is shown, honouring canSkip;
	 * without one, a long toast is shown and the activity stack is cleared whatever canSkip is.
	 */
	public static void showUpdateDialog(final boolean canSkip) {
		WiperApplication app = WiperApplication.getInstance();
		Optional<Activity> current = app.activityStack.foreground;
		if (current.isPresent()) {
			DeprecatedVersionDialog.show(current.get(), canSkip);
		} else {
			Toast.makeText(app.getApplicationContext(), R.string.deprecated_version_body, Toast.LENGTH_LONG).show();
			app.clearActivityStack();
		}
	}

	public static boolean isOwnAddress(@Nonnull final CurrentUser value) {
		final boolean same;
		if (!value.getAvatarId().isPresent()) {
			final String fullName = value.getName();
			final String email = value.getEmail();

			same = StringUtils2.isBlank(fullName)
				|| StringUtils2.same(email, fullName)
				|| StringUtils2.startsWith(email, fullName) && email.length() > fullName.length() && email.charAt(fullName.length()) == '@';
		} else same = false;
		return same;
	}

	/**
	 * Small means both sides below 320; 319 by 500 is not small.
	 */
	static boolean isSmallImage(final Attachment.AttachmentPreview value) {
		return value.getHeight() < 320 && value.getWidth() < 320;
	}

	static final class ImageSizeComparator implements Comparator<Attachment.AttachmentPreview> {
		private final int minSize;

		private ImageSizeComparator() {
			minSize = 320;
		}

		/**
		 * Returns 1, ranking o1 higher, when o1 is small and o2 is not, or, unless o2 is small
		 * while o1 is not, when o1 is strictly smaller in both height and width; every other pair
		 * gives -1, and 0 is never returned. Example: 100x100 against 200x200 gives 1, while
		 * 400x200 against 300x300 gives -1 in either order.
		 */
		@Override
		public int compare(Attachment.AttachmentPreview o1, Attachment.AttachmentPreview o2) {
			final boolean firstSmall = isSmallImage(o1);
			final boolean secondSmall = isSmallImage(o2);
			final boolean resultOne;

			if ((firstSmall && !secondSmall) ||
				((firstSmall || !secondSmall) &&
				(o1.getHeight() < o2.getHeight() && o1.getWidth() < o2.getWidth()))) {
				resultOne = true;
			} else {
				resultOne = false;
			}

			return resultOne ? 1 : -1;
		}
	}

	public static boolean hasEnoughStorage(final List<AttachmentFile> values) {
		final boolean result;

		final WiperApplication app = WiperApplication.getInstance();
		final WiperClient2 session = app.getCurrentSession();
		// The quota defaults to 100 MB, which is 104,857,600 bytes once multiplied by 1048576. The
		// default is also used when there is no session.
		final Long limitMb = session == null ? 100L : session.api.getMaxAttachmentSizeMb().or(100L);
		// Each file is tested with the limit in bytes; a limit of 25 MB gives 26,214,400.
		result = CollectionUtils.all(values, TimestampPredicates.notLargerThan(limitMb * 1048576L));

		return result;
	}

	/**
	 * Absent when there is no session, the chat is null, or the opponent is not in accountCache;
	 * otherwise the address book is searched by the account's email, phone and Facebook id.
	 */
	public static Optional<AddressBookItem> findContactInfo(final Chat chat) {
		final WiperApplication app = WiperApplication.getInstance();
		final WiperClient2 client = app.getCurrentSession();
		final Optional<AddressBookItem> result;

		if ((client == null) || (chat == null)) {
			result = Optional.absent();
		} else {
			final AccountId id = chat.getOpponentID();
			// The account looked up for the chat's opponent is cast to AccountFull. A missing
			// account gives an absent result.
			final TAccountFull account = client.accountManager.accountCache.getAccountByKey(id);
			result = account == null ? Optional.<AddressBookItem>absent()
				: app.addressBook.findByAnyIdentifier(account.getEmail(), account.getPhone(), account.getFacebookId());
		}

		return result;
	}

	/**
	 * Absent when the application has no contact archive; otherwise the archive's CONTACT_LOOKUP
	 * is applied to the address.
	 */
	public static Optional<Contact> getContactForAddress(final AccountId address) {
		final WiperApplication app = WiperApplication.getInstance();
		return OptionalUtils.flatMapOptional(app.getContactArchiveOptional(),
			FunctionCombinators.applyLookup(ContactArchive.CONTACT_LOOKUP, address));
	}

	public static Optional<Attachment.AttachmentPreview> findSmallestImage(final List<Attachment.AttachmentPreview> values) {
		// A null result from CollectionUtils2.max becomes absent.
		final Attachment.AttachmentPreview item = CollectionUtils2.max(values, bySizeOrdering);
		return Optional.fromNullable(item);
	}

	/**
	 * Prints minutes:seconds for the magnitude of ms. Period(long) fills hours too, but
	 * durationFormatter prints only minutes and seconds, so 65,000 ms gives 1:05 and 3,725,000 ms
	 * (1 h 2 min 5 s) gives 2:05.
	 */
	public static String formatTimeSpan(final long ms) {
		final Period period = new Period((long)Math.floor(Math.abs(ms)));
		return durationFormatter.print(period);
	}

	/**
	 * An IllegalStateException from showing the dialog is logged and swallowed, so the caller
	 * still attaches its callbacks.
	 */
	private static void showProgressDialog(Activity activity, ListenableFuture<?> future) {
		try {
			String title = activity.getResources().getString(R.string.please_wait);
			ProgressDialogFragment.showWithText(activity, title, title, future);
		} catch (IllegalStateException ex) {
			logger.debug("showProgressDialog failed {}", ex);
		}
	}

	public static void openChatWithAddress(final Activity activity, final AccountId address) {
		openChatWhenLoaded(activity, findContactByAddress(address));
	}

	/**
	 * Uses startFresh when the current user passes isOwnAddress; with no user, or otherwise, it
	 * uses start.
	 */
	public static void openMyProfile(Context context) {
		Optional<CurrentUser> user = getCurrentUser();
		if (user.isPresent() && isOwnAddress(user.get())) {
			MyProfileActivity.startFresh(context);
		} else {
			MyProfileActivity.start(context);
		}
	}

	public static void inviteOneByEmail(Context context, String email) {
		sendInviteEmail(context, Collections.singletonList(email), Collections.<String>emptyList());
	}

	/**
	 * Opens a chooser for SMS invitations. The recipients are joined with ';' into the smsto URI,
	 * so 111 and 222 give smsto:111;222, and the text stripped of HTML goes in the sms_body extra.
	 * ChooserIntentFactory gets both this intent and a second smsto intent for number 0. A missing
	 * handler is only logged.
	 */
	public static void inviteBySms(Context context, Collection<String> recipients) {
		try {
			String invitationText;
			final Optional<String> username = OptionalUtils.flatten(getCurrentUser().transform(CurrentUser.usernameGetter));
			String title = context.getResources().getString(R.string.tell_a_friend);

			if (username.isPresent()) {
				invitationText = context.getResources().getString(R.string.invite_sms_username, username.get());
			} else {
				invitationText = context.getResources().getString(R.string.invite_sms);
			}

			SmsContent request = new SmsContent();
			request.setRecipients(recipients);
			request.setBody(Html.fromHtml(invitationText).toString());

			final Uri uri = Uri.parse("smsto:" + StringUtils2.join(request.getRecipients(), ";"));
			final Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
			sendIntent.putExtra("sms_body", request.getBody());

			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", "0", null));
			Intent chooser = ChooserIntentFactory.createChooser(context, intent, sendIntent, title);
			chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooser);
		} catch (ActivityNotFoundException ex) {
			logger.debug("Failed to launch activity to send sms", ex);
		}
	}

	/**
	 * Does nothing when service.get() is null; otherwise the error is shown with an intent that
	 * opens the launcher on the profile link.
	 */
	public static void showNotification(final String message) {
		final WiperApplication app = WiperApplication.getInstance();
		final Optional<WiperNotificationService> notificationService =
			Optional.fromNullable(app.notificationService.service.get());

		if (notificationService.isPresent()) {
			notificationService.get().handleError(message, LauncherActivity.createIntent(app, Uri.parse(WiperLink.openProfileLink())));
		}
	}

	public static boolean isConnected() {
		return WiperApplication.getInstance().connectivityMonitor.isConnected();
	}

	/**
	 * Absent when there is no current session.
	 */
	public static Optional<CurrentUser> getCurrentUser() {
		return Optional.fromNullable(WiperApplication.getInstance().getCurrentSession()).transform(WiperClient2.CURRENT_USER);
	}

	public static void openWallet(final Context context) {
		final WiperApplication app = WiperApplication.getInstance();
		final ChatMapNavigator navigationHandler = app.navigator;
		final Intent intent = ActivityIntents.createIntent(navigationHandler.intentFactory.context, WalletActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Wraps a plain-text ACTION_SEND in a chooser titled tell_a_friend and starts it only when
	 * resolveActivity finds a handler.
	 */
	private static void shareText(Context context, String invitationText) {
		try {
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");

			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(Intent.EXTRA_TEXT, invitationText);
			Intent chooser = Intent.createChooser(i, context.getResources().getString(R.string.tell_a_friend));

			if (chooser.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(chooser);
			}
		} catch (ActivityNotFoundException ex) {
			logger.debug("Failed to launch activity to send invite", ex);
		}
	}

	/**
	 * Opens details for the first transaction when the wallet store holds a transaction whose hash
	 * equals its ID, otherwise shows a toast. A missing wallet store is logged first, even when
	 * the collection is empty; an empty collection with a store is logged separately.
	 */
	public static void showTransactionDetails(final Context context, final Collection<Transaction2> transactions) {
		final Optional<Transaction2> transaction = CollectionUtils2.firstOrAbsent(transactions);
		final WiperClient2 session = WiperApplication.getInstance().getCurrentSession();
		ChatDataSource chatDataSource = session == null ? null : ((WiperClient) session).walletStore;

		if (transaction.isPresent() && (chatDataSource != null)) {
			Optional<Transaction> walletTransaction = CollectionUtils.findFirst(chatDataSource.transactions, new Predicate<Transaction>() {
				@Override
				public boolean apply(@Nullable Transaction input) {
					return StringUtils2.isEqual(input.getHashAsString(), transaction.get().getID());
				}
			});

			if (walletTransaction.isPresent()) {
				final WiperApplication application = WiperApplication.getInstance();
				ChatMapNavigator navigationHandler = application.navigator;
				final Transaction2 firstTransaction = transaction.get();
				context.startActivity(TransactionDetailsActivity_.newBuilder(navigationHandler.intentFactory.context)
					.setTransactionId(firstTransaction.getID()).get());
			} else {
				showToastWithGravity(R.string.wallet_preview_no_transaction, Toast.LENGTH_SHORT, -1);
			}
		} else if (chatDataSource == null) {
			logger.error("WalletClient is not initialized");
		} else {
			logger.error("Transactions must not be empty");
		}
	}

	public static void showConnectionLost() {
		showToastWithGravity(R.string.connection_lost, Toast.LENGTH_SHORT, -1);
	}

	public static void openAppStore(final Context context) {
		final String packageName = context.getPackageName();

		try {
			// The market scheme is tried first; when no activity handles it, the same details page
			// opens as a Play Store web URL.
			context.startActivity(new Intent(
				Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (android.content.ActivityNotFoundException ex) {
			context.startActivity(new Intent(
				Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	static final class AccountIdFunction implements Function<TAccount, AccountId> {
		public AccountIdFunction() {
			super();
		}

		@Override
		public AccountId apply(final TAccount value) {
			return value == null ? null : value.getID();
		}
	}


	static  {
		durationFormatter = new PeriodFormatterBuilder().printZeroAlways().appendMinutes().appendSeparator(":")
			.printZeroAlways().minimumPrintedDigits(2).appendSeconds().toFormatter();

		accountIdFunction = new AccountIdFunction();
		contactByAddress = UiUtils::getContactForAddress;

		// usernamePattern must be set before validAddressPredicate below, which reads it.
		usernamePattern = Pattern.compile("[a-z0-9\\_]{5,30}");

		bySizeOrdering = Ordering.from(new ImageSizeComparator());
		// Example: john_doe fits usernamePattern, while John fails it on the uppercase letter and
		// on length, leaving only the email check.
		validAddressPredicate = FluentPredicate.of(Predicates.and(Validators.NOT_EMPTY))
			.and(Validators.lengthAboveFour())
			.and(FluentPredicate.of(Validators.matchesPattern(usernamePattern))
				.or(Validators.EMAIL));
		nonEmptyPredicate = Predicates.and(Validators.NOT_BLANK);
		// URI.create reports bad syntax as IllegalArgumentException, which becomes absent; a word
		// with a bad escape such as %zz is dropped this way.
		toUriFunction = new Function<String, Optional<URI>>() {
			@Nonnull
			private Optional<URI> toUri(@Nonnull final String input) {
				Optional<URI> result;

				try {
					result = Optional.of(URI.create(input));
				} catch (IllegalArgumentException ex) {
					result = Optional.absent();
				}
				return result;
			}

			@Nonnull
			@Override
			public Optional<URI> apply(@Nonnull final String input) {
				return toUri(input);
			}
		};
	}
}

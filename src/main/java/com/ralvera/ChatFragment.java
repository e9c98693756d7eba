/*
 * Shows one conversation: its message list, a text and voice composer, an inline payment panel and
 * audio, video and hang-up call menu items. newInstance stores the chat and start-up flags.
 * initialize builds the message adapter, call manager and composer from the current session.
 * onResume and onPause then attach and detach the chat listeners, notification state, call updates
 * and the per-opponent draft. Older messages arrive through fetchMessages, which is driven by
 * loadMessages, pull-to-refresh and data updates. Outgoing text, attachments, locations and media
 * all go through sendMessage, which sends off the main thread and reports errors on it.
 */
package com.ralvera;

import com.ralvera.android.ui.widget.chat.ChatHeaderListener;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Supplier;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Function;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.app.notification.WiperNotificationService;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.ui.MainActivity;
import com.ralvera.android.ui.chat.view.ChatEmptyView;
import com.ralvera.android.ui.chat.view.ChatWalletView;
import com.ralvera.android.ui.chat.view.ChatWipedView;
import com.ralvera.android.ui.contacts.profile.activity.ProfileActivity;
import com.ralvera.android.ui.util.view.WipeableListView;
import com.ralvera.android.ui.wallet.activity.ApproveTransactionActivity_;
import com.ralvera.android.ui.wallet.view.CurrencyUpdatableView;
import com.ralvera.android.utils.AndroidFileUtils;
import com.ralvera.android.utils.hw.CameraUtils;
import com.ralvera.client.chat.ChatMessage;

import java.io.Serializable;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class ChatFragment extends BaseFragment
		implements SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener, ChatWalletView.ChatWalletListener, ChatHeaderListener, Observer
{

	/**
	 * Matches messages whose status is send_failed and for which
	 * ChatMessageFunctions.isIncomingFilter() holds. onCreateContextMenu uses it to decide whether
	 * a long-pressed row gets the resend and dismiss menu.
	 */
	private static final Predicate<StoredChatMessage> sendFailedFilter = Predicates.and(
			Predicates.compose(
					Predicates.equalTo(ChatMessage.Status.send_failed),
					ChatMessage.ChatMessageFunctions.statusFunction()
			),
			ChatMessage.ChatMessageFunctions.isIncomingFilter()
	);

	private static final long[] vibratePattern = new long[] { 0, 150 };

	static final org.slf4j.Logger logger = LoggerFactory.getLogger(ChatFragment.class);

	/**
	 * Both sound suppliers are resolved when the class is first loaded, so
	 * WiperApplication.getInstance() must already hold the application at that point.
	 */
	private static final Supplier<AnimationComposition> sentMessageSound = WiperApplication
			.getInstance()
			.soundCache
			.forSound(R.raw.sent_message);

	private static final Supplier<AnimationComposition> gotMessageSound = WiperApplication
			.getInstance()
			.soundCache
			.forSoundWithVibration(R.raw.got_message, vibratePattern);

	private static final AndroidFileUtils.MenuActionHandler attachPhotoType = AndroidFileUtils.MenuActionHandler.create(R.string.attach_photo);

	/**
	 * Static, so it is shared by every ChatFragment and outlives any single fragment for as long
	 * as the process runs. It is keyed by opponent id, written in onPause and read in onResume,
	 * and only those lifecycle callbacks touch it.
	 */
	private static final Map<AccountId, String> drafts = Maps.newHashMap();

	/**
	 * Most methods check this for null before using it, and onResume finishes the activity when it
	 * is null.
	 */
	Chat chat;

	/**
	 * Taken from the session in initialize; it stays null if initialize returns early, which is
	 * why loadMessages and onRefresh check it.
	 */
	private AttachmentDownloader attachmentDownloader;

	private ChatDataSource wallet;

	/**
	 * Created in initialize. onCreateOptionsMenu, onResume and onPause treat null as having no
	 * call state to show or subscribe to.
	 */
	CallManager callManager;

	/**
	 * Looked up from the opponent id in initialize only while still absent, and handed to the wipe
	 * dialog.
	 */
	private Optional<Contact> contact = Optional.absent();

	/**
	 * Captured in initialize; while absent, onResume skips clearing notifications for this chat.
	 */
	private Optional<WiperNotificationService> notificationService = Optional.absent();

	/**
	 * Screen rectangle recorded on ACTION_DOWN in onTouch and cleared by any move, so only a tap
	 * without movement can hide the keyboard.
	 */
	private Rect touchBounds;

	/**
	 * The three call items stay null until onCreateOptionsMenu runs, and every update checks them
	 * through hasMenuItems.
	 */
	private MenuItem videoCallItem;

	private MenuItem audioCallItem;

	private MenuItem dropCallItem;

	private boolean wipeOnResume;

	/**
	 * True while chat.drain() runs in wipeChat; onCreateContextMenu ANDs it into the enabled state
	 * of the wipe item.
	 */
	private boolean wipeDisabled;
	/**
	 * Message to scroll to once initialize has filled the adapter; null means scroll to the end.
	 */
	private FlakeId initialMessageId;

	private ChatMessageAdapter chatAdapter;

	/**
	 * Each listener is created once per fragment, so the instance registered in initialize or
	 * onResume is the same one later removed in onPause, onStop or onDestroy.
	 */
	private final SendTextListener textListener = new SendTextListener();

	private final GotMessageListener gotMessageObserver = new GotMessageListener(gotMessageSound);

	private final SentMessageListener sentMessageObserver = new SentMessageListener(sentMessageSound);

	private final CallStateListener callStateListener = new CallStateListener();

	/**
	 * Kept in a field so onDestroyView can unregister the exact observer that initialize
	 * registered.
	 */
	private DataSetObserver adapterObserver;

	/**
	 * Passed to composer.bind in initialize.
	 */
	private boolean focusInput;


	protected SwipeRefreshLayout swipeRefresh;

	protected WipeableListView messageList;

	protected ChatEmptyView emptyView;

	protected View contentView;

	public VoiceNoteInputController composer;

	protected ChatWalletView walletView;

	protected ChatWipedView wipedView;

	protected CurrencyUpdatableView balanceView;


	/**
	 * Fetches only when the chat has fewer than 10 items or is not ready. For example, with 3
	 * items and a wipe requested, it starts a fetch and wipes when the fetch completes. With 25
	 * items in a ready chat it skips the fetch and wipes at once.
	 */
	private void loadMessages()
	{
		if (chat != null && (chat.getItemCount() < 10 || !chat.isReady()))
		{
			final ListenableFuture<Void> future = fetchMessages();

			// Copied before the async fetch because the field is reset at the end of this method,
			// before the listener below can run.
			final boolean wipe = wipeOnResume;

			// Taken before the fetch, so the list jumps to the end only on a first load into an
			// empty chat; otherwise the position kept in fetchMessages stays.
			final boolean empty = chat.getItemCount() == 0;

			// addListener runs the block once the future completes, whether the flush succeeded or
			// failed.
			future.addListener(new Runnable()
			{

				@Override
				public final void run()
				{

					if (empty)
					{
						chatAdapter.listScroller.scrollToEnd();
					}
					if (wipe)
					{
						wipeChat();
					}
					if (attachmentDownloader != null)
					{
						attachmentDownloader.addMessages(chat);
					}
				}
			}, WiperApplication.getInstance().getExecutor());
		}
		else if (wipeOnResume)
		{

			wipeChat();
		}
		// The flag is cleared on every path, so a wipe requested through newInstance runs at most
		// once per request, even when loadMessages is called again from handleUpdate or onResume.
		wipeOnResume = false;
	}


	/**
	 * Handles three cases. A null chat returns an already completed future. A chat with nothing
	 * pending stops the spinner and does the same. Otherwise it keeps the scroll position, shows
	 * the spinner and returns chat.flush(), whose callbacks hide the spinner again.
	 */
	private ListenableFuture<Void> fetchMessages()
	{
		ListenableFuture future;
		if (chat == null)
		{
			future = Futures.immediateFuture(GeneralUtils.nullVoid);
		}
		else if (!chat.isDirty())
		{
			setRefreshing(false);
			future = Futures.immediateFuture(GeneralUtils.nullVoid);
		}
		else
		{
			// Called before the flush starts, so the scroller records its position before the list
			// contents change.
			chatAdapter.listScroller.keepPosition();

			setRefreshing(true);

			future = chat.flush();

			Futures.addCallback(future, new FutureCallback()
			{
				@Override
				public final void onSuccess(Object result)
				{
					setRefreshing(false);
					// Pull-to-refresh stays enabled only while the adapter reports more history to
					// load.
					swipeRefresh.setEnabled(chatAdapter.hasMoreHistory());
				}


				@Override
				public final void onFailure(Throwable e)
				{
					// On failure only the spinner stops; the refresh gesture keeps its current
					// enabled state.
					setRefreshing(false);
				}
			}, WiperApplication.getInstance().getExecutor());
		}

		return future;
	}


	/**
	 * All three items must be found, because call-state updates can arrive before the options menu
	 * has been created.
	 */
	private boolean hasMenuItems()
	{
		return videoCallItem != null && audioCallItem != null && dropCallItem != null;
	}


	public static ChatFragment newInstance(Chat chat, String messageId, boolean focusInput, boolean wipeOnResume)
	{
		ChatFragment fragment = ChatFragment2.builder().build();
		// The chat must be non-null here; onCreateView and onResume still handle a null chat, which
		// covers a fragment recreated without going through this factory.
		fragment.chat = Preconditions.checkNotNull(chat);
		fragment.focusInput = focusInput;
		fragment.wipeOnResume = wipeOnResume;
		// An empty or missing messageId leaves initialMessageId null, and initialize then scrolls to the
		// end instead of to a given message.
		if (StringUtils2.isNotEmpty(messageId))
		{
			fragment.initialMessageId = FlakeId.fromString(messageId);
		}
		return fragment;
	}

	/**
	 * The name comes from the chat's draft. An absent draft gives an absent name, which shows the
	 * plain empty view. A ready draft gives the contact's name from the archive, and one not yet
	 * ready gives the "you" string. Example: no messages and a draft that is not ready shows the
	 * wiped view labelled with R.string.chat_you. Whenever the adapter has rows, both views are
	 * hidden.
	 */
	private void updateEmptyState(final WiperClient client)
	{
		Optional optional = OptionalUtils.flatMapOptional(chat.getDraft(), new Function()
		{
			@Override
			@Nullable
			public final Object apply(Object input)
			{
				return ((ReadyCheck) input).isReady()
						? client.contactArchive.findContact(chat.getOpponentID()).transform(Contact.nameFunction)
						: Optional.of(ChatFragment.this.getString(R.string.chat_you));
			}
		});

		if (chatAdapter.getCount() > 0)
		{
			ViewUtils.setVisibleOrGone(emptyView, false);
			ViewUtils.setVisibleOrGone(wipedView, false);
		}
		else
		{
			ViewUtils.setVisibleOrGone(emptyView, !optional.isPresent());
			ViewUtils.setVisibleOrGone(wipedView, optional.isPresent());
			wipedView.setName(optional);
		}
	}


	/**
	 * Null messages are ignored. chat.send runs on the application executor, and the result
	 * callbacks run on the main thread. A failure is shown only while the activity is alive and
	 * not finishing; IllegalArgumentException is reported as a file that is too big, and any other
	 * error through showException.
	 */
	private void sendMessage(final NewMessage message)
	{
		if (message == null || chat == null)
		{
			return;
		}
		if (chatAdapter != null)
		{
			// Asks the scroller to jump to the end on the next adapter update, so the new message
			// is visible once it appears.
			chatAdapter.listScroller.scrollToEndOnUpdate();
		}

		Futures.addCallback(WiperApplication.getInstance().executor.submit(new Callable<Object> (){

			@Override
			public final Object call()
			{
				return chat.send(message);
			}
		}), new FutureCallback<Object> (){

			@Override
			public final void onFailure(Throwable throwable)
			{
				final Activity activity = getActivity();
				if (activity == null || activity.isFinishing())
				{
					return;
				}

				if (throwable instanceof IllegalArgumentException)
				{
					AndroidHelpers.showError(activity, ChatFragment.this.getString(R.string.file_too_big));
				}
				else
				{
					AndroidHelpers.showException(activity, throwable);
				}
			}


			@Override
			public final void onSuccess(Object aVoid)
			{

			}
		}, MainThreadExecutor.getInstance());
	}


	/**
	 * onResume registers this chat as the session's active chat and onPause passes null; without a
	 * session nothing changes.
	 */
	private static void registerChat(Chat chat)
	{
		final WiperClient2 client = WiperApplication.getInstance().getCurrentSession();
		if (client != null)
		{
			client.chatManager.activeChatMaintainer.setActiveChat(chat);
		}
	}

	private void setRefreshing(boolean refreshing)
	{
		swipeRefresh.setRefreshing(refreshing);
	}

	/**
	 * Only the audio and video items are toggled; the hang-up item's enabled state is left as it
	 * is.
	 */
	private void setCallButtonsEnabled(boolean enabled)
	{
		if (hasMenuItems())
		{
			videoCallItem.setEnabled(enabled);
			audioCallItem.setEnabled(enabled);
		}
	}

	/**
	 * Shows either the two start-call items or the hang-up item, never both.
	 */
	private void updateCallMenuItems(boolean hasCall)
	{
		if (hasMenuItems())
		{
			videoCallItem.setVisible(!hasCall);
			audioCallItem.setVisible(!hasCall);
			dropCallItem.setVisible(hasCall);
		}
	}

	/**
	 * Toggles the payment panel and balance against the message content. Opening logs a payment
	 * start, drops focus from the text field and binds the wallet with this fragment as callback.
	 * Closing gives focus back to the composer.
	 */
	private void showWalletView(boolean visible)
	{
		ViewUtils.setVisibleOrGone(balanceView, visible);
		ViewUtils.setVisibleOrGone(walletView, visible);

		ViewUtils.setVisibleOrGone(contentView, !visible);

		if (visible)
		{
			onEvent(AnalyticsEvents.paymentInitiated(Properties.PaymentSendMethod.TO_CONTACT, Properties.PaymentInitiatedFrom.CHAT));
			balanceView.setPrefix(getString(R.string.wallet_balance_label));
			composer.messageEdit.clearFocus();

			walletView.bindWalletClient(getActivity(), wallet);
			walletView.setCallback(this);
		}
		else
		{
			composer.focusText();
		}
	}

	@Override
	public final void onProfileClick()
	{
		onEvent(AnalyticsEvents.contactProfileViewed(Properties.ViewedContactProfileFrom.PROFILE_BUTTON));
		logger.debug("Profile header button clicked - calling showContactInfo()");
		showContactInfo();
	}

	@Override
	public final void onCancel()
	{
		showWalletView(false);
	}

	@Override
	public final void onSend()
	{
		// The approval screen opens only when the contact has a bitcoin address; the panel closes
		// either way.
		final Optional<String> address = UiUtils.getContactBitcoinAddress(chat);
		if (address.isPresent())
		{
			Intent intent =
					new Intent(getActivity(), ApproveTransactionActivity_.class);
			// With SINGLE_TOP and CLEAR_TOP, an existing approval activity in the task is brought
			// to the front instead of a second one being stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("com.ralvera.android.address", address.get());
			intent.putExtra("com.ralvera.android.amount", walletView.getAmount());
			// Request code 301 sends the outcome to the payment branch of onActivityResult.
			AndroidHelpers.startActivityForResultSafely(this, intent, 301);
		}
		showWalletView(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (chat == null)
		{
			// With no chat a blank placeholder view is returned; onResume then finishes the activity.
			return new View(container.getContext());
		}
		else
		{
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}

	/**
	 * Pull-to-refresh handler. A failed flush shows the connection-lost message; a successful one
	 * queues the chat's messages for attachment download.
	 */
	@Override
	public final void onRefresh()
	{
		Futures.addCallback(fetchMessages(), new FutureCallback<Void> (){

			@Override
			public final void onFailure(Throwable ex)
			{
				UiUtils.showConnectionLost();
			}


			@Override
			public final void onSuccess(Void aVoid)
			{
				if (attachmentDownloader != null)
				{
					attachmentDownloader.addMessages(chat);
				}
			}

		});
	}

	/**
	 * Dispatches on request code. 10756 is the place picker started from the context menu and
	 * sends a location. The media sharing callback sends the chosen track set, and 301 logs the
	 * payment outcome. Any other code goes to AndroidFileUtils, which yields an attachment file
	 * when the result is one of its camera or file requests.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 10756 && resultCode == Activity.RESULT_OK)
		{
			PickedPlace place = PlacePickerHelper.getPlace(data, getActivity());
			if (place != null)
			{
				onEvent(AnalyticsEvents.locationSent(Properties.Context.CHAT));

				GeoLocation2 geoLocation = LocationMapper.buildLocation(place);
				NewMessage.Builder message = new NewMessage.Builder();
				message.location = geoLocation;
				sendMessage(message.build());
			}
		}
		else if (WiperMedia.MediaSharingType.YOUTUBE.CALLBACK == requestCode && Activity.RESULT_OK == resultCode)
		{
			// Nothing is sent when the track list extra is missing.
			Serializable trackList = data.getSerializableExtra("com.ralvera.android.tunesTrackList");
			if (trackList != null)
			{
				NewMessage.Builder message = new NewMessage.Builder();
				message.media = (Set) trackList;
				sendMessage(message.build());
			}
		}
		else if (301 == requestCode)
		{
			int requestResult = -1;
			if (Activity.RESULT_OK == resultCode)
			{
				requestResult = 0;
			}

			// Worked case: resultCode RESULT_CANCELED keeps requestResult at -1, which logs the
			// payment as abandoned at PASSCODE; RESULT_OK logs NA.
			Properties.PaymentAbandonedAt abandonedAt = requestResult == -1 ? Properties.PaymentAbandonedAt.PASSCODE : Properties.PaymentAbandonedAt.NA;
			onEvent(UiUtils.createPaymentInfo(wallet.settings, Properties.PaymentSendMethod.TO_CONTACT, abandonedAt, true, true, false, walletView.isBitcoinFocused()));
		}
		else
		{
			Optional<AttachmentFile> filePath = AndroidFileUtils.handleActivityResult(getActivity(), requestCode, resultCode, data);
			if (filePath.isPresent())
			{
				try
				{
					// guessContentTypeFromName can return null for an unknown extension. The
					// content type only picks the analytics event, so failures here are logged and
					// the attachment is still sent below.
					String contentType = URLConnection.guessContentTypeFromName(filePath.get().getPathString());

					if (requestCode == CameraUtils.CameraRequest.PHOTO.CALLBACK)
					{
						onEvent(AnalyticsEvents.imageSent(Properties.ImageSource.CAMERA, Properties.Context.CHAT));
					}
					else if (requestCode == CameraUtils.CameraRequest.VIDEO.CALLBACK)
					{
						onEvent(AnalyticsEvents.videoSent(Properties.VideoSource.CAMERA, Properties.Context.CHAT));
					}
					else if (requestCode == AndroidFileUtils.FileType.FILE.CALLBACK)
					{
						if (AndroidFileUtils.FileType.IMAGE.isMatchingContentType(contentType))
						{
							onEvent(AnalyticsEvents.imageSent(Properties.ImageSource.GALLERY, Properties.Context.CHAT));
						}
						else if (AndroidFileUtils.FileType.VIDEO.isMatchingContentType(contentType))
						{
							onEvent(AnalyticsEvents.videoSent(Properties.VideoSource.GALLERY, Properties.Context.CHAT));
						}
					}
				}
				catch (StringIndexOutOfBoundsException sioobe)
				{
					logger.debug("Cannot determine contentType, possible wrong filename: {}, {}",
							filePath.get().getPathString(),
							GeneralUtils.describeThrowable(sioobe));
				}
				catch(Exception ex)
				{
					logger.error("Failed to guess content type, possibly wrong symbols in filename?, {}",
								 filePath.get().getPathString(), GeneralUtils.describeThrowable(ex));
				}

				// Sent whether or not the content type could be determined.
				NewMessage.Builder message = new NewMessage.Builder();
				message.attachments = Collections.singletonList(filePath.get());
				sendMessage(message.build());
			}
		}
	}

	/**
	 * Looks up the call items by id. Without a call manager it shows the start-call items enabled;
	 * otherwise it reuses the call-state listener to derive visibility from the manager.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		videoCallItem = menu.findItem(R.id.menu_video_call);

		audioCallItem = menu.findItem(R.id.menu_audio_call);

		dropCallItem = menu.findItem(R.id.menu_drop_call);

		if (callManager == null)
		{
			updateCallMenuItems(false);
			setCallButtonsEnabled(true);
		}
		else
		{
			callStateListener.handleUpdate(callManager);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		getActivity().getWindow().setBackgroundDrawableResource(R.drawable.view_chat_background);

		// getSupportActionBar returns an Optional, so each loop body runs at most once, and only
		// when the action bar and its custom header view exist.
		for (ActionBar actionBar : getSupportActionBar().asSet())
		{
			final View customView = actionBar.getCustomView();
			for (View headerView : Optional.fromNullable(customView).asSet())
			{
				headerView.setOnClickListener(new ChatHeaderClickListener());
			}
		}
	}

	/**
	 * Observer callback: initialize registers this fragment on the message list as its wipe
	 * observer. Each update recomputes the empty state and runs loadMessages again.
	 */
	@Override
	public final void handleUpdate(Object o)
	{
		final WiperClient client = WiperApplication.getInstance().getCurrentSession();
		updateEmptyState(client);
		loadMessages();
	}


	/**
	 * Returns early, leaving the adapter, call manager and composer null, when there is no
	 * session, chat or message list. The adapter must exist before updateEmptyState, which reads
	 * its count. Scrolling to the first or a chosen message happens only after
	 * notifyDataSetChanged, so the rows are in place.
	 */
	protected final void initialize()
	{
		final WiperApplication application = WiperApplication.getInstance();
		notificationService = Optional.fromNullable(application.notificationService.service.get());
		final WiperClient client = application.getCurrentSession();
		logger.debug("On initialize ralvera client instance was {}", client);
		if (client == null || chat == null || messageList == null)
		{
			return;
		}
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(R.color.wiper_aqua);

		attachmentDownloader = client.syncScheduler;
		wallet = client.walletStore;
		final Activity activity = getActivity();

		// The attachment actions work on the same store as the downloader taken from the session
		// above.
		final ChatAttachmentActions attachmentActions = ChatAttachmentActions.of(attachmentDownloader.getStore());
		chatAdapter = new ChatMessageAdapter(chat, wallet, messageList, attachmentActions);
		messageList.setOnTouchListener(this);
		messageList.setAdapter(chatAdapter);
		messageList.setAreHeadersSticky(false);
		messageList.setOnScrollListener(new ScrollPauseListener(ImageLoader.Tag.CHAT_LIST));

		messageList.setOnCreateContextMenuListener(this);

		wipedView.setChatHeaderListener(this);
		if (!contact.isPresent() && chat != null)
		{
			contact = UiUtils.getContactForAddress(chat.getOpponentID());
		}
		wipedView.setName(contact.transform(Contact.nameFunction));

		updateEmptyState(client);
		messageList.addWipeObserver(this);

		emptyView.setActivity(activity);
		emptyView.setChatHeaderListener(this);

		// On every data change it invalidates the options menu so call and wipe items refresh, and
		// hides the empty and wiped views once rows exist. It never shows them again; only
		// updateEmptyState does that.
		adapterObserver = new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				super.onChanged();

				activity.invalidateOptionsMenu();
				if (chatAdapter.getCount() > 0)
				{
					ViewUtils.setVisibleOrGone(emptyView, false);
					ViewUtils.setVisibleOrGone(wipedView, false);
				}
			}
		};
		chatAdapter.registerDataSetObserver(adapterObserver);

		// The call manager is created before onResume subscribes it to call updates; onResume skips that step
		// while it is still null.
		callManager = new CallManager(chat);

		swipeRefresh.setEnabled(chatAdapter.hasMoreHistory());
		setRefreshing(false);

		loadMessages();

		composer = new VoiceNoteInputController(getView().findViewById(R.id.chat_fragment_root), Properties.Context.CHAT);
		composer.bind(activity, messageList, chat, focusInput);
		composer.addObserver(textListener);

		composer.attachButton.setOnCreateContextMenuListener(this);

		chatAdapter.notifyDataSetChanged();

		if (chatAdapter != null)
		{
			if (initialMessageId == null)
			{
				chatAdapter.listScroller.scrollToEnd();
			}
			else
			{
				final FlakeId moveTo = initialMessageId;
				// Linear search by message id. Example: if row 7 holds the id, the list scrolls to
				// 7; if no row matches, no scroll happens.
				for (int position = 0; position < chatAdapter.getCount(); position++)
				{
					if (chatAdapter.getMessageAt(position).isPresent()
							&& moveTo.equals(chatAdapter.getMessageAt(position).get().getID()))
					{
						chatAdapter.listScroller.scrollTo(position);
						break;
					}
				}
			}
		}

		AppSettings appSettings = application.storage;
		if (!appSettings.isWipeTooltipShown())
		{
			// The tooltip flag is saved before the hint is shown, so the hint appears at most
			// once even if showing it fails.
			appSettings.putBooleanAsync("wipe_tooltip_shown", true);

			final Snackbar hint = Snackbar.make(getView().findViewById(R.id.add_attachment_button), R.string.chat_wipe_tooltip, Snackbar.LENGTH_INDEFINITE);
			hint.getView().setBackgroundColor(getResources().getColor(R.color.wiper_aqua_hint));
			hint.setAction(android.R.string.ok, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hint.dismiss();
				}
			});
			hint.show();
		}

	}

	@Override
	public final boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Menu items from the attach button carry no adapter menu info, so message is null there
		// and the resend and dismiss cases do nothing.
		StoredChatMessage message = contextMenuInfo == null ? null : chatAdapter.getMessage(contextMenuInfo.position).orNull();

		switch (item.getItemId())
		{
			case R.id.menu_bitcoin:
			{
				showWalletView(true);
				break;
			}
			case R.id.menu_location:
			{
				onEvent(AnalyticsEvents.SENT_LOCATION_INITIATED);
				Intent intent = new PlacePickerHelper.IntentBuilder().build(getActivity());
				startActivityForResult(intent, 10756);
				break;
			}
			case R.id.menu_wipe:
			{
				onEvent(AnalyticsEvents.conversationHistoryWiped(Properties.Context.CHAT));
				WipeDialogFragment.newInstance(chat, contact).show(getActivity().getFragmentManager(), "dialog");
				break;
			}
			case R.id.menu_resend:
			{
				// Resend and dismiss act only on messages still in send_failed state, matching the
				// filter that put these items in the menu.
				if (message != null && message.getStatus() == ChatMessage.Status.send_failed)
				{
					message.resend();
				}
				break;
			}
			case R.id.menu_dismiss:
			{
				if (message != null && message.getStatus() == ChatMessage.Status.send_failed)
				{
					message.dismiss();
				}
				break;
			}
			default:
			{
				// Unhandled items go first to the photo attachment handler and, if it declines, to
				// media sharing.
				if (!attachPhotoType.handleMenuItem(item, this, AndroidFileUtils.FileType.FILE))
				{
					WiperMedia.handleSharingMenuItem(item, this, Properties.Context.CHAT);
				}
			}
		}

		return super.onContextItemSelected(item);
	}


	/**
	 * Removes both chat listeners added in onResume; the received-message listener has usually
	 * been removed already in onPause.
	 */
	@Override
	public final void onStop()
	{
		super.onStop();
		if (chat != null)
		{
			chat.removeListener(gotMessageObserver);
			chat.removeMessageCallback(sentMessageObserver);
		}
	}


	/**
	 * Call manager updates can arrive off the main thread, so the menu change is posted to it.
	 * Example: an active call while inCall is true shows only the hang-up item and disables the
	 * audio and video items.
	 */
	final class CallStateListener implements Observer<CallManager>
	{

		@Override
		public final void handleUpdate(final CallManager manager)
		{
			MainThreadExecutor
					.getInstance()
					.execute(new Runnable()
							 {
								 @Override
								 public final void run()
								 {
									 boolean hasCall = manager.findActiveCall().isPresent();
									 boolean canCall = !manager.inCall;
									 logger.info("hasActiveCallWithOpponent: {}, canCall: {}", hasCall, canCall);
									 updateCallMenuItems(hasCall);
									 setCallButtonsEnabled(canCall);
								 }
							 }
							);
		}
	}

	final class ChatHeaderClickListener implements View.OnClickListener
	{

		@Override
		public final void onClick(View view)
		{
			onEvent(AnalyticsEvents.contactProfileViewed(Properties.ViewedContactProfileFrom.CHAT_HEADER));
			showContactInfo();
		}
	}

	/**
	 * Notified by the composer, with which initialize registers it. TextUtils.isEmpty only rejects
	 * empty text, so whitespace-only text is still sent; the field is cleared after each send.
	 */
	final class SendTextListener implements Observer<VoiceNoteInputController>
	{

		@Override
		public final void handleUpdate(VoiceNoteInputController controller)
		{
			Editable textEdit = controller.messageEdit.getText();
			final String text = textEdit.toString();
			if (!TextUtils.isEmpty(text))
			{
				onEvent(AnalyticsEvents.chatSent(Properties.NonWiperUser.NO, Properties.Context.CHAT));
				NewMessage.Builder message = new NewMessage.Builder();
				message.text = text;
				sendMessage(message.build());
				composer.clearText();
			}
		}
	}

	/**
	 * Opens the address-book profile when one exists, otherwise the profile for the opponent id;
	 * with neither and no chat, nothing opens.
	 */
	final void showContactInfo()
	{
		final Optional<AddressBookItem> contactInfo = UiUtils.findContactInfo(chat);
		logger.debug("AddressBookItem is {}", contactInfo);
		if (contactInfo.isPresent())
		{
			UiUtils.openContactProfile(getActivity(), contactInfo.get());
		}
		else if (chat != null)
		{
			ProfileActivity.startWithId(getActivity(), chat.getOpponentID().toLong());
		}
	}

	/**
	 * Invalidating the options menu refreshes menu items that depend on wipe state; the context
	 * menu reads wipeDisabled each time it is built.
	 */
	public final void setWipeDisabled(boolean disabled)
	{
		wipeDisabled = disabled;

		Activity activity = getActivity();
		if (activity != null)
		{
			activity.invalidateOptionsMenu();
		}
	}


	/**
	 * Detaches the observers that initialize attached to the composer and message list; both may
	 * be null if initialize returned early.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (composer != null)
		{
			composer.removeObserver(textListener);
		}
		if (messageList != null)
		{
			messageList.removeWipeObserver(this);
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (composer != null)
		{
			composer.refreshLayout();
		}
	}

	/**
	 * Context menu for failed messages in the chat list and for the attachment button.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast is used only on the ListView path, where the menu comes from a list row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		if (v instanceof ListView)
		{
			boolean hasOptions = OptionalUtils.filterOptional(chatAdapter.getMessage(info.position), sendFailedFilter).isPresent();
			if (hasOptions)
			{
				getActivity().getMenuInflater().inflate(R.menu.fragment_chat_message, menu);
			}
		}
		else
		{
			// Attach-button path: camera items are removed on devices without a camera. The
			// bitcoin item is removed without an address or wallet, and greyed out while the
			// wallet syncs.
			boolean isWipeEnabled = true;

			final Activity activity = getActivity();
			activity.getMenuInflater().inflate(R.menu.attach_a_file_menu, menu);
			if (!CameraUtils.hasCamera((Context) activity))
			{
				menu.removeItem(R.id.menu_photo);
				menu.removeItem(R.id.menu_video);
			}

			Optional<String> recipientAddress = UiUtils.getContactBitcoinAddress(chat);
			if (!recipientAddress.isPresent() || wallet == null || wallet.getWallet() == null)
			{
				menu.removeItem(R.id.menu_bitcoin);
			}
			else if (wallet.syncState.isSyncing())
			{
				MenuItem bitcoinItem = menu.findItem(R.id.menu_bitcoin);
				bitcoinItem.setEnabled(false);
				bitcoinItem.setTitle(R.string.attach_bitcoin_syncing);
			}

			// Below JELLY_BEAN_MR2 the wipe item keeps whatever state the menu resource gives it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				MenuItem wipeItem = menu.findItem(R.id.menu_wipe);
				if (chatAdapter != null)
				{
					int count = chatAdapter.getCount();
					// Example: 0 rows gives false, 3 rows gives true, and a single row gives true
					// only if the adapter returns a message for position 0.
					isWipeEnabled = count == 1 ? chatAdapter.getMessage(0).isPresent() : count > 0;
				}
				else
				{
					isWipeEnabled = false;
				}

				isWipeEnabled = isWipeEnabled && !wipeDisabled;
				wipeItem.setEnabled(isWipeEnabled);

				SpannableString red = new SpannableString(wipeItem.getTitle());
				// Opaque red for an enabled wipe item and light grey for a disabled one.
				red.setSpan(new ForegroundColorSpan(isWipeEnabled ? 0xffff0000 : 0xffcccccc), 0, red.length(), 0x21);
				wipeItem.setTitle(red);
			}
		}
	}

	/**
	 * On ACTION_DOWN each child overwrites touchBounds in turn, so the rectangle of the last child
	 * is the one kept. ACTION_UP inside it hides the keyboard. Returning false leaves scrolling
	 * and clicks to the list.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			ViewGroup viewGroup = ((ViewGroup) v);
			for (int i = 0; i < viewGroup.getChildCount(); i++)
			{
				View view = viewGroup.getChildAt(i);
				int[] xy = { 0, 0 };
				view.getLocationOnScreen(xy);
				touchBounds = new Rect(xy[0], xy[1], xy[0] + view.getWidth(), xy[1] + view.getHeight());
			}
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_UP)
		{
			if (touchBounds != null && touchBounds.contains((int) event.getRawX(), (int) event.getRawY()))
			{
				KeyboardUtils.hideKeyboard(getActivity());
			}
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && touchBounds != null)
		{
			touchBounds = null;
		}

		return false;
	}

	/**
	 * Order matters: the chat is registered as active and marked as the open chat before listeners
	 * attach, and loadMessages runs last. With no chat the activity is finished instead.
	 */
	@Override
	public final void onResume()
	{
		super.onResume();

		getActivity().invalidateOptionsMenu();

		if (messageList != null)
		{
			// Swipe-to-wipe is turned off while the chat is in the foreground and turned back on
			// in onPause.
			messageList.disableWipe();
		}

		if (composer != null)
		{
			composer.onStart();
		}

		registerChat(chat);

		if (chat == null)
		{
			Activity activity = getActivity();
			MainActivity mainActivity = MainActivity.getInstance().get();
			// When no main activity exists, the main screen is opened before this activity
			// finishes.
			if (mainActivity == null)
			{
				WiperApplication.getInstance().navigator.openPeople();
			}
			activity.finish();
		}
		else
		{
			Optional<AccountId> chatAddress = Optional.fromNullable(chat.getOpponentID());

			// Marks this opponent as the open chat; onPause clears it again.
			WiperNotificationService.setOpenChat(chatAddress.transform(FunctionCombinators.toLeft()));

			final String draft = drafts.get(chat.getOpponentID());
			// A saved draft is restored only when it has non-blank text; onPause saves whatever text is
			// in the composer, blank or not.
			if (StringUtils2.isNotBlank(draft))
			{
				composer.setDraft(draft);
			}

			// Added on every resume. onPause removes the received-message listener and onStop
			// removes the sent-message callback.
			chat.addListener(gotMessageObserver);
			chat.addMessageCallback(sentMessageObserver);

			// Runs at most once, when the service was captured. With an opponent id it clears the
			// current notification info and pending notifications for that user, and continue
			// skips dismissAll. With no opponent id every notification is dismissed.
			for (WiperNotificationService service : notificationService.asSet())
			{
				if (chatAddress.isPresent())
				{
					AccountId accountId = chatAddress.get();
					if (service.currentInfo.isPresent())
					{
						service.clearInfo(service.currentInfo.get());
						WiperNotifications.UserIdPredicate key = WiperNotifications.UserIdPredicate.forUser(accountId);
						service.pending.removeNotifications(key);
					}
					continue;
				}
				service.dismissAll();
			}
		}

		// Subscribes the call manager each time the chat comes to the front; onPause removes the
		// observer and stops listening.
		if (callManager != null)
		{
			callManager.addObserver(callStateListener);
			callManager.subscribeToCalls();
		}

		// Runs on every resume but fetches only when the chat is small or not ready, as
		// loadMessages decides.
		loadMessages();
	}

	/**
	 * The draft is saved whatever its content, so clearing the text stores an empty draft, which
	 * onResume then ignores.
	 */
	@Override
	public final void onPause()
	{
		if (messageList != null)
		{
			messageList.enableWipe();
		}

		WiperNotificationService.setOpenChat(Optional.absent());

		if (chat != null)
		{
			if (composer != null)
			{
				final Editable messageEdit = composer.messageEdit.getText();
				final String draftText = messageEdit.toString();
				drafts.put(chat.getOpponentID(), draftText);
			}

			// The sent-message listener stays registered here and is removed only in onStop.
			chat.removeListener(gotMessageObserver);
		}

		registerChat(null);

		if (callManager != null)
		{
			callManager.removeObserver(callStateListener);
			// Stop listening to call updates of the connection
			final CallManager manager = callManager;
			// The observing flag is reset after removal, so the registry observer is removed at
			// most once per subscription.
			for (UiCallController connection : manager.callController.asSet())
			{
				if (connection.hasSession() && manager.observing)
				{
					connection.getRegistry().removeObserver(manager);
					manager.observing = false;
				}
			}
		}

		if (composer != null)
		{
			composer.onStop();
		}

		super.onPause();
	}


	/**
	 * Releases the adapter and detaches the observer registered in initialize before the view goes
	 * away; the adapter is null if initialize returned early.
	 */
	@Override
	public void onDestroyView()
	{
		final ChatMessageAdapter chatAdapter = this.chatAdapter;
		if (chatAdapter != null)
		{
			chatAdapter.release();
			chatAdapter.unregisterDataSetObserver(adapterObserver);
		}
		super.onDestroyView();
	}


	@Override
	public final void onCallClick()
	{
		logger.debug("Profile Call button clicked - calling {}.call()", composer);
		startAudioCall();
	}


	/**
	 * Starts a call through the call manager only while connectivity is reported; otherwise it
	 * logs the no-network event and shows a toast.
	 */
	protected final void startAudioCall()
	{
		logger.info("audio call initiated");

		final WiperApplication application = WiperApplication.getInstance();
		if (application.connectivityMonitor.isConnected())
		{
			onEvent(AnalyticsEvents.outgoingCall(Properties.CallOutgoingFrom.CALL_BUTTON, false));
			callManager.startCallChat(getActivity(), false);
		}
		else
		{
			onEvent(AnalyticsEvents.callWithoutNetwork(Properties.CallOutgoingFrom.CALL_BUTTON, false));
			UiUtils.showToast(R.string.connection_lost, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Does nothing while a swipe wipe is already running or without a chat. The wipe item is
	 * disabled while chat.drain() runs and re-enabled on either outcome. On failure the menu
	 * refresh and connection-lost message are posted to the application executor.
	 */
	protected final void wipeChat()
	{
		if (messageList.wipeHelper.isActive() || chat == null)
		{
			return;
		}

		setWipeDisabled(true);

		Futures.addCallback(chat.drain(), new FutureCallback()
				  {

					  @Override
					  public final void onSuccess(Object result)
					  {
						  setWipeDisabled(false);
						  refreshOptionsMenu();
					  }


					  @Override
					  public final void onFailure(@Nonnull Throwable t)
					  {
						  logger.error("Failure on wipe chat {}", GeneralUtils.describeThrowable(t));
						  setWipeDisabled(false);

						  WiperApplication
								  .getInstance()
								  .getExecutor()
								  .post(new Runnable()
									 {

										 @Override
										 public final void run()
										 {
											 refreshOptionsMenu();
											 UiUtils.showConnectionLost();
										 }
									 });
					  }

				  }, WiperApplication.getInstance().getExecutor());
	}

	/**
	 * Safe to call after detach, when getActivity() is null; the call is then skipped.
	 */
	public final void refreshOptionsMenu()
	{
		Activity activity = getActivity();
		if (activity != null)
		{
			activity.invalidateOptionsMenu();
		}
	}
}

/*
 * Receives push messages, parses each one into a GCMNotification and delivers it to the running
 * client once the client service is bound and the client instance is available. A wake lock is
 * held from just before the asynchronous chain starts until that chain ends, so the device stays
 * awake while the callbacks wait. Depending on the notification type, the handler posts events to
 * the client's event poster, refreshes the address book or fires ringing listeners. Each
 * notification that is handled without an exception is then passed to handleNotification, which
 * shows it only if its type is in the notifiable set.
 */
package com.ralvera.android.app.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.ralvera.AddressBook;
import com.ralvera.CallController3;
import com.ralvera.CallsController;
import com.ralvera.ChatMessage;
import com.ralvera.ContactResolver;
import com.ralvera.ErrorReporter;
import com.ralvera.EventPoster;
import com.ralvera.GcmMessageConverter;
import com.ralvera.GcmPayloadParser;
import com.ralvera.GeneralUtils;
import com.google.common.collect.Iterables;
import com.ralvera.MainExecutors;
import com.ralvera.NotificationMessageReceiptEvent;
import com.ralvera.OptionalUtils;
import com.ralvera.ServiceHolder;
import com.ralvera.StringUtils2;
import com.ralvera.UserJoinedEvent;
import com.ralvera.Releasable;
import com.ralvera.WhisperRemovedEvent;
import com.ralvera.WiperClient;
import com.ralvera.WiperClient2;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.gcm.parser.GCMPayloadParseException;
import com.ralvera.android.app.gcm.parser.PayloadArgument;
import com.ralvera.android.app.notification.WiperNotificationService;
import com.ralvera.android.client.service.WiperClientService;
import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Handles incoming GCM messages. */
public class WiperGCMHandlerService
		extends GcmListenerService
{
	static final Logger logger = LoggerFactory.getLogger(WiperGCMHandlerService.class);
	/**
	 * Copied from the application in onCreate and read in handleNotification, so onCreate must run
	 * before any message is handled.
	 */
	private ServiceHolder<WiperNotificationService> notificationServiceRef;

	/**
	 * Only these types reach the notification service; handleNotification drops any other type
	 * without showing anything.
	 */
	private static final Set<GCMNotification.Type> notifiableTypes = ImmutableSet.copyOf(new GCMNotification.Type[] {
		GCMNotification.Type.WhisperMessage,
		GCMNotification.Type.WhisperMessageFull,
		GCMNotification.Type.WhisperWipe,
		GCMNotification.Type.ReadAll,
		GCMNotification.Type.UserJoined,
		GCMNotification.Type.UserMadeScreenshot,
		GCMNotification.Type.UserCallingYou,
		GCMNotification.Type.WhisperImageMessage,
		GCMNotification.Type.WhisperVideoMessage,
		GCMNotification.Type.TuneMessage,
		GCMNotification.Type.TuneMessageFull,
		GCMNotification.Type.VoiceNote,
		GCMNotification.Type.MissedCall,
		GCMNotification.Type.BitcoinTransaction,
		GCMNotification.Type.GeoLocation,
		GCMNotification.Type.WiperMovie,
		GCMNotification.Type.WiperMovieFull,
		GCMNotification.Type.GroupMessage,
		GCMNotification.Type.GroupImageMessage,
		GCMNotification.Type.GroupVideoMessage,
		GCMNotification.Type.GroupVoiceNoteMessage,
		GCMNotification.Type.GroupFileMessage,
		GCMNotification.Type.GroupLocationMessage,
		GCMNotification.Type.GroupTuneMessage,
		GCMNotification.Type.GroupFilmMessage,
		GCMNotification.Type.GroupWipe,
		GCMNotification.Type.GroupAdded
	});

	/**
	 * Returns null when there is no client, and each switch case checks for null before posting.
	 */
	private static EventPoster getEventBus(WiperClient2 client) {
		return client == null ? null : client.api.getEventPoster();
	}

	/**
	 * Passes the notification to the notification service if that service is bound
	 * and the notification type is one of the notifiable types.
	 */
	private void handleNotification(GCMNotification notification) {

		// The holder may hold no service when the notification service is not bound, so the value
		// is wrapped instead of being used directly.
		Optional<WiperNotificationService> serviceOptional =
				Optional.fromNullable(notificationServiceRef.service.get());

		if (serviceOptional.isPresent() && notifiableTypes.contains(notification.type)) {
			WiperNotificationService service = serviceOptional.get();

			service.showNotification(notification.type, notification.getUserOrRoomId(), notification.getChatOrRoomMessageId(), notification.message);
		}
	}

	/** Parses the payload and hands the notification to the client once the client service is bound. */
	@Override public final void onMessageReceived(final String from, final Bundle data) {
		try {
			// Parsing happens before the wake lock is acquired, so a payload that fails to parse
			// goes straight to the GCMPayloadParseException handler with no lock to release.
			final GCMNotification notification = GcmPayloadParser.parse(this, data);

			WiperApplication app = WiperApplication.getInstance();
			final ServiceHolder<WiperClientService> holder = app.clientService;

			// Every path that reaches this point must release the lock exactly once: the two
			// failure callbacks, the early return, the end of the success callback, and an
			// exception thrown inside it.
			final Releasable wakeLock = app.wakeLockMaintainer.acquire();

			logger.info("Got GCM Notification {}, Current service binding state: {}", notification,
					Optional.fromNullable(holder.service.get()));

			// This waits first for the client service binding and then, inside that callback, for
			// the client instance; both callbacks run on the main executor, so the switch below
			// runs there as well.
			Futures.addCallback(holder.whenConnected(), new FutureCallback() {
				@Override public void onSuccess(Object service) {
					logger.debug("Got client service binding, pushing notification through client instance");

					// The bound service object passed in is not used; the client comes from the
					// static client future instead.
					Futures.addCallback(WiperClientService.getClientFuture(), new FutureCallback() {
						@Override public void onSuccess(Object result) {
							WiperClient clientInstance = (WiperClient) result;
							logger.debug("pass GCM notification {} to client ", notification);
							try {

							switch (notification.type) {
								case UserJoined:
									EventPoster eventBus = getEventBus(clientInstance);
									// The joined-user event is posted only while the client is not
									// authenticated, but the address-book refresh below runs in
									// both cases.
									if (eventBus != null && !clientInstance.isAuthenticated()) {
										// The name is read from the first payload argument and the
										// email from the second.
										final String name = notification.payloadArguments.get(0).value;
										final String email = notification.payloadArguments.get(1).value;

										eventBus.post(new UserJoinedEvent(notification.userId, email, name));
										logger.info("User joined event from {} was sent through eventBus", notification.senderName);
									}
									final PayloadArgument argument = notification.payloadArguments.get(0);
									// Only an AddressBook resolver is refreshed and other
									// resolvers are left alone; the function returns a placeholder
									// because only its effect on the address book matters.
									clientInstance.contactResolver.transform(new Function() {
										@Override public Object apply(Object input) {
											ContactResolver contacts = (ContactResolver) input;
											if (contacts instanceof AddressBook) {
												String id = argument.value;

												// Facebook ids are not looked up in the address book
												if (!StringUtils2.startsWith(id, "fb:")) {
													AddressBook addressBook = (AddressBook) contacts;
													// The server is asked about this id again, so the
													// joined contact shows as a Wiper user.
													addressBook.refreshIdentifier(id);
												}
											}
											return GeneralUtils.nullVoid;
										}
									});
									break;
								case WhisperWipe:
									EventPoster poster = getEventBus(clientInstance);
									if (poster != null) {
										poster.post(new WhisperRemovedEvent(notification.chatHistoryId, notification.userId,
												notification.userId));
									}
									logger.info("wipe event from {} was sent through eventBus", notification.senderName);
									break;
								case WhisperMessage:
								case WhisperMessageFull:
								case GeoLocation:
									EventPoster messageEventBus = getEventBus(clientInstance);
									if (messageEventBus != null) {
										// The converter may return null, in which case no receipt
										// event is posted, but the notification is still passed to
										// handleNotification below.
										ChatMessage message = GcmMessageConverter.toChatMessage(notification, clientInstance.accountManager.accountHolder);
										if (message != null) {
											messageEventBus.post(new NotificationMessageReceiptEvent(message));
											logger.debug("chat message id={} with text={} was sent through eventBus",
													message.getID(), message.getText());
										}
									}
									// These types show the notification and release the lock
									// themselves, then return early so the shared steps after the
									// switch do not run a second time.
									handleNotification(notification);
									wakeLock.release();
									return;
								case UserCallingYou:
                                    // The nested loops over the asSet views unwrap optional
                                    // values, so onRinging fires only when the client is a
                                    // CallsController, it has a call controller, and that
                                    // controller has an event listener.
                                    for (CallsController callsController: OptionalUtils.keepNullableType(clientInstance,
                                            CallsController.class).asSet()){
                                        for (CallController3 callController: callsController.callController.asSet()){
                                            for (CallController3.CallEventListener listener: callController.getEventListener().asSet()){
                                                listener.onRinging();
                                            }
                                        }
                                    }
                                    break;
                                // Other types need no work on the client side and go straight to
                                // the notification service.
                                default:
                                    break;
                            }
                            handleNotification(notification);
                            wakeLock.release();
                            } catch (RuntimeException e) {
                                // If a RuntimeException is thrown before handleNotification runs,
                                // the message is logged and reported and the lock is released, but
                                // no notification is shown.
                                logger.error("Failed to handle GCM notification {} due to {}", notification, GeneralUtils.describeThrowable(e));
                                ErrorReporter.report(e);
                                wakeLock.release();
                            }
                        }

						@Override public void onFailure(Throwable t) {
							// If the client cannot be obtained, nothing is delivered for this
							// message, not even a shown notification.
							logger.error("Failed to get client instance due to {}", GeneralUtils.describeThrowable(t));
							ErrorReporter.report(t);
							wakeLock.release();
						}
					}, MainExecutors.getInstance());
				}

				@Override public void onFailure(Throwable t) {
					// A binding failure also drops the notification; only the lock release remains
					// to be done.
					logger.error("Failed to bind to client service due to {}", GeneralUtils.describeThrowable(t));
					ErrorReporter.report(t);

					wakeLock.release();
				}
			}, MainExecutors.getInstance());
		}

		catch (GCMPayloadParseException e) {
			logger.error("Failed to parse GCM payload {} due to exception {}", data, GeneralUtils.describeThrowable(e));
			ErrorReporter.report(e);
		}

		catch (Exception e) {
			// This catches exceptions thrown while the callbacks are being set up. Exceptions
			// inside the callbacks are thrown later on the executor and are not caught here.
			logger.error("Something bad happened while trying to handle push notification {}: {}", data, GeneralUtils.describeThrowable(e));
			ErrorReporter.report(e);
		}
	}

	@Override public void onCreate() {
		super.onCreate();
		WiperApplication app = WiperApplication.getInstance();
		// Stores the application's notification service holder, which handleNotification reads on
		// each message.
		notificationServiceRef = app.notificationService;
	}
}

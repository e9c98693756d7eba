/*
 * Implements CurrentUser by reading through to the client's MyAccount and MyPresence, and by
 * forwarding every observer call to one ObservableDelegate. The constructor makes that delegate an
 * observer of both sources. Name and phone changes are sent to the API connection as update
 * requests, and on success the returned account is merged into MyAccount and observers are
 * notified. Avatar changes go to the avatar connection, and the upload stays recorded as pending
 * until it succeeds. Both kinds of callback run on the context's callback executor.
 */
package com.ralvera.client;

import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.account.MyAccount;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.client.presence.MyPresence;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.protocol.request.account.Update;
import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.ralvera.utils.observers.ObservableDelegate;
import com.ralvera.utils.observers.Observer;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Represents current user information to display. */
class CurrentUserImpl implements CurrentUser {
	private static final Logger log = LoggerFactory.getLogger(CurrentUserImpl.class);
	
	private final WiperClient wiperClient;
	private final MyAccount myAccount;
	private final MyPresence myPresence;
	/**
	 * Holds the observers registered on this user and is itself registered on MyAccount and
	 * MyPresence.
	 */
	private final ObservableDelegate<CurrentUser, Object> observableSupport = new ObservableDelegate<>(this);
	/**
	 * Written from the caller's thread and from the callback executor; the field is volatile
	 * and no lock guards it.
	 */
	private volatile Optional<? extends PendingAvatarUpload> pendingUploadOptional = Optional.absent();
	
	public CurrentUserImpl(WiperClient client) {
		this.wiperClient = client;
		this.myAccount = client.getAccountController().getMyAccount();
		this.myPresence = client.getPresenceController().getMyPresence();
		// Registering the delegate on both sources lets their updates reach the delegate as well
		// as direct notifications from this class.
		myPresence.addObserver(observableSupport);
		myAccount.addObserver(observableSupport);
	}
	
	/** {@inheritDoc} */
	@Override
	public AccountId getID() {
		return myAccount.getID();
	}

	/** {@inheritDoc} */
	@Override
	public String getSocialID() {
		// The social ID is the account's Facebook ID.
		return myAccount.getFacebookId();
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return myAccount.getName();
	}

	/** {@inheritDoc} */
	@Override
	public String getEmail() {
		return myAccount.getEmail();
	}

	/** {@inheritDoc} */
	@Override
	public String getPhone() {
		return myAccount.getPhone();
	}

	/** {@inheritDoc} */
	@Override
	public FlakeId getAvatarID() {
		return myAccount.getAvatarID();
	}

	/** {@inheritDoc} */
	@Override
	public InstancePresence getPresence() {
		return myPresence.get();
	}
	
	/** {@inheritDoc} */
	@Override
	public ListenableFuture<Update.Result> changeName(String newName) {
		return changeData(Update.Name.with(newName));
	}
	
	/** {@inheritDoc} */
	@Override
	public ListenableFuture<Update.Result> changePhone(String newPhone) {
		// A null, empty or whitespace-only phone sends no request and returns a future that is
		// already cancelled.
		return (StringUtils.isNotBlank(newPhone)? changeData(Update.Phone.with(newPhone)) : Futures.immediateCancelledFuture());
	}

	/**
	 * Sends an update of one field for the current account ID and returns the request's own
	 * future. The merge and notification run later on the callback executor, so a caller that
	 * reacts to the future directly may see it complete before MyAccount is updated.
	 */
	private ListenableFuture<Update.Result> changeData(Update.Command.Data value) {
		final ListenableFuture<Update.Result> result = wiperClient.getContext().getWiperApiConnection().executeRequest(new Update.Request(getID(), value));
		Futures.addCallback(result, new FutureCallback<Update.Result>() {
			@Override
			public void onSuccess(Update.Result result) {
				// The account returned by the server is merged before observers are told, so that
				// they read the updated values.
				myAccount.mergeUpdate(result.getAccount());
				notifyObservers();
			}
			
			@Override
			public void onFailure(Throwable t) {
				// Failures are only logged here; callers still see them through the returned
				// future.
				log.error("Got error on updating account", t);
			}
		}, wiperClient.getContext().getCallbackExecutor());
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public ProgressListenableFuture<FlakeId> changeAvatar(UploadData newAvatar) {
		final ProgressListenableFuture<FlakeId> uploadProgress = wiperClient.getContext().getAvatarConnection().uploadUserAvatar(newAvatar);
		// Set before the callback is registered, so a callback that runs at once still clears it.
		this.pendingUploadOptional = Optional.of(PendingAvatarUploadImpl.of(uploadProgress, newAvatar));
		
		// On success the new avatar ID is stored, the pending upload is cleared and observers are
		// notified. On failure the error is only logged and the pending upload stays set.
		Futures.addCallback(uploadProgress, new FutureCallback<FlakeId>() {
			/** {@inheritDoc} */
			@Override
			public void onSuccess(FlakeId result) {
				myAccount.setAvatarID(result);
				pendingUploadOptional = Optional.absent();
				observableSupport.notifyObservers();
			}
			
			/** {@inheritDoc} */
			@Override
			public void onFailure(Throwable t) {
				log.error("Caught exception on changing avatar", t);
			}
		}, wiperClient.getContext().getCallbackExecutor());
		
		return uploadProgress;
	}
	
	/** {@inheritDoc} */
	@Override
	public Optional<? extends PendingAvatarUpload> getPendingAvatarUpload() {
		return pendingUploadOptional;
	}

	/** {@inheritDoc} */
	@Override
	public void changePresence(InstancePresence newPresence) {
		// Passes the presence to MyPresence; this method itself notifies no observers.
		myPresence.set(newPresence);
		
	}
	
	/** {@inheritDoc} */
	@Override
	public void addObserver(Observer<? super CurrentUser> observer) {
		observableSupport.addObserver(observer);
	}
	
	/** {@inheritDoc} */
	public void handleUpdate(Object updatedObject) {
		observableSupport.handleUpdate(updatedObject);
	}
	
	/** {@inheritDoc} */
	@Override
	public void notifyObservers() {
		observableSupport.notifyObservers();		
	}
	
	/** {@inheritDoc} */
	@Override
	public int observersCount() {
		return observableSupport.observersCount();
	}
	
	/** {@inheritDoc} */
	@Override
	public void removeObserver(Observer<? super CurrentUser> observer) {
		observableSupport.removeObserver(observer);
	}
	
	/** {@inheritDoc} */
	@Override
	public void removeObservers() {
		observableSupport.removeObservers();
	}
	
	/**
	 * Lombok generates getters, equals, hashCode and toString for both fields, makes the
	 * constructor private and adds a static of factory that takes both fields.
	 */
	@Data(staticConstructor="of")
	private static final class PendingAvatarUploadImpl implements PendingAvatarUpload {
		private final ProgressListenableFuture<FlakeId> future;
		private final UploadData uploadedData;
	}
}

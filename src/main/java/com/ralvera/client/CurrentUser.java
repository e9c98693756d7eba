/*
 * Declares reads of the signed-in user's account fields and presence, plus the changes that can be
 * made to them, and is observable so that callers can react when those values change. Name and
 * phone changes return futures of the server's update result. An avatar change returns a
 * progress-reporting future of the new avatar's ID.
 */
package com.ralvera.client;

import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.protocol.request.account.Update;
import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.ralvera.utils.observers.Observable;

public interface CurrentUser extends Observable<CurrentUser> {
	/**
	 * An avatar upload still in progress, made up of its progress future and the data being
	 * uploaded.
	 */
	public interface PendingAvatarUpload {
		ProgressListenableFuture<FlakeId> getFuture();
		UploadData getUploadedData();
	}
	
	public AccountId getID();

	public String getSocialID();

    public String getName();

    public String getEmail();

    public String getPhone();

    public FlakeId getAvatarID();
    
    public InstancePresence getPresence();
    
    public ListenableFuture<Update.Result> changeName(String newName);
    
    public ListenableFuture<Update.Result> changePhone(String newPhone);
    
    public ProgressListenableFuture<FlakeId> changeAvatar(UploadData avatar);
    
    public void changePresence(InstancePresence newPresence);
    
    public Optional<? extends PendingAvatarUpload> getPendingAvatarUpload();
}

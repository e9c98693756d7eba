package com.ralvera.client;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.protocol.request.account.Update;
import com.ralvera.core.type.UAccountID;
import com.ralvera.core.type.UFlakeID;
import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.ralvera.utils.observers.Observable;

/**
 * The signed-in user's profile and presence; observers are told when any of them changes.
 */
public interface CurrentUser extends Observable<CurrentUser> {
	public interface PendingAvatarUpload {
		ProgressListenableFuture<UFlakeID> getFuture();
		UploadData getUploadedData();
	}
	
	public UAccountID getID();

	public String getSocialID();

    public String getName();

    public String getEmail();

    public String getPhone();

    public UFlakeID getAvatarID();
    
    public InstancePresence getPresence();
    
    /**
     * The returned future completes with the server's update result.
     */
    public ListenableFuture<Update.Result> changeName(String newName);
    
    /**
     * Implementations may cancel rather than send a request for unusable input.
     */
    public ListenableFuture<Update.Result> changePhone(String newPhone);
    
    /**
     * The future reports upload progress and completes with the new avatar's ID.
     */
    public ProgressListenableFuture<UFlakeID> changeAvatar(UploadData avatar);
    
    public void changePresence(InstancePresence newPresence);
    
    /**
     * Present only while an avatar upload started through changeAvatar has not yet succeeded.
     */
    public Optional<? extends PendingAvatarUpload> getPendingAvatarUpload();
}

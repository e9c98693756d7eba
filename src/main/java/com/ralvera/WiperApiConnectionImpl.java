/*
 * Builds service URLs for API calls, avatar and attachment uploads, and file and avatar downloads
 * from the current server info, then hands the work to a WiperHttpClient. Apart from getAuthToken,
 * each URL lookup sits inside a try that turns an IllegalStateException into an already failed
 * future, so callers see such failures through the future rather than as a thrown exception.
 * Server info can be replaced at any time through the shared holder, and authentication is read
 * from, and cleared in, the transport's cookies.
 */
package com.ralvera;

import com.ralvera.core.connection.AuthToken;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.connection.ServerInfo;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;

import java.io.File;
import java.net.URI;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

public class WiperApiConnectionImpl
        implements AvatarRepository, FileApi, WiperApiConnection
{
    private static final Logger logger = Loggers.getLogger("ApiConnection", Markers.http);

    /**
     * Every request reads its URLs from this holder at call time, so setServerInfo affects only
     * calls made afterwards.
     */
    public final DelegatingServerInfo serverInfoHolder = new DelegatingServerInfo(
            new IllegalStateException("Not enough server info"));
    private final WiperHttpClient transport;
    
    public WiperApiConnectionImpl(ServerInfo serverInfo, WiperHttpClient connection)
    {
        this.transport = Checks.notNull(connection);
        // setServerInfo is final, so calling it from the constructor always runs this class's
        // version.
        setServerInfo(serverInfo);
    }
    
    /**
     * Checks the target before downloading: it must be non-null and have a parent, and that parent
     * must be a directory or be created by mkdirs. A bare name such as "a.png" has no parent and
     * fails even though the working directory exists; an invalid target yields an immediately
     * failed future, never a thrown exception.
     */
    private ProgressFuture<File> downloadTo(URI url, File targetFile)
    {
        // checking file
        boolean valid;
        if (targetFile == null) { valid = false; }
        else
        {
            File parentFile = targetFile.getParentFile();
            if (parentFile == null) { valid = false; }
            else // have parent dir loc
            {
                if (parentFile.exists()) { valid = parentFile.isDirectory(); }
                else { valid = parentFile.mkdirs(); }
            }
        }
        
        if (valid) { return transport.downloadTo(url, targetFile); }
        else
        {
            IllegalStateException t = new IllegalStateException("Not a valid target file: " + targetFile);
            return ProgressFutures.immediateFailure(t);
        }
    }
    
    @Override
    public <T> ListenableFuture<T> executeRequest(Request<T> request)
    {
        ListenableFuture<T> ret;
        try
        {
            URI serviceAddr = serverInfoHolder.getJsonApiUrl();
            // The controller name is resolved as a relative reference, so with a base path ending
            // in "/api/" a controller "user" becomes "/api/user", while a base ending in "/api"
            // would give "/user".
            ret = this.transport.executeRequest(serviceAddr.resolve(request.getController().toString()), request);
        }
        catch (IllegalStateException e) { ret = Futures.immediateFailedFuture(e); }
        return ret;
    }
    
    // avatars
    @Override
    public final ProgressFuture<FlakeId> uploadUserAvatar(UploadSource source)
    {
        ProgressFuture<FlakeId> ret;
        try
        { ret = this.transport.executeRequest(serverInfoHolder.getUserAlbumUrl().resolve("upload"), new UploadRequests.UserAlbumUpload(source)); }
        catch (IllegalStateException e) { ret = ProgressFutures.immediateFailure(e); }
        return ret;
    }

    @Override
    public final ProgressFuture<FlakeId> uploadRoomAvatar(UploadSource source, FlakeId roomId)
    {
        ProgressFuture<FlakeId> ret;
        try
        {
            // Produces a relative path such as "<roomId>/upload" under the upload URL.
            String path = roomId.toString() + "/upload";
            ret = this.transport.executeRequest(serverInfoHolder.getRoomAlbumUrl().resolve(path), new UploadRequests.RoomAlbumUpload(source));
        }
        catch (IllegalStateException e) { ret = ProgressFutures.immediateFailure(e); }
        return ret;
    }

    @Override
    public final ProgressFuture<File> downloadAvatar(UAvatarEntityType type, FlakeId entityId, UAvatarSize size, File targetFile)
    {
        ProgressFuture<File> ret;
        try
        {
            final String typeStr = type.toString();
            final String sizeStr = size.toString();
            final String idStr = entityId.toString();
            // CDN layout puts size before id, as type/size/id; any other layout uses type/id/size.
            final String path = serverInfoHolder.getAvatarLayout() == ServerInfo.AvatarLayoutType.CDN
                    ? typeStr + '/' + sizeStr + '/' + idStr
                    : typeStr + '/' + idStr + '/' + sizeStr;
            ret = this.downloadTo(serverInfoHolder.getAvatarDownloadUrl().resolve(path), targetFile);
        }
        catch (IllegalStateException e) { ret = ProgressFutures.immediateFailure(e); }
        return ret;
    }

    @Override
    public final ProgressFuture<FullAttachment> uploadChatAttachment(AccountId entityId, AccountId fileId, UploadSource source)
    {
        ProgressFuture<FullAttachment> ret;
        try
        {
            final String path = "account/" + entityId.toString() + "/chathistory/" + fileId;
            ret = this.transport.executeRequest(serverInfoHolder.getFileStorageUrl().resolve(path), new UploadRequests.AttachmentUpload(source));
        }
        catch (IllegalStateException e) { ret = ProgressFutures.immediateFailure(e); }
        return ret;
    }

    @Override
    public final ProgressFuture<FullAttachment> uploadRoomAttachment(AccountId entityId, FlakeId fileId, UploadSource source)
    {
        ProgressFuture<FullAttachment> ret;
        try
        {
            final String path = "account/" + entityId.toString() + "/room/" + fileId.toString();
            ret = this.transport.executeRequest(serverInfoHolder.getFileStorageUrl().resolve(path), new UploadRequests.AttachmentUpload(source));
        }
        catch (IllegalStateException e) { ret = ProgressFutures.immediateFailure(e); }
        return ret;
    }
    
    // files
    @Override
    public final ProgressFuture<File> download(String fileId, File targetFile)
    {
        ProgressFuture<File> ret;
        try
        {
            URI serviceAddr = serverInfoHolder.getFileStorageUrl();
            // The file id itself serves as the path relative to the file storage URL.
            ret = this.downloadTo(serviceAddr.resolve(fileId), targetFile);
        }
        catch (IllegalStateException e) { ret = ProgressFutures.immediateFailure(e); }
        return ret;
    }
    
    // info holder
    @Override
    public final void setServerInfo(ServerInfo serverInfo) { this.serverInfoHolder.delegate.set( serverInfo); }
    
    @Override
    public final ServerInfo getServerInfo() { return this.serverInfoHolder.getDelegate(); }
    
    @Override
    public final AuthToken getAuthToken()
    {
        // Unlike the other methods, an IllegalStateException from the API URL getter is not caught
        // here and reaches the caller.
        URI apiUrl = serverInfoHolder.getApiUrl();
        String unSsData = this.transport.getCookie(apiUrl, "un-ss-data");
        String unSsSign = this.transport.getCookie(apiUrl, "un-ss-sign");
        // Only whether each cookie is present is logged, not its value.
        logger.debug("authcookie present:  data={} sign={}", unSsData != null, unSsSign != null);
        // A token is returned only when both cookies are non-empty; if either is missing or empty
        // the result is null.
        return StringUtils2.isNotEmpty(unSsData) && StringUtils2.isNotEmpty(unSsSign)
                ? new AuthTokenHandle(unSsData, unSsSign) 
                : null;
    }

    /**
     * Only clears the transport's cookies and opens no connection.
     */
    @Override
    public final void clearAuthToken() { this.transport.clearCookies(); }

    @Override
    public boolean isConnected() { throw Exceptions.unsupported("STUB!"); }

    // authentication
    @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
    @EqualsAndHashCode
    static final class AuthTokenHandle implements AuthToken
    {
        /**
         * The two cookie values backing the token; Lombok equality compares both, and only code in
         * this package can construct a handle.
         */
        private final String unSsData;
        private final String unSsSign;

        @Override
        public final String getUnSsData() { return this.unSsData; }

        @Override
        public final String getUnSsSign() { return this.unSsSign; }

        @Override
        public final String toString()
        { return "ApiConnection.AuthTokenHandle(unSsData=" + this.unSsData + ", unSsSign=" + this.unSsSign + ")"; }
    }
}

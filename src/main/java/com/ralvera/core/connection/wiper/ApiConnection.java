/*
 * Connects the client to the server's JSON API, avatar service and file storage by turning the
 * current ServerInfo into URIs and passing each call to a WiperApiConnectionBackend, which returns
 * the futures. Each public method asks the adapter for a base URI, resolves a relative path
 * against it, and hands the URI plus a request object to the backend. The ServerInfo can be
 * swapped at any time through setServerInfo, and every later call uses the new one. The auth token
 * is never stored here; it is rebuilt on demand from two cookies held by the backend.
 */
package com.ralvera.core.connection.wiper;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.connection.AuthToken;
import com.ralvera.core.connection.AvatarConnection;
import com.ralvera.core.connection.FileStorageConnection;
import com.ralvera.core.connection.ServerInfo;
import com.ralvera.core.connection.ThrowingServerInfoAdapter;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.wiper.backend.WiperApiConnectionBackend;
import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.ralvera.utils.concurrent.ProgressListenableFutures;

import java.io.File;
import java.net.URI;

import lombok.Value;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.Either;

public class ApiConnection implements AvatarConnection, FileStorageConnection, WiperApiConnection {

    private static final Logger log = LoggerFactory.getLogger("HTTP");

    private final WiperApiConnectionBackend backend;
    /**
     * Built with an IllegalStateException, and every URL lookup below sits in a catch for that
     * type, so missing server info reaches callers as a failed future instead of a thrown
     * exception.
     */
    private final ThrowingServerInfoAdapter serverInfoAdapter
            = new ThrowingServerInfoAdapter(new IllegalStateException("Not enough server info"));

    public ApiConnection(ServerInfo serverInfo, WiperApiConnectionBackend backend) {
        this.backend = Validate.notNull(backend);
        // setServerInfo is final, so calling it from the constructor cannot run a subclass
        // override on a half-built object.
        setServerInfo(serverInfo);
    }

    @Override
    public ServerInfo getServerInfo() {
        return serverInfoAdapter.getAdaptee();
    }

    @Override
    public AuthToken getAuthToken() {
        // Cookies are looked up under the plain API URL, so the token is found only if the backend
        // stored the cookies for that URI; null comes back unless both cookies are non-empty.
        return buildAuthToken(serverInfoAdapter.getApiUrl());
    }

    @Override
    public void clearAuthToken() {
        // No field here holds the token, so clearing the backend's cookies is what makes later
        // getAuthToken calls stop finding it.
        backend.clearCookies();
    }

    @Override
    public final void setServerInfo(ServerInfo serverInfo) {
        serverInfoAdapter.setAdaptee(serverInfo);
    }

    @Override
    public boolean isConnected() {
        return (Boolean)CodeStyle.stub();
    }

    @Override
    public <T> ListenableFuture<T> executeRequest(Request<T> request) {
        try {
            // URI.resolve replaces the last path segment when the base lacks a trailing slash: a
            // base ending in /api/ resolving "user" gives /api/user, but a base ending in /api
            // gives /user.
            return backend.executeRequest(serverInfoAdapter.getJsonApiUrl().resolve(request.getController().toString()), request);
        } catch (IllegalStateException ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    @Override
    public ProgressListenableFuture<File> downloadAvatar(UAvatarEntityType avatarEntityType, FlakeId avatarID,
                                                         UAvatarSize size, File destinationFile) {
        try {
            String avatarPath = getAvatarPath(avatarEntityType.toString(), size.toString(), avatarID.toString(),
                    serverInfoAdapter.getAvatarLayout() == ServerInfo.AvatarLayoutType.CDN);
            // Routed through the private downloadFile so the destination directory check runs
            // before anything is fetched.
            return downloadFile(serverInfoAdapter.getAvatarDownloadUrl().resolve(avatarPath), destinationFile);
        } catch (IllegalStateException ex) {
            return ProgressListenableFutures.immediateFailedFuture(ex);
        }
    }

    @Override
    public ProgressListenableFuture<File> downloadFile(String vPath, File destinationFile) {
        try {
            return downloadFile(serverInfoAdapter.getFileStorageUrl().resolve(vPath), destinationFile);
        } catch (IllegalStateException ex) {
            return ProgressListenableFutures.immediateFailedFuture(ex);
        }
    }

    @Override
    public ProgressListenableFuture<FlakeId> uploadUserAvatar(UploadData avatarFile) {
        try {
            // Both avatar kinds post to the same "upload" endpoint; only the request object
            // differs.
            return backend.uploadFile(serverInfoAdapter.getAvatarUploadUri().resolve("upload"),
                    new UploadRequest.UserAvatar(avatarFile));
        } catch (IllegalStateException ex) {
            return ProgressListenableFutures.immediateFailedFuture(ex);
        }
    }

    @Override
    public ProgressListenableFuture<FlakeId> uploadWallAvatar(FlakeId wallID, UploadData avatarFile) {
        try {
            return backend.uploadFile(serverInfoAdapter.getAvatarUploadUri().resolve("upload"),
                    new UploadRequest.WallAvatar(wallID, avatarFile));
        } catch (IllegalStateException ex) {
            return ProgressListenableFutures.immediateFailedFuture(ex);
        }
    }

    @Override
    public ProgressListenableFuture<TFullAttachment> uploadAttachment(AccountId myAccountID,
                                                                      Either<AccountId, String> opponentAccountID, UploadData file) {
        try {
            // For IDs whose toString gives "7" and "9", the path is "account/7/chathistory/9",
            // resolved against the file storage URL.
            String attachmentUploadPath = "account/" + myAccountID.toString() + "/chathistory/" + opponentAccountID.toString();
            return backend.uploadFile(serverInfoAdapter.getFileStorageUrl().resolve(attachmentUploadPath),
                    new UploadRequest.Attachment(file));
        } catch (IllegalStateException ex) {
            return ProgressListenableFutures.immediateFailedFuture(ex);
        }
    }

    @Override
    public ProgressListenableFuture<TFullAttachment> uploadAttachment(FlakeId wallID, UploadData file) {
        try {
            // A wall ID printing as "5" gives "wall/5".
            String attachmentUploadPath = "wall/" + wallID.toString();
            return backend.uploadFile(serverInfoAdapter.getFileStorageUrl().resolve(attachmentUploadPath),
                    new UploadRequest.Attachment(file));
        } catch (IllegalStateException ex) {
            return ProgressListenableFutures.immediateFailedFuture(ex);
        }
    }

    private AuthToken buildAuthToken(URI serverUri) {
        final String data = backend.getCookieValue(serverUri, "un-ss-data");
        final String sign = backend.getCookieValue(serverUri, "un-ss-sign");
        // Only presence is logged, so the cookie contents stay out of the debug log.
        log.debug("authcookie:  data present={}, sign present={}", data != null, sign != null);
        return AuthTokenHandle.create(data, sign);
    }

    private ProgressListenableFuture<File> downloadFile(URI uri, File destinationFile) {
        // The target's parent must be an existing directory or one that can be created; new
        // File("a.png") has a null parent and fails here.
        if (destinationFile == null || !isValidDirectory(destinationFile.getParentFile())) {
            return ProgressListenableFutures.<File>immediateFailedFuture(
                    new IllegalStateException("Not a valid target file: " + destinationFile)
            );
        }
        return backend.downloadFile(uri, destinationFile);
    }

    private static boolean isValidDirectory(File directory) {
        if (directory == null) {
            return false;
        }
        // Creates missing parent directories as a side effect; returns false when the path exists
        // as a plain file or mkdirs fails.
        return directory.exists() ? directory.isDirectory() : directory.mkdirs();
    }

    // CDN layout puts the size before the ID, the plain layout after it
    private static String getAvatarPath(String avatarType, String avatarSize, String avatarID, boolean isCDN) {
        // With type "user", size "big" and ID "42", CDN gives "user/big/42" and the plain layout
        // "user/42/big".
        return isCDN ? avatarType + "/" + avatarSize + "/" + avatarID :
                avatarType + "/" + avatarID + "/" + avatarSize;
    }

    @Value
    private static final class AuthTokenHandle implements AuthToken {

        public static AuthTokenHandle create(String unSsData, String unSsSign) {
            // isNotEmpty rejects null and "" but accepts whitespace, so a cookie of " " still
            // yields a token.
            return (StringUtils.isNotEmpty(unSsData) && StringUtils.isNotEmpty(unSsSign)) ?
                    new AuthTokenHandle(unSsData, unSsSign) : null;
        }

        private final String unSsData;
        private final String unSsSign;

        private AuthTokenHandle(String unSsData, String unSsSign) {
            this.unSsData = unSsData;
            this.unSsSign = unSsSign;
        }
    }
}

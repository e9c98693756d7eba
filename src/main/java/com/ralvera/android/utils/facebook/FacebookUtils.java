package com.ralvera.android.utils.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.ralvera.android.R;
import com.ralvera.client.facebook.FacebookFriend;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Facebook session, friends, invite and feed calls through the Facebook SDK.
 */
public final class FacebookUtils {
    private static final List<String> READ_PERMISSIONS = Arrays.asList("email", "user_friends");
    private static final String PUBLISH_PERMISSION = "publish_actions";

    private FacebookUtils() {
    }

    public static Session openActiveSession(Activity activity, Session.StatusCallback callback) {
        return Session.openActiveSession(activity, true, READ_PERMISSIONS, callback);
    }

    public static void facebookLogout(Context context) {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(context);
        }
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    public static void requestFriends(Session session, String apiVersion, Request.GraphUserListCallback callback) {
        Request request = Request.newMyFriendsRequest(session, callback);
        request.setVersion(apiVersion);
        request.executeAsync();
    }

    public static void sendInvite(Session session, Collection<FacebookFriend> friends, WebDialog.OnCompleteListener listener) {
        String[] ids = new String[friends.size()];
        int i = 0;
        for (FacebookFriend friend : friends) {
            ids[i++] = friend.getID();
        }
        sendInvite(session, StringUtils.join(ids, ','), null, listener);
    }

    public static void sendInvite(Session session, String to, String message, final WebDialog.OnCompleteListener listener) {
        final Bundle params = new Bundle();
        params.putString("to", to);
        params.putString("message", message);
        new Request(session, "me/apprequests", params, HttpMethod.POST, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if (listener != null) {
                    listener.onComplete(params, error == null ? null : error.getException());
                }
            }
        }).executeAsync();
    }

    /**
     * Returns true when the session may already post to the feed; otherwise asks for the publish
     * permission and reports the outcome to the callback, which the session keeps until it removes
     * itself.
     */
    public static boolean checkOrAskPublishPermission(Activity activity, Session session, Session.StatusCallback callback) {
        if (session.getPermissions().contains(PUBLISH_PERMISSION)) {
            return true;
        }
        session.addCallback(callback);
        session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, PUBLISH_PERMISSION));
        return false;
    }

    public static void sendFeed(Activity activity, Session session) {
        Request.newStatusUpdateRequest(session, activity.getString(R.string.facebook_feed_message), null).executeAsync();
    }
}

/*
 * Sends a Facebook invite to a contact and then places a call to that contact. After views are
 * ready, socialCallInvite stores the contact and a missed-call message, and sets
 * finishAfterInvite. socialMessageInvite continues only with a network connection, and only for a
 * fake account that has not been invited today. It then checks an open session's token or opens a
 * new session. The base fragment reports the result through the Callback methods. A received token
 * sends the invite, records it through the client's invite controller and clears the pending
 * contact and message. Every path that reaches callToFacebookOpponent starts CallActivity and
 * finishes the host, but only when finishAfterInvite is set.
 */
package com.ralvera.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.activity.CallActivity;
import com.ralvera.android.ui.fragment.base.FacebookFragment;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.facebook.FacebookUtils;
import com.ralvera.client.WiperClient;
import com.ralvera.client.contact.Contact;
import com.ralvera.core.struct.TAccount;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EFragment
public class FacebookInviteFragment extends FacebookFragment implements FacebookFragment.Callback {

    private static final Logger log = LoggerFactory.getLogger(FacebookInviteFragment.class);


    // Fields
    //
    private boolean finishAfterInvite;

    /**
     * Text of the pending invite. It is cleared to "" once a token has been handled, and a blank
     * value means no invite is sent.
     */
    private String message;
    /**
     * Contact awaiting an invite. It is reset to absent after a token is handled, so a later token
     * callback does nothing.
     */
    private Optional<Contact> contact = Optional.absent();

    // Init
    //

    public static FacebookInviteFragment create(Contact contact) {
        FacebookInviteFragment fragment = FacebookInviteFragment_.builder().build();
        // A null contact becomes absent. In that case socialMessageInvite only logs and does
        // nothing else.
        fragment.contact = Optional.fromNullable(contact);
        return fragment;
    }

    @AfterViews protected void initialize() {
        socialCallInvite(contact);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment as its own callback, so the base fragment's token and login
        // results arrive in the methods below.
        setCallback(this);
    }


    // FacebookFragment.Callback
    //

    @Override public void onFacebookTokenReceive(Session session) {
        if (this.contact.isPresent()) {
            Contact contact = this.contact.get();
            // The invite is skipped when the message is blank or the contact was already invited
            // today. The call below still goes ahead either way.
            if (StringUtils.isNotBlank(this.message) && !isInvitedToday(contact)) {
                track(MixPanel.Event.INVITED_USER(MixPanel.Event.InvitationSource.FACEBOOK_INDIVIDUAL, MixPanel.Event.InvitationMethod.FACEBOOK));
                FacebookUtils.sendInvite(session,contact.getSocialID(), this.message, null);
                updateInvited(contact);
            }
            callToFacebookOpponent(contact);
            this.message = "";
            this.contact = Optional.absent();
        }
    }

    @Override public void onFacebookTokenInvalid() {
        // A missing or invalid token leads to a new Facebook session being opened with the base
        // fragment's loginCallback.
        FacebookUtils.openActiveSession(getActivity(), loginCallback);
    }

    @Override public void onFacebookLoginCanceled() {
        // A cancelled login still places the call, just without sending any invite.
        if (this.contact.isPresent()) {
            callToFacebookOpponent(this.contact.get());
        }
    }


    // Internal
    //

    private void callToFacebookOpponent(Contact contact) {
        final Activity activity = getActivity();
        // There is no activity while the fragment is detached. Without finishAfterInvite, no call
        // is started.
        if (activity != null && this.finishAfterInvite) {
            CallActivity.actionCallTo(activity, contact);
            activity.finish();
        }
    }

    protected void socialCallInvite(Optional<Contact> contact) {
        this.finishAfterInvite = true;
        socialMessageInvite(contact, getString(R.string.facebook_missed_call));
    }

    protected void socialMessageInvite(Optional<Contact> contact, String message) {
        if (Android.isNetworkAvailable(getActivity()) && contact.isPresent()) {
            Contact inviteContact = contact.get();
            // Real accounts, and fake accounts already invited today, get no invite and go
            // straight to the call.
            if (inviteContact.getType() == TAccount.Type.fake && !isInvitedToday(inviteContact)) {
                this.contact = contact;
                this.message = message;

                final Session session = Session.getActiveSession();
                // An opened session has its token checked. A missing or closed session is handled
                // the same way as an invalid token.
                if (session != null && session.isOpened()) {
                    checkToken(session);
                } else {
                    onFacebookTokenInvalid();
                }
            } else {
                log.debug("Social invite can not be sent. Only one time a day for fake accounts it's provided");
                callToFacebookOpponent(inviteContact);
            }
        } else {
            log.debug("Social invite can not be sent. Network is not available or contact is not preset");
        }
    }

    private static void updateInvited(Contact contact) {
        WiperClient client = WiperApplication.getInstance().getWiperClient();
        // With no client, the invite is not recorded.
        if(client != null) {
            client.getFacebookInviteController().setInvitedToday(contact.getSocialID());
        }
    }

    private static boolean isInvitedToday(Contact contact) {
        WiperClient client = WiperApplication.getInstance().getWiperClient();

        // A missing client counts as not invited.
        return client != null && client.getFacebookInviteController().isInvitedToday(contact.getSocialID());
    }
}

/*
 * Presents a Facebook friend as an address book item. The name, social id, registration flag and
 * creation time come from the friend, while emails and phones are always empty and the numeric id
 * is always zero. Avatar links are built from the friend's Facebook id on the Graph API picture
 * endpoint, and the large variant appends a type query. Accounts are looked up by social id in one
 * account storage that all instances share through a static field; lookups return nothing until
 * that field is set.
 */
package com.ralvera.android.app.addressbook;

import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.ralvera.client.account.AccountStorage;
import com.ralvera.client.facebook.FacebookFriend;
import com.ralvera.core.struct.TAccountFull;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class FacebookItem extends AbstractAddressBookItem {
    private final FacebookFriend facebookFriend;
    private static final String FACEBOOK_GRAPH_DOMAIN = "https://graph.facebook.com/";
    private static final String PICTURE_POSTFIX = "/picture";
    private static final String LARGE_PICTURE_POSTFIX = "?type=large";

    @Override
    public long getID() { return 0; }

    @Override
    public String getSocialID() { return facebookFriend.getFacebookID();   }

    @Override
    public String getName() { return facebookFriend.getName(); }

    @Override
    public Optional<String> getRealName() { return Optional.absent(); }

    @Override
    public Set<String> getEmails() { return Collections.emptySet();  }

    @Override
    public Set<String> getPhones() { return Collections.emptySet(); }

    @Override
    public Set<String> getEmailsAndPhones() {  return Collections.emptySet(); }

    @Override
    public Optional<Uri> getAvatarPreviewUri() { return makeAvatarUri(false); }

    @Override
    public Optional<Uri> getAvatarUri() { return makeAvatarUri(true); }

    /**
     * Example: for id 123 the link is the Graph domain followed by 123/picture. With large set,
     * ?type=large is appended. The result is always present.
     */
    private  Optional<Uri> makeAvatarUri(boolean large)   {
        StringBuilder avatarLink = new StringBuilder(FACEBOOK_GRAPH_DOMAIN).append(facebookFriend.getFacebookID()).append(PICTURE_POSTFIX);
        if(large)
           avatarLink.append(LARGE_PICTURE_POSTFIX);

        Uri avatarURI =  Uri.parse(avatarLink.toString());
        return Optional.of(avatarURI);
   }

    @Override
    public boolean isSocialFriend() { return true; }

    @Override
    public boolean isWiperUser() { return facebookFriend.isWiperUser(); }

    /**
     * Always false, because the item has no emails or phones to match; only the friend-level flag
     * reports registration.
     */
    @Override
    public boolean isWiperUser(String identifier)  { return false; }

    @Override
    public Optional<FlakeId> getAvatarID() { return Optional.absent(); }

    @Override
    public Map<String, TAccountFull> accounts() {
        // A new map is built on each call. It is empty while storage is unset or when no account
        // is stored under the social id, and otherwise holds one entry keyed by that id.
        Map<String, TAccountFull> accounts = Maps.newHashMap();
        if (accountStorage.isPresent()) {
            String identifier = getSocialID();
            TAccountFull account = accountStorage.get().find(identifier);
            if (account != null) { accounts.put(identifier, account); }
        }
        return accounts;
    }

    public Timestamp getCreatedTime() { return facebookFriend.getCreated(); }

    public FacebookItem(FacebookFriend facebookFriend)
    {
        this.facebookFriend = facebookFriend;
    }


    /**
     * Static, so the storage set here serves every FacebookItem, including ones created earlier.
     */
    private static Optional<AccountStorage> accountStorage = Optional.absent();
    public static void setAccountStorage(Optional<AccountStorage> accountStorage) { FacebookItem.accountStorage = accountStorage; }
}

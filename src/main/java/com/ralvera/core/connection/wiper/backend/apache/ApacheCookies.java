/*
 * Looks up cookie values in an Apache HttpClient cookie store, and can clear that store. Each
 * lookup first drops the cookies that have expired at the current time. It then returns the value
 * of the first cookie whose name matches and which applies to the given URI, or null when none
 * does.
 */
package com.ralvera.core.connection.wiper.backend.apache;

import java.net.URI;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import com.ralvera.GeneralUtils;

public class ApacheCookies {
    
    private final CookieStore cookieStore;
    
    public ApacheCookies(final CookieStore cookieStore) {
        this.cookieStore = Validate.notNull(cookieStore);
    }

    public String getCookieValue(final URI uri, final String cookieName) {
        this.removeOutdatedCookies();
        Validate.notNull(uri);
        Validate.notEmpty(cookieName);

        // Expired cookies are removed before the arguments are checked, so even a rejected call
        // prunes the store.
        return findCookieAndReturnValue(this.cookieStore.getCookies(), GeneralUtils.rootIfEmpty(uri), cookieName);
    }
    
    public void clear() {
        this.cookieStore.clear();
    }

    private void removeOutdatedCookies() {
        this.cookieStore.clearExpired(new Date());
    }

    private static String findCookieAndReturnValue(final Iterable<Cookie> cookies, final URI cookieUri, final String cookieName) {
        for(final Cookie cookie : cookies) {
            if (isCookieMatches(cookie, cookieUri, cookieName)) {
                return cookie.getValue();
            }
        }

        return null;
    }

    private static boolean isCookieMatches(final Cookie cookie, final URI cookieUri, final String cookieName) {
        return StringUtils.equals(cookie.getName(), cookieName) && isCookieValidForUri(cookie, cookieUri);
    }

    private static boolean isCookieValidForUri(final Cookie cookie, final URI uri) {
        // The domain must equal the host exactly, with no subdomain matching, and the URI path
        // must start with the cookie path: a cookie with path /api matches /api/login but not
        // /static.
        return StringUtils.equals(cookie.getDomain(), uri.getHost()) &&
                StringUtils.startsWith(uri.getPath(), cookie.getPath());
    }
}

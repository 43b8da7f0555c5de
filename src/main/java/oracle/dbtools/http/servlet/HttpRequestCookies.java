/*
 * Holds a request's cookies as private clones, so changes to the container's Cookie objects or to
 * those handed out cannot alter the held list. A copy-on-write builder makes changed sets, while
 * unchanged ones are shared.
 */
package oracle.dbtools.http.servlet;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The cookies of a request, captured once.
 */
final class HttpRequestCookies {
    private final List<Cookie> cookies;

    private HttpRequestCookies(final List<Cookie> cookies) {
        this.cookies = cookies;
    }

    static HttpRequestCookies from(final HttpServletRequest r) {
        final List<Cookie> cookies = new ArrayList<>();
        final Cookie[] held = r.getCookies();
        if (held != null) {
            for (final Cookie cookie : held) {
                // Cloning here cuts the link to the container's Cookie objects, which callers
                // could otherwise change after capture.
                cookies.add((Cookie) cookie.clone());
            }
        }
        return new HttpRequestCookies(cookies);
    }

    /**
     * @return copies of the cookies, or null when there are none (as the servlet API requires)
     */
    Cookie[] getCookies() {
        // Returning null for no cookies follows HttpServletRequest.getCookies, so callers keep
        // their usual null check.
        if (cookies.isEmpty()) {
            return null;
        }
        final Cookie[] copies = new Cookie[cookies.size()];
        for (int i = 0; i < copies.length; i++) {
            // Each call hands out fresh clones, so a caller that changes a returned cookie never
            // changes the held one.
            copies[i] = (Cookie) cookies.get(i).clone();
        }
        return copies;
    }

    Builder modify() {
        return new Builder(this);
    }

    /**
     * Copy-on-write builder; build() returns the seed itself when nothing changed.
     */
    static final class Builder {
        private final HttpRequestCookies existing;
        private final List<Cookie> cookies;
        private boolean modified;

        private Builder(final HttpRequestCookies existing) {
            this.existing = existing;
            this.cookies = new ArrayList<>(existing.cookies);
        }

        /**
         * Replaces the cookie of that name, or adds it.
         */
        Builder setCookie(final String name, final String value) {
            // Every cookie with that name is removed, duplicates included, and the new one is
            // appended. A replaced cookie therefore moves to the end of the list.
            cookies.removeIf(cookie -> cookie.getName().equals(name));
            cookies.add(new Cookie(name, value));
            modified = true;
            return this;
        }

        Builder clear() {
            // Clearing an already empty list leaves modified as it was, so build can still return
            // the seed.
            modified |= !cookies.isEmpty();
            cookies.clear();
            return this;
        }

        HttpRequestCookies build() {
            if (!modified) {
                return existing;
            }
            // The list is copied so that later calls on this builder cannot change a request it
            // has already built.
            return new HttpRequestCookies(new ArrayList<>(cookies));
        }
    }
}

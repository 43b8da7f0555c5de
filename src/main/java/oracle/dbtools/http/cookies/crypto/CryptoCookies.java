package oracle.dbtools.http.cookies.crypto;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.immutables.ImmutableMultiMap;

/**
 * Writes values as encrypted cookies, so the browser can hold them but can neither read nor
 * change them.
 * <p>
 * The values are form encoded in order ({@code k=v&...}, URL encoded UTF-8), encrypted with
 * AES/GCM using a random 12 byte IV and a 128 bit tag, and the cookie value is the IV followed
 * by the cipher text, base64url encoded without padding.
 */
public class CryptoCookies {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    /**
     * @param key the AES key used to encrypt the cookie values
     */
    public CryptoCookies(final SecretKey key) {
        this.key = key;
    }

    /**
     * Adds an encrypted, HttpOnly cookie holding the values to the response.
     *
     * @param response the response to add the cookie to
     * @param name     the name of the cookie
     * @param values   the values to hold, in order
     */
    public void add(final HttpServletResponse response, final String name,
            final ImmutableMultiMap<String, String> values) {
        final Cookie cookie = new Cookie(name, encrypt(formEncode(values)));
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }

    private static String formEncode(final ImmutableMultiMap<String, String> values) {
        final StringBuilder form = new StringBuilder();
        for (final Map.Entry<String, Collection<String>> entry : values.map().entrySet()) {
            for (final String value : entry.getValue()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
                form.append('=');
                form.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
        return form.toString();
    }

    private String encrypt(final String text) {
        final byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            final byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            final byte[] value = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, value, 0, iv.length);
            System.arraycopy(sealed, 0, value, iv.length, sealed.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

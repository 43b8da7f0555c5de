package oracle.dbtools.http.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.Text;

/**
 * The body of a request. A POST of application/x-www-form-urlencoded content is read once: its
 * parameters are decoded and its bytes kept, so the body can be read again. Any other body is
 * passed through unread and has no parameters.
 */
final class FormBody {
    private static final String FORM_MEDIA_TYPE = "application/x-www-form-urlencoded";

    private final ImmutableMultiMap<String, String> parameters;
    private final byte[] bytes;
    private final ServletInputStream body;

    private FormBody(final ImmutableMultiMap<String, String> parameters, final byte[] bytes,
            final ServletInputStream body) {
        this.parameters = parameters;
        this.bytes = bytes;
        this.body = body;
    }

    static FormBody formBody(final HttpServletRequest r) {
        try {
            return formBody(r.getMethod(), r.getContentType(), r.getInputStream());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param contentType may be null
     */
    static FormBody formBody(final String method, final String contentType, final ServletInputStream body) {
        final ContentType type = contentType == null ? null : ContentType.contentType(contentType);
        if (!"POST".equalsIgnoreCase(method) || type == null
                || !FORM_MEDIA_TYPE.equalsIgnoreCase(type.mediaType())) {
            return new FormBody(Immutables.multiMaps().<String, String>builder().build(), null, body);
        }
        final String charset = type.parameter("charset");
        final byte[] bytes;
        try {
            bytes = body.readAllBytes();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        final Charset encoding = Charset.forName(charset == null ? Text.defaultEncoding() : charset);
        return new FormBody(parse(new String(bytes, encoding), encoding), bytes, null);
    }

    /**
     * Decodes "name=value&amp;name=value", keeping the order. A name without '=' has the value "".
     */
    static ImmutableMultiMap<String, String> parse(final String encoded, final Charset encoding) {
        final ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
        if (encoded == null) {
            return parameters.build();
        }
        for (final String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            final String name = eq < 0 ? pair : pair.substring(0, eq);
            final String value = eq < 0 ? "" : pair.substring(eq + 1);
            parameters.add(URLDecoder.decode(name, encoding), URLDecoder.decode(value, encoding));
        }
        return parameters.build();
    }

    /**
     * @return the decoded form parameters; none for a body that is not a form
     */
    ImmutableMultiMap<String, String> parameters() {
        return parameters;
    }

    /**
     * @return for a form, a new stream over its bytes on each call; otherwise the body given
     */
    ServletInputStream body() {
        if (bytes != null) {
            return ServletInStream.servletStream(new ByteArrayInputStream(bytes));
        }
        return body;
    }
}

package oracle.dbtools.http;

/**
 * Well known HTTP header names. Each is its own name as a CharSequence, so it can be passed
 * wherever a header name is expected.
 */
public enum HttpHeader implements CharSequence {
    CONTENT_LENGTH("Content-Length"), CONTENT_TYPE("Content-Type"), COOKIE("Cookie");

    private final String text;

    HttpHeader(final String text) {
        this.text = text;
    }

    /**
     * @return the header name as sent, e.g. "Content-Type"
     */
    public String text() {
        return text;
    }

    /**
     * @return true when the name is this header's, ignoring case
     */
    public boolean matches(final CharSequence name) {
        return name != null && text.equalsIgnoreCase(name.toString());
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(final int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text;
    }
}

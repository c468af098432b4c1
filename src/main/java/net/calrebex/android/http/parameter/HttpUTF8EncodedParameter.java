package net.calrebex.android.http.parameter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A parameter whose value is URL-encoded as UTF-8 ("a b&c" becomes "a+b%26c").
 */
public class HttpUTF8EncodedParameter extends HttpParameter {

    public HttpUTF8EncodedParameter(final String name, final String value) {
        super(name, encode(value));
    }

    private static String encode(final String value) {
        try {
            return value != null ? URLEncoder.encode(value, "UTF-8") : null;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}

package net.calrebex.android.http;

import java.util.Map;

/**
 * The answer to one request as it came over the wire: status code and message, the body (already
 * gzip-decoded) and the headers. Header names are looked up without regard to case.
 */
public class HttpRawResponse {

    private int mCode;

    private String mMessage;

    private byte[] mData;

    private Map<String, String> mHeaders;

    public HttpRawResponse() {
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(final int value) {
        mCode = value;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(final String value) {
        mMessage = value;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(final byte[] value) {
        mData = value;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public void setHeaders(final Map<String, String> value) {
        mHeaders = value;
    }
}

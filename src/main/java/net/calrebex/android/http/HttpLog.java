/*
 * Collects a text trace of HTTP requests and responses in one shared in-memory buffer while
 * logging is turned on. Callers get the single instance and switch it on with setEnabled(true).
 * They then pass each request and raw response to the matching log overload, and read the
 * accumulated text with getData or empty it with clear. Every public method is synchronized on
 * that instance, so blocks written by different threads do not interleave, and each block is
 * framed by start and end marker lines with CRLF line endings.
 */
package net.calrebex.android.http;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import net.calrebex.android.http.auth.HttpAuth;
import net.calrebex.android.http.parameter.HttpParameter;

public class HttpLog {

    /**
     * SimpleDateFormat keeps mutable state; it is only used inside synchronized methods of the
     * single instance, so two timestamps are never formatted at the same time.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Exists only while logging is enabled and is null otherwise, which is how getData signals
     * that nothing is being recorded.
     */
    private StringBuilder mBuffer;

    private boolean mEnabled = false;

    private HttpLog() {

    }

    public static final HttpLog getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The instance is created when getInstance first touches this holder class, and class
     * initialization runs that only once.
     */
    private static final class SingletonHolder {
        private static final HttpLog INSTANCE = new HttpLog();
    }

    /**
     * Only a real change of state acts: enabling starts an empty buffer, disabling discards all
     * logged text, and repeating the current value keeps what was logged.
     */
    public final synchronized void setEnabled(final boolean enabled) {
        if (mEnabled != enabled) {
            mEnabled = enabled;
            mBuffer = enabled ? new StringBuilder() : null;
        }
    }

    /**
     * Guarded by mEnabled because the buffer is null while logging is off.
     */
    public final synchronized void clear() {
        if (mEnabled) {
            mBuffer.delete(0, mBuffer.length());
        }
    }

    /**
     * Returns null, not an empty string, when logging is disabled.
     */
    public final synchronized String getData() {
        return mBuffer != null ? mBuffer.toString() : null;
    }

    /**
     * Writes nothing when disabled or given null. The parameter, auth, header and body sections
     * appear only when present, so a GET with two headers yields Timestamp, Path, Method,
     * Header[0] and Header[1] lines.
     */
    public final synchronized void log(final HttpRequest request) {
        if (mEnabled && request != null) {
            mBuffer.append("=========== REQUEST ===========").append("\r\n");
            final String timestamp = mDateFormat.format(new Date());
            mBuffer.append(String.format("Timestamp: %1$s", timestamp)).append("\r\n");
            final String path = request.getPath();
            mBuffer.append(String.format("Path: %1$s", path)).append("\r\n");
            final String method = request.getMethod();
            mBuffer.append(String.format("Method: %1$s", method)).append("\r\n");
            final HttpParameter[] parameters = request.getParameters();
            final int parametersCount = parameters != null ? parameters.length : 0;
            if (parametersCount > 0) {
                for (int i = 0; i < parametersCount; i += 1) {
                    final HttpParameter httpParameter = parameters[i];
                    final String name = httpParameter.name;
                    final String value = httpParameter.value;
                    // Indices are zero-based positions in the request's parameter array.
                    mBuffer.append(String.format("Parameter[%1$d]: %2$s == %3$s", i, name, value)).append("\r\n");
                }
            }
            final HttpAuth auth = request.getAuth();
            if (auth != null) {
                // Records only the auth type name and implementing class name, no credential
                // values.
                mBuffer.append(String.format("Auth: %1$s (%2$s)", auth.getType().name(), auth.getClass().getSimpleName())).append("\r\n");
            }
            final Map<String, String> headers = request.getHeaders();
            final Set<Map.Entry<String , String>> entrySet = headers != null ? headers.entrySet() : null;
            final int headersCount = entrySet != null ? entrySet.size() : 0;
            if (headersCount > 0) {
                int i = 0;
                // Numbering follows the header map's own iteration order.
                for (Map.Entry<String , String> entry : entrySet) {
                    final String key = entry.getKey();
                    final String value = entry.getValue();
                    mBuffer.append(String.format("Header[%1$d]: %2$s == %3$s", i, key, value)).append("\r\n");
                    i += 1;
                }
            }
            final byte[] requestData = request.getData();
            final int requestDataLength = requestData != null ? requestData.length : 0;
            if (requestDataLength > 0) {
                // A body declared as multipart/form-data is left out. A body with any other
                // Content-Type, or none, is decoded with the platform default charset and written
                // in full.
                final String contentType = headers != null ? headers.get("Content-Type") : null;
                if (contentType == null || !contentType.startsWith("multipart/form-data")) {
                    final String data = new String(requestData);
                    mBuffer.append(String.format("Data: \r\n %1$s", data)).append("\r\n");
                }
            }
            mBuffer.append("========= END REQUEST =========").append("\r\n");
        }
    }

    /**
     * Mirrors the request overload, and writes nothing when disabled or given null.
     */
    public final synchronized void log(final HttpRawResponse response) {
        if (mEnabled && response != null) {
            mBuffer.append("=========== RESPONSE ===========").append("\r\n");
            final String timestamp = mDateFormat.format(new Date());
            mBuffer.append(String.format("Timestamp: %1$s", timestamp)).append("\r\n");
            final int code = response.getCode();
            mBuffer.append(String.format("Code: %1$d", code)).append("\r\n");
            final String message = response.getMessage();
            mBuffer.append(String.format("Message: %1$s", message)).append("\r\n");
            final Map<String, String> headers = response.getHeaders();
            final Set<Map.Entry<String , String>> entrySet = headers != null ? headers.entrySet() : null;
            final int headersCount = entrySet != null ? entrySet.size() : 0;
            if (headersCount > 0) {
                int i = 0;
                for (Map.Entry<String , String> entry : entrySet) {
                    final String key = entry.getKey();
                    final String value = entry.getValue();
                    mBuffer.append(String.format("Header[%1$d]: %2$s == %3$s", i, key, value)).append("\r\n");
                    i += 1;
                }
            }
            final byte[] responseData = response.getData();
            final int responseDataLength = responseData != null ? responseData.length : 0;
            if (responseDataLength > 0) {
                // A body whose Content-Type starts with image/ is skipped; when the map has no
                // Content-Type value, the body is always written as text.
                final String contentType = headers != null ? headers.get("Content-Type") : null;
                if (contentType == null || !contentType.startsWith("image/")) {
                    final String data = new String(responseData);
                    mBuffer.append(String.format("Data: \r\n %1$s", data)).append("\r\n");
                }
            }
            mBuffer.append("========= END RESPONSE =========").append("\r\n");
        }
    }
}

/*
 * Builds the target URL from the request's path and parameters, opens one connection, sets up TLS,
 * method, timeouts and headers, writes any body, then fills an HttpRawResponse from the status,
 * headers and decoded body. The HttpRequest is read for its settings and written back with the
 * byte counts sent and received, and HttpLog sees the request before sending and the response
 * after. Each execute call opens its own connection and disconnects it on every exit, including
 * when it throws.
 */
package net.calrebex.android.http.executor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.calrebex.android.http.HttpLog;
import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpRequest;
import net.calrebex.android.http.parameter.HttpParameter;

/**
 * Sends one attempt of a request over HttpURLConnection: the parameters go into the URL's query,
 * the data is the body. The answer's body is read for every status (the error stream for
 * non-2xx answers) and gunzipped when the server says Content-Encoding: gzip.
 */
public class HttpRequestExecutor {

    /**
     * Shared with the caller: execute reads its settings and stores the byte counts back into it.
     */
    private final HttpRequest<?> mRequest;

    public HttpRequestExecutor(final HttpRequest<?> request) {
        mRequest = request;
    }

    /**
     * Any failure in URL building, TLS setup, writing or reading propagates to the caller; no
     * response is logged then.
     */
    public HttpRawResponse execute() throws Throwable {
        final HttpRequest<?> request = mRequest;
        HttpLog.getInstance().log(request);

        // Gives an empty string when there are no parameters or every value is null, and the path
        // is then used unchanged.
        final String query = HttpParameter.buildUriQuery(request.getParameters());
        final String path = request.getPath();
        // Appends with "&" when the path already carries a query, e.g. path "/a?x=1" and query
        // "y=2" give "/a?x=1&y=2", and path "/a" gives "/a?y=2".
        final String url = query.length() > 0 ? path + (path.indexOf('?') != -1 ? "&" : "?") + query : path;

        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            final TrustManager[] trustManagers = request.getTrustManagers();
            // A custom SSL context is built only when the request supplies trust managers and the
            // URL is https; otherwise the platform's default socket factory stays.
            if (trustManagers != null && connection instanceof HttpsURLConnection) {
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            connection.setRequestMethod(request.getMethod());
            connection.setConnectTimeout(request.getConnectionTimeout());
            connection.setReadTimeout(request.getReadTimeout());
            // Stops HttpURLConnection from answering from an installed response cache, so each
            // attempt reaches the server.
            connection.setUseCaches(false);
            final Map<String, String> headers = request.getHeaders();
            if (headers != null) {
                for (final Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            final byte[] data = request.getData();
            if (data != null) {
                connection.setDoOutput(true);
                // The body length is known up front, so the connection streams it with a fixed
                // Content-Length instead of buffering it.
                connection.setFixedLengthStreamingMode(data.length);
                final OutputStream output = connection.getOutputStream();
                try {
                    output.write(data);
                } finally {
                    output.close();
                }
                // Recorded only after the whole body was written; with no body the sent count is
                // left as it was.
                request.setBytesSent(data.length);
            }

            final HttpRawResponse response = new HttpRawResponse();
            // Blocks until the status line arrives, sending the request first if it has not gone
            // out yet.
            final int code = connection.getResponseCode();
            response.setCode(code);
            response.setMessage(connection.getResponseMessage());

            // Header names are matched without regard to case, as HTTP defines them.
            final Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (final Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                final List<String> values = entry.getValue();
                // HttpURLConnection reports the status line under a null key, which is skipped;
                // repeated headers are joined, e.g. values "a" and "b" become "a,b".
                if (entry.getKey() != null && values != null && !values.isEmpty()) {
                    responseHeaders.put(entry.getKey(), String.join(",", values));
                }
            }
            response.setHeaders(responseHeaders);

            // Only 2xx codes read the input stream; any other code reads the error stream, which
            // can be null, and read then gives a null body.
            byte[] body = read(code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream());
            // Counted before decoding, so for a gzip answer this is the compressed size.
            request.setBytesReceived(body != null ? body.length : 0);
            // An empty body is not decoded, since GZIPInputStream needs at least a gzip header to
            // open.
            if (body != null && body.length > 0 && "gzip".equalsIgnoreCase(responseHeaders.get("Content-Encoding"))) {
                body = read(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            response.setData(body);

            HttpLog.getInstance().log(response);
            return response;
        } finally {
            // Frees the connection after success and after any thrown error alike.
            connection.disconnect();
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks; a null stream gives null, and the stream is
     * closed even when reading fails.
     */
    private static byte[] read(final InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }
}

/*
 * Stand-in replacement of the app's server (the app's own backend can't be had). A small working
 * HTTP server on 127.0.0.1 over the JDK's com.sun.net.httpserver and org.json, serving the API
 * that net.obriro.sdk calls, with real logic over stubs/server/seed.json and in-memory state.
 *
 * Java API (kept stable for the tests):
 *   ApiServer server = ApiServer.start(0);        // 0 = a free port; start(port, appScheme) too
 *   server.getPort(); server.getBaseUrl();        // "http://127.0.0.1:PORT"
 *   server.getStatusUrl();                        // getBaseUrl() + "/status"
 *   server.getState();                            // the in-memory state (see State)
 *   server.failNext("/config", 500);              // the next request to that path answers 500
 *   server.stop();
 * CBApiManager passes host = getBaseUrl(), version = "" and apiStatusHost = getStatusUrl(). Every
 * path may carry a version prefix (/v1, /v2...). Run alone: java server.ApiServer [port] (8080).
 *
 * Auth: POST /oauth/access_token (client_credentials) issues the token that every other call
 * sends as "Authorization: <token>" (401 without it); login, register and VerifyPassword issue
 * the "Login-Token" that user calls need (401 without it: the app takes it as an expired
 * session). Errors answer {"error":[{"error_type","params","message"}]}. No purchase, trial,
 * share claim or activation code succeeds unless a test puts it into the state (State.user(...),
 * State.activationCodes()).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {

    static final int NONE = 0;
    static final int CLIENT = 1;
    static final int USER = 2;

    /** One endpoint's logic; it returns a Reply or a JSON value (answered with 200). */
    interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** Thrown by handlers to answer with an error body. */
    static final class Failure extends RuntimeException {
        final int status;
        final String type;
        String param = "";

        Failure(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    static final class Reply {
        final int status;
        final Object body;
        final String contentType;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, Object body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** One request: merged parameters (query, form and top-level JSON keys), JSON body, path values. */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> vars = new HashMap<>();
        JSONObject json = new JSONObject();
        State.Account account;

        Call(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String var(String name) {
            return vars.get(name);
        }

        /** The value, or null when absent or empty. */
        String str(String key) {
            String value = params.get(key);
            return value == null || value.isEmpty() || value.equals("null") ? null : value;
        }

        String require(String key) {
            String value = str(key);
            if (value == null) {
                throw new Failure(400, "missing_parameter", "The parameter " + key + " is required.");
            }
            return value;
        }

        int integer(String key, int def) {
            String value = str(key);
            try {
                return value == null ? def : (int) Double.parseDouble(value);
            } catch (NumberFormatException e) {
                throw new Failure(400, "invalid_parameter", "The parameter " + key + " must be a number.");
            }
        }

        double number(String key) {
            String value = str(key);
            try {
                return value == null ? Double.NaN : Double.parseDouble(value);
            } catch (NumberFormatException e) {
                throw new Failure(400, "invalid_parameter", "The parameter " + key + " must be a number.");
            }
        }

        /** True for 1/true; false for 0/false/absent. */
        boolean flag(String key) {
            Boolean value = optFlag(key);
            return value != null && value;
        }

        Boolean optFlag(String key) {
            String value = str(key);
            return value == null ? null : (value.equals("1") || value.equalsIgnoreCase("true"));
        }

        List<String> csv(String key) {
            List<String> result = new ArrayList<>();
            String value = str(key);
            if (value != null) {
                for (String part : value.split(",")) {
                    if (!part.trim().isEmpty()) {
                        result.add(part.trim());
                    }
                }
            }
            return result;
        }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final int auth;
        final Handler handler;
        final int literals;

        Route(String method, String pattern, int auth, Handler handler) {
            this.method = method;
            this.parts = split(pattern);
            this.auth = auth;
            this.handler = handler;
            int count = 0;
            for (String part : parts) {
                count += part.startsWith("{") ? 0 : 1;
            }
            this.literals = count;
        }

        boolean matches(String[] segments, Map<String, String> vars) {
            if (segments.length != parts.length) {
                return false;
            }
            Map<String, String> found = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    found.put(parts[i].substring(1, parts[i].length() - 1), segments[i]);
                } else if (!parts[i].equals(segments[i])) {
                    return false;
                }
            }
            vars.putAll(found);
            return true;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final State mState;
    private final List<Route> mRoutes = new ArrayList<>();
    private final Map<String, Deque<Integer>> mFailures = new HashMap<>();

    private ApiServer(HttpServer server, ExecutorService executor, String appScheme) {
        mServer = server;
        mExecutor = executor;
        mState = new State(getBaseUrl(), appScheme);
        route("GET", "/", NONE, call -> new JSONObject().put("status", "ok"));
        route("GET", "/status", NONE, call -> new JSONObject().put("message", mState.statusMessage()));
        route("GET", "/img/{name}", NONE, ContentApi::image);
        route("GET", "/pages/{name}", NONE, call -> ContentApi.page(mState, call));
        new AccountApi(mState).register(this);
        new ContentApi(mState).register(this);
        new OfferApi(mState).register(this);
        new CollectionApi(mState).register(this);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. Links use the app's scheme (KApplicationScheme). */
    public static ApiServer start(int port) throws IOException {
        return start(port, "obriro");
    }

    /** As start(port), with the app's link scheme for the deep links in feed entries, tips and filters. */
    public static ApiServer start(int port, String appScheme) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "api-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        ApiServer apiServer = new ApiServer(server, executor, appScheme);
        server.createContext("/", apiServer::serve);
        server.start();
        return apiServer;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server replacement listening on " + server.getBaseUrl());
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getStatusUrl() {
        return getBaseUrl() + "/status";
    }

    public State getState() {
        return mState;
    }

    /** The next request to path (without version prefix, e.g. "/config") answers status once. */
    public void failNext(String path, int status) {
        synchronized (mFailures) {
            mFailures.computeIfAbsent(normalize(path), key -> new ArrayDeque<>()).add(status);
        }
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    void route(String method, String pattern, int auth, Handler handler) {
        mRoutes.add(new Route(method, pattern, auth, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Failure failure) {
            reply = error(failure.status, failure.type, failure.getMessage(), failure.param);
        } catch (Exception e) {
            reply = error(500, "server_error", String.valueOf(e), "");
        }
        byte[] data;
        if (reply.body == null) {
            data = new byte[0];
        } else if (reply.body instanceof byte[]) {
            data = (byte[]) reply.body;
        } else {
            data = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        boolean empty = data.length == 0 || exchange.getRequestMethod().equals("HEAD") || reply.status == 204;
        exchange.sendResponseHeaders(reply.status, empty ? -1 : data.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = normalize(exchange.getRequestURI().getRawPath());
        Integer failure;
        synchronized (mFailures) {
            Deque<Integer> queue = mFailures.get(path);
            failure = queue != null ? queue.poll() : null;
        }
        if (failure != null) {
            return error(failure, "service_unavailable", "The service failed to answer this request.", "");
        }
        String[] segments = split(path);
        Route found = null;
        boolean pathKnown = false;
        Map<String, String> vars = new HashMap<>();
        for (Route route : mRoutes) {
            Map<String, String> candidate = new HashMap<>();
            if (route.matches(segments, candidate)) {
                pathKnown = true;
                if (route.method.equals(method) && (found == null || route.literals > found.literals)) {
                    found = route;
                    vars = candidate;
                }
            }
        }
        if (found == null) {
            throw pathKnown ? new Failure(405, "method_not_allowed", method + " is not allowed on " + path + ".")
                    : new Failure(404, "not_found", "No such resource: " + path + ".");
        }
        Call call = new Call(method, path);
        call.vars.putAll(vars);
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        String body = readBody(exchange);
        if (body.startsWith("{")) {
            call.json = new JSONObject(body);
            for (Iterator<String> keys = call.json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = call.json.get(key);
                if (!(value instanceof JSONObject) && !(value instanceof JSONArray) && value != JSONObject.NULL) {
                    call.params.put(key, String.valueOf(value));
                }
            }
        } else {
            parseForm(body, call.params);
        }
        synchronized (mState) {
            if (found.auth >= CLIENT) {
                mState.checkClient(exchange.getRequestHeaders().getFirst("Authorization"));
            }
            if (found.auth == USER) {
                call.account = mState.checkUser(exchange.getRequestHeaders().getFirst("Login-Token"));
            }
            Object result = found.handler.handle(call);
            return result instanceof Reply ? (Reply) result : json(200, result);
        }
    }

    static Reply json(int status, Object body) {
        return new Reply(status, body, "application/json; charset=utf-8");
    }

    static Reply status(int status) {
        return new Reply(status, null, "application/json; charset=utf-8");
    }

    static Reply error(int status, String type, String message, String param) {
        JSONObject item = new JSONObject();
        try {
            item.put("error_type", type).put("params", param).put("message", message);
            return json(status, new JSONObject().put("error", new JSONArray().put(item)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8).trim();
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!key.isEmpty()) {
                into.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** Drops a /vN prefix and a trailing slash: "/v2/locations/" gives "/locations". */
    private static String normalize(String path) {
        String result = path == null || path.isEmpty() ? "/" : path;
        result = result.replaceFirst("^/v[0-9]+(?=/|$)", "");
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result.isEmpty() ? "/" : result;
    }

    private static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(decode(part));
            }
        }
        return parts.toArray(new String[0]);
    }
}

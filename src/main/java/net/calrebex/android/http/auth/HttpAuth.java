package net.calrebex.android.http.auth;

/**
 * Authentication a request may carry (HttpRequest.getAuth()); its type is named in the log.
 */
public interface HttpAuth {

    enum Type {
        BASIC
    }

    Type getType();
}

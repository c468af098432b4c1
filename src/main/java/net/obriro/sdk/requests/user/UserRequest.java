package net.obriro.sdk.requests.user;

/**
 * Marker for requests relating to users
 */
public interface UserRequest {

    /** Header key value for the login token */
    String HEADER_LOGIN_TOKEN = "Login-Token";

}

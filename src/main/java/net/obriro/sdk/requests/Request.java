/*
 * Shared millisecond limits: 15 s for connect and read, and a 10 s window for 5xx retries.
 */
package net.obriro.sdk.requests;

public interface Request {

    int CONNECTION_TIMEOUT = 15 * 1000;
    int READ_TIMEOUT = 15 * 1000;
    int SERVER_ERROR_RETRY_TIMEOUT = 10 * 1000;

}

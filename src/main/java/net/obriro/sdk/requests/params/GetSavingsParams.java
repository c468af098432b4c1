package net.obriro.sdk.requests.params;

/**
 * Container class representing the optional fields for a savings request.
 */
public class GetSavingsParams extends PageParams {
    // All parameters defined in PageParams
}

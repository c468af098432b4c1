/*
 * Parses an error response whose "error" key holds an array of objects, turning each one into a
 * nested Error with type, params and message strings. Callers can compare getErrorType with the
 * TYPE_ constants to recognise cases such as a missing social email.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseError {

    /////////////////////////////////////////////////////////////////////////////
    //
    // Error
    //

    public static class Error {

        public static final String JSON_KEY_ERROR_TYPE = "error_type";

        public static final String JSON_KEY_PARAMS = "params";

        public static final String JSON_KEY_MESSAGE = "message";

        public static final String TYPE_MISSING_SOCIAL_EMAIL = "missing_social_email";

        public static final String TYPE_PROMPT_CREATE_ACCOUNT = "prompt_create_account";

        private String mErrorType;
        public final String getErrorType() { return mErrorType; }
        public final void setErrorType(String value) { mErrorType = value; }

        private String mParam;
        public final String getParam() { return mParam; }
        public final void setParam(String value) { mParam = value; }

        private String mMessage;
        public final String getMessage() { return mMessage; }
        public final void setMessage(String value) { mMessage = value; }

        /**
         * optString without a default gives an empty string for a missing key, so no field is null
         * after parsing; a params value that is not a string is stored as its JSON text.
         */
        public Error(final JSONObject json) {
            mErrorType = json.optString(JSON_KEY_ERROR_TYPE);
            mParam = json.optString(JSON_KEY_PARAMS);
            mMessage = json.optString(JSON_KEY_MESSAGE);
        }
    }

    private static final String JSON_KEY_ERROR = "error";

    private Error[] mErrors;
    public final Error[] getErrors() { return mErrors; }
    public final void setErrors(Error[] value) { mErrors = value; }

    @SneakyThrows
    public ResponseError(final JSONObject json) {

        final JSONArray jsonErrors = json.optJSONArray(JSON_KEY_ERROR);

        final int errorCount = jsonErrors != null ? jsonErrors.length() : 0;

        // A missing or empty array leaves mErrors null rather than a zero-length array, so callers
        // of getErrors must check for null.
        if (errorCount > 0) {

            mErrors = new Error[errorCount];

            for (int i = 0; i < errorCount; i++) {
                // An element that is not an object makes getJSONObject throw, and @SneakyThrows
                // lets that leave the constructor undeclared.
                mErrors[i] = new Error(jsonErrors.getJSONObject(i));
            }
        }
    }
}

/*
 * Holds one logged API call: its timestamp, method, request line, request headers and body,
 * response code, response headers and response data. The record converts to and from a JSONObject,
 * and Parcel transport reuses that by writing the JSON text as a single string. Because the id is
 * not part of the JSON, any record read from JSON or a Parcel gets Long.MIN_VALUE as its id until
 * setId is called. toString lays the record out as a readable dump with marked sections.
 */
package net.obriro.android.debug.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBDebugApiRequestData implements Parcelable {

    private static final String JSON_KEY_TIMESTAMP = "timestamp";
    private static final String JSON_KEY_METHOD = "method";
    private static final String JSON_KEY_REQUEST = "request";
    private static final String JSON_KEY_REQUEST_HEADERS = "request_headers";
    private static final String JSON_KEY_REQUEST_BODY = "request_body";
    private static final String JSON_KEY_RESPONSE_CODE = "response_code";
    private static final String JSON_KEY_RESPONSE_HEADERS = "response_headers";
    private static final String JSON_KEY_RESPONSE_DATA = "response_data";

    /**
     * Long.MIN_VALUE marks an id that has not been assigned; the list adapter compares this value
     * to decide whether cached row text is still valid.
     */
    private long mId = Long.MIN_VALUE;
    private long mTimestamp = 0L;
    private String mMethod = null;
    private String mRequest = null;
    private Map<String, String> mRequestHeaders = null;
    private String mRequestBody = null;
    private int mResponseCode = 0;
    private Map<String, String> mResponseHeaders = null;
    private String mResponseData = null;

    public CBDebugApiRequestData() {
        // no-op
    }

    public CBDebugApiRequestData(JSONObject jsonObject) throws JSONException {
        fromJSONObject(jsonObject);
    }

    /**
     * The Parcel carries only the JSON string written by writeToParcel, so any field missing from
     * the JSON arrives here as a RuntimeException wrapping the JSONException.
     */
    protected CBDebugApiRequestData(Parcel in) {
        try {
            fromJSONObject(new JSONObject(in.readString()));
        } catch (JSONException jsonEx) {
            throw new RuntimeException(jsonEx);
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        try {
            // Serialising through toJSONObject means the id is not written, and header entries
            // with null or empty keys are lost in transit.
            out.writeString(toJSONObject().toString());
        } catch (JSONException jsonEx) {
            throw new RuntimeException(jsonEx);
        }
    }

    public final long getId() {
        return mId;
    }

    public final void setId(long id) {
        mId = id;
    }

    public final long getTimestamp() {
        return mTimestamp;
    }

    public final void setTimestamp(long timeStamp) {
        this.mTimestamp = timeStamp;
    }

    public final String getMethod() {
        return mMethod;
    }

    public final void setMethod(String method) {
        this.mMethod = method;
    }

    public final String getRequest() {
        return mRequest;
    }

    public final void setRequest(String request) {
        this.mRequest = request;
    }

    public final Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    public final void setRequestHeaders(Map<String, String> requestHeaders) {
        this.mRequestHeaders = requestHeaders;
    }

    public final String getRequestBody() {
        return mRequestBody;
    }

    public final void setRequestBody(String requestBody) {
        this.mRequestBody = requestBody;
    }

    public final int getResponseCode() {
        return mResponseCode;
    }

    public final void setResponseCode(int responseCode) {
        this.mResponseCode = responseCode;
    }

    public final Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public final void setResponseHeaders(Map<String, String> responseHeaders) {
        this.mResponseHeaders = responseHeaders;
    }

    public final String getResponseData() {
        return mResponseData;
    }

    public final void setResponseData(String responseData) {
        this.mResponseData = responseData;
    }

    public final void fromJSONObject(JSONObject jsonObject) throws JSONException {
        // The id is cleared because JSON never carries it, so reusing this object cannot leave a
        // stale id paired with new data.
        mId = Long.MIN_VALUE;
        JSONObject jsonMap;
        Iterator<String> keyIterator;
        String key;
        // timestamp, method, request and response_code are required: getLong, getString and getInt
        // throw JSONException when a key is absent, and the fields read before the failure stay
        // overwritten.
        mTimestamp = jsonObject.getLong(JSON_KEY_TIMESTAMP);
        mMethod = jsonObject.getString(JSON_KEY_METHOD);
        mRequest = jsonObject.getString(JSON_KEY_REQUEST);
        // Header objects are optional; when absent, the map is set to null rather than left empty,
        // so callers must check for null.
        jsonMap = jsonObject.optJSONObject(JSON_KEY_REQUEST_HEADERS);
        if (jsonMap != null) {
            mRequestHeaders = new HashMap<>(jsonMap.length());
            keyIterator = jsonMap.keys();
            while (keyIterator.hasNext()) {
                key = keyIterator.next();
                // getString coerces each header value to text, and it throws if a value is JSON
                // null.
                mRequestHeaders.put(key, jsonMap.getString(key));
            }
        } else {
            mRequestHeaders = null;
        }
        // optString yields an empty string when the key is absent. A null body is omitted by
        // toJSONObject, so after a round trip it comes back as an empty string, not null.
        mRequestBody = jsonObject.optString(JSON_KEY_REQUEST_BODY);
        mResponseCode = jsonObject.getInt(JSON_KEY_RESPONSE_CODE);
        jsonMap = jsonObject.optJSONObject(JSON_KEY_RESPONSE_HEADERS);
        if (jsonMap != null) {
            mResponseHeaders = new HashMap<>(jsonMap.length());
            keyIterator = jsonMap.keys();
            while (keyIterator.hasNext()) {
                key = keyIterator.next();
                mResponseHeaders.put(key, jsonMap.getString(key));
            }
        } else {
            mResponseHeaders = null;
        }
        mResponseData = jsonObject.optString(JSON_KEY_RESPONSE_DATA);
    }

    public final JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JSON_KEY_TIMESTAMP, mTimestamp);
        jsonObject.put(JSON_KEY_METHOD, mMethod);
        jsonObject.put(JSON_KEY_REQUEST, mRequest);
        if (mRequestHeaders != null) {
            JSONObject jsonMap = new JSONObject();
            for (String key : mRequestHeaders.keySet()) {
                // Null or empty keys are skipped, and JSONObject.put with a null value removes the
                // key, so headers whose value is null are dropped as well.
                if (key != null && key.length() > 0) {
                    jsonMap.put(key, mRequestHeaders.get(key));
                }
            }
            jsonObject.put(JSON_KEY_REQUEST_HEADERS, jsonMap);
        }
        // A null body or response data is omitted here for the same reason, which fromJSONObject
        // then reads back as an empty string.
        jsonObject.put(JSON_KEY_REQUEST_BODY, mRequestBody);
        jsonObject.put(JSON_KEY_RESPONSE_CODE, mResponseCode);
        if (mResponseHeaders != null) {
            JSONObject jsonMap = new JSONObject();
            for (String key : mResponseHeaders.keySet()) {
                if (key != null && key.length() > 0) {
                    jsonMap.put(key, mResponseHeaders.get(key));
                }
            }
            jsonObject.put(JSON_KEY_RESPONSE_HEADERS, jsonMap);
        }
        jsonObject.put(JSON_KEY_RESPONSE_DATA, mResponseData);
        return jsonObject;
    }

    @Override
    public final String toString() {
        // The first line is "method request code", for example "GET /items 200". Each later
        // section appears only when its map is non-empty or its string is non-empty.
        StringBuilder sb = new StringBuilder();
        sb.append(mMethod);
        sb.append(' ');
        sb.append(mRequest);
        sb.append(' ');
        sb.append(mResponseCode);
        sb.append('\n');
        if (mRequestHeaders != null && mRequestHeaders.size() > 0) {
            sb.append("\n====== REQUEST HEADERS =====\n");
            for (Map.Entry<String, String> entry : mRequestHeaders.entrySet()) {
                sb.append(entry.getKey());
                sb.append('=');
                sb.append(entry.getValue());
                sb.append('\n');
            }
            sb.append("==== END REQUEST HEADERS ===\n");
        }
        if (mRequestBody != null && mRequestBody.length() > 0) {
            sb.append("\n======= REQUEST BODY =======\n");
            sb.append(mRequestBody);
            sb.append("\n===== END REQUEST BODY =====\n");
        }
        if (mResponseHeaders != null && mResponseHeaders.size() > 0) {
            sb.append("\n===== RESPONSE HEADERS =====\n");
            for (Map.Entry<String, String> entry : mResponseHeaders.entrySet()) {
                sb.append(entry.getKey());
                sb.append('=');
                sb.append(entry.getValue());
                sb.append('\n');
            }
            sb.append("=== END RESPONSE HEADERS ===\n");
        }
        if (mResponseData != null && mResponseData.length() > 0) {
            sb.append("\n======= RESPONSE DATA ======\n");
            sb.append(mResponseData);
            sb.append("\n===== END RESPONSE DATA ====\n");
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Used by the Android framework to rebuild records from a Parcel through the protected Parcel
     * constructor.
     */
    public static final Creator<CBDebugApiRequestData> CREATOR
            = new Creator<CBDebugApiRequestData>() {

        @Override
        public final CBDebugApiRequestData createFromParcel(Parcel in) {
            return new CBDebugApiRequestData(in);
        }

        @Override
        public final CBDebugApiRequestData[] newArray(int size) {
            return new CBDebugApiRequestData[size];
        }

    };

}

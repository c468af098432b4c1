/*
 * Holds a sponsor's numeric ids, an account id string and a URL, read from JSON or set directly,
 * and writes them back to JSON. Integer.MIN_VALUE marks an absent integer field. The default and
 * JSON constructors both start from it, the has methods test for it, and toJSONObject leaves out
 * the two optional ids when they carry it. equals and hashCode use the same five fields, so they
 * agree with each other.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

public class Sponsor {

// ********************************* FIELDS *****************************************************

    private static final String JSON_KEY_ID                         = "id";
    private static final String JSON_KEY_COMMUNITY_ID               = "community_id";
    private static final String JSON_KEY_FULL_ACCESS_CODE_BATCH_ID  = "full_access_code_batch_id";
    private static final String JSON_KEY_SF_ACCOUNT_ID              = "sf_account_id";
    private static final String JSON_KEY_URL                        = "url";

    /**
     * Integer.MIN_VALUE means absent for these three ints, so it cannot be stored as a real value:
     * hasCommunityId reports such a community id as missing.
     */
    private int mId;
    private int mCommunityId;
    private int mFullAccessCodeBatchId;
    private String mSalesForceAccountId;
    private String mUrl;

// ********************************* CONSTRUCTOR ************************************************

    public Sponsor() {
        mId                     = Integer.MIN_VALUE;
        mCommunityId            = Integer.MIN_VALUE;
        mFullAccessCodeBatchId  = Integer.MIN_VALUE;
        mSalesForceAccountId    = null;
        mUrl                    = null;
    }

    public Sponsor(Sponsor sponsor) {
        mId                     = sponsor.mId;
        mCommunityId            = sponsor.mCommunityId;
        mFullAccessCodeBatchId  = sponsor.mFullAccessCodeBatchId;
        mSalesForceAccountId    = sponsor.mSalesForceAccountId;
        mUrl                    = sponsor.mUrl;
    }

    public Sponsor(JSONObject jsonObject) {
        // <editor-fold desc="Method Implementation">
        mId                     =jsonObject
                .optInt(JSON_KEY_ID, Integer.MIN_VALUE);
        // optInt falls back to the sentinel when a key is missing or its value cannot be converted
        // to an int.
        mCommunityId            = jsonObject
                .optInt(JSON_KEY_COMMUNITY_ID, Integer.MIN_VALUE);
        mFullAccessCodeBatchId  = jsonObject
                .optInt(JSON_KEY_FULL_ACCESS_CODE_BATCH_ID, Integer.MIN_VALUE);
        mSalesForceAccountId    = jsonObject
                .optString(JSON_KEY_SF_ACCOUNT_ID, null);
        mUrl                    = jsonObject
                .optString(JSON_KEY_URL, null);
        // </editor-fold>
    }

// ********************************* GETTER - SETTER ********************************************

    public final int getId() {
        return mId;
    }

    public final void setId(int value) {
        mId = value;
    }

    /**
     * True once a community id was parsed or set; setCommunityId(Integer.MIN_VALUE) makes it false
     * again.
     */
    public final boolean hasCommunityId() {
        return Integer.MIN_VALUE != mCommunityId;
    }

    public final int getCommunityId() {
        return mCommunityId;
    }

    public final void setCommunityId(int value) {
        mCommunityId = value;
    }

    public final boolean hasFullAccessCodeBatchId() {
        return Integer.MIN_VALUE != mFullAccessCodeBatchId;
    }

    public final int getFullAccessCodeBatchId() {
        return mFullAccessCodeBatchId;
    }

    public final void setFullAccessCodeBatchId(int value) {
        mFullAccessCodeBatchId = value;
    }

    public final String getSalesForceAccountId() {
        return mSalesForceAccountId;
    }

    public final void setSalesForceAccountId(String value) {
        mSalesForceAccountId = value;
    }

    public final String getUrl() {
        return mUrl;
    }

    public final void setUrl(String value) {
        mUrl = value;
    }

// ********************************* PUBLIC METHODS *********************************************

    public JSONObject toJSONObject() {
        // <editor-fold desc="Method Implementation">
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            // The id is always written, even when it holds the sentinel, unlike the two optional
            // ids below.
            jsonObject.put(JSON_KEY_ID, mId);
            if (hasCommunityId()) {
                jsonObject.put(JSON_KEY_COMMUNITY_ID, mCommunityId);
            }
            if (hasFullAccessCodeBatchId()) {
                jsonObject.put(JSON_KEY_FULL_ACCESS_CODE_BATCH_ID, mFullAccessCodeBatchId);
            }
            // Null strings are left out of the output because put with null removes the key.
            jsonObject.put(JSON_KEY_SF_ACCOUNT_ID, mSalesForceAccountId);
            jsonObject.put(JSON_KEY_URL, mUrl);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        return jsonObject;
        // </editor-fold>
    }

    /**
     * Every field takes part, sentinels included, so two sponsors that both lack a community id
     * match on that field.
     */
    @Override
    public boolean equals(Object obj) {
        // <editor-fold desc="Method Implementation">
        if (obj != null && obj instanceof Sponsor == true) {
            Sponsor sponsor = (Sponsor) obj;
            if (mId                     != sponsor.mId) {
                return false;
            }
            if (mCommunityId            != sponsor.mCommunityId) {
                return false;
            }
            if (mFullAccessCodeBatchId  != sponsor.mFullAccessCodeBatchId) {
                return false;
            }
            // Null-aware string comparison: two nulls match, while null and non-null do not.
            if (mSalesForceAccountId == null) {
                if (sponsor.mSalesForceAccountId != null) {
                    return false;
                }
            } else if (mSalesForceAccountId.equals(sponsor.mSalesForceAccountId) == false) {
                return false;
            }
            if (mUrl == null) {
                if (sponsor.mUrl != null) {
                    return false;
                }
            } else if (mUrl.equals(sponsor.mUrl) == false) {
                return false;
            }
            return true;
        }
        return false;
        // </editor-fold>
    }

    @Override
    public int hashCode() {
        // <editor-fold desc="Method Implementation">
        int result = mId;
        // Uses the same fields as equals, so equal sponsors hash alike, and overflow wraps
        // silently. For id 1, community 2, batch 3 and both strings null: 1, then 31*1+2 = 33,
        // then 31*33+3 = 1026, then 31806, then 985986.
        result = 31 * result + mCommunityId;
        result = 31 * result + mFullAccessCodeBatchId;
        result = 31 * result + (mSalesForceAccountId == null ? 0 : mSalesForceAccountId.hashCode());
        result = 31 * result + (mUrl == null ? 0 : mUrl.hashCode());
        return result;
        // </editor-fold>
    }

// ********************************* PRIVATE METHODS ********************************************

    // Rethrows any throwable unchecked, so callers need no throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates as is, with its own type and
        // stack trace.
        throw (T) thrown;
    }

}

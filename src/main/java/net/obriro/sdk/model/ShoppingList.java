/*
 * Holds a shopping list's identifier, an optional Location and an integer count, filled either
 * from a JSON object or through the setters; no conversion back to JSON is provided. The count is
 * read from the "shopping_list_coupons" key.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ShoppingList {

// ********************************* FIELDS *****************************************************

    private static final String JSON_KEY_SHOPPING_LIST_ID       = "shopping_list_id";
    private static final String JSON_KEY_LOCATION               = "location";
    private static final String JSON_KEY_SHOPPING_LIST_COUPONS  = "shopping_list_coupons";

    private String mId;
    private Location mLocation;
    /**
     * Read as an int, not an array; a missing value or one not convertible to an int gives 0.
     */
    private int mSize;

// ********************************* CONSTRUCTOR ************************************************

    public ShoppingList() {
        mId         = null;
        mLocation   = null;
        mSize       = 0;
    }

    public ShoppingList(ShoppingList shoppingList) {
        mId         = shoppingList.mId;
        // The Location is shared by reference between the copy and the source.
        mLocation   = shoppingList.mLocation;
        mSize       = shoppingList.mSize;
    }

    public ShoppingList(JSONObject jsonObject) {
        // <editor-fold desc="Method Implementation">
        mId         = jsonObject
                .optString(JSON_KEY_SHOPPING_LIST_ID, null);
        JSONObject locationJson = jsonObject
                .optJSONObject(JSON_KEY_LOCATION);
        // A location value that is missing or not a JSON object leaves mLocation null.
        mLocation   = null != locationJson
                ? new Location(locationJson)
                : null;
        mSize       = jsonObject
                .optInt(JSON_KEY_SHOPPING_LIST_COUPONS, 0);
        // </editor-fold>
    }

// ********************************* GETTER - SETTER ********************************************

    public final String getId() {
        return mId;
    }

    public final void setId(String value) {
        mId = value;
    }

    public final Location getLocation() {
        return mLocation;
    }

    public final void setLocation(Location value) {
        mLocation = value;
    }

    public final int getSize() {
        return mSize;
    }

    public final void setSize(int value) {
        mSize = value;
    }

}

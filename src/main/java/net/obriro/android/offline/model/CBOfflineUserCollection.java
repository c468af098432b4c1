/*
 * Offline counterpart of the user collection model with no state of its own; every constructor
 * passes its source, a collection, JSON or a Parcel, straight to CBUserCollection.
 */
package net.obriro.android.offline.model;

import android.os.Parcel;

import net.obriro.android.api.model.CBUserCollection;
import net.obriro.sdk.model.UserCollection;

import org.json.JSONObject;

public class CBOfflineUserCollection extends CBUserCollection {
    public CBOfflineUserCollection() {
        super();
    }

    public CBOfflineUserCollection(UserCollection userCollection) {
        super(userCollection);
    }

    public CBOfflineUserCollection(JSONObject userCollectionJSON) {
        super(userCollectionJSON);
    }

    public CBOfflineUserCollection(Parcel parcel) {
        super(parcel);
    }
}

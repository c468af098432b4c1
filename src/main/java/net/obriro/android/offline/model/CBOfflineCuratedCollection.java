/*
 * Offline variant of the curated collection model that adds no fields or behavior; each
 * constructor hands its argument, whether another collection, JSON or a Parcel, unchanged to the
 * matching CBCuratedCollection constructor.
 */
package net.obriro.android.offline.model;

import android.os.Parcel;

import net.obriro.android.api.model.CBCuratedCollection;
import net.obriro.sdk.model.CuratedCollection;

import org.json.JSONObject;

public class CBOfflineCuratedCollection extends CBCuratedCollection {
    public CBOfflineCuratedCollection() {
        super();
    }

    public CBOfflineCuratedCollection(CuratedCollection curatedCollection) {
        super(curatedCollection);
    }

    public CBOfflineCuratedCollection(JSONObject curatedCollectionJSON) {
        super(curatedCollectionJSON);
    }

    public CBOfflineCuratedCollection(Parcel parcel) {
        super(parcel);
    }
}

package net.obriro.android.api.model;

import android.os.Parcel;

import org.json.JSONObject;

/**
 * Base of the dashboard alerts that the app makes itself rather than receiving from the server.
 * Subclasses add their own data on top of the dashboard alert's fields and its parcel layout.
 */
public abstract class CBLocalDashboardAlert extends CBDashboardAlert {

    public CBLocalDashboardAlert() {
        super();
    }

    public CBLocalDashboardAlert(CBLocalDashboardAlert src) {
        super(src);
    }

    public CBLocalDashboardAlert(JSONObject jsonObject) {
        super(jsonObject);
    }

    public CBLocalDashboardAlert(Parcel parcel) {
        super(parcel);
    }
}

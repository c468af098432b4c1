/*
 * Defines the operations a collection offers: capability checks, a deep link path, editable fields
 * such as id, name, description, image URLs, locations and counts, a unique collection id and JSON
 * output. It also requires that every implementation be Parcelable.
 */
package net.obriro.android.api.model;

import android.os.Parcelable;

import net.obriro.sdk.model.ImageUrls;
import net.obriro.sdk.model.Location;

import org.json.JSONObject;

public interface CBCollection extends Parcelable {
    public boolean canDelete();
    public boolean canEditName();
    public boolean canEditDescription();
    public boolean canSetUsageReminder();
    public boolean hasLocationReminders();

    public String getDeepLinkPath();

    public String getId();
    public void setId(String id);

    public String getName();
    public void setName(String name);

    public String getDescription();
    public void setDescription(String description);

    public ImageUrls getImageUrl();
    public void setImageUrl(ImageUrls imageUrls);

    public Location[] getLocations();
    public void setLocations(Location[] locations);

    public int getPunchcardsCount();
    public void setPunchcardsCount(int punchcardsCount);

    public int getCouponsCount();
    public void setCouponsCount(int couponsCount);

    /**
     * Location reminders are the only capability with a setter. The other four checks are
     * read-only.
     */
    public void setHasLocationReminders(boolean hasLocationReminders);

    public String getUniqueCollectionId();

    public JSONObject toJSONObject();
}

/*
 * Groups advertisements under a relative position and a timeout. The group is read from JSON,
 * where the "ads" array becomes an array of Advertisement objects, or copied from another group
 * with each element duplicated. Both constructors store an absent or empty array as null, so
 * readers of getAdvertisements must check for null.
 */
package net.obriro.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertisementGroup
{

// Constants
  
  private static final String JSON_KEY_POSITION = "position";
  private static final String JSON_KEY_TIMEOUT = "timeout";
  private static final String JSON_KEY_ADS = "ads";
  
// Data
  
  private int mRelativePosition;
  private int mTimeout;
  private Advertisement[] mAdvertisements;
  
// Constructors
  
  public AdvertisementGroup()
  {
    // Integer.MIN_VALUE means no position was given, which matches the JSON fallback; the timeout
    // defaults to 0.
    mRelativePosition = Integer.MIN_VALUE;
    mTimeout = 0;
    mAdvertisements = null;
  }
  
  public AdvertisementGroup(AdvertisementGroup group)
  {
    mRelativePosition = group.mRelativePosition;
    mTimeout = group.mTimeout;
    
    // A null source array and an empty one both give length 0, and both end up as null below.
    final int length = (group.mAdvertisements != null) ? group.mAdvertisements.length : 0;
    
    if (length > 0)
    {
      mAdvertisements = new Advertisement[length];
      
      for (int index = 0; index < length; index++)
      {
        // Each element goes through Advertisement's copy constructor, so the new group shares no
        // Advertisement objects with the source.
        mAdvertisements[index] = new Advertisement(group.mAdvertisements[index]);
      }
    }
    else
    {
      mAdvertisements = null;
    }
  }
  
  public AdvertisementGroup(JSONObject jsonObject)
  {
    try
    {
      mRelativePosition = jsonObject.optInt(JSON_KEY_POSITION, Integer.MIN_VALUE);
      mTimeout = jsonObject.optInt(JSON_KEY_TIMEOUT, 0);
      
      final JSONArray jsonAdArray = jsonObject.optJSONArray(JSON_KEY_ADS);
      final int length = (jsonAdArray != null) ? jsonAdArray.length() : 0;
      
      if (length > 0)
      {
        mAdvertisements = new Advertisement[length];
        
        for (int index = 0; index < length; index++)
        {
          // getJSONObject throws if an entry is not an object, and sneakyThrow passes that on
          // unchecked, so one bad entry fails the whole group.
          mAdvertisements[index] = new Advertisement(jsonAdArray.getJSONObject(index));
        }
      }
      else
      {
        mAdvertisements = null;
      }
    }
    catch (Throwable th)
    {
      throw sneakyThrow(th);
    }
  }
  
// Access
  
  public final int getRelativePosition()
  {
    return mRelativePosition;
  }
  
  public final void setRelativePosition(int value)
  {
    mRelativePosition = value;
  }
  
  public final int getTimeout()
  {
    return mTimeout;
  }
  
  public final void setTimeout(int value)
  {
    mTimeout = value;
  }
  
  public final Advertisement[] getAdvertisements()
  {
    // The internal array itself is returned, so changes to its elements show in this group.
    return mAdvertisements;
  }
  
  public final void setAdvertisements(Advertisement[] value)
  {
    mAdvertisements = value;
  }

  // Rethrows the throwable without declaring it as a checked exception.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T
  {
    throw (T)th;
  }
  
}

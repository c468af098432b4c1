/*
 * One advertisement read from JSON: a run id, a headline, an asset URL, a target type and a
 * target. The JSON constructor maps each key with a fallback, and the copy constructor duplicates
 * another instance. The nested TargetType enum turns the target-type string into a constant.
 * Nothing here writes an advertisement back to JSON.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

public class Advertisement
{

// Constants
  
  private static final String JSON_KEY_AD_RUN_ID = "ad_run_id";
  private static final String JSON_KEY_HEADLINE = "headline";
  private static final String JSON_KEY_AD_ASSET_URL = "ad_asset_url";
  private static final String JSON_KEY_AD_TARGET_TYPE = "ad_target_type";
  private static final String JSON_KEY_AD_TARGET = "ad_target";

// Data
  
  private int mRunId;
  private String mHeadline;
  private String mAssetUrl;
  private TargetType mTargetType;
  private String mTarget;
  
// Constructors
  
  public Advertisement()
  {
    // Integer.MIN_VALUE marks a run id that was never set, both here and when the JSON lacks the
    // key.
    mRunId = Integer.MIN_VALUE;
    mHeadline = null;
    mAssetUrl = null;
    mTargetType = null;
    mTarget = null;
  }
  
  /**
   * The fields are immutable strings, an int and an enum constant, so this shallow copy shares no
   * mutable state with the source.
   */
  public Advertisement(Advertisement advertisement)
  {
    mRunId = advertisement.mRunId;
    mHeadline = advertisement.mHeadline;
    mAssetUrl = advertisement.mAssetUrl;
    mTargetType = advertisement.mTargetType;
    mTarget = advertisement.mTarget;
  }
  
  public Advertisement(JSONObject jsonObject)
  {
    mRunId = jsonObject.optInt(JSON_KEY_AD_RUN_ID, Integer.MIN_VALUE);
    mHeadline = jsonObject.optString(JSON_KEY_HEADLINE, null);
    mAssetUrl = jsonObject.optString(JSON_KEY_AD_ASSET_URL, null);
    // A missing or unrecognized target type yields null rather than an exception, so callers must
    // handle a null type.
    mTargetType = TargetType.findByValue(jsonObject.optString(JSON_KEY_AD_TARGET_TYPE, null));
    mTarget = jsonObject.optString(JSON_KEY_AD_TARGET, null);
  }
  
// Access
  
  public final int getRunId()
  {
    return mRunId;
  }
  
  public final void setRunId(int value)
  {
    mRunId = value;
  }
  
  public final String getHeadline()
  {
    return mHeadline;
  }
  
  public final void setHeadline(String value)
  {
    mHeadline = value;
  }
  
  public final String getAssetUrl()
  {
    return mAssetUrl;
  }
  
  public final void setAssetUrl(String value)
  {
    mAssetUrl = value;
  }
  
  public final TargetType getTargetType()
  {
    return mTargetType;
  }
  
  public final void setTargetType(TargetType value)
  {
    mTargetType = value;
  }
  
  public final String getTarget()
  {
    return mTarget;
  }
  
  public final void setTarget(String value)
  {
    mTarget = value;
  }
  

// Public Types
  
  public enum TargetType
  {

    URL ("url"),
    LOCATION ("location"),
    COUPON ("coupon"),
    WEB_VIEW ("webview");
    
    
    public final String value;
    
    private TargetType(String value)
    {
      this.value = value;
    }
    
    public final static TargetType findByValue(String value)
    {
      if (value == null)
        return null;
      
      for (TargetType type : TargetType.values())
      {
        // Matching ignores case, so "URL" and "url" both give URL; null or unknown input returns
        // null.
        if (type.value.equalsIgnoreCase(value))
          return type;
      }
      
      return null;
    }
  }
  
}

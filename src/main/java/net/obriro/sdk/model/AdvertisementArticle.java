/*
 * Holds an article's id, name and content strings. They are filled from a JSON object, copied from
 * another article, or left null by the default constructor.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

public class AdvertisementArticle
{

//Constants

  private static final String JSON_KEY_ID = "id";
  private static final String JSON_KEY_NAME = "name";
  private static final String JSON_KEY_CONTENT = "content";
  
// Data
  
  private String mId;
  private String mName;
  private String mContent;
  
// Constructors
  
  public AdvertisementArticle()
  {
    mId = null;
    mName = null;
    mContent = null;
  }
  
  public AdvertisementArticle(AdvertisementArticle article)
  {
    // Copying the immutable string references gives a fully independent article.
    mId = article.mId;
    mName = article.mName;
    mContent = article.mContent;
  }
  
  public AdvertisementArticle(JSONObject jsonObject)
  {
    // The explicit null fallback leaves each missing key's field null.
    mId = jsonObject.optString(JSON_KEY_ID, null);
    mName = jsonObject.optString(JSON_KEY_NAME, null);
    mContent = jsonObject.optString(JSON_KEY_CONTENT, null);
  }

// Access
  
  public final String getId()
  {
    return mId;
  }
  
  public final void setId(String value)
  {
    mId = value;
  }
  
  public final String getName()
  {
    return mName;
  }
  
  public final void setName(String value)
  {
    mName = value;
  }
  
  public final String getContent()
  {
    return mContent;
  }
  
  public final void setContent(String value)
  {
    mContent = value;
  }

  
}

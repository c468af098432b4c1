package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * Holds the optional Cognito settings under the "cognito" key.
 */
public class AWSConfig
{

// Constants
  
  private static final String JSON_KEY_COGNITO = "cognito";
  
// Data
  
  private AWSCognitoConfig mCognitoConfig;

  
// Constructors
  
  public AWSConfig()
  {
    mCognitoConfig = null;
  }
  
  public AWSConfig(AWSConfig config)
  {
    // Holds its own copy of the AWSCognitoConfig, so changes made through one object do not show
    // in the other.
    mCognitoConfig = (config.mCognitoConfig != null) ? new AWSCognitoConfig(config.mCognitoConfig) : null;
  }
  
  public AWSConfig(JSONObject jsonObject)
  {
    final JSONObject cognitoJSONObject = jsonObject.optJSONObject(JSON_KEY_COGNITO);
    
    // A missing key, or a "cognito" value that is not an object, leaves the config null.
    mCognitoConfig = (cognitoJSONObject != null) ? new AWSCognitoConfig(cognitoJSONObject) : null;
  }
  
// Access
  
  public final void setCognitoConfig(AWSCognitoConfig value)
  {
    mCognitoConfig = value;
  }
  
  public final AWSCognitoConfig getCognitoConfig()
  {
    return mCognitoConfig;
  }
  
// Serialization
  
  public final JSONObject toJSONObject()
  {
    try
    {
      final JSONObject jsonObject = new JSONObject();
      
      // A null config omits the key, so parsing the output gives null back.
      if (mCognitoConfig != null)
        jsonObject.put(JSON_KEY_COGNITO, mCognitoConfig.toJSONObject());

      return jsonObject;
    }
    catch (Throwable th)
    {
      throw sneakyThrow(th);
    }
  }

  // Rethrows the throwable without declaring it as a checked exception.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T
  {
    throw (T)th;
  }
  
}

/*
 * Holds AWS Cognito settings as five nullable strings. An instance can start empty, be copied from
 * another, or be read from a JSON object. toJSONObject writes the fields back under the same key
 * constants, so reading and then writing keeps the keys. equals and hashCode both cover all five
 * fields and treat null as a value of its own, which keeps them consistent with each other.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

public class AWSCognitoConfig
{

// Constants
  
  private static final String JSON_KEY_ACCOUNT_ID = "account_id";
  /**
   * These key strings are shared by the JSON constructor and toJSONObject, so changing one changes
   * both accepted input and written output.
   */
  private static final String JSON_KEY_IDENTITY_POOL_ID = "identity_pool_id";
  private static final String JSON_KEY_AUTH_ROLE_ARN = "arn_authenticated_role";
  private static final String JSON_KEY_UNAUTH_ROLE_ARN = "arn_unauthenticated_role";
  private static final String JSON_KEY_DEVELOPER_IDENTITY_PROVIDER_NAME = "developer_identity_provider_name";
  
// Data
  
  private String mAccountId;
  /**
   * Every field may be null: the default constructor sets null, and the JSON constructor falls
   * back to null for each missing key.
   */
  private String mIdentityPoolId;
  private String mAuthRoleArn;
  private String mUnauthRoleArn;
  private String mDeveloperIdentityProviderName;

// Constructors
  
  public AWSCognitoConfig()
  {
    mAccountId = null;
    mIdentityPoolId = null;
    mAuthRoleArn = null;
    mUnauthRoleArn = null;
    mDeveloperIdentityProviderName = null;
  }
  
  /**
   * Strings are immutable, so copying the references gives an independent copy; a null argument
   * throws NullPointerException at the first field access.
   */
  public AWSCognitoConfig(AWSCognitoConfig config)
  {
    mAccountId = config.mAccountId;
    mIdentityPoolId = config.mIdentityPoolId;
    mAuthRoleArn = config.mAuthRoleArn;
    mUnauthRoleArn = config.mUnauthRoleArn;
    mDeveloperIdentityProviderName = config.mDeveloperIdentityProviderName;
  }
  
  public AWSCognitoConfig(JSONObject jsonObject)
  {
    // The explicit null fallback leaves a missing key as null rather than an empty string.
    mAccountId = jsonObject.optString(JSON_KEY_ACCOUNT_ID, null);
    mIdentityPoolId = jsonObject.optString(JSON_KEY_IDENTITY_POOL_ID, null);
    mAuthRoleArn = jsonObject.optString(JSON_KEY_AUTH_ROLE_ARN, null);
    mUnauthRoleArn = jsonObject.optString(JSON_KEY_UNAUTH_ROLE_ARN, null);
    mDeveloperIdentityProviderName = jsonObject.optString(JSON_KEY_DEVELOPER_IDENTITY_PROVIDER_NAME, null);
  }

// Access
  
  /**
   * Identifier of the AWS account.
   * 
   * @return the account id.
   */
  public final String getAccountId()
  {
    return mAccountId;
  }
  
  public final void setAccountId(String value)
  {
    mAccountId = value;
  }
  
  /**
   * Identifier of the AWS Cognito Identity Pool.
   * 
   * @return the identity pool id.
   */
  public final String getIdentityPoolId()
  {
    return mIdentityPoolId;
  }
  
  public final void setIdentityPoolId(String value)
  {
    mIdentityPoolId = value;
  }
  
  /**
   * The AWS IAM role ARN for AWS Cognito authenticated users.
   * 
   * @return the auth role arn.
   */
  public final String getAuthRoleArn()
  {
    return mAuthRoleArn;
  }
  
  public final void setAuthRoleArn(String value)
  {
    mAuthRoleArn = value;
  }
  
  /**
   * The AWS IAM role ARN for AWS Cognito un-authenticated users.
   * 
   * @return the un-auth role arn.
   */
  public final String getUnauthRoleArn()
  {
    return mUnauthRoleArn;
  }
  
  public final void setUnauthRoleArn(String value)
  {
    mUnauthRoleArn = value;
  }

  /**
   * The name of the developer identity provider in AWS Cognito.
   * 
   * @return the developer identity provider name.
   */
  public final String getDeveloperIdentityProviderName()
  {
    return mDeveloperIdentityProviderName;
  }
  
  public final void setDeveloperIdentityProviderName(String value)
  {
    mDeveloperIdentityProviderName = value;
  }
  
// Serialization
  
  public final JSONObject toJSONObject()
  {
    try
    {
      final JSONObject jsonObject = new JSONObject();
      
      // put removes the key when the value is null, so null fields are absent from the output and
      // read back as null by the JSON constructor.
      jsonObject.put(JSON_KEY_ACCOUNT_ID, mAccountId);
      jsonObject.put(JSON_KEY_IDENTITY_POOL_ID, mIdentityPoolId);
      jsonObject.put(JSON_KEY_AUTH_ROLE_ARN, mAuthRoleArn);
      jsonObject.put(JSON_KEY_UNAUTH_ROLE_ARN, mUnauthRoleArn);
      jsonObject.put(JSON_KEY_DEVELOPER_IDENTITY_PROVIDER_NAME, mDeveloperIdentityProviderName);

      return jsonObject;
    }
    catch (Throwable th)
    {
      // Any exception raised while building the object is rethrown unchanged but unchecked, so
      // toJSONObject declares none.
      throw sneakyThrow(th);
    }
  }
  
// Utils
  
  @Override
  public final boolean equals(Object other)
  {
    if (other == null)
      return false;
    
    // instanceof also rejects null, and it accepts subclass instances because the class is not
    // final.
    if (!(other instanceof AWSCognitoConfig))
      return false;
    
    final AWSCognitoConfig config = (AWSCognitoConfig)other;
    
    // Each pair of checks treats two nulls as equal and a null against a non-null as unequal; the
    // first field that differs returns false.
    if (mAccountId == null && config.mAccountId != null)
      return false;
    else if (mAccountId != null && !mAccountId.equals(config.mAccountId))
      return false;
    
    if (mIdentityPoolId == null && config.mIdentityPoolId != null)
      return false;
    else if (mIdentityPoolId != null && !mIdentityPoolId.equals(config.mIdentityPoolId))
      return false;

    if (mAuthRoleArn == null && config.mAuthRoleArn != null)
      return false;
    else if (mAuthRoleArn != null && !mAuthRoleArn.equals(config.mAuthRoleArn))
      return false;

    if (mUnauthRoleArn == null && config.mUnauthRoleArn != null)
      return false;
    else if (mUnauthRoleArn != null && !mUnauthRoleArn.equals(config.mUnauthRoleArn))
      return false;
    
    if (mDeveloperIdentityProviderName == null && config.mDeveloperIdentityProviderName != null)
      return false;
    else if (mDeveloperIdentityProviderName != null && !mDeveloperIdentityProviderName.equals(config.mDeveloperIdentityProviderName))
      return false;

    return true;
  }

  @Override
  public final int hashCode()
  {
    // Uses the 17/31 scheme over the same five fields equals compares, with null adding 0. With
    // all fields null the result goes 527, 16337, 506447, 15699857 and ends at 486695567.
    int result = 17;
    result = 31 * result + (mAccountId == null ? 0 : mAccountId.hashCode());
    result = 31 * result + (mIdentityPoolId == null ? 0 : mIdentityPoolId.hashCode());
    result = 31 * result + (mAuthRoleArn == null ? 0 : mAuthRoleArn.hashCode());
    result = 31 * result + (mUnauthRoleArn == null ? 0 : mUnauthRoleArn.hashCode());
    result = 31 * result + (mDeveloperIdentityProviderName == null ? 0 : mDeveloperIdentityProviderName.hashCode());
    return result;
  }

  // Rethrows the throwable without declaring it as a checked exception.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T
  {
    // The cast to T is erased, so the original throwable propagates as it is; the RuntimeException
    // return type only lets callers write "throw sneakyThrow(th)".
    throw (T)th;
  }

}

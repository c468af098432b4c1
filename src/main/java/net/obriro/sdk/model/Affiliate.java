/*
 * An affiliate record that is read from a JSON object and written back by toJSONObject under the
 * same keys. Besides its strings, it carries a credit amount and an email-request flag. In JSON
 * the flag travels as the integer 1 or 0. The amount is read as a double and narrowed to float.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

public class Affiliate
{

// Constants
  
  private static final String JSON_KEY_ID = "id";
  private static final String JSON_KEY_CODE = "code";
  private static final String JSON_KEY_NAME = "name";
  private static final String JSON_KEY_CREDIT_DESCRIPTION = "credit_description";
  private static final String JSON_KEY_CREDIT_AMOUNT = "credit_amount";
  private static final String JSON_KEY_REMOVE_CONFIRMATION_MESSAGE = "remove_confirmation_message";
  private static final String JSON_KEY_REQUEST_EMAIL = "request_email";
  
// Data
  
  private int mId;
  private String mCode;
  private String mName;
  private String mCreditDescription;
  private float mCreditAmount;
  private String mRemoveConfirmationMessage;
  private boolean mRequestEmail;
  
// Constructors
  
  public Affiliate()
  {
    // Integer.MIN_VALUE marks an unset id, matching the JSON constructor's fallback; the amount
    // defaults to 0 and the flag to false.
    mId = Integer.MIN_VALUE;
    mCode = null;
    mName = null;
    mCreditDescription = null;
    mCreditAmount = 0.0f;
    mRemoveConfirmationMessage = null;
    mRequestEmail = false;
  }
  
  public Affiliate(Affiliate affiliate)
  {
    mId = affiliate.mId;
    mCode = affiliate.mCode;
    mName = affiliate.mName;
    mCreditDescription = affiliate.mCreditDescription;
    mCreditAmount = affiliate.mCreditAmount;
    mRemoveConfirmationMessage = affiliate.mRemoveConfirmationMessage;
    mRequestEmail = affiliate.mRequestEmail;
  }
  
  public Affiliate(JSONObject jsonObject)
  {
    mId = jsonObject.optInt(JSON_KEY_ID, Integer.MIN_VALUE);
    mCode = jsonObject.optString(JSON_KEY_CODE, null);
    mName = jsonObject.optString(JSON_KEY_NAME, null);
    mCreditDescription = jsonObject.optString(JSON_KEY_CREDIT_DESCRIPTION, null);
    // Narrowing to float stores the nearest float value, so 0.1 becomes about 0.100000001; a
    // missing key gives 0.
    mCreditAmount = (float)jsonObject.optDouble(JSON_KEY_CREDIT_AMOUNT, 0.0);
    // No fallback is passed here, so a missing key yields optString's own default rather than
    // null, unlike the other string fields.
    mRemoveConfirmationMessage = jsonObject.optString(JSON_KEY_REMOVE_CONFIRMATION_MESSAGE);
    // Any non-zero integer counts as true, so 2 gives true; a missing key gives false.
    mRequestEmail = (jsonObject.optInt(JSON_KEY_REQUEST_EMAIL, 0) != 0);
  }

// Access
  
  public final int getId()
  {
    return mId;
  }
  
  public final void setId(int value)
  {
    mId = value;
  }
  
  public final String getCode()
  {
    return mCode;
  }
  
  public final void setCode(String value)
  {
    mCode = value;
  }
  
  public final String getName()
  {
    return mName;
  }
  
  public final void setName(String value)
  {
    mName = value;
  }
  
  public final String getCreditDescription()
  {
    return mCreditDescription;
  }
  
  public final void setCreditDescription(String value)
  {
    mCreditDescription = value;
  }
  
  public final float getCreditAmount()
  {
    return mCreditAmount;
  }
  
  public final void setCreditAmount(float value)
  {
    mCreditAmount = value;
  }

  /**
   * @return the remove confirmation message.
   */
  public final String getRemoveConfirmationMessage()
  {
    return mRemoveConfirmationMessage;
  }
  
  public final void setRemoveConfirmationMessage(String value)
  {
    mRemoveConfirmationMessage = value;
  }

  /**
   * @return whether an email address is requested.
   */
  public final boolean isRequestEmail()
  {
    return mRequestEmail;
  }

  public final void setRequestEmail(boolean value)
  {
    mRequestEmail = value;
  }

  public JSONObject toJSONObject()
  {
    try
    {
      final JSONObject jsonObject = new JSONObject();
      
      // An unset id is written as the number Integer.MIN_VALUE, not left out.
      jsonObject.put(JSON_KEY_ID, mId);
      // Null strings are dropped from the output, because put removes the key when the value is
      // null.
      jsonObject.put(JSON_KEY_CODE, mCode);
      jsonObject.put(JSON_KEY_NAME, mName);
      jsonObject.put(JSON_KEY_CREDIT_DESCRIPTION, mCreditDescription);
      // The float is widened to double; a NaN or infinite amount makes put throw JSONException,
      // which is rethrown unchecked below.
      jsonObject.put(JSON_KEY_CREDIT_AMOUNT, mCreditAmount);
      jsonObject.put(JSON_KEY_REMOVE_CONFIRMATION_MESSAGE, mRemoveConfirmationMessage);
      // Writing 1 or 0 lets the JSON constructor's non-zero test read the flag back unchanged.
      jsonObject.put(JSON_KEY_REQUEST_EMAIL, (mRequestEmail) ? 1 : 0);
      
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
    // Because of erasure the cast does nothing at run time, so the caught throwable leaves
    // toJSONObject unchanged even when it is a checked exception.
    throw (T)th;
  }
}

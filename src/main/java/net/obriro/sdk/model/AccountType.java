/*
 * Account tiers, each tied to its wire string; findByValue maps a string back ignoring case and
 * gives null for null or unknown input.
 */
package net.obriro.sdk.model;

public enum AccountType
{

  FREE("free"),
  FULL_ACCESS_TRIAL("fullaccess-trial"),
  FULL_ACCESS_PAID("fullaccess-paid");
  
  public final String value;
  
  private AccountType(String value)
  {
    this.value = value;
  }
  
  public final static AccountType findByValue(String value)
  {
    if (value == null)
      return null;
    
    for (AccountType type : AccountType.values())
    {
      if (type.value.equalsIgnoreCase(value))
        return type;
    }
    
    return null;
  }
}

/*
 * Identifies a map marker by a string id, with equality and hashing based on that id alone.
 */
package net.obriro.android.map.marker;

import com.calrebex.android.util.SafeComparator;

public class CBMarkerId
{
  private final String mId;

  public CBMarkerId(final String id)
  {
    super();
    mId = id;
  }

  public final String getId()
  {
    return mId;
  }

  @Override
  public final boolean equals(final Object other)
  {
    if (other == null)
    {
      return false;
    }

    if (!(other instanceof CBMarkerId))
    {
      return false;
    }

    // The other object must be this object's class or a subclass of it, so a subclass instance
    // never equals a plain CBMarkerId when the subclass instance is the receiver.
    if (!getClass().isAssignableFrom(other.getClass()))
    {
      return false;
    }

    boolean idMatch = (SafeComparator.STRING.compare(mId, ((CBMarkerId) other).mId) == 0);
    return idMatch;
  }

  @Override
  public final int hashCode()
  {
    // A null id hashes to 0.
    int hash = (mId != null ? mId.hashCode() : 0);
    return hash;
  }
}

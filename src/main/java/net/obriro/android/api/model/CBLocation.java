/*
 * Extends the SDK location with Android Parcel support, a density-aware static map URL and a
 * transient flag, plus address formatting and two sort orders. Writing and reading a parcel are
 * mirror images: writeToParcel emits each field in a fixed order, and the Parcel constructor reads
 * them back in that same order. Each nested array is preceded by its count, and elements that are
 * not Parcelable are wrapped in their CB subclasses. The static map URL is formatted lazily from
 * the location's format string, cached, and carried through copy, clone and parcels. The transient
 * state is a counter that is never parceled and starts at zero in every new instance.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.calrebex.android.util.SafeComparator;

import java.util.Comparator;

import net.obriro.android.CBApplication;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.CategoryCouponFilter;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.ImageUrls;
import net.obriro.sdk.model.Link;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.LocationStoryItem;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.UserCollection;

import org.json.JSONObject;

public class CBLocation extends Location implements CBLocationsListElement, Cloneable, Parcelable {
  
  /**
   * Placeholder inside the static map URL format; formatStaticMapUrl replaces every occurrence
   * with STATIC_MAP_SIZE_SPECIFIER.
   */
  private static final String STATIC_MAP_FORMAT_SPECIFIER = "%size";
  /**
   * Density suffix spliced into static map URLs, set once by the static block below.
   */
  public static String STATIC_MAP_SIZE_SPECIFIER;
  static {
    // Runs at class load, so CBApplication must already have an instance when this class is first
    // touched. Thresholds are checked from the highest down: a 400 dpi screen is below
    // DENSITY_XXHIGH (480) but at least DENSITY_XHIGH (320), so it gets "2x". Anything under
    // DENSITY_HIGH (240) gets "1x".
    final int dpi =
        CBApplication.getInstance().getResources().getDisplayMetrics().densityDpi;
    if (dpi >= DisplayMetrics.DENSITY_XXHIGH) {
      STATIC_MAP_SIZE_SPECIFIER = "3x";
    } else if (dpi >= DisplayMetrics.DENSITY_XHIGH) {
      STATIC_MAP_SIZE_SPECIFIER = "2x";
    } else if (dpi >= DisplayMetrics.DENSITY_HIGH) {
      STATIC_MAP_SIZE_SPECIFIER = "1.5x";
    } else {
      STATIC_MAP_SIZE_SPECIFIER = "1x";
    }
  }

  /**
   * Formatted map URL cache; it stays null until getStaticMapUrl fills it and is reset to null by
   * a copy from a plain Location.
   */
  private String mStaticMapUrl = null;
  /**
   * Nesting counter behind isTransient; it is never written to a parcel.
   */
  private int mTransientCount = 0;

  public CBLocation() {
    super();
  }

  /**
   * Carries over the source's map URL, formatting it on the source first if needed; a plain
   * Location leaves the cache null so the URL is formatted on first use.
   */
  public CBLocation(Location other) {
    super(other);
    mStaticMapUrl = (other instanceof CBLocation) ? ((CBLocation) other).getStaticMapUrl() : null;
  }

  public CBLocation(JSONObject json) {
    super(json);
  }
  
  /**
   * Must read fields in exactly the order writeToParcel writes them; adding or moving a field on
   * one side without the other shifts every read after it.
   */
  public CBLocation(Parcel in) {
    setId(in.readString());
    setOrganizationId(in.readString());
    setOrganizationName(in.readString());
    setOrganizationLogo(in.readString());
    setName(in.readString());
    setListName(in.readString());
    setAddress(in.readString());
    setStreet(in.readString());
    setCity(in.readString());
    setState(in.readString());
    setZip(in.readString());
    setStaticMapUrlFormat(in.readString());
    setPhoneNumber(in.readString());
    setLatitude(in.readDouble());
    setLongitude(in.readDouble());
    setLogo(in.readString());
    // writeToParcel writes either a CBImagesUrls or null at this position, so the cast holds.
    setPhotoUrl((CBImagesUrls)in.readParcelable(CBImagesUrls.class.getClassLoader()));
    
    // Each array comes as a count and, only when the count is positive, a Parcelable array. A zero
    // count means nothing follows and the field is set to null, so an empty array comes back as
    // null.
    int count = in.readInt();
    if (count > 0) {
      ImageUrls[] items = new ImageUrls[count];
      // Element classes are resolved with this class's loader. The cast below relies on
      // writeToParcel having wrapped each element in a subclass of the target type.
      Parcelable[] parcels = in.readParcelableArray(getClass().getClassLoader());
      for (int i = 0; i < count; ++i) {
        items[i] = (ImageUrls)parcels[i];
      }
      setPhotos(items);
    } else {
      setPhotos(null);
    }
    
    count = in.readInt();
    if (count > 0) {
      LocationStoryItem[] items = new LocationStoryItem[count];
      Parcelable[] parcels = in.readParcelableArray(getClass().getClassLoader());
      for (int i = 0; i < count; ++i) {
        items[i] = (LocationStoryItem)parcels[i];
      }
      setStoryItems(items);
    } else {
      setStoryItems(null);
    }
    
    setWebsiteUrl(in.readString());
    setAbout(in.readString());
    setWhyWeHeartThem(in.readString());
    setCriteria(in.readString());
    // Booleans travel as single bytes; any nonzero byte reads as true.
    setFavorite(in.readByte() != 0);
    setRetail(in.readByte() != 0);
    setPopular(in.readByte() != 0);
    setNew(in.readByte() != 0);
    setExpiring(in.readByte() != 0);
    setOnline(in.readByte() != 0);
    setHasLists(in.readByte() != 0);
    setPrimaryTag(in.readString());
    setTags(in.readString());
    
    count = in.readInt();
    if (count > 0) {
      CategoryCouponFilter[] items = new CategoryCouponFilter[count];
      Parcelable[] parcels = in.readParcelableArray(getClass().getClassLoader());
      for (int i = 0; i < count; ++i) {
        items[i] = (CategoryCouponFilter)parcels[i];
      }
      setCategories(items);
    } else {
      setCategories(null);
    }
    
    setCouponsCount(in.readInt());
    setPunchcardsCount(in.readInt());
    setStartedPunchcardsCount(in.readInt());
    setPopularCouponsCount(in.readInt());
    setNewsFeedCount(in.readInt());
    setDistance(in.readFloat());
    setOffer(in.readString());
    setExpirationDate(in.readString());
    setNewCouponsStartDate(in.readString());
    setExpiringCouponsEndDate(in.readString());
    setCouponPackName(in.readString());

    count = in.readInt();
    if (count > 0) {
      Coupon[] items = new Coupon[count];
      Parcelable[] parcels = in.readParcelableArray(getClass().getClassLoader());
      for (int i = 0; i < count; ++i) {
        items[i] = (Coupon)parcels[i];
      }
      setCoupons(items);
    } else {
      setCoupons(null);
    }
    
    count = in.readInt();
    if (count > 0) {
      Punchcard[] items = new Punchcard[count];
      Parcelable[] parcels = in.readParcelableArray(getClass().getClassLoader());
      for (int i = 0; i < count; ++i) {
        items[i] = (Punchcard)parcels[i];
      }
      setPunchcards(items);
    } else {
      setPunchcards(null);
    }
    
    count = in.readInt();
    if (count > 0) {
      Link[] items = new Link[count];
      Parcelable[] parcels = in.readParcelableArray(getClass().getClassLoader());
      for (int i = 0; i < count; ++i) {
        items[i] = (Link)parcels[i];
      }
      setLinks(items);
    } else {
      setLinks(null);
    }
    
    setOrganizationLocationsCount(in.readInt());
    
    count = in.readInt();
    if (count > 0) {
      UserCollection[] items = new UserCollection[count];
      Parcelable[] parcels = in.readParcelableArray(getClass().getClassLoader());
      for (int i = 0; i < count; ++i) {
        items[i] = (UserCollection)parcels[i];
      }
      setUserCollections(items);
    } else {
      setUserCollections(null);
    }
    
    // The already formatted URL is set directly, so the reader keeps the sender's density suffix
    // instead of reformatting with its own.
    setStaticMapUrl(in.readString());
    
    // The transient count is not parceled, so a restored location always starts out not transient.
    mTransientCount = 0;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  public final String buildAddress() {
    return buildAddress(this);
  }

  /**
   * Street always comes first; city, state and zip are added only for retail locations. A comma
   * goes between city and state only when both are non-empty, and a space goes before a non-empty
   * zip. Example: a retail location with "1 Main St", "Springfield", "IL", "62701" gives "1 Main
   * St Springfield, IL 62701", while the same non-retail location gives "1 Main St". Returns null
   * rather than an empty string when nothing was appended.
   */
  public static final String buildAddress(Location location) {
    StringBuilder out = new StringBuilder();
  
    String street = location.getStreet(),
           city   = location.getCity(),
           state  = location.getState(),
           zip    = location.getZip();
  
    out.append((street == null) ? "" : street);
    if (location.isRetail()) {
      out.append((out.length() > 0) ? ' ' : "");
      out.append((city == null) ? "" : city);
      out.append((city != null) && (city.length() > 0)
          && (state != null) && (state.length() > 0) ? ", " : "");
      out.append((state == null) ? "" : state);
      out.append((zip != null) && (zip.length() > 0) ? ' ' : "");
      out.append((zip == null) ? "" : zip);
    }
  
    return (out.length() > 0) ? out.toString() : null;
  }

  /**
   * Returns null when StringUtil.length reports zero for the format. Otherwise every "%size"
   * becomes the density suffix; for example, "map_%size.png" on a 320 dpi screen becomes
   * "map_2x.png".
   */
  public static final String formatStaticMapUrl(String formatedUrl) {
    return (StringUtil.length(formatedUrl) == 0) ? null :
        formatedUrl.replace(STATIC_MAP_FORMAT_SPECIFIER, STATIC_MAP_SIZE_SPECIFIER);
  }

  /**
   * Formats lazily and caches the result. When formatting gives null, the cache stays null and
   * formatting is retried on each call.
   */
  public final String getStaticMapUrl() {
    if (mStaticMapUrl == null) {
      mStaticMapUrl = formatStaticMapUrl(getStaticMapUrlFormat());
    }

    return mStaticMapUrl;
  }
  
  /**
   * Overrides the cache directly; passing null makes the next getStaticMapUrl reformat from the
   * current format.
   */
  public final void setStaticMapUrl(String value) {
    mStaticMapUrl = value;
  }

  public final boolean isTransient() {
    return mTransientCount > 0;
  }

  /**
   * Counts rather than stores: two calls with true need two calls with false before isTransient
   * turns false again.
   */
  public final void setTransient(boolean value) {
    mTransientCount += (value) ? 1 : -1;
  }
  
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(getId());
    out.writeString(getOrganizationId());
    out.writeString(getOrganizationName());
    out.writeString(getOrganizationLogo());
    out.writeString(getName());
    out.writeString(getListName());
    out.writeString(getAddress());
    out.writeString(getStreet());
    out.writeString(getCity());
    out.writeString(getState());
    out.writeString(getZip());
    out.writeString(getStaticMapUrlFormat());
    out.writeString(getPhoneNumber());
    out.writeDouble(getLatitude());
    out.writeDouble(getLongitude());
    out.writeString(getLogo());
    // A plain ImageUrls is wrapped in CBImagesUrls so it can be written as a Parcelable; null is
    // written as null.
    ImageUrls imagesUrls = getPhotoUrl();
    if ((imagesUrls != null) && !(imagesUrls instanceof CBImagesUrls)) {
        imagesUrls = new CBImagesUrls(imagesUrls);
    }
    out.writeParcelable((CBImagesUrls)imagesUrls, 0);

    final ImageUrls[] images = getPhotos();
    // The count always goes first, even when zero, because the reader uses it to decide whether an
    // array follows.
    int length = (images != null) ? images.length : 0;
    out.writeInt(length);
    if (length > 0) {
      // Elements that are already Parcelable are written as they are; others are wrapped in the
      // matching CB subclass through its copy constructor. Story items, categories, coupons,
      // punchcards, links and user collections below follow the same pattern.
      Parcelable[] parcels = new Parcelable[length];
      for (int i = 0; i < length; ++i) {
        ImageUrls other = images[i];
        parcels[i] = (other instanceof Parcelable) ? (Parcelable)other : new CBImagesUrls(other);
      }
      out.writeParcelableArray(parcels, flags);
    }
    
    final LocationStoryItem[] storyItems = getStoryItems();
    length = (storyItems != null) ? storyItems.length : 0;
    out.writeInt(length);
    if (length > 0) {
      Parcelable[] parcels = new Parcelable[length];
      for (int i = 0; i < length; ++i) {
        LocationStoryItem other = storyItems[i];
        parcels[i] = (other instanceof Parcelable) ?
            (Parcelable)other : new CBLocationStoryItem(other);
      }
      out.writeParcelableArray(parcels, flags);
    }
    
    out.writeString(getWebsiteUrl());
    out.writeString(getAbout());
    out.writeString(getWhyWeHeartThem());
    out.writeString(getCriteria());
    out.writeByte((byte)(isFavorite() ? 1 : 0));
    out.writeByte((byte)(isRetail() ? 1 : 0));
    out.writeByte((byte)(isPopular() ? 1 : 0));
    out.writeByte((byte)(isNew() ? 1 : 0));
    out.writeByte((byte)(isExpiring() ? 1 : 0));
    out.writeByte((byte)(isOnline() ? 1 : 0));
    out.writeByte((byte)(hasLists() ? 1 : 0));
    out.writeString(getPrimaryTag());
    out.writeString(getTags());
    CategoryCouponFilter[] categories = getCategories();
    length = (categories != null) ? categories.length : 0;
    out.writeInt(length);
    if (length > 0) {
      Parcelable[] parcels = new Parcelable[length];
      for (int i = 0; i < length; ++i) {
        CategoryCouponFilter other = categories[i];
        parcels[i] = (other instanceof Parcelable) ?
            (Parcelable)other : new CBCategoryCouponFilter(other);
      }
      out.writeParcelableArray(parcels, flags);
    }
    out.writeInt(getCouponsCount());
    out.writeInt(getPunchcardsCount());
    out.writeInt(getStartedPunchcardsCount());
    out.writeInt(getPopularCouponsCount());
    out.writeInt(getNewsFeedCount());
    out.writeFloat(getDistance());
    out.writeString(getOffer());
    out.writeString(getExpirationDate());
    out.writeString(getNewCouponsStartDate());
    out.writeString(getExpiringCouponsEndDate());
    out.writeString(getCouponPackName());
    
    final Coupon[] coupons = getCoupons();
    length = (coupons != null) ? coupons.length : 0;
    out.writeInt(length);
    if (length > 0) {
      Parcelable[] parcels = new Parcelable[length];
      for (int i = 0; i < length; ++i) {
        Coupon other = coupons[i];
        parcels[i] = (other instanceof Parcelable) ? (Parcelable) other : new CBCoupon(
            other);
      }
      out.writeParcelableArray(parcels, flags);
    }
    
    final Punchcard[] punchcards = getPunchcards();
    length = (punchcards != null) ? punchcards.length : 0;
    out.writeInt(length);
    if (length > 0) {
      Parcelable[] parcels = new Parcelable[length];
      for (int i = 0; i < length; ++i) {
        Punchcard other = punchcards[i];
        parcels[i] =
            (other instanceof Parcelable) ? (Parcelable) other : new CBPunchcard(other);
      }
      out.writeParcelableArray(parcels, flags);
    }
    
    final Link[] links = getLinks();
    length = (links != null) ? links.length : 0;
    out.writeInt(length);
    if (length > 0) {
      Parcelable[] parcels = new Parcelable[length];
      for (int i = 0; i < length; ++i) {
        Link other = links[i];
        parcels[i] = (other instanceof Parcelable) ? (Parcelable) other : new CBLink(other);
      }
      out.writeParcelableArray(parcels, flags);
    }
    
    out.writeInt(getOrganizationLocationsCount());
    
    final UserCollection[] userCollections = getUserCollections();
    length = (userCollections != null) ? userCollections.length : 0;
    out.writeInt(length);
    if (length > 0) {
      Parcelable[] parcels = new Parcelable[length];
      for (int i = 0; i < length; ++i) {
        UserCollection other = userCollections[i];
        parcels[i] =
            (other instanceof Parcelable) ? (Parcelable) other : new CBUserCollection(
                other);
      }
      out.writeParcelableArray(parcels, flags);
    }
    
    // Goes through getStaticMapUrl, so a URL not yet formatted is formatted here with this
    // device's density suffix before it is written.
    out.writeString(getStaticMapUrl());
    
  }

  /**
   * From a CBLocation, the cached map URL is taken over and the transient count is reset. From a
   * plain Location, the cache is cleared so the next read formats from the new format, and the
   * transient count is left as it was.
   */
  @Override
  public void copy(Location src) {
    super.copy(src);
    if (src instanceof CBLocation) {
      mStaticMapUrl = ((CBLocation) src).mStaticMapUrl;
      mTransientCount = 0;
    } else {
      mStaticMapUrl = null;
    }
  }
  
  /**
   * Built with the copy constructor instead of Object.clone; the clone takes the cached map URL as
   * is and never starts transient.
   */
  @Override
  public CBLocation clone() {
    CBLocation result = new CBLocation(this);
    result.mStaticMapUrl = mStaticMapUrl;
    result.mTransientCount = 0;
    
    return result;
  }
  
  public static final Parcelable.Creator<CBLocation> CREATOR =
    new Parcelable.Creator<CBLocation>() {
      @Override
      public final CBLocation createFromParcel(Parcel source) {
        return new CBLocation(source);
      }
      
      @Override
      public final CBLocation[] newArray(int size) {
        return new CBLocation[size];
      }
    };
  
  /**
   * Puts null locations first, then orders by name ignoring letter case by uppercasing both names;
   * null names are passed through to SafeComparator.STRING.
   */
  public static final class AlphabeticalComparator implements Comparator<Location> {

    @Override
    public final int compare(Location left, Location right) {
      if (left == null) {
        return (right == null) ? 0 : -1;
      } else if (right == null) {
        return 1;
      }

      String leftName = left.getName(), rightName = right.getName();
      return SafeComparator.STRING.compare(leftName == null ? null : leftName.toUpperCase(),
          rightName == null ? null : rightName.toUpperCase());
    }
  
  }

  /**
   * Puts null locations first, then orders by ascending distance using Float.compare, so NaN sorts
   * after every number and -0.0 sorts before 0.0.
   */
  public static final class DistanceComparator implements Comparator<Location> {

    @Override
    public final int compare(Location left, Location right) {
      if (left == null) {
        return (right == null) ? 0 : -1;
      } else if (right == null) {
        return 1;
      }

      return Float.compare(left.getDistance(), right.getDistance());
    }
  
  }
  
}

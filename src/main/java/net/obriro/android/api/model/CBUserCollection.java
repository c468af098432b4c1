/*
 * Adapts the SDK's user collection model to Android. It adds the CBCollection capabilities, which
 * allow the reminder, renaming, editing the description and deleting, and a user deep-link path.
 * It also builds and strips prefixed unique ids and makes the object Parcelable. writeToParcel and
 * the Parcel constructor go field by field in one fixed order, so they must be changed together.
 * On write, nested image URLs and locations are converted to Parcelable CB types so the reader's
 * casts hold.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.sdk.model.ImageUrls;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.UserCollection;

import org.json.JSONObject;

public class CBUserCollection extends UserCollection implements CBCollection {
    
    /**
     * getUniqueCollectionId prepends this prefix and parseUniqueCollectionId skips exactly its
     * length, so changing it changes both directions at once.
     */
    public static final String UNIQUE_ID_PREFIX = "user_collection_";

    public CBUserCollection() {
        super();
    }

    public CBUserCollection(UserCollection userCollection) {
        super( userCollection );
    }

    public CBUserCollection(JSONObject jsonObject) {
        super( jsonObject );
    }


    ////////////////////////////////////////////////////////////////////////////////
    // interface CBCollection */

    @Override
    public final int describeContents() {
        // Zero means the parcelled content holds no file descriptors.
        return 0;
    }

    @Override
    public final String getUniqueCollectionId() {
        // Built from this collection's getId(), so it is null whenever that id is null or empty.
        return getUniqueCollectionId( getId() );
    }

    public static final String getUniqueCollectionId(String id) {
        // For example, id "42" yields "user_collection_42", while null or "" yields null rather
        // than the bare prefix.
        if ( id != null && id.length() > 0 ) {
            return String.format( "%1$s%2$s", UNIQUE_ID_PREFIX, id );
        }
        return null;
    }

    public static final String parseUniqueCollectionId(String uniqueId) {
        // Drops as many leading characters as the prefix has without checking that they match, so
        // "user_collection_42" gives "42". A null argument throws NullPointerException, and a
        // string shorter than the prefix throws StringIndexOutOfBoundsException.
        final int offset = UNIQUE_ID_PREFIX.length();
        return uniqueId.substring( offset );
    }

    @Override
    public final boolean canSetUsageReminder() {
        return true;
    }
    
    @Override
    public final boolean canEditName() {
        return true;
    }

    @Override
    public final boolean canEditDescription() {
        return true;
    }

    @Override
    public final boolean canDelete() {
        return true;
    }

    @Override
    public final String getDeepLinkPath() {
        return CBDeepLink.PathSegment.USER.value;
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Parcelable */
    protected CBUserCollection(Parcel parcel) {
        // same order as writeToParcel(...)
        setUserCollectionId( parcel.readString() );
        setName( parcel.readString() );
        setDescription( parcel.readString() );
        // writeToParcel stores either null or a CBImagesUrls, so this cast matches what was
        // written.
        setImageUrl( (CBImagesUrls) parcel.readParcelable( CBImagesUrls.class.getClassLoader() ) );
        setCouponsCount( parcel.readInt() );
        setPunchcardsCount( parcel.readInt() );
        // The flag travels as one byte, written as 1 or 0, and any non-zero byte reads as true.
        setHasLocationReminders( parcel.readByte() != 0 );
        setCreatedAt( parcel.readString() );

        // The location count comes first, and the array itself follows only when the count is
        // above zero, so a zero count must not be followed by an array read.
        final int count = parcel.readInt();
        if ( count > 0 ) {
            Location[] array = new Location[ count ];
            // Each element was written as a Parcelable that is also a Location, either the
            // original object or a CBLocation copy, and is cast back to Location here.
            Parcelable[] arrayOfParcelable = parcel.readParcelableArray( getClass().getClassLoader() );
            for ( int i = 0; i < count; i++ ) {
                array[ i ] = (Location) arrayOfParcelable[ i ];
            }
            setLocations( array );
        } else {
            // A null location array and an empty one both come back as null after a round trip.
            setLocations( null );
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString( getUserCollectionId() );
        dest.writeString( getName() );
        dest.writeString( getDescription() );

        ImageUrls imageUrl = getImageUrl();
        // Any ImageUrls that is not already a CBImagesUrls is copied into one, so the cast below
        // holds and the reader's cast matches; null is written as a null Parcelable.
        if ( imageUrl != null && !( imageUrl instanceof CBImagesUrls ) ) {
            imageUrl = new CBImagesUrls( imageUrl );
        }
        dest.writeParcelable( (CBImagesUrls) imageUrl, 0 );

        dest.writeInt( getCouponsCount() );
        dest.writeInt( getPunchcardsCount() );
        dest.writeByte( (byte) ( hasLocationReminders() ? 1 : 0 ) );
        dest.writeString( getCreatedAt() );

        Location[] array = getLocations();
        // A null array is written as count 0, which the reader turns back into null.
        final int count = array != null ? array.length : 0;
        dest.writeInt( count );
        if ( count > 0 ) {
            Parcelable[] toArray = new Parcelable[ count ];

            for ( int i = 0; i < count; i++ ) {
                Location location = array[ i ];

                // Locations that already implement Parcelable are written as they are, and any
                // other Location is copied into a CBLocation first.
                if ( location instanceof Parcelable ) {
                    toArray[ i ] = (Parcelable) location;
                } else {
                    toArray[ i ] = new CBLocation( location );
                }
            }

            dest.writeParcelableArray( toArray, flags );
        }
    }

    /**
     * Android calls this to rebuild instances through the protected Parcel constructor; newArray
     * only allocates a typed array of nulls.
     */
    public static final Parcelable.Creator<CBUserCollection> CREATOR
            = new Parcelable.Creator<CBUserCollection>() {
            
        public CBUserCollection createFromParcel(Parcel in) {
            return new CBUserCollection( in );
        }

        public CBUserCollection[] newArray(int size) {
            return new CBUserCollection[ size ];
        }
    };

}

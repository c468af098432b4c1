/*
 * Lists an organisation's locations as rows of name, address and distance, reusing a recycled row
 * only when it is this layout. Formatted text is cached in an array indexed by position, each
 * entry checked against the location id before reuse. notifyDataSetChanged resizes that array to
 * the new item count before refreshing.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrebex.android.adapter.BaseListAdapter;
import com.calrebex.android.util.SafeComparator;

import java.util.List;
import java.util.Locale;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.api.model.CBLocation;

public final class OrganisationLocationsAdapter extends BaseListAdapter<CBLocation> {
   
   private static final String DISTANCE_FORMAT = 
      CBApplication.getInstance().getString(R.string.KDistanceMileShortFmt);

   
   private LocationDataHolder[] mLocationDataHolders;
   
   
   public OrganisationLocationsAdapter(Context context, List<CBLocation> locations) {
      super(context, locations);
      
      // Sized to the initial list; a null list gives an empty array until notifyDataSetChanged
      // resizes it.
      mLocationDataHolders = new LocationDataHolder[locations != null ? locations.size() : 0];
   }
   
   
   @Override
   public final View getView(int position, View view, ViewGroup parent) {
      // A recycled view is reused only if its id marks it as this layout's root; otherwise a fresh
      // row is inflated and its holder stored as the tag.
      if (view == null || view.getId() != R.id.view_list_item_organisation_location) {
         view = getLayoutInflater().inflate(R.layout.view_list_item_organisation_location, parent, false);
         
         ViewHolder holder = new ViewHolder();
         holder.locationNameTextView = (TextView) view.findViewById(R.id.text_name);
         holder.locationAddressTextView = (TextView) view.findViewById(R.id.text_address);         
         holder.distanceTextView = (TextView) view.findViewById(R.id.text_distance);
         
         view.setTag(holder);
      }
      
      final CBLocation location = getItem(position);
      
      final String locationId = location.getId();

      LocationDataHolder data = mLocationDataHolders[position];
      if (data == null) {
         data = new LocationDataHolder();
      }
      // The cached entry is rebuilt when its id differs from the location now at this position,
      // e.g. after the list changed order, so text from another location is not shown.
      if (SafeComparator.STRING.compare(locationId, data.id) != 0) {
         CharSequence address = location.getAddress();
         if (address == null) {
            // buildAddress is the fallback when no address string is stored.
            address = location.buildAddress();
         }         
         
         data.id = locationId;
         data.locationName = location.getName();
         data.address = address;
         
         String distance = null;
         if (location.isRetail()) {
            final float d = location.getDistance();
            if (!Float.isNaN(d)) {
               // Locale.US keeps a period as the decimal separator; non-retail locations and NaN
               // distances stay null.
               distance = String.format(Locale.US, DISTANCE_FORMAT, d);
            }
         }
         data.distance = distance;
         
         mLocationDataHolders[position] = data;
      }
      
      final ViewHolder holder = (ViewHolder) view.getTag();
      holder.locationNameTextView.setText(data.locationName);
      holder.locationAddressTextView.setText(data.address);
      holder.distanceTextView.setText(data.distance);
      // Checked after setText, so a null or empty distance hides the view.
      holder.distanceTextView.setVisibility(holder.distanceTextView.length() > 0 ? View.VISIBLE : View.GONE);

      return view;
   }

   @Override
   public void notifyDataSetChanged() {
      final int oldSize = mLocationDataHolders.length;
      
      final int size = getCount();
      if (size != oldSize) {
         LocationDataHolder[] oldData = mLocationDataHolders;
         mLocationDataHolders = new LocationDataHolder[size];
         
         // Keeps entries for the leading positions that still exist: shrinking from 5 to 3 keeps
         // positions 0 to 2, and growing from 3 to 5 keeps 0 to 2 and leaves 3 and 4 null, to be
         // built when those rows are shown.
         System.arraycopy(oldData, 0, mLocationDataHolders, 0, Math.min(oldSize, size));
      }
      
      super.notifyDataSetChanged();
   }

   private static final class LocationDataHolder {
      public String id;
      public CharSequence locationName;
      public CharSequence address;
      public CharSequence distance;
   }
   
   private static final class ViewHolder {
      public TextView locationNameTextView;
      public TextView locationAddressTextView;
      public TextView distanceTextView;
   }

}

/*
 * Shows Places autocomplete predictions as list rows holding one address text each, one row per
 * prediction in the list given to the superclass.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrebex.android.adapter.BaseListAdapter;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.List;

import net.obriro.android.R;

public final class GeocodingAutocompletePredictionsAdapter extends BaseListAdapter<AutocompletePrediction> {

    public GeocodingAutocompletePredictionsAdapter(final Context context, final List<AutocompletePrediction> predictions) {
        super(context, predictions);
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        // A recycled view is reused only when its id shows it is a geocoding result row; otherwise
        // a new row is inflated and its holder is stored as the tag.
        if ((view != null) && (view.getId() == R.id.view_list_item_geocoding_result)) {
            holder = (ViewHolder)view.getTag();
        } else {
            view = getLayoutInflater().inflate(R.layout.view_list_item_geocoding_result, parent, false);
            holder = new ViewHolder();
            holder.addressTextView = (TextView)view.findViewById(R.id.text_address);
            view.setTag(holder);
        }
        AutocompletePrediction prediction = getItem(position);
        // Passing null to getFullText returns the whole prediction text with no style applied to
        // the matched parts.
        holder.addressTextView.setText(prediction.getFullText(null));
        return view;
    }

    private static final class ViewHolder {

        private TextView addressTextView;

    }

}

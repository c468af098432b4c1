/*
 * Binds debug records to list rows by putting each record's message into the row's text_message
 * view, reusing a recycled view only when it came from the same row layout.
 */
package net.obriro.android.debug.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrebex.android.adapter.BaseListAdapter;

import java.util.List;

import net.obriro.android.R;
import net.obriro.android.debug.data.CBDebugData;

public final class DebugDataAdapter extends BaseListAdapter<CBDebugData> {

    public DebugDataAdapter(Context context, List<CBDebugData> objects) {
        super(context, objects);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        // Views from another layout would lack text_message, so they are not reused.
        if (convertView == null || convertView.getId() != R.id.view_list_item_debug_data) {
            convertView = getLayoutInflater()
                    .inflate(R.layout.view_list_item_debug_data, parent, false);
        }

        CBDebugData debugData = getItem(position);
        TextView textView;
        textView = (TextView) convertView.findViewById(R.id.text_message);
        textView.setText(debugData.getMessage());

        return convertView;

    }

}

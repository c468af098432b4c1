/*
 * Renders API request records as styled list rows, one text block per record showing the
 * timestamp, an HTTP method badge, the request line in monospace and a response-code badge
 * coloured by status class. Building the spanned text costs more than binding it, so each built
 * row is cached in mData by position and tagged with the record id it was built from. getView
 * rebuilds a slot only when it is empty or the id no longer matches. notifyDataSetChanged resizes
 * that cache to the current item count, and the constructor calls it so the array exists before
 * the first getView.
 */
package net.obriro.android.debug.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrebex.android.adapter.BaseListAdapter;

import java.text.DateFormat;
import java.util.List;

import net.obriro.android.R;
import net.obriro.android.debug.data.CBDebugApiRequestData;
import net.obriro.android.util.ArrayUtil;

public final class DebugApiRequestsDataAdapter extends BaseListAdapter<CBDebugApiRequestData> {

    /**
     * Per-position cache of built row text; slots start null and its length is kept equal to
     * getCount() by notifyDataSetChanged.
     */
    private DataHolder[] mData;
    private final DateFormat mDateFormat = DateFormat.getDateTimeInstance();

    public DebugApiRequestsDataAdapter(Context context, List<CBDebugApiRequestData> objects) {
        super(context, objects);
        notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // Only a recycled view inflated from this row layout is reused, so the tag read back is
        // always a ViewHolder; any other view is replaced by a fresh inflation.
        if (convertView != null && convertView.getId() == R.id.view_list_item_debug_api_request) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = getLayoutInflater()
                    .inflate(R.layout.view_list_item_debug_api_request, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.requestTextView = (TextView) convertView.findViewById(R.id.text_request);
            convertView.setTag(viewHolder);
        }

        CBDebugApiRequestData requestData = getItem(position);
        DataHolder data = mData[position];
        // A slot can hold text for a different record when the list changed without changing its
        // size, because the cache is then kept; comparing ids catches that case.
        if (data == null || data.id != requestData.getId()) {
            data = new DataHolder();
            data.id = requestData.getId();
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(mDateFormat.format(requestData.getTimestamp()));
            sb.append('\n');
            int spaceIndex, spaceLength;
            String str;
            // Non-breaking spaces pad the method inside its background span, so it reads as a
            // badge with margins that will not be split across lines.
            str = String.format("\u00A0%1$s\u00A0", requestData.getMethod());
            spaceIndex = sb.length();
            // Despite its name this is the exclusive end offset: if the builder already holds 20
            // chars and str is five chars long, the spans cover 20 to 25.
            spaceLength = spaceIndex + str.length();
            sb.append(str);
            sb.setSpan(new StyleSpan(Typeface.BOLD), spaceIndex, spaceLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new BackgroundColorSpan(0xFF656565), spaceIndex, spaceLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(0xFFFFFFFF), spaceIndex, spaceLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append('\n');
            str = String.format("%1$s", requestData.getRequest());
            spaceIndex = sb.length();
            spaceLength = spaceIndex + str.length();
            sb.append(str);
            sb.setSpan(new TypefaceSpan("monospace"), spaceIndex, spaceLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new BackgroundColorSpan(0xFFFFFFFF), spaceIndex, spaceLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(0xFF000000), spaceIndex, spaceLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append('\n');
            int nResponse = requestData.getResponseCode();
            str = String.format("\u00A0%1$d\u00A0", nResponse);
            spaceIndex = sb.length();
            spaceLength = spaceIndex + str.length();
            int nBg;
            // Integer division picks the status class: 201 gives 2 (green), 302 gives 3, 404 and
            // 503 give 4 and 5 (red), while 0, 1xx or anything else falls to grey.
            switch ((nResponse) / 100) {
                case 2:
                    nBg = 0xFF7AC15D;
                    break;
                case 3:
                    nBg = 0xFFA62063;
                    break;
                case 4:
                case 5:
                    nBg = 0xFFFC0D1B;
                    break;
                default:
                    nBg = 0xFF656565;
                    break;
            }
            sb.append(str);
            sb.setSpan(new StyleSpan(Typeface.BOLD), spaceIndex, spaceLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new BackgroundColorSpan(nBg), spaceIndex, spaceLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(0xFFFFFFFF), spaceIndex, spaceLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            data.request = sb;
            mData[position] = data;
        }

        viewHolder.requestTextView.setText(data.request);

        return convertView;

    }

    @Override
    public final void notifyDataSetChanged() {
        // The array is reallocated only when the count changes, which drops every cached row; an
        // equal count keeps the cache and relies on the id check in getView.
        int len = ArrayUtil.length(mData);
        int count = getCount();
        if (len != count) {
            mData = new DataHolder[count];
        }
        super.notifyDataSetChanged();
    }

    /**
     * Holds the row's TextView so recycled views skip findViewById.
     */
    private static final class ViewHolder {

        public TextView requestTextView;

    }

    /**
     * Pairs built row text with the id of the record it was built from, so a stale slot can be
     * detected.
     */
    private static final class DataHolder {

        public long id;
        public CharSequence request;

    }

}

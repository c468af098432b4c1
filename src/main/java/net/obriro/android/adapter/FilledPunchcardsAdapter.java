/*
 * Shows each punchcard of the given list as a filled punchcard view, handing view creation and
 * recycling for every position to the parent adapter's getFilledPunchcardView.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.obriro.sdk.model.Punchcard;

/**
 * Punchcards adapter that shows filled punchcard views
 */
public final class FilledPunchcardsAdapter<T extends Punchcard> extends PunchcardsAdapter<T> {

    public FilledPunchcardsAdapter(Context context, List<T> objects) {
        super(context, objects);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return getFilledPunchcardView(getItem(position), convertView, parent);
    }
}

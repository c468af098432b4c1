/*
 * Shows punchcards from PunchcardsAdapter in two kinds of row: a card whose punch count equals the
 * required count gets the filled view, and any other card gets the active view.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.obriro.sdk.model.Punchcard;

public class MixedPunchcardsAdapter<T extends Punchcard> extends PunchcardsAdapter<T> {

   public MixedPunchcardsAdapter(Context context, List<T> items) {
      super(context, items);
   }
   
   
   @Override
   public final int getItemViewType(int position) {
      return super.getItemViewType(position);
   }
   
   @Override
   public final int getViewTypeCount() {
      // One type for each of the two row builders getView chooses between.
      return 2;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      final T pc = getItem(position);
      return pc.getPunches() == pc.getPunchesRequired()
         ? getFilledPunchcardView(pc, convertView, parent) 
         : getActivePunchcardView(pc, convertView, parent);
   }
   
}

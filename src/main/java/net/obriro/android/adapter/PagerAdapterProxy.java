/*
 * Wraps another PagerAdapter and passes each method it overrides to it, covering item creation and
 * removal, page titles and widths, update brackets, observer registration and saved state. A
 * subclass can override single methods to change one behaviour while the wrapped adapter supplies
 * the rest.
 */
package net.obriro.android.adapter;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class PagerAdapterProxy extends PagerAdapter {
   
   /**
    * Must not be null, since each method calls it directly.
    */
   private final PagerAdapter mPagerAdapter;
   
   
   public PagerAdapterProxy(PagerAdapter pagerAdapter) {
      mPagerAdapter = pagerAdapter;
   }

   @Override
   public int getCount() {
      return mPagerAdapter.getCount();
   }

   @Override
   public Object instantiateItem(ViewGroup container, int position) {
      return mPagerAdapter.instantiateItem(container, position);
   }

   @Override
   public Object instantiateItem(View container, int position) {
      return mPagerAdapter.instantiateItem(container, position);
   }

   @Override
   public void destroyItem(ViewGroup container, int position, Object object) {
      mPagerAdapter.destroyItem(container, position, object);
   }

   @Override
   public void destroyItem(View container, int position, Object object) {
      mPagerAdapter.destroyItem(container, position, object);
   }

   @Override
   public int getItemPosition(Object object) {
      return mPagerAdapter.getItemPosition(object);
   }

   @Override
   public void setPrimaryItem(ViewGroup container, int position, Object object) {
      mPagerAdapter.setPrimaryItem(container, position, object);
   }

   @Override
   public boolean isViewFromObject(View view, Object object) {
      return mPagerAdapter.isViewFromObject(view, object);
   }

   @Override
   public CharSequence getPageTitle(int position) {
      return mPagerAdapter.getPageTitle(position);
   }

   @Override
   public float getPageWidth(int position) {
      return mPagerAdapter.getPageWidth(position);
   }

   @Override
   public void startUpdate(ViewGroup container) {
      mPagerAdapter.startUpdate(container);
   }

   @Override
   public void startUpdate(View container) {
      mPagerAdapter.startUpdate(container);
   }

   @Override
   public void finishUpdate(ViewGroup container) {
      mPagerAdapter.finishUpdate(container);
   }

   @Override
   public void finishUpdate(View container) {
      mPagerAdapter.finishUpdate(container);
   }

   @Override
   public void notifyDataSetChanged() {
      // The wrapped adapter is notified first, which reaches the observers registered through this
      // proxy because they are held by it; the super call then runs the base class's own
      // notification.
      mPagerAdapter.notifyDataSetChanged();
      super.notifyDataSetChanged();
   }

   @Override
   public void registerDataSetObserver(DataSetObserver observer) {
      // Observers go to the wrapped adapter, so its own notifyDataSetChanged calls reach them as
      // well as calls made through the proxy.
      mPagerAdapter.registerDataSetObserver(observer);
   }

   @Override
   public void unregisterDataSetObserver(DataSetObserver observer) {
      mPagerAdapter.unregisterDataSetObserver(observer);
   }

   @Override
   public Parcelable saveState() {
      return mPagerAdapter.saveState();
   }

   @Override
   public void restoreState(Parcelable state, ClassLoader loader) {
      mPagerAdapter.restoreState(state, loader);
   }

}

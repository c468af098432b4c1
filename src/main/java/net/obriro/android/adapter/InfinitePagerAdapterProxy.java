/*
 * Wraps another pager adapter so a pager with more than one page can be swiped round and round. It
 * reports a large fixed page count and maps each virtual position back to a real page with modulo.
 * Every position-based call is forwarded to the superclass with the mapped position, so the
 * wrapped adapter only sees indexes within its own count.
 */
package net.obriro.android.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class InfinitePagerAdapterProxy extends PagerAdapterProxy {

    public InfinitePagerAdapterProxy(final PagerAdapter delegate) {
        super(delegate);
    }

    @Override
    public final int getCount() {
        int count = super.getCount();
        // Zero or one page is passed through unchanged, so looping starts at two pages, and any
        // such count becomes 32767 virtual pages.
        return ((count > 1) ? 32767 : count);
    }

    @Override
    public final Object instantiateItem(final ViewGroup container, final int position) {
        // With three real pages, virtual position 7 maps to page 1; when the superclass reports no
        // pages, position 0 is passed instead of dividing by zero.
        return super.instantiateItem(container, ((super.getCount() > 0) ? (position % super.getCount()) : 0));
    }

    @Override
    public final Object instantiateItem(final View container, final int position) {
        return super.instantiateItem(container, ((super.getCount() > 0) ? (position % super.getCount()) : 0));
    }

    @Override
    public final void destroyItem(final ViewGroup container, final int position, final Object object) {
        super.destroyItem(container, ((super.getCount() > 0) ? (position % super.getCount()) : 0), object);
    }

    @Override
    public void destroyItem(final View container, final int position, final Object object) {
        super.destroyItem(container, ((super.getCount() > 0) ? (position % super.getCount()) : 0), object);
    }

    @Override
    public final void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        super.setPrimaryItem(container, ((super.getCount() > 0) ? (position % super.getCount()) : 0), object);
    }

    @Override
    public final void setPrimaryItem(final View container, final int position, final Object object) {
        super.setPrimaryItem(container, ((super.getCount() > 0) ? (position % super.getCount()) : 0), object);
    }

    @Override
    public final CharSequence getPageTitle(final int position) {
        return super.getPageTitle(((super.getCount() > 0) ? (position % super.getCount()) : 0));
    }

    @Override
    public float getPageWidth(final int position) {
        return super.getPageWidth(((super.getCount() > 0) ? (position % super.getCount()) : 0));
    }

}

/*
 * Implements every ViewPager page-change callback as an empty method, so subclasses override only
 * the ones they need.
 */
package net.obriro.android.widget.listener;

import androidx.viewpager.widget.ViewPager;

public abstract class OnPageChangeAdapter implements ViewPager.OnPageChangeListener {
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
}

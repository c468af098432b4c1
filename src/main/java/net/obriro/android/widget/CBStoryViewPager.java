/*
 * A ViewPager for story-style pages that advances on a countdown, reports per-page progress, and
 * lets short taps on the left or right half step backward or forward. A TimeUtils.CountDownTimer,
 * set to the configured delay, feeds onPageCountDownTime for progress and onPageCountDownFinished
 * for advancing. The timer is restarted on page selection and data change, paused on touch-down
 * and detach, and resumed on touch-up, cancel and attach. mPageViews keeps the children sorted by
 * their left edge relative to the scroll. getChildDrawingOrder follows that order so, together
 * with the page transformer, the next page is drawn over the one sliding out.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.obriro.android.CBConfigsManager;
import net.obriro.android.util.TimeUtils;

public final class CBStoryViewPager extends CBViewPager {
	private static final boolean AUTO_SCROLL_DEFAULT = true;
	private static final boolean AUTO_SCROLL_DISABLE_ON_INTERACTION = false;

	private static final int PROGRESS_CALLBACK_DELAY_MILLIS = 33;

	private static final int AUTO_SCROLL_DEFAULT_DELAY_SECONDS = 5;

	/**
	 * Presses shorter than the system tap timeout count as taps in onTouchEvent.
	 */
	private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();

	public interface OnPageProgressListener {
		void onPageProgress(int page, float progress);
	}

	/**
	 * Restarts or resets the countdown whenever the adapter's data changes.
	 */
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			CBStoryViewPager.this.onDatasetChanged();
		}
	};

	private final OnPageChangeListener mPageChangeListener = new SimpleOnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(final int state) {
			CBStoryViewPager.this.onPageScrollStateChanged(state);
		}

		@Override
		public void onPageSelected(final int position) {
			CBStoryViewPager.this.onPageSelected(position);
		}
	};

	private OnPageProgressListener mOnPageProgressListener;
	private List<View> mPageViews;
	private Comparator<View> mPageViewsComparator;
	private boolean mAutoScroll;
	private long mAutoScrollDelay;

	private final TimeUtils.CountDownTimer.Listener mAutoScrollCountDownTimerListener = new TimeUtils.CountDownTimer.Listener() {
		@Override
		public void onTime(final long timeMillis) {
			CBStoryViewPager.this.onPageCountDownTime(timeMillis);
		}

		@Override
		public void onFinished() {
			CBStoryViewPager.this.onPageCountDownFinished();
		}
	};
	private TimeUtils.CountDownTimer mAutoScrollCountDownTimer;

	private int mTouchSlop;
	private float mTouchDownX;
	private float mTouchDownY;

	private static final class PageTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(final View page, final float position) {
			// Keep the page leaving to the left in place so the next page slides over it
			if (position >= -1f && position < 0f) {
				// With position -0.25 and width 1000, the translation is 250 px, cancelling the
				// 250 px the page has scrolled left.
				page.setTranslationX(-position * page.getWidth());
			} else {
				page.setTranslationX(0f);
			}
		}
	}

	private final class PositionComparator implements Comparator<View> {
		@Override
		public int compare(final View l, final View r) {
			final int scrollX = CBStoryViewPager.this.getScrollX();
			// Subtracting scrollX from both sides cancels out, so this orders by left edge: pages
			// further left sort, and are drawn, first.
			return (l.getLeft() - scrollX) - (r.getLeft() - scrollX);
		}
	}

	public CBStoryViewPager(final Context context) {
		super(context);

		initialize();
	}

	public CBStoryViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		initialize();
	}

	private void initialize() {
		mOnPageProgressListener = null;
		mPageViews = new ArrayList<View>();
		mPageViewsComparator = new PositionComparator();
		mAutoScroll = AUTO_SCROLL_DEFAULT;
		// The configured value is in seconds; multiplying by 1000L yields long milliseconds, so
		// the default of 5 gives 5000 ms.
		mAutoScrollDelay = (CBConfigsManager.getInstance().getInt("epp_takeover_auto_scroll_delay", AUTO_SCROLL_DEFAULT_DELAY_SECONDS) * 1000L);
		mAutoScrollCountDownTimer = new TimeUtils.CountDownTimer();
		mAutoScrollCountDownTimer.setListener(mAutoScrollCountDownTimerListener);
		mAutoScrollCountDownTimer.set(mAutoScrollDelay, PROGRESS_CALLBACK_DELAY_MILLIS);

		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		mTouchDownX = Float.NaN;
		mTouchDownY = Float.NaN;

		super.setPageTransformer(true, new PageTransformer());
		// Needed for the overridden getChildDrawingOrder to be consulted when drawing.
		super.setChildrenDrawingOrderEnabled(true);
		super.addOnPageChangeListener(mPageChangeListener);
	}

	/**
	 * Moves the observer to the new adapter so only the current adapter's changes restart the
	 * countdown.
	 */
	@Override
	public void setAdapter(final PagerAdapter adapter) {
		final PagerAdapter oldAdapter = getAdapter();
		if (oldAdapter != null) {
			oldAdapter.unregisterDataSetObserver(mDataSetObserver);
		}

		super.setAdapter(adapter);

		if (adapter != null) {
			adapter.registerDataSetObserver(mDataSetObserver);
		}
	}

	@Override
	public void onViewAdded(final View view) {
		super.onViewAdded(view);

		// The list is re-sorted on every add, remove, layout and scroll, so its order always
		// matches the current positions.
		mPageViews.add(view);
		Collections.sort(mPageViews, mPageViewsComparator);
	}

	@Override
	public void onViewRemoved(final View view) {
		super.onViewRemoved(view);

		mPageViews.remove(view);
		Collections.sort(mPageViews, mPageViewsComparator);
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		Collections.sort(mPageViews, mPageViewsComparator);

		// Re-applies scrolling at offset 0 after layout so the page transformer sees the new child
		// positions.
		super.onPageScrolled(getCurrentItem(), 0f, 0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Only a paused timer is resumed, so attaching never starts a stopped countdown.
		if (mAutoScrollCountDownTimer.isPaused()) {
			mAutoScrollCountDownTimer.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mAutoScrollCountDownTimer.isStarted()) {
			mAutoScrollCountDownTimer.pause();
		}

		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		final int event = ev.getActionMasked();
		// Holding a finger down freezes the countdown; UP and CANCEL resume it.
		if (event == MotionEvent.ACTION_DOWN) {
			mTouchDownX = ev.getRawX();
			mTouchDownY = ev.getRawY();

			if (mAutoScrollCountDownTimer.isStarted()) {
				mAutoScrollCountDownTimer.pause();
			}
		} else if (event == MotionEvent.ACTION_UP) {
			if (mAutoScrollCountDownTimer.isPaused()) {
				mAutoScrollCountDownTimer.start();
			}

			// A short tap on the left or right half moves to the previous or next page
			final long touchDownDuration = ev.getEventTime() - ev.getDownTime();
			// A tap needs a press shorter than the tap timeout and movement within the touch slop
			// on both axes. The raw coordinates are compared with those stored on ACTION_DOWN.
			if (touchDownDuration < TAP_TIMEOUT && Math.abs(ev.getRawX() - mTouchDownX) < mTouchSlop && Math.abs(ev.getRawY() - mTouchDownY) < mTouchSlop) {
				// With a width of 1080, a tap at x = 300 is left of 540, so it goes to the
				// previous page. Targets before the first page or past the last are ignored.
				final int currentItem = getCurrentItem() + ((ev.getX() < getWidth() / 2) ? -1 : 1);
				final int itemsCount = getItemsCount();

				if (currentItem >= 0 && currentItem < itemsCount) {
					setCurrentItem(currentItem, true);
				}
			}

			// NaN makes both slop comparisons false, so an UP without a recorded DOWN is never
			// taken as a tap.
			mTouchDownX = Float.NaN;
			mTouchDownY = Float.NaN;
		} else if (event == MotionEvent.ACTION_CANCEL) {
			if (mAutoScrollCountDownTimer.isPaused()) {
				mAutoScrollCountDownTimer.start();
			}

			mTouchDownX = Float.NaN;
			mTouchDownY = Float.NaN;
		}

		return super.onTouchEvent(ev);
	}

	/**
	 * With pages present, the countdown restarts from the full delay. When auto scroll is off,
	 * progress is reported as complete, since time 0 gives (delay - 0) / delay = 1.
	 */
	private void onDatasetChanged() {
		if (mAutoScroll) {
			if (getItemsCount() > 0) {
				mAutoScrollCountDownTimer.stop();
				mAutoScrollCountDownTimer.start();
			}
		} else {
			onPageCountDownTime(0);
		}
	}

	@Override
	protected void onPageScrolled(final int position, final float offset, final int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);

		Collections.sort(mPageViews, mPageViewsComparator);
	}

	private void onPageScrollStateChanged(final int state) {
		// do nothing
	}

	private void onPageSelected(final int position) {
		if (mAutoScroll) {
			mAutoScrollCountDownTimer.stop();
			mAutoScrollCountDownTimer.start();
		} else {
			onPageCountDownTime(0);
		}
	}

	private void onPageCountDownTime(final long timeMillis) {
		final OnPageProgressListener listener = mOnPageProgressListener;
		if (listener != null) {
			// Progress rises from 0 to 1 as timeMillis falls: with a 5000 ms delay and timeMillis
			// 2000, progress is 3000 / 5000 = 0.6.
			listener.onPageProgress(getCurrentItem(), (mAutoScrollDelay - timeMillis) / (float) mAutoScrollDelay);
		}
	}

	/**
	 * Called when the countdown ends and moves to the next page with a smooth scroll.
	 */
	private void onPageCountDownFinished() {
		final int itemsCount = getItemsCount();
		final int currentItem = getCurrentItem();
		if (currentItem < itemsCount) {
			setCurrentItem(currentItem + 1, true);
		}
	}

	@Override
	protected int getChildDrawingOrder(final int childCount, final int i) {
		// The i-th child drawn is the i-th in left-to-right order, so pages further right draw on
		// top. Indexes beyond the list fall back to the default order.
		if (i >= 0 && i < mPageViews.size()) {
			return indexOfChild(mPageViews.get(i));
		} else {
			return super.getChildDrawingOrder(childCount, i);
		}
	}

	public int getItemsCount() {
		final PagerAdapter adapter = getAdapter();
		// Zero when no adapter is set, which blocks tap navigation and the countdown restart on
		// data change.
		return (adapter != null) ? adapter.getCount() : 0;
	}

	public void setOnPageProgressListener(final OnPageProgressListener listener) {
		mOnPageProgressListener = listener;
	}
}

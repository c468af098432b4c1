/*
 * Lets a ListView row, or a sub-view the adapter picks, be dragged sideways and then either settle
 * at a side's limit or spring back. onTouchEvent picks the row under ACTION_DOWN and turns the
 * gesture into a swipe once a mostly horizontal move passes the touch slop. While the finger moves
 * it sets translationX, and on ACTION_UP it decides by distance or by fling speed whether to
 * complete or discard. The gesture's state lives in the m-fields and is cleared when the gesture
 * ends. A scroll-listener proxy locks swiping while the list is touch-scrolled, and the public
 * discardSwipe overloads let callers animate a row back to zero.
 */
package net.obriro.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

public class CBSwipeListView extends ListView {
	/**
	 * Each callback gets the row view, the view actually translated and the adapter position. In
	 * onSwipeStarted, direction is Gravity.LEFT or Gravity.RIGHT, taken from the sign of the first
	 * horizontal drag. Completion and discard are reported only after any animation has ended, and
	 * a discard is also reported for calls to the public discardSwipe methods.
	 */
	public static interface OnSwipeListener {
		void onSwipeStarted(View swipeItemView, View swipedView, int swipeItemPosition, int direction);
		void onSwipeCompleted(View swipeItemView, View swipedView, int swipeItemPosition);
		void onSwipeDiscarded(View swipeItemView, View swipedView, int swipeItemPosition);
	}
	
	/**
	 * Per-position swipe rules. The max values are fractions of the swiped view's width, clamped
	 * to 0..1, and a max of 0 keeps the view from passing zero on that side. Auto limits are
	 * fractions of that maximum; a release beyond one completes the swipe instead of snapping
	 * back. getSwipedChildView may return null, and then the whole row moves. The prepare methods
	 * get the animator before the list sets the target translation and the end listener.
	 */
	public static interface SwipeAdapter {
		public boolean isSwipeEnabled();
		public boolean canSwipeItem(int position);
		public float getMaxSwipeLeft(int position);
		public float getAutoSwipeLeftLimit(int position);
		public float getMaxSwipeRight(int position);
		public float getAutoSwipeRightLimit(int position);
		public View getSwipedChildView(View itemView);
		public void prepareSwipeCancelAnimation(int position, ViewPropertyAnimator animator);
		public void prepareSwipeCompletionAnimation(int position, int direction, ViewPropertyAnimator animator);
	}
	
    /**
     * Defaults: every item can be swiped both ways across the full width, completes once released
     * past half of it, and animates for 150 ms with deceleration.
     */
    public static class BaseSwipeAdapter implements SwipeAdapter {
    	public boolean isSwipeEnabled() {
    		return true;
    	}
    	
    	public boolean canSwipeItem(int position) {
    		return true;
    	}
    	
    	public float getMaxSwipeLeft(int position) {
    		return 1f;
    	}
    	
    	public float getAutoSwipeLeftLimit(int position) {
    		return 0.5f;
    	}
    	
    	public float getMaxSwipeRight(int position) {
    		return 1f;
    	}
    	
    	public float getAutoSwipeRightLimit(int position) {
    		return 0.5f;
    	}
    	
    	public View getSwipedChildView(View itemView) {
    		return itemView;
    	}
    	
    	public void prepareSwipeCancelAnimation(int position, ViewPropertyAnimator animator) {
    		animator.setDuration(150L).setInterpolator(new DecelerateInterpolator());
    	}
    	
    	public void prepareSwipeCompletionAnimation(int position, int direction, ViewPropertyAnimator animator) {
    		animator.setDuration(150L).setInterpolator(new DecelerateInterpolator());
    	}
    }
		
    public CBSwipeListView(Context context) {
    	super(context);
    	initialize();
    }
	
    public CBSwipeListView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	initialize();
    }
	
    public CBSwipeListView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	initialize();
    }
    
	/**
	 * Called from every constructor. The proxy is installed through super.setOnScrollListener so
	 * the override below cannot replace it. All gesture state starts idle: INVALID_POSITION,
	 * Integer.MIN_VALUE start coordinates and NaN limits. The minimum fling speed is a quarter of
	 * the system maximum plus minimum, so with a maximum of 8000 and a minimum of 50 it is 2012
	 * pixels per second.
	 */
	private final void initialize() {
		super.setOnScrollListener(mScrollListenerProxy = new OnScrollListenerProxy());
		final ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
		mTouchSlop = viewConfiguration.getScaledTouchSlop();
		mMaximumFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
		mMinimumFlingVelocity = (mMaximumFlingVelocity + viewConfiguration.getScaledMinimumFlingVelocity()) / 4;
		mSwipeAdapter = null;
		mSwipeListener = null;
		mItemHorizontalSwipeLocked = false;
		mSwipeItemView = null;
		mSwipedView = null;
		mSwipeItemPosition = AdapterView.INVALID_POSITION;
		mSwipeStartX = Integer.MIN_VALUE;
		mSwipeStartY = Integer.MIN_VALUE;
		mSwipeStartTranslationX = Float.NaN;
		mMaxSwipeLeft = mAutoSwipeLeftLimit = mMaxSwipeRight = mAutoSwipeRightLimit = Float.NaN;
		mVelocityTracker = null;
	}
	
	public void setSwipeAdapter(SwipeAdapter swipeAdapter) {
		mSwipeAdapter = swipeAdapter;
	}
	
	public void setSwipeListener(OnSwipeListener swipeListener) {
		mSwipeListener = swipeListener;
	}
	
	protected final boolean isItemHorizontalSwipeLocked() {
		return mItemHorizontalSwipeLocked;
	}
	
	protected final void setItemHorizontalSwipeLocked(boolean lock) {
		mItemHorizontalSwipeLocked = lock;
	}
	
	/**
	 * A client's scroll listener goes to the proxy, which calls it after updating the swipe lock.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListenerProxy.setOnScrollListener(l);
	}
	
	/**
	 * Swiping is locked in SCROLL_STATE_TOUCH_SCROLL and unlocked for idle or fling, so a drag
	 * that is already scrolling the list cannot become a row swipe.
	 */
	public final void onScrollStateChanged(int scrollState) {
		setItemHorizontalSwipeLocked(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return super.onTouchEvent(event);
		
		if (mSwipeAdapter == null) return super.onTouchEvent(event);
		
		// While swiping is disabled or locked, a swipe in progress is not continued. UP and CANCEL
		// only clear the tracking and leave any offset already applied to the view as it is; every
		// event goes to the list.
		if (!mSwipeAdapter.isSwipeEnabled() || mItemHorizontalSwipeLocked) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				resetSwipeTracking();
			}
			return super.onTouchEvent(event);
		}
		
		switch (event.getActionMasked()) {
			default: {
				// MOVE, UP and CANCEL act only on a row chosen by the last ACTION_DOWN. Other
				// actions, such as extra pointers, go straight to the list.
				View swipeItemView = mSwipeItemView;
				if (swipeItemView != null) {
					switch (event.getActionMasked()) {
						case MotionEvent.ACTION_MOVE: {
							mVelocityTracker.addMovement(event);
							float deltaX = event.getRawX() - mSwipeStartX;
							float deltaXAbs = Math.abs(deltaX);
							
							if (!mSwiping) {
								float deltaY = event.getRawY() - mSwipeStartY;
								float deltaYAbs = Math.abs(deltaY);
								// Horizontal travel must pass the slop and vertical travel must
								// stay under half of it. With a slop of 16, 30 px across and 10 px
								// down starts a swipe, but 30 across and 20 down does not. The
								// limits are then fixed from the view's current width for the rest
								// of the gesture.
								if (deltaXAbs > mTouchSlop && deltaYAbs < 0.5f * deltaXAbs) {
									View swipedView = mSwipeAdapter.getSwipedChildView(mSwipeItemView);
									mSwipedView = swipedView != null ? swipedView : mSwipeItemView;
									mSwipeStartTranslationX = mSwipedView.getTranslationX();
									
									float maxSwipeLeft = mSwipeAdapter.getMaxSwipeLeft(mSwipeItemPosition);
									float maxSwipeRight = mSwipeAdapter.getMaxSwipeRight(mSwipeItemPosition);
									float swipeWidth = mSwipedView.getWidth();
									mMaxSwipeLeft = swipeWidth * Math.max(0f, Math.min(1f, maxSwipeLeft));
									// Example: width 400 and a max fraction of 1.5, clamped to 1,
									// give a left maximum of 400 px; an auto fraction of 0.5 then
									// makes the completion threshold 200 px.
									mAutoSwipeLeftLimit = mMaxSwipeLeft > 0f ? mMaxSwipeLeft * mSwipeAdapter.getAutoSwipeLeftLimit(mSwipeItemPosition) : 0f;
									mMaxSwipeRight = swipeWidth * Math.max(0f, Math.min(1f, maxSwipeRight));
									mAutoSwipeRightLimit = mMaxSwipeRight > 0f ? mMaxSwipeRight * mSwipeAdapter.getAutoSwipeRightLimit(mSwipeItemPosition) : 0f;
											
									mSwiping = true;
									// Cancel the list's own gesture handling once a horizontal swipe has started
									MotionEvent cancelEvent = MotionEvent.obtain(event);
									// The copy keeps the pointer index and coordinates but acts as
									// a cancel, so the list treats this gesture as cancelled; an
									// obtained event must be recycled after use.
									cancelEvent.setAction(MotionEvent.ACTION_CANCEL | event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
									super.onTouchEvent(cancelEvent);
									cancelEvent.recycle();
									if (mSwipeListener != null) {
										mSwipeListener.onSwipeStarted(mSwipeItemView, mSwipedView, mSwipeItemPosition, deltaX < 0 ? Gravity.LEFT : Gravity.RIGHT);
									}
								}
							}
							
							if (mSwiping) {
								View swipedView = mSwipedView;
								float translationX;
								if (deltaX < 0) {
									// The offset follows the finger from where the view already
									// was, and once it reaches that side's maximum it
									// is pinned there. Start 0, drag -250 and max 200 give -200.
									if (mSwipeStartTranslationX - deltaXAbs > -mMaxSwipeLeft) {
										translationX = mSwipeStartTranslationX - deltaXAbs; 
									} else {
										translationX = -mMaxSwipeLeft;
									}
								} else {
									if (mSwipeStartTranslationX + deltaXAbs < mMaxSwipeRight) {
										translationX = mSwipeStartTranslationX + deltaXAbs; 
									} else {
										translationX = mMaxSwipeRight;
									}
								}
								swipedView.setTranslationX(translationX);
								// Returning true keeps the move from reaching the list, so the
								// list does not scroll while the row is dragged.
								return true;
							}
							break;
						}
						case MotionEvent.ACTION_UP: {
							if (mSwiping) {
								// The decision uses the unclamped offset, start plus drag. The
								// swipe completes toward the side the offset is on when the drag
								// went that same way and the offset passes that side's auto limit.
								// Start 0, drag -250 and a left limit of 200 complete to the left.
								// Start 300 and drag -100 give 200, which moved the other way, so
								// the fling test decides instead.
								float translationX = event.getRawX() - mSwipeStartX;
								float swipedTranslationX = mSwipeStartTranslationX + translationX;
								boolean completeSwipe = false;
								int completedDirection = 0;
								if ((translationX < 0) == (swipedTranslationX < 0)
										&& Math.abs(swipedTranslationX) > (swipedTranslationX > 0 ? mAutoSwipeRightLimit : mAutoSwipeLeftLimit)) {
									completeSwipe = true;
									completedDirection = swipedTranslationX > 0 ? Gravity.RIGHT : Gravity.LEFT;
								} else {
									// Not dragged far enough: a fling in the swipe direction still completes it
									mVelocityTracker.addMovement(event);
									// Velocity is in pixels per second. A fling completes the
									// swipe only if its speed is within the min and max bounds, it
									// is more horizontal than vertical, and it points toward the
									// side the offset is on, so a fast flick back toward rest
									// discards.
									mVelocityTracker.computeCurrentVelocity(1000);
									float velocityX = mVelocityTracker.getXVelocity();
									float velocityXAbs = Math.abs(velocityX);
									float velocityYAbs = Math.abs(mVelocityTracker.getYVelocity());
									if (velocityXAbs >= mMinimumFlingVelocity && velocityXAbs <= mMaximumFlingVelocity
											&& velocityYAbs < velocityXAbs && (velocityX < 0) == (swipedTranslationX < 0)) {
										completeSwipe = true;
										completedDirection = velocityX > 0 ? Gravity.RIGHT : Gravity.LEFT;
									}
								}
								if (completeSwipe) {
									// Completion animates to the full maximum of that side, not to
									// where the finger stopped.
									completeSwipe(mSwipeItemView, mSwipedView, mSwipeItemPosition, completedDirection, completedDirection == Gravity.RIGHT ? mMaxSwipeRight : -mMaxSwipeLeft, null, true);
								} else {
									discardSwipe(mSwipeItemView, mSwipedView, mSwipeItemPosition, null, true);
								}
								mSwiping = false;
							}
							
							// Tracking is cleared and the tracker recycled whether or not a swipe
							// took place, so the next ACTION_DOWN starts fresh; this matches
							// resetSwipeTracking.
							mSwipeItemView = null;
							mSwipedView = null;
							mSwipeItemPosition = AdapterView.INVALID_POSITION;
							mSwipeStartX = Integer.MIN_VALUE;
							mSwipeStartY = Integer.MIN_VALUE;
							mSwipeStartTranslationX = Float.NaN;
							mMaxSwipeLeft = mAutoSwipeLeftLimit = mMaxSwipeRight = mAutoSwipeRightLimit = Float.NaN;
							if (mVelocityTracker != null) {
								mVelocityTracker.recycle();
								mVelocityTracker = null;
							}
							break;
						}
						case MotionEvent.ACTION_CANCEL: {
							// A cancelled swipe always springs back, however far it went.
							if (mSwiping) {
								discardSwipe(mSwipeItemView, mSwipedView, mSwipeItemPosition, null, true);
							}
							
							mSwipeItemView = null;
							mSwipedView = null;
							mSwipeItemPosition = AdapterView.INVALID_POSITION;
							mSwipeStartX = Integer.MIN_VALUE;
							mSwipeStartY = Integer.MIN_VALUE;
							mSwipeStartTranslationX = Float.NaN;
							mMaxSwipeLeft = mAutoSwipeLeftLimit = mMaxSwipeRight = mAutoSwipeRightLimit = Float.NaN;
							if (mVelocityTracker != null) {
								mVelocityTracker.recycle();
								mVelocityTracker = null;
							}
							
							mSwiping = false;
							break;
						}
					}
				}
				// UP, CANCEL and moves that are not swipes still reach the list, so taps and
				// scrolling keep working.
				return super.onTouchEvent(event);
			}
			
			case MotionEvent.ACTION_DOWN: {
				int childCount = getChildCount();
				if (childCount > 0) {
					// Raw screen coordinates minus the list's screen position give the touch in
					// list coordinates. This is the same space as the children's getX and getY,
					// which include their translation.
					int touchPositionX = (int)event.getRawX(), touchPositionY = (int)event.getRawY();
					int[] location = new int[2];
					getLocationOnScreen(location);
					touchPositionX -= location[0];
					touchPositionY -= location[1];
					
					// Only the first child containing the touch is considered. If it cannot be
					// swiped, nothing is tracked and the list handles the gesture.
					for (int childIndex = 0; childIndex < childCount; childIndex++) {
						View childView = getChildAt(childIndex);
						float childX = childView.getX(), childY = childView.getY();
						float relativeTouchPositionX = touchPositionX, relativeTouchPositionY = touchPositionY;
						if (relativeTouchPositionX >= childX && relativeTouchPositionX <= (childX + childView.getWidth())
								&& relativeTouchPositionY >= childY && relativeTouchPositionY <= (childY + childView.getHeight())) {
							int childItemPosition = getPositionForView(childView);
							if (childItemPosition != AdapterView.INVALID_POSITION && mSwipeAdapter.canSwipeItem(childItemPosition)) {
								View swipeView = mSwipeAdapter.getSwipedChildView(childView);
								if (swipeView != null && swipeView != childView) {
									// The touch must also hit the swiped child view itself
									getViewPositionInParent(swipeView, this, location);
									float swipeViewX = location[0] + swipeView.getTranslationX(), swipeViewY = location[1] + swipeView.getTranslationY();
									if (relativeTouchPositionX < swipeViewX || relativeTouchPositionX > (swipeViewX + swipeView.getWidth())
											|| relativeTouchPositionY < swipeViewY || relativeTouchPositionY > (swipeViewY + swipeView.getHeight())) {
										break;
									}
								}
								mSwipeItemView = childView;
								mSwipeItemPosition = childItemPosition;
								mSwipeStartX = (int)event.getRawX();
								mSwipeStartY = (int)event.getRawY();
								// A tracker is obtained for each tracked gesture and recycled when
								// the gesture ends.
								mVelocityTracker = VelocityTracker.obtain();
								mVelocityTracker.addMovement(event);
							}
							break;
						}
					}
				}
				
				return super.onTouchEvent(event);
			}
		}
	}
	
	/**
	 * Clears tracking only; it neither moves the view back nor calls the listener.
	 */
	private final void resetSwipeTracking() {
		mSwipeItemView = null;
		mSwipedView = null;
		mSwipeItemPosition = AdapterView.INVALID_POSITION;
		mSwipeStartX = Integer.MIN_VALUE;
		mSwipeStartY = Integer.MIN_VALUE;
		mSwipeStartTranslationX = Float.NaN;
		mMaxSwipeLeft = mAutoSwipeLeftLimit = mMaxSwipeRight = mAutoSwipeRightLimit = Float.NaN;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		mSwiping = false;
	}
	
	/**
	 * Every public overload ends in the private one. They check for a swipe adapter first because
	 * the animated path uses it.
	 */
	public final void discardSwipe(int itemPosition) {
		discardSwipe(itemPosition, null, true);
	}
	
	public final void discardSwipe(int itemPosition, Runnable whenDiscarded) {
		discardSwipe(itemPosition, whenDiscarded, true);
	}
	
	public final void discardSwipe(int itemPosition, Runnable whenDiscarded, boolean animate) {
		if (mSwipeAdapter == null) return;
		
		// A position becomes a child index relative to the first visible row: first visible 5 and
		// position 7 give index 2. Items not on screen are ignored and whenDiscarded
		// never runs.
		final int childIndex = itemPosition - getFirstVisiblePosition();
		if (childIndex >= 0 && childIndex < getChildCount()) {
			View swipeItemView = getChildAt(childIndex);
			discardSwipe(swipeItemView, mSwipeAdapter.getSwipedChildView(swipeItemView), itemPosition, whenDiscarded, animate);
		}
	}
	
	public final void discardSwipe(View itemView, int itemViewPosition) {
		discardSwipe(itemView, itemViewPosition, null, true);
	}
	
	public final void discardSwipe(View itemView, int itemViewPosition, Runnable whenDiscarded) {
		discardSwipe(itemView, itemViewPosition, whenDiscarded, true);
	}
	
	public final void discardSwipe(View itemView, int itemViewPosition, Runnable whenDiscarded, boolean animate) {
		if (mSwipeAdapter == null) return;
		
		discardSwipe(itemView, mSwipeAdapter.getSwipedChildView(itemView), itemViewPosition, whenDiscarded, animate);
	}
	
	public final void discardSwipe(View itemView, View swipedView, int itemViewPosition) {
		discardSwipe(itemView, swipedView, itemViewPosition, null, true);
	}
	
	public final void discardSwipe(View itemView, View swipedView, int itemViewPosition, Runnable whenDiscarded) {
		discardSwipe(itemView, swipedView, itemViewPosition, whenDiscarded, true);
	}
	
	/**
	 * The animated path hands the animator to the adapter, targets translation 0, and when the
	 * animation ends removes its listener and re-enters with animate false. The listener is
	 * removed because view.animate() returns the same animator for later animations of that view.
	 * The instant path snaps to 0, notifies the listener, then runs whenDiscarded, so both happen
	 * once, after the motion.
	 */
	private final void discardSwipe(final View itemView, final View swipedView, final int itemViewPosition, final Runnable whenDiscarded, boolean animate) {
		if (animate) {
			final ViewPropertyAnimator animator = (swipedView != null ? swipedView : itemView).animate();
			mSwipeAdapter.prepareSwipeCancelAnimation(itemViewPosition, animator);
			animator.translationX(0);
			animator.setListener(new AnimatorListenerAdapter() {
				@Override
				public final void onAnimationEnd(Animator animation) {
					animator.setListener(null);
					discardSwipe(itemView, swipedView, itemViewPosition, whenDiscarded, false);
				}
			});
		} else {
			(swipedView != null ? swipedView : itemView).setTranslationX(0);
			onSwipeDiscarded(itemView, swipedView, itemViewPosition);
			if (whenDiscarded != null) {
				whenDiscarded.run();
			}
		}
	}
	
	private final void onSwipeDiscarded(View itemView, View swipedView, int itemViewPosition) {
		if (mSwipeListener != null) {
			mSwipeListener.onSwipeDiscarded(itemView, swipedView, itemViewPosition);
		}
	}
	
	/**
	 * Mirrors the private discardSwipe but needs a non-null swipedView, which it moves to
	 * completedTranslationX. In the touch path swipedView falls back to the row, so it is not null
	 * there.
	 */
	private final void completeSwipe(final View itemView, final View swipedView, final int itemViewPosition, final int completedDirection, final float completedTranslationX, final Runnable whenCompleted, boolean animate) {
		if (animate) {
			final ViewPropertyAnimator animator = swipedView.animate();
			mSwipeAdapter.prepareSwipeCompletionAnimation(itemViewPosition, completedDirection, animator);
			animator.translationX(completedTranslationX);
			animator.setListener(new AnimatorListenerAdapter() {
				@Override
				public final void onAnimationEnd(Animator animation) {
					animator.setListener(null);
					completeSwipe(itemView, swipedView, itemViewPosition, completedDirection, completedTranslationX, whenCompleted, false);
				}
			});
		} else {
			swipedView.setTranslationX(completedTranslationX);
			onSwipeCompleted(itemView, swipedView, itemViewPosition);
			if (whenCompleted != null) {
				whenCompleted.run();
			}
		}
	}
	
	private final void onSwipeCompleted(View itemView, View swipedView, int itemViewPosition) {
		if (mSwipeListener != null) {
			mSwipeListener.onSwipeCompleted(itemView, swipedView, itemViewPosition);
		}
	}
	
	/**
	 * Sums getLeft and getTop from view up to, but not including, parent, adding ancestors first.
	 * A swiped view at (16, 8) inside a row at (0, 120) gives (16, 128). parent must be an
	 * ancestor of view.
	 */
	private static final int[] getViewPositionInParent(View view, ViewParent parent, int[] outTopLeft) {
		if (outTopLeft == null) {
			outTopLeft = new int[2];
		}
		
		if (view.getParent() == parent) {
			outTopLeft[0] = view.getLeft();
			outTopLeft[1] = view.getTop();
		} else {
			outTopLeft = getViewPositionInParent((View)view.getParent(), parent, outTopLeft);
			outTopLeft[0] += view.getLeft();
			outTopLeft[1] += view.getTop();
		}
		
		return outTopLeft;
	}
	
	/**
	 * Keeps one listener installed for the swipe lock and forwards both callbacks to a client
	 * listener, if one is set.
	 */
	private final class OnScrollListenerProxy implements OnScrollListener {
		private OnScrollListener mScrollListener;
		
		void setOnScrollListener(OnScrollListener l) {
			mScrollListener = l;
		}
		
		@Override
		public final void onScrollStateChanged(AbsListView view, int scrollState) {
			CBSwipeListView.this.onScrollStateChanged(scrollState);
			if (mScrollListener != null) {
				mScrollListener.onScrollStateChanged(view, scrollState);
			}
		}
		
		@Override
		public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        if (mScrollListener != null) {
	        	mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	        }
		}
	}
	
	private SwipeAdapter mSwipeAdapter;
	
	private OnSwipeListener mSwipeListener;
	
	private int mTouchSlop;
	
	private int mMinimumFlingVelocity;
	
	private int mMaximumFlingVelocity;
	
	/**
	 * Set by the proxy through onScrollStateChanged, or by subclasses through the protected
	 * setter.
	 */
	private boolean mItemHorizontalSwipeLocked;
	
	private View mSwipeItemView;
	
	/**
	 * The view actually translated; null until the drag passes the slop.
	 */
	private View mSwipedView;
	
	private int mSwipeItemPosition;
	
	/**
	 * Raw screen coordinates of the ACTION_DOWN; Integer.MIN_VALUE when no row is tracked.
	 */
	private int mSwipeStartX;
	
	private int mSwipeStartY;
	
	/**
	 * The swiped view's translation when the swipe began, so a drag continues from an offset left
	 * by an earlier swipe.
	 */
	private float mSwipeStartTranslationX;
	
	/**
	 * Pixel limits computed when a swipe starts; NaN at other times.
	 */
	private float mMaxSwipeLeft;
	
	private float mAutoSwipeLeftLimit;
	
	private float mMaxSwipeRight;
	
	private float mAutoSwipeRightLimit;
	
	private VelocityTracker mVelocityTracker;
	
	private OnScrollListenerProxy mScrollListenerProxy;
	
	/**
	 * True from the moment the slop is passed until UP or CANCEL.
	 */
	private boolean mSwiping;
}

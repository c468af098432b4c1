package net.obriro.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.calrebex.android.event.Event;
import com.calrebex.android.event.EventListener;
import com.calrebex.android.util.ImmutableMapEntry;
import com.calrebex.android.util.SafeComparator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;

import net.obriro.android.CBApplication;
import net.obriro.android.CBContextHelpManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.fragment.CBContextHelpFragment;
import net.obriro.android.fragment.CBContextHelpFragment.DisplayParameters.Builder;
import net.obriro.android.util.BitmapUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;

/**
 * An Activity base class that provides the following:
 * <ul>
 * 	<li>
 * 		Event handling.
 * 	</li>
 * 	<li>
 * 		A handler tied to the UI thread.
 * 	</li>
 * 	<li>
 * 		A handler tied to the worker thread.
 * 	</li>
 * 	<li>
 * 		An optional Status-Bar-Blue-themed title bar.
 * 	</li>
 * 	<li>
 * 		An optional blurred background with a solid color
 *		tint (i.e., modal background).
 *	</li>
 *	<li>
 *		An optional indeterminate progress bar.
 *	</li>
 *	<li>
 *		Contextual help.
 *	</li>
 * </ul>
 */
public abstract class CBBaseActivity extends FragmentActivity implements EventListener, LoaderManager.LoaderCallbacks
{
	protected static final String LOG_TAG = CBApplication.LOG_TAG;
	
	private static final List<Class<? extends Event>> EVENTS = null;
	
	protected static final int DEFAULT_BLURRED_BACKGROUND_ANIMATION_DURATION = 150;
	
	private static final float BLURRED_BACKGROUND_BITMAP_SCALE = 0.25f;
	private static final float BLURRED_BACKGROUND_BLUR_RADIUS = 6.0f;
	private static final int DEFAULT_BLURRED_BACKGROUND_TINT = 0x9E000000;
	
	public static int REQUEST_CODE_GENERATOR;
	
	private final Handler mMainHandler;
	private final Handler mWorkerHandler;
	private final CBApplication mApplication;
	private final CBPreferencesManager mPreferencesManager;
	private final CBContextHelpManager mContextHelpManager;
	
	private List<Class<? extends Event>> mHandledEvents;
	private final Object mEventsSync = new Object();
	private List<Event> mPendingEvents;
	
	private ViewGroup mActivityViewGroup;
	private ViewGroup mTitleBarViewGroup;
	private final Set<Integer> mBlurredBackgroundRequestIds = new HashSet<Integer>(2);
	private ImageView mBlurredBackgroundImageView;
	private Bitmap mBlurredBackgroundBitmap;
	private Canvas mBlurredBackgroundCanvas;
	private final Set<Integer> mProgressIds = new HashSet<Integer>(2);
	private ProgressBar mProgressBar;
	
	private CBContextHelpFragment mContextHelpFragment;
	private final Queue<Entry<CBContextHelpManager.Hint, Entry<Builder, Runnable>>> mContextHelpQueue =
		new LinkedList<Entry<CBContextHelpManager.Hint, Entry<Builder, Runnable>>>();
	
	private boolean mVisible;
	
	public CBBaseActivity()
	{
		mMainHandler = ((CBApplication)CBApplication.getInstance()).getMainHandler();
		mWorkerHandler = ((CBApplication)CBApplication.getInstance()).getWorkerHandler();
		mApplication = (CBApplication)CBApplication.getInstance();
		mPreferencesManager = CBPreferencesManager.getInstance();
		mContextHelpManager = CBContextHelpManager.getInstance();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// FEATURE_NO_TITLE must be requested before any content is set, and super.setContentView
		// is used so the base layout bypasses the overridden setContentView that targets the
		// content container.
		super.onCreate(savedInstanceState);
		
		mVisible = false;
		
		// Registration happens only when a subclass supplies event types. mPendingEvents exists
		// only in that case, and onEvent is reached only through that registration.
		mHandledEvents = getHandledEvents();
		if (mHandledEvents!=null && mHandledEvents.size()>0)
		{
			CBEventManager.getInstance().registerListener(this, mHandledEvents);
			mPendingEvents = new LinkedList<Event>();
		}
		
		//	Color the status bar on devices that support it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			//	Retrieve the window
			Window window = getWindow();
			
			//	Make the status bar opaque
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			
			//	Let the window draw the system bar backgrounds
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			
			window.setStatusBarColor(getStatusBarColor());
		}
		
		//	The activity provides its own title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Creates the content container
		super.setContentView(getActivityLayoutId());
		
		// Locate the base container
		mActivityViewGroup = (ViewGroup)findViewById(R.id.activity_base);
		
		// Locate the title bar
		mTitleBarViewGroup = (ViewGroup)findViewById(R.id.view_title_bar);
		
		//	Fire a click event when the title
		///	bar is tapped
		mTitleBarViewGroup.setOnClickListener(mClickListener);
		
		//	Reattach to a context help fragment restored by the fragment manager
		mContextHelpFragment = (CBContextHelpFragment)getSupportFragmentManager().
			findFragmentByTag("CBContextHelpFragment");
		// After recreation the fragment manager restores the help fragment, but its listener is
		// not restored, so it is reattached here.
		if (mContextHelpFragment != null)
		{
			mContextHelpFragment.setListener(mContextHelpFragmentListener);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		mVisible = true;
		
		//	Handle any pending events
		if (mPendingEvents!=null && mPendingEvents.size()>0)
		{
			processPendingEvents();
		}
	}
	
	/**
	 * Context help starts only after the activity has fully resumed, so the fragment transaction
	 * in showContextHelpInternal commits against a resumed activity.
	 */
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		
		//	Let subclasses prepare for context help
		handleContextHelp();
		
		//	Display the first eligible context help hint
		if (!isShowingContextHelp())
		{
			Entry<CBContextHelpManager.Hint, Entry<Builder, Runnable>> contextHelpEntry =
				getNextContextHelpEntry();
			if (contextHelpEntry != null)
			{
				showContextHelpInternal(
					contextHelpEntry.getKey(),
					contextHelpEntry.getValue().getKey().build());
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Non-persistent activities clear the stored URI so the previous persistent activity's URI
		// does not linger.
		mVisible = false;
		
		//	Persist the activity if it supports that functionality, nullify otherwise
		if (isPersistentActivity())
		{
			Uri persistentUri = getActivityUri();
			
			mPreferencesManager.setPersistentActivityUri(persistentUri);
		}
		else
		{
			mPreferencesManager.setPersistentActivityUri(null);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (mHandledEvents!=null && mHandledEvents.size()>0)
		{
			CBEventManager.getInstance().unregisterListener(this, mHandledEvents);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// While a hint is up, Back skips it instead of leaving the activity.
		if (isShowingContextHelp())
		{
			mContextHelpFragment.skip();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	protected int getStatusBarColor()
	{
		return CompatUtils.Resources.getColor(getResources(), R.color.KBlue);
	}
	
	public final boolean isVisible()
	{
		return mVisible;
	}
	
	///// Content
	
	@Override
	public void setContentView(int layoutResId)
	{
		// The layout is inflated against the content container for its layout params but not
		// attached. setContentViewInternal then replaces the container's children.
		setContentViewInternal(getLayoutInflater().inflate(
			layoutResId, (ViewGroup)findViewById(getContentContainerViewId()), false), null);
	}
	
	@Override
	public void setContentView(View view)
	{
		setContentViewInternal(view, null);
	}
	
	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params)
	{
		setContentViewInternal(view, params);
	}
	
	private final void setContentViewInternal(View view, LayoutParams params)
	{
		ViewGroup contentContainerViewGroup = (ViewGroup)findViewById(getContentContainerViewId());
		
		contentContainerViewGroup.removeAllViews();
		
		contentContainerViewGroup.addView(view, params==null? new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT):	params);
		
		//	Initialize the indeterminate progress bar
		ViewGroup indeterminateProgressContainer = getIndeterminateProgressContainer();
		
		// A new progress bar is inflated on every setContentView. With the default container (the
		// content container itself), the previous bar was just removed by removeAllViews.
		mProgressBar = (ProgressBar)getLayoutInflater().inflate(
			R.layout.view_progress_indeterminate_horizontal, indeterminateProgressContainer, false);
		
		// Progress ids registered before the content existed are honoured here, because the show
		// and hide methods skip the view while it is null.
		mProgressBar.setVisibility(mProgressIds.size()>0? View.VISIBLE : View.GONE);
		
		// The bar is added after the content, so it draws on top of it.
		indeterminateProgressContainer.addView(mProgressBar, new LayoutParams(
			LayoutParams.MATCH_PARENT,
			getResources().getDimensionPixelSize(R.dimen.KProgressStrokeWidth)));
	}
	
	///// Drawing
	
	public void drawScreenShot(Canvas canvas)
	{
		if (canvas != null)
		{
			mActivityViewGroup.draw(canvas);
		}
	}
	
	///// Title
	
	@Override
	public final void setTitle(CharSequence title)
	{
		((TextView)mTitleBarViewGroup.findViewById(R.id.text_title)).setText(title);
	}
	
	protected final void setTitleContentDescription(CharSequence contentDescription)
	{
		((TextView)mTitleBarViewGroup.findViewById(R.id.text_title)).setContentDescription(contentDescription);
	}
	
	protected final void setTitleImportantForAccessibility(int mode)
	{
		((TextView)mTitleBarViewGroup.findViewById(R.id.text_title)).setImportantForAccessibility(mode);
	}
	
	protected final void setTitleVisibility(int visibility)
	{
		mTitleBarViewGroup.setVisibility(visibility);
	}
	
	protected final void setTitleShadowVisibility(int visibility)
	{
		mTitleBarViewGroup.findViewById(R.id.view_shadow).setVisibility(visibility);
	}
	
	protected final void setTitleShadowColor(int color)
	{
		mTitleBarViewGroup.findViewById(R.id.view_shadow).setBackgroundColor(color);
	}
	
	protected final void setTitleBackgroundColor(int color)
	{
		mTitleBarViewGroup.setBackgroundColor(color);
	}
	
	protected final TextView getTitleTextView()
	{
		return (TextView)mTitleBarViewGroup.findViewById(R.id.text_title);
	}
	
	protected final void addTitleViewLeft(View v)
	{
		addTitleViewLeft(v, true);
	}
	
	protected final void addTitleViewLeft(View v, boolean removeExisting)
	{
		ViewGroup containerLeft = (ViewGroup)mTitleBarViewGroup.findViewById(R.id.container_left);
		if (removeExisting)
		{
			containerLeft.removeAllViews();
		}
		
		containerLeft.addView(v, new LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.MATCH_PARENT));
	}
	
	protected final void removeTitleViewLeft(View v)
	{
		((ViewGroup)mTitleBarViewGroup.findViewById(R.id.container_left)).removeView(v);
	}
	
	protected final int getTitleViewLeftChildrenCount()
	{
		return ((ViewGroup)mTitleBarViewGroup.findViewById(R.id.container_left)).getChildCount();
	}
	
	protected final void clearTitleViewsLeft()
	{
		((ViewGroup)mTitleBarViewGroup.findViewById(R.id.container_left)).removeAllViews();
	}
	
	protected final void addTitleViewRight(View v)
	{
		addTitleViewRight(v, true);
	}
	
	protected final void addTitleViewRight(View v, boolean removeExisting)
	{
		ViewGroup containerRight = (ViewGroup)mTitleBarViewGroup.findViewById(R.id.container_right);
		if (removeExisting)
		{
			containerRight.removeAllViews();
		}
		
		containerRight.addView(v, new LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.MATCH_PARENT));
	}
	
	protected final void removeTitleViewRight(View v)
	{
		((ViewGroup)mTitleBarViewGroup.findViewById(R.id.container_right)).removeView(v);
	}
	
	protected final int getTitleViewRightChildrenCount()
	{
		return ((ViewGroup)mTitleBarViewGroup.findViewById(R.id.container_right)).getChildCount();
	}
	
	protected final void clearTitleViewsRight()
	{
		((ViewGroup)mTitleBarViewGroup.findViewById(R.id.container_right)).removeAllViews();
	}
	
	//// Blurred background
	
	public void showBlurredBackground(final int requestId, final boolean animate, final Runnable callback)
	{
		showBlurredBackground(requestId, animate, DEFAULT_BLURRED_BACKGROUND_ANIMATION_DURATION, callback);
	}
	
	public void showBlurredBackground(
		final int requestId, final boolean animate, final int duration, final Runnable callback)
	{
		synchronized(mBlurredBackgroundRequestIds)
		{
			if (mBlurredBackgroundRequestIds.add(requestId))
			{
				final ViewGroup backgroundContainerViewGroup = (ViewGroup)findViewById(
					R.id.container_blurred_background);
				
				// Retrieve dimensions of the background container
				final int width = backgroundContainerViewGroup.getWidth();
				final int height = backgroundContainerViewGroup.getHeight();
				if (height == 0 || width == 0)
				{
					//	Retry once the container has been laid out
					backgroundContainerViewGroup.addOnLayoutChangeListener(new OnLayoutChangeListener()
					{	
						@Override
						public final void onLayoutChange(View v, int left, int top, int right,
							int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
						{
							if (backgroundContainerViewGroup.getWidth() > 0 &&
								backgroundContainerViewGroup.getHeight() > 0)
							{
								backgroundContainerViewGroup.removeOnLayoutChangeListener(this);
								
								synchronized(mBlurredBackgroundRequestIds)
								{
									// The id is removed before recursing because the recursive
									// call only does work when add() succeeds. If
									// hideBlurredBackground ran before layout, the id is already
									// gone, remove() fails and the deferred show is dropped.
									if (mBlurredBackgroundRequestIds.remove(requestId))
									{
										// Recurse
										showBlurredBackground(requestId, animate, duration, callback);
									}
								}
							}
						}
					});
					
					return;
				}
				
				//	Scale width and height
				int scaledWidth = (int)Math.ceil(width * BLURRED_BACKGROUND_BITMAP_SCALE);
				// The size is rounded up so a non-zero side never scales to zero. For example, a
				// width of 1081 gives ceil(270.25) = 271, so the x factor is 271/1081, about
				// 0.2507, rather than exactly 0.25.
				int scaledHeight = (int)Math.ceil(height * BLURRED_BACKGROUND_BITMAP_SCALE);
				
				//	Compute x and y scale factors
				float screenXscale = scaledWidth/(float)width;
				// These exact ratios, not the 0.25 constant, are used both to shrink the canvas
				// and to invert the image matrix. That way the rounded-up bitmap maps back onto
				// the whole container.
				float screenYscale = scaledHeight/(float)height;
				
				if (mBlurredBackgroundImageView == null)
				{
					//	Maps the scaled-down bitmap back to full size
					Matrix screenMatrix = new Matrix();
					
					// The matrix is only built when the image view is created. Later requests
					// reuse the view's existing matrix.
					screenMatrix.reset();
					//	Compute and apply the scale transform
					screenMatrix.postScale(1.0f/screenXscale, 1.0f/screenYscale);
					//	Compute and apply the translate transform
					screenMatrix.postTranslate(0.0f, 0.0f);
					
					mBlurredBackgroundImageView = new ImageView(this);
					mBlurredBackgroundImageView.setId(R.id.image_blurred_background);
					mBlurredBackgroundImageView.setScaleType(ImageView.ScaleType.MATRIX);
					mBlurredBackgroundImageView.setImageMatrix(screenMatrix);
					mBlurredBackgroundImageView.setColorFilter(DEFAULT_BLURRED_BACKGROUND_TINT);
					mBlurredBackgroundImageView.setClickable(true);
					mBlurredBackgroundImageView.setOnClickListener(mClickListener);
					mBlurredBackgroundImageView.setImportantForAccessibility(
						View.IMPORTANT_FOR_ACCESSIBILITY_NO);
					
					backgroundContainerViewGroup.addView(mBlurredBackgroundImageView, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				}
				
				// The screenshot is only re-rendered when no bitmap exists or the size changed. A
				// further request at the same size keeps the blur already shown.
				if (
				//	Create the bitmap to host the blurred background
					mBlurredBackgroundBitmap == null ||
				//	Create the bitmap because the sizes of the current one differ
					mBlurredBackgroundBitmap.getWidth() != scaledWidth ||
					mBlurredBackgroundBitmap.getHeight() != scaledHeight)
				{
					//	Create the bitmap and a scaled canvas drawing into it
					mBlurredBackgroundBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
					mBlurredBackgroundCanvas = new Canvas(mBlurredBackgroundBitmap);
					// The image view is hidden while drawing so the previous blur is not captured
					// in the new screenshot.
					mBlurredBackgroundCanvas.scale(screenXscale, screenYscale);
					
					//	Disable the image view (so as to not include it in the
					///	background drawing)
					mBlurredBackgroundImageView.setVisibility(View.GONE);
					//	Draw the screen shot
					drawScreenShot(mBlurredBackgroundCanvas);
					//	Reenable the image view
					mBlurredBackgroundImageView.setVisibility(View.VISIBLE);
					
					// Blur the bitmap and display the result
					mBlurredBackgroundImageView.setImageBitmap(
						BitmapUtil.blur(mBlurredBackgroundBitmap, BLURRED_BACKGROUND_BLUR_RADIUS));
				}
				
				//	Animate only for the first request
				if (mBlurredBackgroundRequestIds.size()==1)
				{
					//	Animate the background into view
					if (animate)
					{
						// Only the request that takes the set from empty to one entry animates.
						// Later overlapping requests fall through and run their callback at once.
						float alpha = mBlurredBackgroundImageView.getAlpha();
						
						//	Stop any running animation
						mBlurredBackgroundImageView.clearAnimation();
						//	Start from transparent unless a previous animation
						///	left a partial alpha
						mBlurredBackgroundImageView.setAlpha(alpha==1.0f? 0.0f : alpha);
						
						// The duration is scaled by the alpha read before the reset. A value of
						// 1.0 gives the full duration (150 ms by default), while a leftover 0.4
						// gives 60 ms.
						mBlurredBackgroundImageView.animate()
						
							.alpha(1.0f)
							.setDuration((int)(alpha*duration))
							.setInterpolator(new AccelerateInterpolator())
							.setListener(new AnimatorListenerAdapter()
							{	
								@Override
								public final void onAnimationEnd(Animator animation)
								{
									synchronized(mBlurredBackgroundRequestIds)
									{
										// The callback runs only if the request is still held when
										// the fade ends, so a hide issued during the fade-in
										// suppresses it. It runs while holding the request-set
										// lock.
										if (mBlurredBackgroundRequestIds.contains(requestId) &&
											callback != null)
										{
											callback.run();
										}
									}
								}
							})
							
						;
						
						return;
					}
				}
			}
			
			// Reached for a duplicate id, for a non-first request, or for a non-animated show. In
			// each case the callback runs synchronously under the lock.
			if (callback != null)
			{
				callback.run();
			}
		}
	}
	
	public void hideBlurredBackground(final int requestId, final boolean animate, final Runnable callback)
	{
		hideBlurredBackground(requestId, animate, DEFAULT_BLURRED_BACKGROUND_ANIMATION_DURATION, callback);
	}
	
	public void hideBlurredBackground(
		final int requestId, final boolean animate, final int duration, final Runnable callback)
	{
		synchronized(mBlurredBackgroundRequestIds)
		{
			// An unknown or already-removed id changes nothing, but the callback still runs.
			if (mBlurredBackgroundRequestIds.remove(requestId))
			{
				//	Remove the background once the last request is gone
				if (mBlurredBackgroundRequestIds.size()==0 && mBlurredBackgroundImageView != null)
				{
					// The shared background is torn down only when the last outstanding request id
					// is released.
					final ViewGroup backgroundContainerViewGroup = (ViewGroup)findViewById(
						R.id.container_blurred_background);
					final ImageView blurredBackgroundImageView = mBlurredBackgroundImageView;
					final Bitmap blurredBackgroundBitmap = mBlurredBackgroundBitmap;
					
					// The fields are cleared before any fade-out starts, so a show issued during
					// the fade builds a fresh view and bitmap. The captured locals let the old
					// ones be removed and recycled independently.
					mBlurredBackgroundImageView = null;
					mBlurredBackgroundCanvas = null;
					mBlurredBackgroundBitmap = null;
					
					if (animate)
					{
						blurredBackgroundImageView.clearAnimation();
						
						blurredBackgroundImageView
						
							.animate()
							
								.alpha(0.0f)
								.setDuration(duration)
								.setInterpolator(new AccelerateInterpolator())
								.setListener(new AnimatorListenerAdapter()
								{
									@Override
									public final void onAnimationEnd(Animator animation)
									{
										//	Cleanup
										backgroundContainerViewGroup.removeView(blurredBackgroundImageView);
										blurredBackgroundImageView.setImageBitmap(null);
										// The bitmap is recycled only after the view no longer
										// references it.
										blurredBackgroundBitmap.recycle();
										
										//	Wrapup
										if (callback != null)
										{
											callback.run();
										}
									}
								})
						;
						
						return;
					}
					
					//	Cleanup
					backgroundContainerViewGroup.removeView(blurredBackgroundImageView);
					blurredBackgroundImageView.setImageBitmap(null);
					blurredBackgroundBitmap.recycle();
				}
			}
			
			if (callback != null)
			{
				callback.run();
			}
		}
	}
	
	public final boolean isShowingBlurredBackground()
	{
		synchronized(mBlurredBackgroundRequestIds)
		{
			return mBlurredBackgroundRequestIds.size()>0;
		}
	}
	
	///// Indeterminate progress
	
	public final synchronized void showIndeterminateProgress(int progressId)
	{
		// Ids form a set, so showing the same id twice needs only one hide. The bar stays visible
		// until every id is hidden.
		mProgressIds.add(progressId);
		
		if (mProgressBar != null)
		{
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	public final synchronized void hideIndeterminateProgress(int progressId)
	{
		mProgressIds.remove(progressId);
		
		//	Hide the progress bar once no requests remain
		if (mProgressBar != null)
		{
			if (mProgressIds.size()==0)
			{
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}
	
	public final synchronized boolean isShowingIndeterminateProgress()
	{
		// Reports the view state, not the id set. Before any content view exists this is false
		// even when ids are held.
		return mProgressBar!=null && mProgressBar.getVisibility()==View.VISIBLE;
	}
	
	protected ViewGroup getIndeterminateProgressContainer()
	{
		return (ViewGroup)findViewById(R.id.content);
	}
	
	///// Background
	
	public final void setBackgroundColor(int color)
	{
		mActivityViewGroup.setBackgroundColor(color);
	}
	
	///// Context help
	
	public final void showContextHelp(
		CBContextHelpManager.Hint hint, CBContextHelpFragment.DisplayParameters.Builder displayParametersBuilder)
	{
		showContextHelp(hint, displayParametersBuilder, null);
	}
	
	public final void showContextHelp(
		CBContextHelpManager.Hint hint, CBContextHelpFragment.DisplayParameters.Builder displayParametersBuilder,
		Runnable hiddenCallback)
	{
		// A muted hint is never queued; its callback runs immediately. Outside default session or
		// online mode, the hint is ignored and its callback never runs.
		if (mContextHelpManager.isMute(hint.id))
		{
			// Wrapup
			if (hiddenCallback != null)
			{
				hiddenCallback.run();
			}
		}
		else if (
		//	The application must be in default session mode
			mApplication.getSessionSource() == CBApplication.SessionSource.DEFAULT &&
		//	The application must be in online mode
			mApplication.getNetworkingMode() == CBApplication.NetworkingMode.ONLINE)
		{
			// Hints are deduplicated by id. A duplicate returns without queuing, and its callback
			// is not kept.
			if (mContextHelpQueue.size() > 0)
			{
				for (Entry<CBContextHelpManager.Hint, Entry<Builder, Runnable>> curEntry : mContextHelpQueue)
				{
					//	Abort if the hint is already queued
					if (SafeComparator.STRING.compare(curEntry.getKey().id, hint.id) == 0)
					{
						return;
					}
				}
			}
			
			// The entry stays queued while shown; it is removed only in onContextHelpHide.
			mContextHelpQueue.add(new ImmutableMapEntry<CBContextHelpManager.Hint, Entry<Builder, Runnable>>(
				hint, new ImmutableMapEntry<CBContextHelpFragment.DisplayParameters.Builder, Runnable>(
					displayParametersBuilder, hiddenCallback)));
			
			if (!isShowingContextHelp())
			{
				Entry<CBContextHelpManager.Hint, Entry<Builder, Runnable>> contextHelpEntry =
					getNextContextHelpEntry();
				if (contextHelpEntry != null)
				{
					showContextHelpInternal(
						contextHelpEntry.getKey(), contextHelpEntry.getValue().getKey().build());
				}
			}
		}
	}
	
	private final void showContextHelpInternal(
		CBContextHelpManager.Hint hint, CBContextHelpFragment.DisplayParameters displayParameters)
	{
		if (mContextHelpFragment == null)
		{
			//	Intialize the fragment
			mContextHelpFragment = new CBContextHelpFragment();
			mContextHelpFragment.setListener(mContextHelpFragmentListener);
			
			//	Add the fragment to the activity container
			getSupportFragmentManager().beginTransaction().
				add(getActivityContainerViewId(), mContextHelpFragment, "CBContextHelpFragment").commit();
		}
		
		// Display the hint
		mContextHelpFragment.show(hint.id, displayParameters);
	}
	
	public final void hideContextHelp()
	{
		if (mContextHelpFragment != null)
		{
			mContextHelpFragment.hide();
		}
	}
	
	public final boolean isShowingContextHelp()
	{
		// True for as long as the fragment exists, including between consecutive hints. It turns
		// false only when onContextHelpHide finds nothing more to show.
		return mContextHelpFragment != null;
	}
	
	public final Entry<CBContextHelpManager.Hint, Entry<Builder, Runnable>> getNextContextHelpEntry()
	{
		if (
		//	A null entry will be returned if the queue is empty
			!mContextHelpQueue.isEmpty() &&
		//	A null entry will be returned if the application is on mute
			!mContextHelpManager.isMute())
		{
			// The count is read but not updated here, so the limit only holds if it is incremented
			// elsewhere.
			int maxContextHelpCount =
				mContextHelpManager.getSessionHintsLimit();
			int contextHelpCount = mContextHelpManager.getProperty(
				"SESSION_HINTS_COUNT", 0);
			
			for (
				Entry<CBContextHelpManager.Hint, Entry<Builder, Runnable>> contextHelpEntry :
				mContextHelpQueue)
			{
				CBContextHelpManager.Hint hint = contextHelpEntry.getKey();
				
				// This returns the first eligible entry, not necessarily the queue head, and does
				// not remove it. For example, with a limit of 3 and a count of 3, only hints with
				// flag bit 1 (value 1) still qualify.
				if (
				//	Skip hints that are on mute
					!mContextHelpManager.isMute(hint.id) &&
				//	Skip hints once the session limit has been reached, unless
				///	flag bit 1 is set on the hint
					(contextHelpCount<maxContextHelpCount || (hint.flags&1)!=0))
				{
					return contextHelpEntry;
				}
			}
		}
		
		return null;
	}
	
	public final Entry<CBContextHelpManager.Hint, Entry<Builder, Runnable>> removeContextHelpEntry(String hintId)
	{
		Iterator<Entry<CBContextHelpManager.Hint, Entry<Builder, Runnable>>> iterator =
			mContextHelpQueue.iterator();
		while (iterator.hasNext())
		{
			Entry<CBContextHelpManager.Hint, Entry<Builder, Runnable>> curEntry = iterator.next();
			
			// Only the first entry with a matching id is removed. Null is returned when none
			// matches.
			if (SafeComparator.STRING.compare(curEntry.getKey().id, hintId) == 0)
			{
				iterator.remove();
				return curEntry;
			}
		}
		
		return null;
	}
	
	/**
	 * Implementing this method allows subclasses to synchronize
	 * view state immediately before context help actions take
	 * place.
	 */
	protected void handleContextHelp(){}
	
	///// Async utilities
	
	protected final Handler getMainHandler()
	{
		return mMainHandler;
	}
	
	protected final Handler getWorkerHandler()
	{
		return mWorkerHandler;
	}
	
    protected final void runOnUiThread(Runnable r, long delay)
    {
        // Always posts, even on the UI thread, so the runnable never runs inline.
        mMainHandler.postDelayed(r, delay);
    }
    
    /**
     * Thread ids are compared so a call made on the worker thread runs inline, ahead of work
     * already posted. Calls from other threads are queued.
     */
    protected final void runOnWorkerThread(Runnable r)
    {
        //	Run directly when already on the worker thread
        if(Thread.currentThread().getId() != mWorkerHandler.getLooper().getThread().getId())
        {
            mWorkerHandler.post(r);
        }
        else
        {
            r.run();
        }
    }
    
    protected final void runOnWorkerThread(Runnable r, long delay)
    {
        // Unlike the single-argument form, this always posts, even on the worker thread.
        mWorkerHandler.postDelayed(r, delay);
    }
    
    ///// Layout utilities
    
	protected final void showKeyboard(View view, int flags)
	{
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).
			showSoftInput(view, flags);
	}
	
	protected final void hideKeyboard(View view, int flags)
	{
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).
			hideSoftInputFromWindow(view.getWindowToken(), flags);
	}
    
    ///// Event handling
	
	protected List<Class<? extends Event>> getHandledEvents()
	{
		return EVENTS;
	}
	
	protected void handleEvent(Event event)
	{}
	
	/**
	 * The queue is copied and cleared under the lock, then handled outside it, so events arriving
	 * meanwhile go to a fresh batch. Each event is posted, keeping arrival order, and runs after
	 * onResume returns.
	 */
	private final void processPendingEvents()
	{
		List<Event> events = null;
		
		synchronized(mEventsSync)
		{
			if (mPendingEvents.size() > 0)
			{
				events = new ArrayList<Event>(mPendingEvents);
				
				mPendingEvents.clear();
			}
		}
		
		if (events!=null && events.size() > 0)
		{
			for (final Event pendingEvent : events)
			{
				mMainHandler.post(new Runnable()
				{
					public void run()
					{
						CBBaseActivity.this.handleEvent(pendingEvent);
					}
				});
			}
		}
	}
	
	@Override
	public void onEvent(final Event event)
	{
		// Make sure to process the event on the UI thread
		if(Thread.currentThread().getId() != mMainHandler.getLooper().getThread().getId())
		{
			mMainHandler.post(new Runnable()
			{
				public void run()
				{
					CBBaseActivity.this.onEvent(event);
				}
			});
			
			return;
		}
		
		//	Defer events while the activity is not visible
		if (!mVisible)
		{
			// Events arriving while paused or before the first resume are queued and replayed from
			// onResume.
			synchronized(mEventsSync)
			{
				mPendingEvents.add(event);
			}
		}
		else
		{
			handleEvent(event);
		}
	}
	
	//// Loading
	
	@Override
	public Loader onCreateLoader(int id, Bundle args)
	{
		return null;
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data)
	{}
	
	@Override
	public void onLoaderReset(Loader loader)
	{}
	
	///// Activity/content container view
	
	/**
	 * Returns the container
	 * view of the activity's
	 * content.
	 * 
	 * @return	the container
	 * 			view of the
	 * 			activity's
	 * 			content.
	 */
	protected int getContentContainerViewId()
	{
		return R.id.content;
	}
	
	///// Activity container view
	
	/**
	 * Returns the container
	 * view of the activity.
	 * 
	 * @return	the container
	 * 			view of the
	 * 			activity.
	 */
	protected int getActivityContainerViewId()
	{
		return R.id.activity_base;
	}
	
	protected int getActivityLayoutId()
	{
		return R.layout.activity_base;
	}
	
	///// Activity URI/persistent URI
	
	/**
	 * Returns this activity's
	 * {@link Uri}.
	 * 
	 * @return
	 * 			this activity's
	 * 			{@link Uri} if
	 * 			the activity can
	 * 			be referenced by
	 * 			a URI or
	 * 			<code>null</code>
	 * 			if the activity
	 * 			cannot be
	 * 			referenced by
	 * 			a URI.
	 */
	protected Uri getActivityUri()
	{
		return null;
	}
	
	/**
	 * Whether the activity is a
	 * persistent activity, i.e.
	 * whether its URI is stored
	 * when it is paused.
	 * 
	 * @return
	 * 			<code>true</code>
	 * 			if the activity
	 * 			is persistent;
	 * 			<code>false</code>
	 * 			otherwise.
	 */
	protected boolean isPersistentActivity()
	{
		return false;
	}
	
	///// Click events
	
	protected void onTitleBarClicked(){}
	
	protected void onBlurredBackgroundClicked(){}
	
	private final View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
			// Both the title bar and the blur view share this listener and are told apart by view
			// id. Any other view is ignored.
			switch (v.getId())
			{
				case R.id.view_title_bar :
				{
					onTitleBarClicked();
					
					break;
				}
				case R.id.image_blurred_background :
				{
					onBlurredBackgroundClicked();
					
					break;
				}
				default :
				{
					break;
				}
			}
		}
	};
	
	///// Contextual help
	
	protected void onContextHelpLinkPressed(String hintId, String link)
	{
		// An empty link does nothing and leaves the hint displayed. Any non-empty link, even with
		// an unhandled scheme, acknowledges and hides the hint.
		if (StringUtil.length(link) > 0)
		{
			Uri uri = Uri.parse(link);
			// The scheme is lowercased so comparisons ignore case. A link without a scheme matches
			// no supported scheme.
			String scheme = uri.getScheme()==null? "" : uri.getScheme().toLowerCase();
			
			//	Handle supported scheme types
			if (scheme.equals(CBDeepLink.APPLICATION_SCHEME))
			{
				CBDeepLinkManager.getInstance().handle(this, uri);
			}
			else if (scheme.equals("https") ||
				scheme.equals("http"))
			{
				// http and https links open in the app's own browser activity, which reads the
				// link from the "URI" extra.
				Intent launchExternalBrowserIntent = new Intent(this, CBWebBrowserActivity.class);
				launchExternalBrowserIntent.putExtra("URI", link);
				
				startActivity(launchExternalBrowserIntent);
			}
			
			//	Force-hide the context help
			mContextHelpManager.setAcknowledged(hintId, true);
			hideContextHelp();
		}
	}
	
	protected void onContextHelpAcknowledged(String hintId)
	{
		mContextHelpManager.setAcknowledged(hintId, true);
		//	Force-hide the context help
		hideContextHelp();
	}
	
	protected void onContextHelpSkip(String hintId)
	{
		// Skipping mutes all help, not just this hint. getNextContextHelpEntry then returns null,
		// so the fragment is removed on hide.
		mContextHelpManager.setMute(true);
		//	Force-hide the context help
		hideContextHelp();
	}
	
	protected void onContextHelpSkipAll()
	{
		// Everything is acknowledged before muting, so even after unmuting, acknowledged hints are
		// dropped from the queue.
		mContextHelpManager.acknowledgeAll();
		mContextHelpManager.setMute(true);
		//	Force-hide the context help
		hideContextHelp();
	}
	
	protected void onContextHelpHide(String hintId)
	{
		//	Notify the listener of the hide
		Entry<CBContextHelpManager.Hint, Entry<Builder, Runnable>> contextHelpEntry =
			removeContextHelpEntry(hintId);
		// Assumes the hidden hint is still queued; a null entry from removeContextHelpEntry would
		// fail here.
		Runnable runnable = contextHelpEntry.getValue().getValue();
		if (runnable != null)
		{
			runnable.run();
		}
		
		//	Handle acknowledged hints
		Iterator<Entry<CBContextHelpManager.Hint, Entry<Builder, Runnable>>> iterator =
			mContextHelpQueue.iterator();
		// This drains consecutive muted or acknowledged entries from the head, running each hidden
		// callback, and stops at the first pending hint.
		boolean done = false;
		do
		{
			if (iterator.hasNext())
			{
				Entry<CBContextHelpManager.Hint, Entry<Builder, Runnable>> curEntry =
					iterator.next();
				String curHintId = curEntry.getKey().id;
				
				if (
				//	Muted hints are dropped like acknowledged ones
					mContextHelpManager.isMute(curHintId) ||
				//	Halt progress at the first hint that has not been acknowledged
					mContextHelpManager.isAcknowledged(curHintId))
				{
					//	Notify the listener of the hide
					runnable = curEntry.getValue().getValue();
					if (runnable != null)
					{
						runnable.run();
					}
					//	Cleanup
					iterator.remove();
				}
				else
				{
					//	Short-circuit out
					done = true;
				}
			}
			else
			{
				//	Short-circuit out
				done = true;
			}
		}
		while(!done);
		
		//	Show the next eligible hint, if any
		contextHelpEntry = getNextContextHelpEntry();
		if (contextHelpEntry != null)
		{
			showContextHelpInternal(
				contextHelpEntry.getKey(), contextHelpEntry.getValue().getKey().build());
		}
		else
		{
			// The field is cleared right away so isShowingContextHelp turns false during the
			// fade-out. The removal uses commitAllowingStateLoss because the animation may end
			// after state was saved.
			final CBContextHelpFragment contextHelpFragment = mContextHelpFragment;
			
			//	Animate out
			contextHelpFragment.getView().animate()
				
				.alpha(0.0f)
				.setDuration(DEFAULT_BLURRED_BACKGROUND_ANIMATION_DURATION)
				.setInterpolator(new AccelerateInterpolator())
				.setListener(new AnimatorListenerAdapter()
				{
					@Override
					public final void onAnimationEnd(Animator animation)
					{
						//	Remove the fragment
						getSupportFragmentManager().beginTransaction().
							remove(contextHelpFragment).commitAllowingStateLoss();
					}
				})
				
			.start();
			
			//	Cleanup
			mContextHelpFragment.setListener(null);
			mContextHelpFragment = null;
		}
	}
	
	private final CBContextHelpFragment.Listener mContextHelpFragmentListener = new CBContextHelpFragment.Listener()
	{
		@Override
		public void onLinkPressed(String hintId, String link)
		{
			CBBaseActivity.this.onContextHelpLinkPressed(hintId, link);
		}
		
		@Override
		public final void onAcknowledged(String hintId)
		{
			CBBaseActivity.this.onContextHelpAcknowledged(hintId);
		}
		
		@Override
		public final void onSkip(String hintId)
		{
			CBBaseActivity.this.onContextHelpSkip(hintId);
		}
		
		@Override
		public final void onSkipAll()
		{
			CBBaseActivity.this.onContextHelpSkipAll();
		}
		
		@Override
		public final void onHide(String hintId)
		{
			CBBaseActivity.this.onContextHelpHide(hintId);
		}
	};
}

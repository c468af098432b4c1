/*
 * Cycles through the sponsors of a SponsorsInfo. It loads each sponsor's image URL with Picasso
 * into this view, shows it for a display time, hides it and moves on to the next index. start,
 * pause and stop drive a three-value state. The Picasso callback, a delayed Handler runnable and
 * animation-end listeners call back into showSponsor, hideSponsor and onShowSponsorDone, so the
 * sequence only advances while the state is started. The drawable acts as a marker: null means the
 * current sponsor's image still has to be loaded. The listener hears when the cycle starts, each
 * shown sponsor, completion after the last index, and stops.
 */
package net.obriro.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import net.obriro.android.CBPicassoManager;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Sponsor;
import net.obriro.sdk.model.SponsorsInfo;

public final class CBSponsorsImageView extends CBImageView {
	/**
	 * Integer.MAX_VALUE is never below an array length, so every "index < length" check treats
	 * this value as out of range.
	 */
	public static final int SPONSOR_INDEX_INVALID = Integer.MAX_VALUE;

	private static final int DEFAULT_DISPLAY_SECONDS = 3;
	private static final int DEFAULT_FADE_DURATION = 300;
	private static final float WIDTH_HEIGHT_RATIO = 3.57f;

	public static final int STATE_STOPPED = 0;
	public static final int STATE_STARTED = 1;
	public static final int STATE_PAUSED = 2;

	private final Picasso mPicasso;
	private final Handler mHandler;
	private final Callback mPicassoCallback;
	private final Runnable mSponsorCompleteRunnable;

	private int mState;
	private SponsorsInfo mSponsorInfo;
	private int mCurrentSponsorIndex;
	private boolean mAnimateSponsor;

	public interface OnShowSponsorsListener {
		void onShowSponsorsStarted(SponsorsInfo sponsorsInfo);
		void onShowSponsor(SponsorsInfo sponsorsInfo, Sponsor sponsor, int sponsorIndex);
		void onShowSponsorsComplete(SponsorsInfo sponsorsInfo);
		void onShowSponsorsStopped(SponsorsInfo sponsorsInfo);
	}

	private OnShowSponsorsListener mOnShowSponsorsListener;

	public CBSponsorsImageView(final Context context) {
		this(context, null, 0);
	}

	public CBSponsorsImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CBSponsorsImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		setWidthHeightRatio(WIDTH_HEIGHT_RATIO);

		mPicasso = CBPicassoManager.getInstance().getPicasso();
		mHandler = new Handler();
		// On success showSponsor runs again and now finds a drawable, so it displays it; on error
		// the sponsor is skipped via onShowSponsorDone.
		mPicassoCallback = new Callback() {
			@Override
			public void onSuccess() {
				showSponsor();
			}

			@Override
			public void onError() {
				onShowSponsorDone();
			}
		};
		// Posted by onShowSponsorStart after the display time to end the current sponsor; pause,
		// stop and showSponsor remove it.
		mSponsorCompleteRunnable = new Runnable() {
			@Override
			public void run() {
				hideSponsor();
			}
		};

		mState = STATE_STOPPED;
		mSponsorInfo = null;
		mCurrentSponsorIndex = SPONSOR_INDEX_INVALID;
		mAnimateSponsor = false;
		mOnShowSponsorsListener = null;
	}

	public synchronized int getState() {
		return mState;
	}

	public SponsorsInfo getSponsorInfo() {
		return mSponsorInfo;
	}

	/**
	 * Stopping first resets the index and cancels any pending load or hide timer that still refers
	 * to the previous info.
	 */
	public synchronized void setSponsorInfo(final SponsorsInfo sponsorInfo) {
		stop();

		mSponsorInfo = sponsorInfo;
	}

	public int getCurrentSponsorIndex() {
		return mCurrentSponsorIndex;
	}

	/**
	 * A running cycle is paused, re-pointed, cleared and restarted so the chosen sponsor loads at
	 * once. A paused or stopped view only stores the index. An out-of-range value becomes invalid,
	 * which start turns into 0: with 3 sponsors, setCurrentSponsorIndex(5) restarts from index 0.
	 */
	public synchronized void setCurrentSponsorIndex(final int sponsorIndex) {
		final boolean paused = (mState == STATE_STARTED);
		if (paused) {
			pause();
		}

		final Sponsor[] sponsors = (mSponsorInfo != null) ? mSponsorInfo.getSponsors() : null;
		if (sponsorIndex >= 0 && sponsorIndex < ArrayUtil.length(sponsors)) {
			mCurrentSponsorIndex = sponsorIndex;
		} else {
			mCurrentSponsorIndex = SPONSOR_INDEX_INVALID;
		}

		if (paused) {
			setImageDrawable(null);
			start();
		}
	}

	public void setOnShowSponsorsListener(final OnShowSponsorsListener listener) {
		mOnShowSponsorsListener = listener;
	}

	/**
	 * Only the stopped-to-started transition enables the fade and notifies onShowSponsorsStarted.
	 * Resuming from pause just calls showSponsor, which reuses any drawable already loaded. If the
	 * index is not below the sponsor count the view stops. Returns whether it is now started.
	 */
	public synchronized boolean start() {
		if (mState != STATE_STARTED) {
			if (mCurrentSponsorIndex == SPONSOR_INDEX_INVALID) {
				mCurrentSponsorIndex = 0;
			}

			final Sponsor[] sponsors = (mSponsorInfo != null) ? mSponsorInfo.getSponsors() : null;
			if (mCurrentSponsorIndex < ArrayUtil.length(sponsors)) {
				final int oldState = mState;
				mState = STATE_STARTED;

				if (oldState == STATE_STOPPED) {
					mAnimateSponsor = true;
					onStart();
				}

				showSponsor();
			} else {
				stop();
			}
		}

		return (mState == STATE_STARTED);
	}

	/**
	 * Keeps the index and drawable, so a later start resumes the same sponsor.
	 */
	public synchronized boolean pause() {
		if (mState == STATE_STARTED) {
			mState = STATE_PAUSED;

			mPicasso.cancelRequest(CBSponsorsImageView.this);
			mHandler.removeCallbacks(mSponsorCompleteRunnable);
		}

		return (mState == STATE_PAUSED);
	}

	/**
	 * The listener's stopped callback fires only on an actual state change, so repeated stop calls
	 * notify once.
	 */
	public synchronized boolean stop() {
		if (mState != STATE_STOPPED) {
			mState = STATE_STOPPED;
			mCurrentSponsorIndex = SPONSOR_INDEX_INVALID;
			mAnimateSponsor = false;

			clearAnimation();
			setImageDrawable(null);

			mPicasso.cancelRequest(CBSponsorsImageView.this);
			mHandler.removeCallbacks(mSponsorCompleteRunnable);

			onStop();
		}

		return (mState == STATE_STOPPED);
	}

	private void onStart() {
		final OnShowSponsorsListener listener = mOnShowSponsorsListener;
		if (listener != null) {
			listener.onShowSponsorsStarted(mSponsorInfo);
		}
	}

	/**
	 * Works in two passes. With no drawable it starts a load at alpha 0, and the Picasso callback
	 * re-enters here. With a drawable it either fades in (when the fade flag is set) or shows
	 * instantly, then starts the display timer. Cancelling first keeps at most one load and one
	 * timer pending.
	 */
	private void showSponsor() {
		if (mState == STATE_STARTED) {
			mPicasso.cancelRequest(CBSponsorsImageView.this);
			mHandler.removeCallbacks(mSponsorCompleteRunnable);

			if (getDrawable() == null) {
				final Sponsor[] sponsors = (mSponsorInfo != null) ? mSponsorInfo.getSponsors() : null;
				if (mCurrentSponsorIndex < ArrayUtil.length(sponsors)) {
					final Sponsor sponsor = sponsors[mCurrentSponsorIndex];
					final String url = (sponsor != null) ? sponsor.getUrl() : null;
					// A sponsor with a missing or empty URL is skipped rather than stopping the
					// cycle.
					if (StringUtil.length(url) > 0) {
						setAlpha(0f);
						mPicasso.load(url).into(this, mPicassoCallback);
					} else {
						onShowSponsorDone();
					}
				} else {
					stop();
				}
			} else if (mAnimateSponsor) {
				mAnimateSponsor = false;
				animate().alpha(1f).setDuration(DEFAULT_FADE_DURATION).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(final Animator animation) {
						onShowSponsorStart();
					}
				});
			} else {
				setAlpha(1f);
				onShowSponsorStart();
			}
		}
	}

	private void onShowSponsorStart() {
		final Sponsor[] sponsors = (mSponsorInfo != null) ? mSponsorInfo.getSponsors() : null;
		if (mCurrentSponsorIndex < ArrayUtil.length(sponsors)) {
			final int sponsorIndex = mCurrentSponsorIndex;
			final Sponsor sponsor = sponsors[sponsorIndex];

			final OnShowSponsorsListener listener = mOnShowSponsorsListener;
			if (listener != null) {
				listener.onShowSponsor(mSponsorInfo, sponsor, sponsorIndex);
			}

			final int displaySeconds = mSponsorInfo.getDisplaySeconds();
			// A non-positive displaySeconds falls back to the default: 0 gives 3 × 1000 = 3000 ms,
			// while 5 gives 5000 ms.
			final int delayMillis = 1000 * ((displaySeconds > 0) ? displaySeconds : DEFAULT_DISPLAY_SECONDS);
			mHandler.postDelayed(mSponsorCompleteRunnable, delayMillis);
		} else {
			stop();
		}
	}

	/**
	 * Fades out only when the fade flag is set; otherwise the image is hidden immediately. Either
	 * way onShowSponsorDone follows.
	 */
	private void hideSponsor() {
		if (mAnimateSponsor) {
			animate().alpha(0f).setDuration(DEFAULT_FADE_DURATION).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animation) {
					onShowSponsorDone();
				}
			});
		} else {
			setAlpha(0f);
			onShowSponsorDone();
		}
	}

	/**
	 * The image is cleared in every state so the next showSponsor loads afresh, but the index
	 * advances only while started. With 3 sponsors, index 2 becomes 3, which is not below 3, so
	 * the complete callback fires and then stop fires the stopped callback.
	 */
	private void onShowSponsorDone() {
		setImageDrawable(null);
		if (mState == STATE_STARTED) {
			mCurrentSponsorIndex++;
			mAnimateSponsor = true;

			final Sponsor[] sponsors = (mSponsorInfo != null) ? mSponsorInfo.getSponsors() : null;
			if (mCurrentSponsorIndex < ArrayUtil.length(sponsors)) {
				showSponsor();
			} else {
				if (mSponsorInfo != null) {
					final OnShowSponsorsListener listener = mOnShowSponsorsListener;
					if (listener != null) {
						listener.onShowSponsorsComplete(mSponsorInfo);
					}
				}

				stop();
			}
		}
	}

	private void onStop() {
		final OnShowSponsorsListener listener = mOnShowSponsorsListener;
		if (listener != null) {
			listener.onShowSponsorsStopped(mSponsorInfo);
		}
	}
}

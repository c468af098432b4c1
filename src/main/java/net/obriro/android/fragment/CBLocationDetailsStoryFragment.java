/*
 * Shows a location's story items as swipeable pages, with a progress indicator and an action
 * button on the final page. The fragment builds a private pager adapter once its activity exists
 * and feeds it the location's story items. It then listens to the adapter's data changes to size
 * the indicator, and to the pager's progress and selection callbacks to move it and reveal the
 * last button. Each page loads its image with Picasso into a target that also draws a small
 * blurred copy as the page background and caches that copy per position. Button clicks travel from
 * the adapter's listener to the fragment's listener, which also receives the page count.
 */
package net.obriro.android.fragment;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.LinkedList;
import java.util.List;

import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.BitmapUtil;
import net.obriro.android.widget.CBProgressViewPagerIndicator;
import net.obriro.android.widget.CBStoryViewPager;
import net.obriro.sdk.model.LocationStoryItem;

public final class CBLocationDetailsStoryFragment extends CBLocationDetailsBaseFragment {

    private CBStoryViewPager mStoryViewPager;
    private CBProgressViewPagerIndicator mStoryViewPagerIndicator;
    private StoryAdapter mStoryAdapter;
    private Listener mListener;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_details_story, container, false);
        mStoryViewPager = view.findViewById(R.id.story_view_pager);
        mStoryViewPager.setOnPageProgressListener(mOnPageProgressListener);
        mStoryViewPager.addOnPageChangeListener(mOnPageChangeListener);
        mStoryViewPagerIndicator = view.findViewById(R.id.story_view_pager_indicator);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter keeps the activity as its context, for inflating page layouts and for the
        // resources of the blurred background drawables.
        mStoryAdapter = new StoryAdapter(getActivity());
        mStoryAdapter.setListener(mStoryAdapterListener);
        mStoryViewPager.setAdapter(mStoryAdapter);
        // With one offscreen page, the pager keeps only the current page and one neighbour on each
        // side instantiated. Other page views go to the adapter's reuse pool.
        mStoryViewPager.setOffscreenPageLimit(1);
        // Registered after setAdapter, so the setStory call below reaches onStoryAdapterChanged
        // and sizes the indicator to the item count.
        mStoryAdapter.registerDataSetObserver(mStoryAdapterObserver);

        CBLocation location = getLocation();
        if (location != null) {
            mStoryAdapter.setStory(location.getStoryItems());
        }
    }

    @Override
    protected final void setup() {
        // When the adapter does not exist yet, nothing is loaded here; onActivityCreated reads the
        // location itself once it creates the adapter.
        if (mStoryAdapter != null) {
            mStoryAdapter.setStory(getLocation().getStoryItems());
        }
    }

    private final void onPageSelected(int position) {
        // Only the last page reveals its button; with 5 items, only position 4 passes this check.
        if (position == mStoryViewPager.getItemsCount() - 1) {
            Button button = null;
            // The adapter tags each page view with its position, so this finds the attached page
            // for that index, or null if it has not been instantiated.
            View view = mStoryViewPager.findViewWithTag(position);
            if (view != null) {
                button = view.findViewById(R.id.button_action);
            }
            if (button != null) {
                button.setVisibility(View.VISIBLE);
                // instantiateItem leaves the button gone at alpha 0, so here it becomes visible
                // and fades in over 400 ms after a 500 ms delay.
                button.animate().alpha(1f).setDuration(400).setStartDelay(500).start();
            }
        }
    }

    private final void onPageProgress(int pageIndex, float progress) {
        mStoryViewPagerIndicator.setSelectedPage(pageIndex);
        mStoryViewPagerIndicator.setPageProgress(progress);
    }

    private final void onStoryAdapterChanged() {
        // Runs after every setStory, keeping the indicator's page count equal to the adapter's
        // item count.
        mStoryViewPagerIndicator.setPageCount(mStoryAdapter.getCount());
        // The pager reports no selection for the page it shows first, or shows again after a
        // change, so that page counts as selected once the pager has laid it out.
        mStoryViewPager.post(new Runnable() {
            @Override
            public void run() {
                onPageSelected(mStoryViewPager.getCurrentItem());
            }
        });
    }

    private final void onStoryPageActionButtonClicked(int pageIndex) {
        if (mListener != null) {
            // Adds the total page count, which the adapter's own listener does not carry, so a
            // receiver can compare pageIndex with pageCount - 1.
            mListener.onPageActionButtonClicked(pageIndex, mStoryAdapter.getCount());
        }
    }

    public final void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onPageActionButtonClicked(int pageIndex, int pageCount);
    }

    private static final class StoryAdapter extends PagerAdapter {
        /**
         * Downscale factor for the blurred background: a 1080 by 1920 image becomes ceil(67.5) by
         * ceil(120), so 68 by 120 pixels, before the blur.
         */
        private static final float BLURRED_STORY_IMAGE_SCALE = 1 / 16f;
        private static final float BLURRED_STORY_IMAGE_BLUR_RADIUS = 6f;

        private final Context mContext;
        private final LayoutInflater mLayoutInflater;
        private final CBPicassoManager mPicassoManager;
        private final Picasso mPicasso;
        /**
         * Pool of page views detached by destroyItem; instantiateItem takes the first one before
         * inflating a new layout.
         */
        private final List<View> mReusableViews;
        private LocationStoryItem[] mStoryItems;
        /**
         * Blurred backgrounds cached by story position and replaced with an empty array by every
         * setStory.
         */
        private Bitmap[] mBlurredStoryImages;
        /**
         * Inside this class the type resolves to the nested StoryAdapter.Listener, which shadows
         * the fragment's Listener.
         */
        private Listener mListener;

        public StoryAdapter(Context context) {
            super();

            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPicassoManager = CBPicassoManager.getInstance();
            mPicasso = mPicassoManager.getPicasso();
            mReusableViews = new LinkedList<>();
        }

        public final void setStory(LocationStoryItem[] storyItems) {
            mStoryItems = storyItems;

            int storyItemsLength = ArrayUtil.length(mStoryItems);
            // A story with no items leaves the cache null, and the length guard in onBitmapLoaded
            // then drops every load.
            mBlurredStoryImages = (storyItemsLength > 0) ? new Bitmap[storyItemsLength] : null;

            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return ArrayUtil.length(mStoryItems);
        }

        @Override
        public final int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and recreate every page on
            // notifyDataSetChanged, so after setStory the pages show the new story's items.
            return POSITION_NONE;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            String imageUrl = mStoryItems[position].getImage();

            View view;
            // Reuses a pooled page when one exists; destroyItem has already cleared its image, tag
            // and button state.
            if (mReusableViews.size() == 0) {
                view = mLayoutInflater.inflate(R.layout.view_location_story_page, container, false);
            } else {
                view = mReusableViews.remove(0);
            }

            ImageView storyImageView = view.findViewById(R.id.image_story);
            // The tag marks which position this view currently shows; load callbacks compare it
            // with their own position to drop results for a view that was destroyed or reused.
            storyImageView.setTag(position);
            mPicasso.cancelRequest(storyImageView);

            Target target = new Target() {
                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }

                        @Override
                        public void onBitmapLoaded(final Bitmap storyImageBitmap, final Picasso.LoadedFrom from) {
                            // Releasing the target first means a result dropped by the checks
                            // below still frees it.
                            mPicassoManager.unregisterTarget(this);

                            Object viewTag = storyImageView.getTag();
                            // destroyItem clears the tag to null, which maps to -1 and never
                            // equals a valid position.
                            int storyImagePosition = (viewTag != null) ? (Integer) viewTag : -1;
                            if (storyImagePosition != position) {
                                return;
                            }

                            int blurredStoryImagesLength = ArrayUtil.length(mBlurredStoryImages);
                            // Guards against a cache that setStory has since replaced with a
                            // shorter array.
                            if (position >= blurredStoryImagesLength) {
                                return;
                            }

                            int storyImageViewWidth = storyImageView.getWidth();
                            int storyImageViewHeight = storyImageView.getHeight();
                            if (storyImageViewWidth != 0 && storyImageViewHeight != 0) {
                                Bitmap blurredStoryImageBitmap = mBlurredStoryImages[position];
                                // A cached blur is reused, so returning to a page does not rebuild
                                // it.
                                if (blurredStoryImageBitmap != null) {
                                    onBitmapFinished(storyImageBitmap, blurredStoryImageBitmap);
                                } else {
                                    Bitmap scaledStoryImageBitmap
                                            = Bitmap.createBitmap(
                                            (int) Math.ceil(storyImageBitmap.getWidth() * BLURRED_STORY_IMAGE_SCALE),
                                            (int) Math.ceil(storyImageBitmap.getHeight() * BLURRED_STORY_IMAGE_SCALE),
                                            Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(scaledStoryImageBitmap);
                                    // Scaling the canvas draws the whole source image into the
                                    // small bitmap. The blurred result is later drawn as a
                                    // drawable filling the view's bounds.
                                    canvas.scale(BLURRED_STORY_IMAGE_SCALE, BLURRED_STORY_IMAGE_SCALE);
                                    canvas.drawBitmap(storyImageBitmap, 0f, 0f, null);

                                    blurredStoryImageBitmap = BitmapUtil.blur(scaledStoryImageBitmap, BLURRED_STORY_IMAGE_BLUR_RADIUS);
                                    mBlurredStoryImages[position] = blurredStoryImageBitmap;

                                    onBitmapFinished(storyImageBitmap, blurredStoryImageBitmap);
                                }
                            } else {
                                // The view has no size yet, so retry once it has been laid out.
                                storyImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                    @Override
                                    public void onLayoutChange(View layoutView, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                        if (layoutView.getWidth() > 0 && layoutView.getHeight() > 0) {
                                            layoutView.removeOnLayoutChangeListener(this);
                                            // Re-enters the full callback, so the position and
                                            // cache checks run again against the state after
                                            // layout.
                                            onBitmapLoaded(storyImageBitmap, from);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            mPicassoManager.unregisterTarget(this);
                        }

                        private void onBitmapFinished(Bitmap storyImageBitmap, Bitmap blurredStoryImageBitmap) {
                            if (storyImageBitmap != null && blurredStoryImageBitmap != null) {
                                int storyImagePosition = (int) storyImageView.getTag();
                                if (storyImagePosition == position) {
                                    // The blurred copy goes in the background and the full image
                                    // in front; destroyItem resets the background to black.
                                    Drawable drawable = new BitmapDrawable(mContext.getResources(), blurredStoryImageBitmap);
                                    storyImageView.setBackground(drawable);
                                    storyImageView.setImageBitmap(storyImageBitmap);
                                }
                            }
                        }
                    };

            // The target is handed to the manager before loading and released in both
            // onBitmapLoaded and onBitmapFailed.
            mPicassoManager.registerTarget(target);
            mPicasso.load(imageUrl).into(target);

            Button actionButton = view.findViewById(R.id.button_action);
            actionButton.setOnClickListener(mClickListener);
            // The button's tag carries the position for mClickListener, which reads it back as the
            // page index.
            actionButton.setTag(position);
            actionButton.clearAnimation();
            // Every page starts with its button hidden and transparent; the fragment's
            // onPageSelected reveals only the last page's button.
            actionButton.setVisibility(View.GONE);
            actionButton.setAlpha(0);

            // Only the last page gets the localized done label.
            if (position == getCount() - 1) {
                String buttonText = CBLocalizationManager.getInstance()
                        .getString("takeover_done_button_label");
                actionButton.setText(buttonText);
            }

            view.setTag(position);
            container.addView(view);

            return view;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;

            ImageView storyImageView = view.findViewById(R.id.image_story);
            // Resetting before pooling keeps a reused view from showing the previous page's image
            // or button while its new load is pending.
            storyImageView.setImageDrawable(null);
            storyImageView.setBackgroundColor(Color.BLACK);
            storyImageView.setTag(null);

            Button actionButton = view.findViewById(R.id.button_action);
            actionButton.setVisibility(View.GONE);
            actionButton.clearAnimation();

            mReusableViews.add(view);
            container.removeView(view);
        }

        private final void onActionButtonClicked(int pageIndex) {
            if (mListener != null) {
                // The adapter reports only the index; the fragment's handler adds the page count.
                mListener.onPageActionButtonClicked(pageIndex);
            }
        }

        public final void setListener(Listener listener) {
            mListener = listener;
        }

        private final View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.button_action) {
                    onActionButtonClicked((Integer) view.getTag());
                }
            }
        };

        interface Listener {
            void onPageActionButtonClicked(int pageIndex);
        }
    }

    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The qualified call is needed because an unqualified onPageSelected here would call
            // this listener's own method.
            CBLocationDetailsStoryFragment.this.onPageSelected(position);
        }
    };

    private final CBStoryViewPager.OnPageProgressListener mOnPageProgressListener = new CBStoryViewPager.OnPageProgressListener() {
        @Override
        public void onPageProgress(int position, float progress) {
            CBLocationDetailsStoryFragment.this.onPageProgress(position, progress);
        }
    };

    private final DataSetObserver mStoryAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Fires on each notifyDataSetChanged, which every setStory triggers.
            onStoryAdapterChanged();
        }
    };

    private final StoryAdapter.Listener mStoryAdapterListener = new StoryAdapter.Listener() {
        @Override
        public void onPageActionButtonClicked(int pageIndex) {
            CBLocationDetailsStoryFragment.this.onStoryPageActionButtonClicked(pageIndex);
        }
    };

}

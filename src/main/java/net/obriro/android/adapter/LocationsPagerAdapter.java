/*
 * A ViewPager adapter that turns a list of locations into swipeable cards and forwards card, tag
 * and collections-button clicks to a Listener. instantiateItem refreshes a cached DataHolder for
 * the position, takes a pooled view or inflates a new one, binds text, badges and buttons, and
 * starts Picasso loads for the photo and category icons. destroyItem returns views to the pool
 * when they match the current layout. notifyDataSetChanged and setShowMerchantPhotos reset the
 * holder cache. Image views are tagged with the location id or icon URL, so async callbacks only
 * write into a view that still shows the same item. Category icon drawables are cached by URL
 * under a lock.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.calrebex.android.util.SafeComparator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.obriro.android.CBApplication;
import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.graphics.picasso.ScaledIconTransformation;
import net.obriro.android.map.model.CBMapLocation;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.CategoryCouponFilter;
import net.obriro.sdk.model.ImageUrls;

public class LocationsPagerAdapter extends PagerAdapter {

	/**
	 * Callbacks run from mClickListener through the private wrappers below, which do nothing when
	 * no listener was given.
	 */
	public interface Listener {

		public void onLocationClicked(View view, CBLocation location);

		public void onLocationTagClicked(CBLocation location, String tag);

		public void onLocationCollectionsButtonClicked(CBLocation location);

	}

	/**
	 * Display text derived from one location and cached per position; id records which location it
	 * was built from, so it is rebuilt only when that changes.
	 */
	private static final class DataHolder {

		public String id;
		public CharSequence locationName;
		public CharSequence tag;
		public CharSequence discount;
		public CharSequence validity;
		public CharSequence distance;

	}

	/**
	 * Read once from application resources; String.format uses Locale.US, so the decimal separator
	 * is a period on every device.
	 */
	private static final String DISTANCE_FORMAT;
	private static final ScaledIconTransformation CATEGORY_ICON_TRANSFORMATION;
	
	static {
		final Resources RES = CBApplication.getInstance().getResources();
		
		DISTANCE_FORMAT = RES.getString(R.string.KDistanceMileShortFmt);
		CATEGORY_ICON_TRANSFORMATION = new ScaledIconTransformation(RES.getDisplayMetrics());
	}
	
	private final Context mContext;
	private final Picasso mPicasso;
	private final LayoutInflater mLayoutInflater;

	/**
	 * The caller's list is kept by reference. mDataHolders is sized from it, so any change in its
	 * size must be followed by notifyDataSetChanged before pages are instantiated, or
	 * mDataHolders[position] can go out of bounds.
	 */
	private final List<? extends CBLocation> mLocations;
	private DataHolder[] mDataHolders;
	/**
	 * Card views given back by destroyItem. instantiateItem takes them from the front; they keep
	 * the click listeners set when they were inflated.
	 */
	private final List<View> mReusableViews;
	private final Listener mListener;
	private boolean mShowMerchantPhotos;
	/**
	 * Icon drawables by URL, written from Picasso target callbacks and read while binding; both
	 * sides lock on this map.
	 */
	private final Map<String, Drawable> mCategoriesIcons;

	/**
	 * Dispatches on view id. Each view it is attached to has its CBLocation set as tag during
	 * binding.
	 */
	private final View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public final void onClick(View v) {
			switch (v.getId()) {
				case R.id.view_list_item_location:
				case R.id.view_list_item_location_no_photo:
					onLocationClicked(v, (CBLocation) v.getTag());
					break;
				case R.id.button_collections:
					onLocationCollectionsButtonClicked((CBLocation) v.getTag());
					break;
				case R.id.text_tag:
					// The tag string passed on is read from the location when the click happens,
					// not from the cached DataHolder.
					onLocationTagClicked((CBLocation) v.getTag(), ((CBLocation) v.getTag()).getPrimaryTag());
					break;
			}
		}

	};

	public LocationsPagerAdapter(Context context, List<? extends CBLocation> locations, Listener listener) {
		super();

		mContext = context;
		mPicasso = CBPicassoManager.getInstance().getPicasso();
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final List<? extends CBLocation> copy = locations;
		
		mLocations = copy;
		mListener = listener;
		mReusableViews = new LinkedList<View>();
		mDataHolders = new DataHolder[copy.size()];
		this.mShowMerchantPhotos = true;
		mCategoriesIcons = new HashMap<String, Drawable>();
	}

	private final void onLocationClicked(View view, CBLocation location) {
		if (mListener != null) {
			mListener.onLocationClicked(view, location);
		}
	}

	private final void onLocationTagClicked(CBLocation location, String tag) {
		if (mListener != null) {
			mListener.onLocationTagClicked(location, tag);
		}
	}

	private final void onLocationCollectionsButtonClicked(CBLocation location) {
		if (mListener != null) {
			mListener.onLocationCollectionsButtonClicked(location);
		}
	}

	public final boolean isShowMerchantPhotos() {
		return this.mShowMerchantPhotos;
	}
	
	/**
	 * Pooled views were inflated from the other layout, so the pool is cleared.
	 * notifyDataSetChanged, with POSITION_NONE from getItemPosition, makes the pager rebuild every
	 * page with the new layout.
	 */
	public final void setShowMerchantPhotos(boolean showMerchantPhotos) {
		this.mShowMerchantPhotos = showMerchantPhotos;
		
		mReusableViews.clear();
		mDataHolders = new DataHolder[mLocations.size()];
		notifyDataSetChanged();
	}
	
	@Override
	public final int getCount() {
		return mLocations != null ? mLocations.size() : 0;
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	/**
	 * POSITION_NONE makes the pager destroy and re-instantiate every page on each
	 * notifyDataSetChanged, so bindings never go stale.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		final CBLocation location = mLocations.get(position);

		// A light map location keeps its page slot, but its content container is hidden and none
		// of the binding below runs.
		final boolean isLightMapLocation = (location instanceof CBMapLocation) && ((CBMapLocation) location).isLight();
		final String locationId;

		locationId = location.getId();

		// A fresh holder starts with a null id. The text is recomputed only when the id at this
		// position differs from the cached one.
		DataHolder dataHolder = mDataHolders[position];

		if (dataHolder == null) {
			dataHolder = new DataHolder();
		}
		
		// if id doesn't match, then update all denormalized data
		if (SafeComparator.STRING.compare(locationId, dataHolder.id) != 0) {
			dataHolder.id = locationId;
			// The list name wins when present; otherwise the plain name is used.
			dataHolder.locationName = location.getListName() != null ? location.getListName() : location.getName();
			dataHolder.tag = location.getPrimaryTag();

			final String discount = location.getOffer();
			final String validity = location.getExpirationDate();

			dataHolder.discount = discount != null ? CompatUtils.Html.fromHtml(discount) : null;
			dataHolder.validity = validity != null ? CompatUtils.Html.fromHtml(validity) : null;

			float distance;

			// Only retail locations with a real distance get text. A non-retail location, or a
			// distance of NaN, yields null, which clears the text view.
			dataHolder.distance = (location.isRetail() && !Float.isNaN(distance = location.getDistance())) ? String.format(Locale.US, DISTANCE_FORMAT, distance) : null;
			
			mDataHolders[position] = dataHolder;
		}

		final View view;

		if (mReusableViews.size() == 0) {
			// Inflated without a parent. Listeners are attached only here, once per view, because
			// pooled views already carry them.
			view = mLayoutInflater.inflate(mShowMerchantPhotos ? R.layout.view_list_item_location : R.layout.view_list_item_location_no_photo, null);
			view.setOnClickListener(mClickListener);
			view.findViewById(R.id.text_tag).setOnClickListener(mClickListener);
		} else {
			view = mReusableViews.remove(0);
		}

		if (isLightMapLocation) {
			view.findViewById(R.id.container_content).setVisibility(View.INVISIBLE);
		} else {
			view.findViewById(R.id.container_content).setVisibility(View.VISIBLE);
			
			// The card tag is what mClickListener passes to onLocationClicked.
			view.setTag(location);
			
			// tag the views read by the click listener
			view.findViewById(R.id.text_tag).setTag(location);
			
			// setup data
			view.findViewById(R.id.icon_new).setVisibility(location.isNew() ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.icon_expiring).setVisibility(location.isExpiring() ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.icon_popular).setVisibility(location.isPopular() ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.icon_online).setVisibility(location.isOnline() ? View.VISIBLE : View.GONE);
			
			((TextView) view.findViewById(R.id.text_discount)).setText(dataHolder.discount);			
			((TextView) view.findViewById(R.id.text_name)).setText(dataHolder.locationName);
			((TextView) view.findViewById(R.id.text_tag)).setText(dataHolder.tag);			
			((TextView) view.findViewById(R.id.text_validity)).setText(dataHolder.validity);
			((TextView) view.findViewById(R.id.text_distance)).setText(dataHolder.distance);
			
			final ImageView collectionsButton = (ImageView) view.findViewById(R.id.button_collections);			
			
			collectionsButton.setTag(location);
			collectionsButton.setOnClickListener(mClickListener);
			
			{
				// The button shows the on/orange resources if the location has at least one user
				// collection, otherwise the off/gray ones.
				final boolean hasCollections = ArrayUtil.length(location.getUserCollections()) > 0;
				
				collectionsButton.setImageResource(hasCollections ? R.drawable.icon_fab_collections_on : R.drawable.icon_fab_collections_off);
				collectionsButton.setBackgroundResource(hasCollections ? R.drawable.selector_background_fab_orange : R.drawable.selector_background_fab_gray);
			}
			
			final ImageView locationImageView = (ImageView) view.findViewById(R.id.image_location);
			
			// The no-photo layout can lack image_location, hence the null check.
			if (locationImageView != null) {
				final ImageUrls[] imageUrls = location.getPhotos();
				final ImageUrls imageUrl;
				
				// The first photo is preferred; getPhotoUrl is the fallback.
				if (ArrayUtil.length(imageUrls) > 0) {
					imageUrl = imageUrls[0];
				} else {
					imageUrl = location.getPhotoUrl();
				}
				
				if (imageUrl == null) {
					// Cancelling stops an earlier request for this recycled view from finishing
					// into it after it has been rebound.
					mPicasso.cancelRequest(locationImageView);
					locationImageView.setTag(locationId);
					locationImageView.setImageDrawable(null);
				} else {
					// The callbacks below compare this tag with locationId to detect that the view
					// was recycled meanwhile.
					locationImageView.setTag(locationId);
					
					final String blurredUrl = imageUrl.getBlurredImage();
					final String localUrl = imageUrl.getCroppedImage();
					final String url = localUrl;
					
					mPicasso.cancelRequest(locationImageView);
					
					// Two steps. The blurred image loads first, then the cropped one, using the
					// blurred drawable as placeholder so the view never goes blank. If the blurred
					// load fails, the cropped one loads directly.
					if (StringUtil.length(blurredUrl) > 0) {
						mPicasso.load(blurredUrl).noFade().into(locationImageView, new Callback() {

							@Override
							public final void onError() {
								final String imageTargetObject = (String) locationImageView.getTag();
								
								if (SafeComparator.STRING.compare(imageTargetObject, locationId) == 0) {
									mPicasso.load(url).noFade().into(locationImageView);
								}
							}

							@Override
							public final void onSuccess() {
								final String imageTargetObject = (String) locationImageView.getTag();
								
								// only load the cropped image if the view still shows this location
								if (SafeComparator.STRING.compare(imageTargetObject, locationId) == 0) {
									mPicasso.load(url).noFade().placeholder(locationImageView.getDrawable()).into(locationImageView);
								}
							}
							
						});
					} else {
						// Without a blurred URL, the cropped image loads at once, with whatever
						// drawable the view holds as placeholder.
						mPicasso.load(url).noFade().placeholder(locationImageView.getDrawable()).into(locationImageView);
					}
				}
			}
			
			{
				final ViewGroup categoriesIconsContainer = (ViewGroup) view.findViewById(R.id.container_category_icons);
				final CategoryCouponFilter[] categories = location.getCategories();
				final int numberCategories = categories != null ? categories.length : 0;
				
				if (numberCategories > 0) {
					categoriesIconsContainer.setVisibility(View.VISIBLE);
					
					// Icon children persist across bindings and are added but never removed. For
					// example, with 2 children and 5 categories, 3 are inflated and the count
					// becomes 5. A later location with 1 category leaves children 1 to 4 hidden.
					int numberCategoryIcons = categoriesIconsContainer.getChildCount();
					
					{
						final int numberExtraCategoryIcons = numberCategories - numberCategoryIcons;
						
						if (numberExtraCategoryIcons > 0) {
							for (int i = 0;i < numberExtraCategoryIcons;++i) {
								final View categoryIconView = mLayoutInflater.inflate(R.layout.view_image_location_category, categoriesIconsContainer, false);
								
								categoriesIconsContainer.addView(categoryIconView);
								
								++numberCategoryIcons;
							}
						}
					}
					
					for (int i = 0;i < numberCategoryIcons;++i) {
						final ImageView categoryImageView = (ImageView) categoriesIconsContainer.getChildAt(i);
						
						// Each child is hidden and untagged first. Leftover children stay hidden,
						// and a pending load for an old URL fails the tag check in onBitmapLoaded.
						categoryImageView.setVisibility(View.GONE);
						categoryImageView.setTag(null);
						
						if (i < numberCategories) {
							final CategoryCouponFilter category = categories[i];
							final String categoryIconUrl = category != null ? category.getIconUrl() : null;
							
							// A null category or empty URL leaves its child hidden.
							if (StringUtil.length(categoryIconUrl) > 0) {
								synchronized (mCategoriesIcons) {
									categoryImageView.setVisibility(View.VISIBLE);
									final Drawable categoryIcon = mCategoriesIcons.get(categoryIconUrl);
									
									categoryImageView.setTag(categoryIconUrl);
									
									// On a cache miss the image is cleared and filled
									// asynchronously once the bitmap arrives.
									if (categoryIcon == null) {
										categoryImageView.setImageDrawable(null);
										loadCategoryIcon(categoryImageView, categoryIconUrl, CATEGORY_ICON_TRANSFORMATION);
									} else {
										categoryImageView.setImageDrawable(categoryIcon);
									}
								}
							}
						}
					}
				} else {
					categoriesIconsContainer.setVisibility(View.GONE);				
				}
			}
		}

		container.addView(view);
		
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		final View view = (View) object;

		// Only views whose root id matches the current layout are pooled. Views from the layout
		// used before a setShowMerchantPhotos switch are dropped.
		if (view.getId() == (mShowMerchantPhotos ? R.id.view_list_item_location : R.id.view_list_item_location_no_photo)) {
			mReusableViews.add(view);
		}
		
		container.removeView(view);
	}

	public void notifyDataSetChanged() {
		// Reallocated at the current list size before super runs, so the re-instantiation it
		// triggers recomputes every holder.
		mDataHolders = new DataHolder[mLocations.size()];
		
		super.notifyDataSetChanged();
	}
	
    /**
     * Loads one icon into a retrying Target. The bitmap is wrapped as a drawable, cached by URL,
     * and set into the view only if its tag still equals the URL.
     */
    private final void loadCategoryIcon(ImageView categoryIconImageView, String categoryIconUrl, Transformation transformation) {
        if ((categoryIconUrl != null) && (categoryIconUrl.length() != 0)) {
        	// the target is registered so it is not garbage collected while loading
        	final Target target = new Target() {
        		
        		// Allows three attempts in total. Failure 1 leaves 2 and retries, failure 2 leaves
        		// 1 and retries, failure 3 leaves 0 and finishes.
        		private int mRetries;
        		
        		{
        			mRetries = 3;
        		}
        		
				@Override
	            public final void onPrepareLoad(Drawable drawable) {
	                // nothing to do
	            }

				@Override
	            public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
					final Drawable categoryDrawable;

					synchronized (mCategoriesIcons) {
						// Bounds are set to the bitmap's pixel size.
						categoryDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
						categoryDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

						mCategoriesIcons.put(categoryIconUrl, categoryDrawable);
					}

					if (categoryIconUrl.equals(categoryIconImageView.getTag())) {
						categoryIconImageView.setImageDrawable(categoryDrawable);
					}
					
					// Unregistering releases the target once it has finished loading, because no
					// retry follows.
					onBitmapFinished();
	            }

				@Override
	            public final void onBitmapFailed(Drawable drawable) {
	            	if (--mRetries > 0) {
	            		RequestCreator retryCreator = mPicasso.load(categoryIconUrl);
	            		
	            		if (transformation != null) {
	            			retryCreator = retryCreator.transform(transformation);
	            		}
	            		
	            		// The retry reuses this same target, so it stays registered until
	            		// onBitmapFinished.
	            		retryCreator.into(this);
	            	} else {
	                	onBitmapFinished();
	            	}
	            }

	            private final void onBitmapFinished() {
	            	CBPicassoManager.getInstance().unregisterTarget(this);
	            }

			};
			
        	// Registered before the request starts, so the target stays referenced through every
        	// callback.
        	CBPicassoManager.getInstance().registerTarget(target);
        	
        	RequestCreator requestCreator = mPicasso.load(categoryIconUrl);
        	
        	if (transformation != null) {
        		requestCreator = requestCreator.transform(transformation);
        	}
        	
            requestCreator.into(target);
        }
    }	
}

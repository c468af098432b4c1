/*
 * Builds the rows of a scrolling list in which location rows are interleaved with
 * advertisement-group rows, each group placed at its own absolute position. buildElements merges
 * the caller's location and group lists into the element list that the base adapter is given.
 * getView then picks a layout by element type. The mDataHolders array runs parallel to the row
 * positions: it caches formatted location text and, for each group row, its pager adapter, its
 * selected page and a Handler-driven auto-scroller. The array is resized on every data change and
 * discarded when the photo mode changes. onPause and onResume stop and restart the scrollers, and
 * category icons are loaded through Picasso into a drawable cache keyed by URL.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrebex.android.adapter.BaseListAdapter;
import com.calrebex.android.util.SafeComparator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import net.obriro.android.CBApplication;
import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;
import net.obriro.android.api.model.CBAdvertisementGroup;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBLocationsListElement;
import net.obriro.android.graphics.picasso.ScaledIconTransformation;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBAdvertisingViewPager;
import net.obriro.android.widget.listener.OnPageChangeAdapter;
import net.obriro.sdk.model.Advertisement;
import net.obriro.sdk.model.AdvertisementGroup;
import net.obriro.sdk.model.CategoryCouponFilter;
import net.obriro.sdk.model.ImageUrls;

/**
 * Every element is a CBLocationsListElement, either a CBLocation (view type 0) or a
 * CBAdvertisementGroup (view type 1). Any other element type gets Integer.MIN_VALUE as its view
 * type and null as its view.
 */
public final class LocationsAdapter extends BaseListAdapter<CBLocationsListElement> {

	/**
	 * Receives clicks from location rows, forwarded through the shared click listener; a tag click
	 * passes the location's primary tag.
	 */
	public interface LocationsListener {
		public void onLocationTagClicked(CBLocation location, String tag);
		public void onLocationCollectionsButtonClicked(CBLocation location);
	}

	/**
	 * absolutePosition is the group's getAbsolutePosition(), and index is the pager position
	 * modulo the group's advertisement count.
	 */
	public interface AdvertisementGroupPagerListener {
		public void onPageClicked(int absolutePosition, AdvertisementGroup advertisementGroup,
				Advertisement advertisement, int index
		);
		public void onPageChanged(int absolutePosition, AdvertisementGroup advertisementGroup,
				Advertisement advertisement, int index
		);
	}

	/**
	 * Sorts groups by ascending absolute position, so buildElements inserts the lowest position
	 * first and each later insertion counts against a list that already holds the earlier groups.
	 */
	private static final class AdvertisementGroupPositionComparator implements Comparator<CBAdvertisementGroup> {
		@Override
		public final int compare(CBAdvertisementGroup lhs, CBAdvertisementGroup rhs) {
			return lhs.getAbsolutePosition() - rhs.getAbsolutePosition();
		}
	}


	/**
	 * Advances a ViewPager by mStep pages every mInterval milliseconds by posting a Runnable to a
	 * Handler. Configure it with the setters before start(); start and stop synchronize on the
	 * instance.
	 */
	private static final class AdvertisementScroller {

		public interface Listener {
			public void onScroll(AdvertisementScroller scroller, int fromPosition, int toPosition);
		}


		private final Handler mHandler;
		private ViewPager mViewPager;
		private int mInterval;
		private int mStep;
		private boolean mSmooth;
		/**
		 * Non-null while the scroller is started; start() does nothing until stop() clears it.
		 */
		private Runnable mScrollRunnable;
		private Listener mListener;


		/**
		 * Defaults are no pager, an interval of 0, a step of one page forward and smooth
		 * scrolling.
		 */
		public AdvertisementScroller(Handler handler) {
			mHandler = handler;
			mViewPager = null;
			mInterval = 0;
			mStep = 1;
			mSmooth = true;
			mScrollRunnable = null;
			mListener = null;
		}


		public final void setViewPager(ViewPager viewPager) {
			mViewPager = viewPager;
		}

		public final void setInterval(int interval) {
			mInterval = interval;
		}

		public final void setStep(int step) {
			mStep = step;
		}

		public final void setSmooth(boolean smooth) {
			mSmooth = smooth;
		}

		public final void setListener(Listener listener) {
			mListener = listener;
		}

		/**
		 * With an interval of 0 the runnable runs once and is never re-posted, yet mScrollRunnable
		 * stays set, so a later start() is ignored until stop() is called.
		 */
		public final synchronized void start() {
			if(mScrollRunnable != null) return;
			mScrollRunnable = new Runnable() {
				@Override
				public void run() {
					// With no pager or a zero step nothing moves, but the runnable still re-posts
					// itself below.
					if(mViewPager != null && mStep != 0) {
						PagerAdapter adapter = mViewPager.getAdapter();
						int count = adapter != null ? adapter.getCount() : 0;
						if(count > 1) {
							int currentPosition = mViewPager.getCurrentItem();
							// Adding count before the modulo lets a step of -1 wrap backwards:
							// with 5 pages, position 0 gives (0+5-1)%5 = 4. Going forward,
							// position 4 gives (4+5+1)%5 = 0.
							int newPosition = (currentPosition + count + mStep) %
									count;
							mViewPager.setCurrentItem(newPosition, mSmooth);
							// The listener runs before the re-post check, so a listener that calls
							// stop() here ends the cycle.
							if(mListener != null) {
								mListener.onScroll(AdvertisementScroller.this,
										currentPosition, newPosition);
							}
						}
					}
					// Checked under the lock so that a stop() made between the scroll and this
					// point, including one from the listener, prevents rescheduling.
					synchronized(AdvertisementScroller.this) {
						if(mScrollRunnable != null && mInterval > 0) {
							mHandler.postDelayed(this, mInterval);
						}
					}
				}
			};
			// The first scroll happens one interval after start, not at once.
			mHandler.postDelayed(mScrollRunnable, mInterval);
		}

		public final synchronized void stop() {
			if(mScrollRunnable != null) {
				// Removes the pending run; clearing the field lets a later start() build a new
				// runnable.
				mHandler.removeCallbacks(mScrollRunnable);
				mScrollRunnable = null;
			}
		}

	}


	/**
	 * Views are looked up once per inflated row and kept in the row's tag. In the no-photo layout,
	 * locationImageView and discountContainer stay null.
	 */
	private static final class LocationViewHolder {
		public int index;
		public ImageView locationImageView;
		public ViewGroup discountContainer;
		public ImageView newIconImageView;
		public ImageView expiringIconImageView;
		public ImageView popularIconImageView;
		public ImageView onlineIconImageView;
		public TextView discountTextView;
		public TextView locationNameTextView;
		public ViewGroup categoryIconsContainer;
		public TextView tagTextView;
		public TextView validityTextView;
		public TextView distanceTextView;
		public ImageButton collectionsButton;
	}

	/**
	 * Formatted text for one location, cached per row position; id records which location the text
	 * was built from.
	 */
	private static final class LocationDataHolder {
		public String id;
		public CharSequence discount;
		public CharSequence locationName;
		public CharSequence tag;
		public CharSequence validity;
		public CharSequence distance;
	}

	/**
	 * State for one group row that survives view recycling. advertisementScroller becomes null
	 * once auto-scrolling has ended for good, after a drag or after a full cycle.
	 */
	private static final class AdvertisementDataHolder {
		public CBAdvertisementGroup advertisementGroup;
		public PagerAdapter adapter;
		public int adapterPosition;
		public AdvertisementScroller advertisementScroller;
		/**
		 * Counts the automatic page changes; the scroller listener compares it with the group
		 * size.
		 */
		public int autoScrollCount;
	}


	private static final String DISTANCE_FORMAT;

	private static final ScaledIconTransformation CATEGORY_ICON_TRANSFORMATION;

	static {
		final Resources resources = CBApplication.getInstance().getResources();
		DISTANCE_FORMAT = resources.getString(R.string.KDistanceMileShortFmt);
		CATEGORY_ICON_TRANSFORMATION = new ScaledIconTransformation(resources.getDisplayMetrics());
	}


	private final Picasso mPicasso;
	private final Handler mHandler;

	/**
	 * Read once at construction; the collections button is shown only when this is ONLINE.
	 */
	private final CBApplication.NetworkingMode mNetworkingMode;
	/**
	 * Icon drawables keyed by URL. Binding code and Picasso target callbacks lock on this map
	 * before using it.
	 */
	private final Map<String, Drawable> mCategoriesIcons;

	/**
	 * The caller's lists are kept by reference and re-read by every buildElements call; the group
	 * list is sorted in place there.
	 */
	private final List<? extends CBLocation> mLocations;
	private final List<CBAdvertisementGroup> mAdvertisementGroups;
	private final List<CBLocationsListElement> mElements;

	private final LocationsListener mLocationsListener;
	private final AdvertisementGroupPagerListener mAdvertisementGroupPagerListener;
	private final View.OnClickListener mClickListener;

	/**
	 * Indexed by row position. Each slot holds a LocationDataHolder, an AdvertisementDataHolder or
	 * null, and its length must track getCount() so that binding a row never indexes past the end.
	 */
	private Object[] mDataHolders;
	private boolean mShowMerchantPhotos;


	/**
	 * Both lists must be non-null, because their sizes are read to presize the element list.
	 */
	public LocationsAdapter(Context context, List<? extends CBLocation> locations, List<CBAdvertisementGroup>
			advertisementGroups, LocationsListener locationsListener, AdvertisementGroupPagerListener
			advertisementGroupListener) {
		this(context, locations, advertisementGroups, new ArrayList<CBLocationsListElement>
				(locations.size() + advertisementGroups.size()), locationsListener, advertisementGroupListener);
	}

	private LocationsAdapter(Context context, List<? extends CBLocation> locations,
			List<CBAdvertisementGroup> advertisementGroups, List<CBLocationsListElement> elements,
			LocationsListener locationsListener, AdvertisementGroupPagerListener advertisementGroupListener) {
		// The base adapter gets the same list object that buildElements fills, so it sees the
		// merged rows.
		super(context, elements);

		mPicasso = CBPicassoManager.getInstance().getPicasso();
		// A Handler made with no arguments binds to the constructing thread's looper, and every
		// scroller posts to it.
		mHandler = new Handler();

		mNetworkingMode = ((CBApplication)CBApplication.getInstance()).getNetworkingMode();
		mCategoriesIcons = new HashMap<String, Drawable>();

		mLocations = locations;
		mAdvertisementGroups = advertisementGroups;
		mElements = elements;

		mLocationsListener = locationsListener;
		mAdvertisementGroupPagerListener = advertisementGroupListener;
		// A single listener serves every row; the clicked view's tag carries the CBLocation, set
		// during binding.
		mClickListener = new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				switch(view.getId()) {
					case R.id.text_tag:
						LocationsAdapter.this.onLocationTagClicked((CBLocation)view
								.getTag(), ((CBLocation)view.getTag()).getPrimaryTag());
						break;
					case R.id.button_collections:
						LocationsAdapter.this.onLocationCollectionsButtonClicked((CBLocation)view.getTag());
						break;
				}
			}
		};

		// Must run before mDataHolders is sized, so the array length equals the element count.
		buildElements();

		mDataHolders = new Object[elements.size()];

		mShowMerchantPhotos = true;
	}


	public final boolean isShowMerchantPhotos() {
		return mShowMerchantPhotos;
	}

	/**
	 * Scrollers are stopped before the holders are dropped, so none keeps running without a
	 * holder. Group rows then rebuild their pagers and start again from the middle page.
	 */
	public final void setShowMerchantPhotos(boolean showMerchantPhotos) {
		mShowMerchantPhotos = showMerchantPhotos;
		onPause();
		mDataHolders = new Object[getCount()];
		notifyDataSetChanged();
	}


	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	@Override
	public final int getItemViewType(int position) {
		CBLocationsListElement locationsListElement = getItem(position);
		if(locationsListElement instanceof CBLocation) {
			return 0;
		}
		if(locationsListElement instanceof CBAdvertisementGroup) {
			return 1;
		}
		// Any other element type has no view type; getView returns null for it.
		return Integer.MIN_VALUE;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		CBLocationsListElement locationsListElement = getItem(position);

		if(locationsListElement instanceof CBLocation) {
			// Both location layouts share view type 0, so each bind method checks the recycled
			// root's id and inflates again when the id belongs to the other layout.
			return mShowMerchantPhotos ? getLocationView(position, convertView, parent, (CBLocation)locationsListElement)
					: getLocationNoPhotoView(position, convertView, parent, (CBLocation)locationsListElement);
		}

		if(locationsListElement instanceof CBAdvertisementGroup) {
			return getAdvertisementView(position, convertView, parent, (CBAdvertisementGroup)locationsListElement);
		}

		return null;
	}

	/**
	 * Binds a location row that has a photo. Cached text from mDataHolders is reused, views are
	 * recycled through the holder, and the photo and category icons load asynchronously through
	 * Picasso.
	 */
	private final View getLocationView(int position, View convertView, ViewGroup parent, CBLocation location) {

		LayoutInflater layoutInflater = getLayoutInflater();

		LocationViewHolder viewHolder;

		// The view type alone cannot tell the two location layouts apart, so the root id decides
		// whether the holder in the tag can be reused.
		if(convertView != null && convertView.getId() == R.id.view_list_item_location) {
			viewHolder = (LocationViewHolder)convertView.getTag();
		} else {
			convertView = layoutInflater.inflate(R.layout
					.view_list_item_location, parent, false);
			viewHolder = new LocationViewHolder();
			viewHolder.locationImageView = (ImageView)convertView
					.findViewById(R.id.image_location);
			viewHolder.discountContainer = (ViewGroup)convertView
					.findViewById(R.id.container_discount);
			viewHolder.newIconImageView = (ImageView)viewHolder
					.discountContainer.findViewById(R.id.icon_new);
			viewHolder.expiringIconImageView = (ImageView)viewHolder
					.discountContainer.findViewById(R.id.icon_expiring);
			viewHolder.popularIconImageView = (ImageView)viewHolder
					.discountContainer.findViewById(R.id.icon_popular);
			viewHolder.onlineIconImageView = (ImageView)viewHolder
					.discountContainer.findViewById(R.id.icon_online);
			viewHolder.discountTextView = (TextView)viewHolder
					.discountContainer.findViewById(R.id.text_discount);
			viewHolder.locationNameTextView = (TextView)convertView
					.findViewById(R.id.text_name);
			viewHolder.categoryIconsContainer = (ViewGroup)convertView
					.findViewById(R.id.container_category_icons);
			viewHolder.tagTextView = (TextView)convertView
					.findViewById(R.id.text_tag);
			viewHolder.validityTextView = (TextView)convertView
					.findViewById(R.id.text_validity);
			viewHolder.distanceTextView = (TextView)convertView
					.findViewById(R.id.text_distance);
			viewHolder.collectionsButton = (ImageButton)convertView
					.findViewById(R.id.button_collections);
			convertView.setTag(viewHolder);
		}

		viewHolder.index = position;

		final String locationId = location.getId();
		final Object dataHolder = mDataHolders[position];
		// instanceof is already false for null. A holder left by a group row is ignored here and
		// replaced.
		LocationDataHolder locationDataHolder = dataHolder != null && dataHolder instanceof LocationDataHolder
				? (LocationDataHolder)dataHolder : null;
		if(locationDataHolder == null) {
			locationDataHolder = new LocationDataHolder();
		}
		// The text is recomputed only when the slot's holder was built for a different location
		// id, for example after positions shift on a data change; otherwise the cached values are
		// used.
		if(SafeComparator.STRING.compare(locationId, locationDataHolder.id) != 0) {
			locationDataHolder.id = locationId;
			final String offer = location.getOffer();
			locationDataHolder.discount = offer != null ? CompatUtils
					. Html.fromHtml(offer) : null;
			// The list name wins over the plain name whenever it is non-null.
			locationDataHolder.locationName = (location.getListName() != null) ?
					location.getListName() : location.getName();
			locationDataHolder.tag = location.getPrimaryTag();
			final String expirationDate = location.getExpirationDate();
			locationDataHolder.validity = expirationDate != null ? CompatUtils
					. Html.fromHtml(expirationDate) : null;
			final float distance;
			// getDistance() is called only for retail locations because of short-circuiting, and a
			// NaN distance leaves the field empty. Locale.US fixes the decimal separator.
			locationDataHolder.distance = location.isRetail() &&
					!Float.isNaN(distance = location.getDistance())
					? String.format(Locale.US, DISTANCE_FORMAT, distance)
					: null;
			mDataHolders[position] = locationDataHolder;
		}

		// A null or empty offer hides the whole container, taking the new, expiring, popular and
		// online badges with it.
		viewHolder.discountContainer.setVisibility(locationDataHolder.discount != null
				&& locationDataHolder.discount.length() > 0 ?
				View.VISIBLE : View.GONE);
		viewHolder.newIconImageView.setVisibility(location.isNew() ? View.VISIBLE : View.GONE);
		viewHolder.expiringIconImageView.setVisibility(location.isExpiring() ?
				View.VISIBLE : View.GONE);
		viewHolder.popularIconImageView.setVisibility(location.isPopular() ?
				View.VISIBLE : View.GONE);
		viewHolder.onlineIconImageView.setVisibility(location.isOnline() ?
				View.VISIBLE : View.GONE);
		viewHolder.discountTextView.setText(locationDataHolder.discount);
		viewHolder.locationNameTextView.setText(locationDataHolder.locationName);

		viewHolder.tagTextView.setText(locationDataHolder.tag);
		// The click listener reads the location back from this tag.
		viewHolder.tagTextView.setTag(location);
		viewHolder.tagTextView.setOnClickListener(mClickListener);

		viewHolder.validityTextView.setText(locationDataHolder.validity);

		viewHolder.distanceTextView.setText(locationDataHolder.distance);

		viewHolder.collectionsButton.setTag(location);
		viewHolder.collectionsButton.setOnClickListener(mClickListener);
		viewHolder.collectionsButton.setVisibility(mNetworkingMode == CBApplication.NetworkingMode.ONLINE ?
				View.VISIBLE : View.GONE);

		// A location that is in any user collection gets the "on" icon and the orange background.
		final boolean onCollection = ArrayUtil.length(location.getUserCollections()) > 0;
		viewHolder.collectionsButton.setImageResource(onCollection
				? R.drawable.icon_fab_collections_on : R.drawable.icon_fab_collections_off);
		viewHolder.collectionsButton.setBackgroundResource(onCollection
				? R.drawable.selector_background_fab_orange :
				R.drawable.selector_background_fab_gray);

		// Photos load only while the layout shows the image view.
		if(viewHolder.locationImageView.getVisibility() == View.VISIBLE) {
			// A recycled view may still have a load running for its old row; cancelling it and
			// clearing the image keeps the previous photo from appearing here.
			mPicasso.cancelRequest(viewHolder.locationImageView);
			viewHolder.locationImageView.setImageDrawable(null);
			final ImageUrls imageUrls[] = location.getPhotos();
			// The first entry of the photos array is preferred, with the single photo URL as the
			// fallback.
			final ImageUrls photoUrls = ArrayUtil.length(imageUrls) > 0 ? imageUrls[0] : location.getPhotoUrl();
			if(photoUrls != null) {
				// The position tag lets the blurred-load callback detect that the view has since
				// been bound to another row.
				viewHolder.locationImageView.setTag(position);
				final String blurredPhotoUrl = photoUrls.getBlurredImage();
				final String croppedPhotoUrl = photoUrls.getCroppedImage();
				if(blurredPhotoUrl != null && blurredPhotoUrl.length() > 0) {
					final LocationViewHolder finalViewHolder = viewHolder;
					// Show the blurred photo first, then replace it with the cropped one if the view was not recycled
					mPicasso.load(blurredPhotoUrl).noFade().into(viewHolder.locationImageView, new Callback() {
						@Override
						public void onSuccess() {
							// Example: the view was bound for row 3, but by the time the blurred
							// image arrives it shows row 10, so its tag is 10 and the cropped load
							// for row 3 is skipped.
							if(((Integer)finalViewHolder.locationImageView.getTag()).intValue() == position) {
								mPicasso.load(croppedPhotoUrl)
										.noFade()
										.placeholder(finalViewHolder.locationImageView.getDrawable())
										.into(finalViewHolder.locationImageView);
							}
						}
						// On failure the cropped load follows all the same.
						@Override
						public void onError() {
							onSuccess();
						}
					});
				} else {
					mPicasso.load(croppedPhotoUrl).noFade().placeholder(viewHolder.locationImageView.getDrawable())
							.into(viewHolder.locationImageView);
				}

			}
		}

		// The icon container only grows. Example: with 2 child views and 4 categories, 2 more are
		// inflated; a later row with 1 category shows child 0 and hides children 1 to 3.
		final CategoryCouponFilter[] categories = location.getCategories();
		int categoriesCount = categories != null ? categories.length : 0;
		if(categoriesCount > 0) {
			viewHolder.categoryIconsContainer.setVisibility(View.VISIBLE);
			int categoryCount = viewHolder.categoryIconsContainer.getChildCount();
			int missingCount = categoriesCount - categoryCount;
			if(missingCount > 0) {
				for(int i = 0; i < missingCount; i++) {
					viewHolder.categoryIconsContainer.addView(layoutInflater.inflate(R
									.layout.view_image_location_category, viewHolder.categoryIconsContainer,
							false)
					);
				}
				categoryCount += missingCount;
			}
			for(int i = 0; i < categoryCount; i++) {
				final ImageView categoryImageView = (ImageView)viewHolder.categoryIconsContainer.getChildAt(i);
				// Every child starts hidden and is shown only for a category with a non-empty icon
				// URL.
				categoryImageView.setVisibility(View.GONE);
				if(i < categoriesCount) {
					final CategoryCouponFilter category = categories[i];
					final String categoryIconUrl = category != null ? category.getIconUrl() : null;
					if(StringUtil.length(categoryIconUrl) > 0) {
						// Locked because Picasso callbacks write the same cache.
						synchronized(mCategoriesIcons) {
							categoryImageView.setVisibility(View.VISIBLE);
							// The async loader checks this tag and sets the bitmap only if the
							// view still wants the same URL.
							categoryImageView.setTag(categoryIconUrl);
							final Drawable categoryIcon = mCategoriesIcons.get(categoryIconUrl);
							if(categoryIcon == null) {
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
			viewHolder.categoryIconsContainer.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Binds a location row without a photo. Caching and category icons work as in getLocationView,
	 * but only the discount text is hidden for an empty offer, because the badges sit outside any
	 * discount container.
	 */
	private final View getLocationNoPhotoView(int position, View convertView, ViewGroup parent, CBLocation location) {

		LayoutInflater layoutInflater = getLayoutInflater();

		LocationViewHolder viewHolder;

		if(convertView != null && convertView.getId() == R.id.view_list_item_location_no_photo) {
			viewHolder = (LocationViewHolder)convertView.getTag();
		} else {
			convertView = layoutInflater.inflate(R.layout
					.view_list_item_location_no_photo, parent, false);
			viewHolder = new LocationViewHolder();
			viewHolder.newIconImageView = (ImageView)convertView
					.findViewById(R.id.icon_new);
			viewHolder.expiringIconImageView = (ImageView)convertView
					.findViewById(R.id.icon_expiring);
			viewHolder.popularIconImageView = (ImageView)convertView
					.findViewById(R.id.icon_popular);
			viewHolder.onlineIconImageView = (ImageView)convertView
					.findViewById(R.id.icon_online);
			viewHolder.discountTextView = (TextView)convertView
					.findViewById(R.id.text_discount);
			viewHolder.locationNameTextView = (TextView)convertView
					.findViewById(R.id.text_name);
			viewHolder.categoryIconsContainer = (ViewGroup)convertView
					.findViewById(R.id.container_category_icons);
			viewHolder.tagTextView = (TextView)convertView
					.findViewById(R.id.text_tag);
			viewHolder.validityTextView = (TextView)convertView
					.findViewById(R.id.text_validity);
			viewHolder.distanceTextView = (TextView)convertView
					.findViewById(R.id.text_distance);
			viewHolder.collectionsButton = (ImageButton)convertView
					.findViewById(R.id.button_collections);
			convertView.setTag(viewHolder);
		}

		viewHolder.index = position;

		final String locationId = location.getId();
		final Object dataHolder = mDataHolders[position];
		LocationDataHolder locationDataHolder = dataHolder != null && dataHolder instanceof LocationDataHolder
				? (LocationDataHolder)dataHolder : null;
		if(locationDataHolder == null) {
			locationDataHolder = new LocationDataHolder();
		}
		if(SafeComparator.STRING.compare(locationId, locationDataHolder.id) != 0) {
			locationDataHolder.id = locationId;
			final String offer = location.getOffer();
			locationDataHolder.discount = offer != null ? CompatUtils
					. Html.fromHtml(offer) : null;
			locationDataHolder.locationName = (location.getListName() != null) ?
					location.getListName() : location.getName();
			locationDataHolder.tag = location.getPrimaryTag();
			final String expirationDate = location.getExpirationDate();
			locationDataHolder.validity = expirationDate != null ? CompatUtils
					. Html.fromHtml(expirationDate) : null;
			final float distance;
			locationDataHolder.distance = location.isRetail() &&
					!Float.isNaN(distance = location.getDistance())
					? String.format(DISTANCE_FORMAT, distance)
					: null;
			mDataHolders[position] = locationDataHolder;
		}

		viewHolder.newIconImageView.setVisibility(location.isNew() ? View.VISIBLE : View.GONE);
		viewHolder.expiringIconImageView.setVisibility(location.isExpiring() ?
				View.VISIBLE : View.GONE);
		viewHolder.popularIconImageView.setVisibility(location.isPopular() ?
				View.VISIBLE : View.GONE);
		viewHolder.onlineIconImageView.setVisibility(location.isOnline() ?
				View.VISIBLE : View.GONE);
		viewHolder.discountTextView.setText(locationDataHolder.discount);
		viewHolder.discountTextView.setVisibility(locationDataHolder.discount != null
				&& locationDataHolder.discount.length() > 0 ?
				View.VISIBLE : View.GONE);
		viewHolder.locationNameTextView.setText(locationDataHolder.locationName);

		viewHolder.tagTextView.setText(locationDataHolder.tag);
		viewHolder.tagTextView.setTag(location);
		viewHolder.tagTextView.setOnClickListener(mClickListener);

		viewHolder.validityTextView.setText(locationDataHolder.validity);

		viewHolder.distanceTextView.setText(locationDataHolder.distance);

		viewHolder.collectionsButton.setTag(location);
		viewHolder.collectionsButton.setOnClickListener(mClickListener);
		viewHolder.collectionsButton.setVisibility(mNetworkingMode == CBApplication.NetworkingMode.ONLINE ?
				View.VISIBLE : View.GONE);

		final boolean onCollection = ArrayUtil.length(location.getUserCollections()) > 0;
		viewHolder.collectionsButton.setImageResource(onCollection
				? R.drawable.icon_fab_collections_on : R.drawable.icon_fab_collections_off);
		viewHolder.collectionsButton.setBackgroundResource(onCollection
				? R.drawable.selector_background_fab_orange :
				R.drawable.selector_background_fab_gray);

		final CategoryCouponFilter[] categories = location.getCategories();
		int categoriesCount = categories != null ? categories.length : 0;
		if(categoriesCount > 0) {
			viewHolder.categoryIconsContainer.setVisibility(View.VISIBLE);
			int categoryCount = viewHolder.categoryIconsContainer.getChildCount();
			int missingCount = categoriesCount - categoryCount;
			if(missingCount > 0) {
				for(int i = 0; i < missingCount; i++) {
					viewHolder.categoryIconsContainer.addView(layoutInflater.inflate(R
									.layout.view_image_location_category, viewHolder.categoryIconsContainer,
							false)
					);
				}
				categoryCount += missingCount;
			}
			for(int i = 0; i < categoryCount; i++) {
				final ImageView categoryImageView = (ImageView)viewHolder.categoryIconsContainer.getChildAt(i);
				categoryImageView.setVisibility(View.GONE);
				if(i < categoriesCount) {
					final CategoryCouponFilter category = categories[i];
					final String categoryIconUrl = category != null ? category.getIconUrl() : null;
					if(StringUtil.length(categoryIconUrl) > 0) {
						synchronized(mCategoriesIcons) {
							categoryImageView.setVisibility(View.VISIBLE);
							categoryImageView.setTag(categoryIconUrl);
							final Drawable categoryIcon = mCategoriesIcons.get(categoryIconUrl);
							if(categoryIcon == null) {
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
			viewHolder.categoryIconsContainer.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Binds a group row, which is a CBAdvertisingViewPager. Its state lives in an
	 * AdvertisementDataHolder stored both in mDataHolders and in the pager's tag. The holder's
	 * auto-scroller is moved onto whichever pager currently shows the group.
	 */
	public final View getAdvertisementView(int position, View convertView, ViewGroup parent,
			CBAdvertisementGroup advertisementGroup) {

		Context context = getContext();

		CBAdvertisingViewPager viewPager;

		// A recycled pager keeps the page listener it got at inflation.
		if(convertView != null && convertView.getId() == R.id.view_list_item_advertisement_group) {
			viewPager = (CBAdvertisingViewPager)convertView;
		} else {
			convertView = getLayoutInflater().inflate(R.layout.view_list_item_advertisement_group, parent, false);
			viewPager = (CBAdvertisingViewPager)convertView;
			viewPager.setPageMargin(context.getResources().getDimensionPixelSize(R.dimen.KAdvertisementPageMargin));
			final CBAdvertisingViewPager adViewPager = viewPager;
			// Attached once per inflated pager. The holder is read from the pager's tag on each
			// event, so the listener follows whatever group the pager is bound to.
			viewPager.addOnPageChangeListener(new OnPageChangeAdapter() {
				private final ViewPager mViewPager = adViewPager;
				@Override
				public final void onPageScrollStateChanged(int state) {
					// Stop auto scrolling as soon as the user drags the pager
					if(state == ViewPager.SCROLL_STATE_DRAGGING) {
						final AdvertisementDataHolder dataHolder = (AdvertisementDataHolder)mViewPager.getTag();
						if(dataHolder.advertisementScroller != null) {
							dataHolder.advertisementScroller.stop();
							// Nulling the scroller keeps onResume and later binds from restarting
							// it.
							dataHolder.advertisementScroller = null;
						}
					}
				}
				@Override
				public final void onPageSelected(int position) {
					final AdvertisementDataHolder dataHolder = (AdvertisementDataHolder)mViewPager.getTag();
					// Remembered so that a rebound row returns to the same page.
					dataHolder.adapterPosition = position;
					if(mAdvertisementGroupPagerListener != null) {
						final CBAdvertisementGroup advertisementGroup = dataHolder.advertisementGroup;
						final Advertisement[] advertisements = advertisementGroup.getAdvertisements();
						// Maps the repeating pager position to an advertisement; with 3
						// advertisements, position 7 gives index 1.
						int index = dataHolder.adapterPosition % advertisements.length;
						final Advertisement advertisement = advertisements[index];
						mAdvertisementGroupPagerListener.onPageChanged(advertisementGroup
								.getAbsolutePosition(), advertisementGroup, advertisement, index
						);
					}
				}
			});
		}

		final Object dataHolder = mDataHolders[position];
		AdvertisementDataHolder advertisementDataHolder = dataHolder != null && dataHolder instanceof
				AdvertisementDataHolder ? (AdvertisementDataHolder)dataHolder : null;
		// Groups are compared by identity, so a different group object at this position gets a
		// fresh holder with a new pager adapter.
		if(advertisementDataHolder == null || advertisementDataHolder.advertisementGroup != advertisementGroup) {
			advertisementDataHolder = new AdvertisementDataHolder();
			AdvertisementGroupAdapter.OnAdvertisementPageClickListener callback =
					new AdvertisementGroupAdapter.OnAdvertisementPageClickListener() {
				@Override
				public void onAdvertisementPageClicked(AdvertisementGroup group, Advertisement
																   advertisement, View view, int index) {
					if(mAdvertisementGroupPagerListener != null) {
						final int absolutePosition = ((CBAdvertisementGroup)group).getAbsolutePosition();
						mAdvertisementGroupPagerListener.onPageClicked(absolutePosition,
								group, advertisement, index);
					}
				}
			};
			AdvertisementGroupAdapter advertisementGroupAdapter = new AdvertisementGroupAdapter(context,
					advertisementGroup, callback);
			PagerAdapter pagerAdapter = new InfinitePagerAdapterProxy(advertisementGroupAdapter);
			// Start in the middle of the infinite adapter, aligned on the first advertisement
			int adapterPosition = (pagerAdapter.getCount() / 2) - (pagerAdapter.getCount() / 2) % advertisementGroup
					.getAdvertisements().length;
			advertisementDataHolder.advertisementGroup = advertisementGroup;
			advertisementDataHolder.adapter = pagerAdapter;
			advertisementDataHolder.adapterPosition = adapterPosition;
			advertisementDataHolder.autoScrollCount = 0;
			advertisementDataHolder.advertisementScroller = new AdvertisementScroller(mHandler);
			// The group timeout becomes the Handler delay, which is in milliseconds.
			advertisementDataHolder.advertisementScroller.setInterval(advertisementGroup.getTimeout());
			advertisementDataHolder.advertisementScroller.setStep(1);
			advertisementDataHolder.advertisementScroller.setSmooth(true);
			final AdvertisementDataHolder finalAdvertisementDataHolder = advertisementDataHolder;
			advertisementDataHolder.advertisementScroller.setListener(new AdvertisementScroller.Listener() {
				@Override
				public final void onScroll(AdvertisementScroller scroller, int fromPosition, int toPosition) {
					// With 4 advertisements the scroller stops after 3 automatic moves, having
					// shown pages 0 to 3 once. This runs before the scroller re-posts itself, so
					// stopping here ends the cycle.
					finalAdvertisementDataHolder.autoScrollCount++;
					// Stop auto scrolling once every advertisement of the group has been shown
					if(finalAdvertisementDataHolder.advertisementScroller != null && finalAdvertisementDataHolder
							.advertisementScroller == scroller && finalAdvertisementDataHolder.autoScrollCount >=
							finalAdvertisementDataHolder.advertisementGroup.getAdvertisements().length - 1) {
						finalAdvertisementDataHolder.advertisementScroller.stop();
						finalAdvertisementDataHolder.advertisementScroller = null;
					}
				}
			});
			mDataHolders[position] = advertisementDataHolder;
		}

		// The pager's tag names the holder it currently shows. When a recycled pager switches
		// groups, the old scroller is stopped and detached so it no longer drives this pager.
		final AdvertisementDataHolder currentDataHolder = (AdvertisementDataHolder)viewPager.getTag();
		if(currentDataHolder != advertisementDataHolder) {
			if(currentDataHolder != null && currentDataHolder.advertisementScroller != null) {
				currentDataHolder.advertisementScroller.stop();
				currentDataHolder.advertisementScroller.setViewPager(null);
			}
			viewPager.setTag(advertisementDataHolder);
			viewPager.setAdapter(advertisementDataHolder.adapter);
			// The saved page is restored without animation.
			viewPager.setCurrentItem(advertisementDataHolder.adapterPosition, false);
			if(advertisementDataHolder.advertisementScroller != null) {
				advertisementDataHolder.advertisementScroller.setViewPager(viewPager);
			}
		}

		// Runs on every bind; start() does nothing if the scroller is already running.
		if(advertisementDataHolder.advertisementScroller != null) {
			advertisementDataHolder.advertisementScroller.start();
		}

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {

		// Rebuilding first makes getCount() return the new size used below.
		buildElements();

		// Scrollers are stopped but kept, so the next bind of their row starts them again.
		for(Object dataHolder : mDataHolders) {
			if(dataHolder instanceof AdvertisementDataHolder) {
				AdvertisementDataHolder advertisementDataHolder = (AdvertisementDataHolder)dataHolder;
				if(advertisementDataHolder.advertisementScroller != null) {
					advertisementDataHolder.advertisementScroller.stop();
				}
			}
		}

		Object[] newDataHolders = new Object[getCount()];
		// Holders are carried over by position. Rows whose element moved are caught at bind time
		// by the id or identity checks, and new tail slots stay null.
		System.arraycopy(mDataHolders, 0, newDataHolders, 0, Math.min(mDataHolders.length, newDataHolders.length));
		mDataHolders = newDataHolders;

		super.notifyDataSetChanged();
	}

	/**
	 * Example: with 5 locations and groups at positions 2 and 10, the first group lands at index
	 * 2, and the second is clamped to the end of the now 6-element list. A negative position is
	 * clamped to 0.
	 */
	private final void buildElements() {
		mElements.clear();
		mElements.addAll(mLocations);
		if(mAdvertisementGroups.size() > 0) {
			Collections.sort(mAdvertisementGroups, new AdvertisementGroupPositionComparator());
			for(ListIterator<CBAdvertisementGroup> iterator = mAdvertisementGroups.listIterator();
			iterator.hasNext();) {
				CBAdvertisementGroup advertisementGroup = iterator.next();
				int absolutePosition = advertisementGroup.getAbsolutePosition();
				mElements.add(Math.max(0, Math.min(mElements.size(), absolutePosition)), advertisementGroup);
			}
		}
	}

	private final void onLocationTagClicked(CBLocation location, String tag) {
		if(mLocationsListener != null) {
			mLocationsListener.onLocationTagClicked(location, tag);
		}
	}

	private final void onLocationCollectionsButtonClicked(CBLocation location) {
		if(mLocationsListener != null) {
			mLocationsListener.onLocationCollectionsButtonClicked(location);
		}
	}

	/**
	 * Only scrollers still attached to a pager are restarted; scrollers nulled by a drag or by a
	 * finished cycle stay off.
	 */
	public final void onResume() {
		for(Object dataHolder : mDataHolders) {
			if(dataHolder instanceof AdvertisementDataHolder) {
				AdvertisementDataHolder advertisementDataHolder = (AdvertisementDataHolder)dataHolder;
				if(advertisementDataHolder.advertisementScroller != null && advertisementDataHolder
						.advertisementScroller.mViewPager != null) {
					advertisementDataHolder.advertisementScroller.start();
				}
			}
		}
	}

	/**
	 * Stops every scroller without discarding it, so onResume can restart it.
	 */
	public final void onPause() {
		for(Object dataHolder : mDataHolders) {
			if(dataHolder instanceof AdvertisementDataHolder) {
				AdvertisementDataHolder advertisementDataHolder = (AdvertisementDataHolder)dataHolder;
				if(advertisementDataHolder.advertisementScroller != null) {
					advertisementDataHolder.advertisementScroller.stop();
				}
			}
		}
	}

	/**
	 * Returns the advertisement index shown by the group row at this position, or
	 * Integer.MIN_VALUE when the position is out of range or is not a group row with a holder.
	 */
	public final int getCurrentAdvertisementIndexInGroup(int position) {

		int index = Integer.MIN_VALUE;

		if(position >= 0 && position < mDataHolders.length) {
			Object dataHolder = mDataHolders[position];
			AdvertisementDataHolder advertisementDataHolder = dataHolder != null && dataHolder
					instanceof AdvertisementDataHolder ? (AdvertisementDataHolder)dataHolder
							: null;
			if(advertisementDataHolder != null) {
				int groupCount = advertisementDataHolder.advertisementGroup
						.getAdvertisements().length;
				index = advertisementDataHolder.adapterPosition % groupCount;
			}
		}

		return index;
	}

	/**
	 * Loads one icon into a Target. On success the drawable is cached under its URL and set on the
	 * view if the view's tag still names that URL.
	 */
	private final void loadCategoryIcon(ImageView categoryIconImageView, String categoryIconUrl, Transformation
			transformation) {
		if(categoryIconUrl != null && categoryIconUrl.length() != 0) {
			Target target = new Target() {
				// Three attempts in all: the first failure leaves 2 and retries, the second leaves
				// 1 and retries, the third leaves 0 and gives up.
				private int mRetries = 3;
				@Override
				public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					BitmapDrawable bitmapDrawable = null;
					synchronized(mCategoriesIcons) {
						bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
						bitmapDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
						// Cached under the lock so that binding code sees either no entry or a
						// finished drawable.
						mCategoriesIcons.put(categoryIconUrl, bitmapDrawable);
					}
					// The view may have been rebound to another icon while this one loaded.
					if(categoryIconUrl.equals(categoryIconImageView.getTag())) {
						categoryIconImageView.setImageDrawable(bitmapDrawable);
					}
					onBitmapFinished();
				}
				@Override
				public final void onBitmapFailed(Drawable errorDrawable) {
					if(--mRetries > 0) {
						(transformation != null ? mPicasso.load(categoryIconUrl).transform(transformation)
								: mPicasso.load(categoryIconUrl)).into(this);
					} else {
						onBitmapFinished();
					}
				}
				@Override
				public final void onPrepareLoad(Drawable placeHolderDrawable) {
					// Nothing to do.
				}
				private final void onBitmapFinished() {
					// Called after success or after the final failure, and only then, so the
					// manager releases the target exactly once.
					CBPicassoManager.getInstance().unregisterTarget(this);
				}
			};
			// Keep a strong reference to the target while Picasso loads the icon
			CBPicassoManager.getInstance().registerTarget(target);
			RequestCreator requestCreator = mPicasso.load(categoryIconUrl);
			requestCreator = transformation != null ? requestCreator.transform(transformation) : requestCreator;
			requestCreator.into(target);

		}
	}

}

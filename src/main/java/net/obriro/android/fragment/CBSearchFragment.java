/*
 * Shows a search bar with a keyword field and a location field, slides it in and out, and reports
 * the outcome to a Listener as a SearchParams. Edits to the location field are debounced on the
 * main Handler; once the text has at least three characters, a Places autocomplete query limited
 * to US geocode results runs, and its predictions are sorted by place-type priority into the list.
 * Choosing a prediction fills in the location name and fetches its coordinates unless they are
 * cached. A submit made while that fetch is pending is deferred through mSearchSubmitted and
 * replayed when the fetch yields coordinates. Request fields and the shared cancellation token
 * source are guarded by locking on the PlacesClient, and completion handlers re-post themselves to
 * the main thread.
 */
package net.obriro.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrebex.android.app.Application;
import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.adapter.GeocodingAutocompletePredictionsAdapter;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.EventType;

/**
 * Owns the search bar views and the Places requests; show() may be called before the view exists
 * and is replayed once the activity is created.
 */
public final class CBSearchFragment extends CBBaseFragment
{
	/**
	 * Show and hide callbacks fire in before/after pairs and only while the fragment is added;
	 * onSearchSubmitted may receive null when nothing was entered.
	 */
	public interface Listener
	{
		void onBeforeShow();
		void onAfterShow();
		void onBeforeHide();
		void onAfterHide();
		
		void onSearchSubmitted(SearchParams searchParams);
		void onSearchCancelled();
	}
	
	/**
	 * NaN coordinates mean no location is set; the fields are written and read in the same fixed
	 * order so a Parcel round trip restores each one.
	 */
	public static final class SearchParams implements Parcelable
	{
		private String mKeyword;
		private String mLocationName;
		private double mLocationLatitude;
		private double mLocationLongitude;
		
		public SearchParams()
		{
			mKeyword = null;
			mLocationName = null;
			mLocationLatitude = Double.NaN;
			mLocationLongitude = Double.NaN;
		}
		
		/**
		 * Reads keyword, location name, latitude, longitude in exactly the order writeToParcel
		 * writes them; reordering either side would assign values to the wrong fields.
		 */
		public SearchParams(Parcel in)
		{
			mKeyword = in.readString();
			mLocationName = in.readString();
			mLocationLatitude = in.readDouble();
			mLocationLongitude = in.readDouble();
		}
		
		public final String getKeyword()
		{
			return mKeyword;
		}
		
		public final void setKeyword(String keyword)
		{
			mKeyword = keyword;
		}
		
		public final String getLocationName()
		{
			return mLocationName;
		}
		
		public final void setLocationName(String name)
		{
			mLocationName = name;
		}
		
		public final double getLocationLatitude()
		{
			return mLocationLatitude;
		}
		
		public final void setLocationLatitude(double latitude)
		{
			mLocationLatitude = latitude;
		}
		
		public final double getLocationLongitude()
		{
			return mLocationLongitude;
		}
		
		public final void setLocationLongitude(double longitude)
		{
			mLocationLongitude = longitude;
		}
		
		/**
		 * True only when both strings are null or empty and both coordinates are NaN; for example
		 * an empty keyword with latitude 40.7 still counts as not empty.
		 */
		public final boolean isEmpty()
		{
			return (mKeyword == null || mKeyword.length() == 0) &&
					(mLocationName == null || mLocationName.length() == 0) &&
					Double.isNaN(mLocationLatitude) && Double.isNaN(mLocationLongitude);
		}
		
		@Override
		public final int describeContents()
		{
			return 0;
		}
		
		@Override
		public final void writeToParcel(Parcel out, int flags)
		{
			out.writeString(mKeyword);
			out.writeString(mLocationName);
			out.writeDouble(mLocationLatitude);
			out.writeDouble(mLocationLongitude);
		}
		
		public static final Parcelable.Creator<SearchParams> CREATOR
							= new Parcelable.Creator<SearchParams>() {
			@Override
			public SearchParams createFromParcel(Parcel in)
			{
				return new SearchParams(in);
			}
			
			@Override
			public SearchParams[] newArray(int size)
			{
				return new SearchParams[size];
			}
		};
	}
	
	/**
	 * Milliseconds, as passed to ViewPropertyAnimator.setDuration.
	 */
	private static final int ANIMATION_DURATION_BAR = 150;
	private static final int ANIMATION_DURATION_LOCATION_CONTAINER = 150;
	
	/**
	 * Location text shorter than this clears the prediction list instead of querying; two
	 * characters clears, three sends a request.
	 */
	private static final int REFRESH_LOCATIONS_MIN_CHAR_COUNT = 3;
	/**
	 * Debounce delay in milliseconds before an autocomplete query runs after the last location
	 * edit.
	 */
	private static final int REFRESH_LOCATIONS_DELAY = 500;

	private ViewGroup mBarContainer;
	private ViewGroup mSearchContainer;
	private ViewGroup mLocationContainer;
	private EditText mSearchEditText;
	private EditText mLocationEditText;
	private ImageButton mClearImageButton;
	private ImageButton mLocationImageButton;
	private Button mCancelButton;
	private ImageButton mLocationCloseImageButton;
	
	private ListView mLocationsListView;
	
	/**
	 * One shared click listener that dispatches on view id; ids not handled here are ignored.
	 */
	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v)
		{
			final int id = v.getId();
			
			switch(id) {
				case R.id.button_cancel:
					CBSearchFragment.this.onCancelButtonPressed();
					break;
				case R.id.button_clear:
					CBSearchFragment.this.onClearButtonPressed();
					break;
				case R.id.button_location:
					CBSearchFragment.this.onLocationButtonPressed();
					break;
				case R.id.button_location_close:
					CBSearchFragment.this.onLocationCloseButtonPressed();
					break;
			}
		}
	};
	
	private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			CBSearchFragment.this.onListItemSelected(position);
		}
	};
	
	/**
	 * Dispatches focus changes by id; only the location field reacts, the search field handler is
	 * empty.
	 */
	private final View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public final void onFocusChange(View v, boolean hasFocus)
		{
			final int id = v.getId();
			
			switch(id) {
				case R.id.edit_search:
					CBSearchFragment.this.onSearchEditFocusChange(hasFocus);
					break;
				case R.id.edit_location:
					CBSearchFragment.this.onLocationEditFocusChange(hasFocus);
					break;
			}
		}
	};
	
	/**
	 * Returns false for unknown ids so the IME's default handling still applies.
	 */
	private final TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			final int id = v.getId();
			
			switch(id) {
				case R.id.edit_search:
					return CBSearchFragment.this.onSearchEditAction(actionId, event);
				case R.id.edit_location:
					return CBSearchFragment.this.onLocationEditAction(actionId, event);
			}
			
			return false;
		}
	};
	
	private final TextWatcher mSearchEditTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
	    public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			CBSearchFragment.this.onSearchTextChanged();
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	/**
	 * Before each edit, a stored location is dropped; after it, a refresh is scheduled.
	 * setLocation detaches this watcher while it rewrites the text so its own writes trigger
	 * neither step.
	 */
	private final TextWatcher mLocationEditTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			CBSearchFragment.this.onBeforeLocationTextChanged();
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			CBSearchFragment.this.onLocationTextChanged();
		}
		
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	/**
	 * A single shared instance so removeCallbacks can cancel the pending debounced refresh before
	 * a new one is posted.
	 */
	private final Runnable mRefreshGeocodingAutocompletePredictionRunnable = new Runnable() {
		@Override
		public void run()
		{
			CBSearchFragment.this.refreshGeocodingAutocompletePredictions();
		}
	};
	
	/**
	 * Used both to debounce location refreshes and, through its looper's thread, to decide whether
	 * completion handlers must re-post themselves.
	 */
	private final Handler mMainHandler = getMainHandler();
	
	/**
	 * Also serves as the lock object for every read and write of the request fields and the
	 * cancellation token source.
	 */
	private final PlacesClient mPlacesClient;
	/**
	 * One session token for the fragment's lifetime, attached to both autocomplete and fetch-place
	 * requests.
	 */
	private final AutocompleteSessionToken mGeocodingAutocompleteSessionToken;
	
	/**
	 * The newest autocomplete request; callbacks compare against it by identity and drop responses
	 * for any request that has since been replaced or cleared.
	 */
	private FindAutocompletePredictionsRequest mGeocodingAutocompletePredictionsRequest;
	/**
	 * A single source shared by whichever request started last, so starting an autocomplete or a
	 * fetch cancels the other kind as well.
	 */
	private CancellationTokenSource mGeocodingCancellationTokenSource;
	private final AutocompletePredictionsComparator mAutocompletePredictionsComparator;
	/**
	 * The adapter wraps this very list, so it is only cleared and refilled in place and never
	 * reassigned.
	 */
	private List<AutocompletePrediction> mGeocodingAutocompletePredictions;
	private GeocodingAutocompletePredictionsAdapter mGeocodingAutocompletePredictionsAdapter;
	
	/**
	 * Non-null while a coordinate fetch is outstanding; submitSearch defers while it is set.
	 */
	private FetchPlaceRequest mGeocodingFetchPlaceRequest;
	/**
	 * Place id to Place, filled only with places that came back with coordinates, so later picks
	 * of the same prediction skip the fetch.
	 */
	private Map<String, Place> mGeocodingPlacesCache;
	
	private SearchParams mSearchParams;
	/**
	 * Set when a submit arrives during a pending fetch so the fetch completion can submit again.
	 */
	private boolean mSearchSubmitted;
	

	/**
	 * Arguments of a show() call made before the view existed, replayed from onActivityCreated.
	 */
	private boolean mShowAnimated;
	private Runnable mShowCallback;
	
	private Listener mListener;
	
	/**
	 * Initializes Places for the process only if no earlier call did, then builds a client from
	 * the application context.
	 */
	public CBSearchFragment()
	{
		super();
		
		final Application app = CBApplication.getInstance();
		if(!Places.isInitialized()) {
			Places.initialize(app, "YOUR_PLACES_API_KEY", Locale.getDefault());
		}
		
		mPlacesClient = Places.createClient(app);
		mGeocodingAutocompleteSessionToken = AutocompleteSessionToken.newInstance();
		mAutocompletePredictionsComparator = new AutocompletePredictionsComparator();
		mGeocodingAutocompletePredictions = new ArrayList<>();
		mGeocodingAutocompletePredictionsAdapter = null;
		mGeocodingPlacesCache = new HashMap<>();
		mSearchParams = null;
		mSearchSubmitted = false;
		mShowAnimated = false;
		mShowCallback = null;
		mListener = null;
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Hidden until show() makes it visible.
		final View rootView = inflater.inflate(R.layout.fragment_search, container, false);
		rootView.setVisibility(View.GONE);
		
		mBarContainer = (ViewGroup)rootView.findViewById(R.id.container_bar);
		mSearchContainer = (ViewGroup)mBarContainer.findViewById(R.id.container_search);
		mLocationContainer = (ViewGroup)mBarContainer.findViewById(R.id.container_location);
		
		mSearchEditText = (EditText)mSearchContainer.findViewById(R.id.edit_search);
		mLocationEditText = (EditText)mLocationContainer.findViewById(R.id.edit_location);
		mClearImageButton = (ImageButton)mSearchContainer.findViewById(R.id.button_clear);
		mLocationImageButton = (ImageButton)mSearchContainer.findViewById(R.id.button_location);
		mCancelButton = (Button)mSearchContainer.findViewById(R.id.button_cancel);
		mLocationCloseImageButton = (ImageButton)mLocationContainer.findViewById(R.id.button_location_close);
		
		mLocationsListView = (ListView)rootView.findViewById(R.id.list_locations);
		mLocationsListView.setOnItemClickListener(mItemClickListener);
		
		// Restores text from params set before the view existed.
		mSearchEditText.setText((mSearchParams != null)? mSearchParams.getKeyword() : null);
		mSearchEditText.setOnFocusChangeListener(mFocusChangeListener);
		mSearchEditText.setOnEditorActionListener(mEditorActionListener);
		mSearchEditText.addTextChangedListener(mSearchEditTextWatcher);
		
		mLocationEditText.setText((mSearchParams != null)? mSearchParams.getLocationName() : null);
		mLocationEditText.setOnFocusChangeListener(mFocusChangeListener);
		mLocationEditText.setOnEditorActionListener(mEditorActionListener);
		// The watcher is added after setText so the initial fill neither clears the stored
		// location nor schedules a refresh.
		mLocationEditText.addTextChangedListener(mLocationEditTextWatcher);
		
		mCancelButton.setOnClickListener(mClickListener);
		mClearImageButton.setOnClickListener(mClickListener);
		mLocationImageButton.setOnClickListener(mClickListener);
		mLocationCloseImageButton.setOnClickListener(mClickListener);
		
		// The location container starts visible, so the next line hides the location button; the
		// button is always shown exactly when the container is not.
		mLocationContainer.setVisibility(View.VISIBLE);
		
		mLocationImageButton.setVisibility((mLocationContainer.getVisibility() == View.VISIBLE)? View.GONE : View.VISIBLE);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Created here because it needs the activity; it wraps the same list instance the refresh
		// code fills.
		mGeocodingAutocompletePredictionsAdapter = new GeocodingAutocompletePredictionsAdapter(getActivity(), mGeocodingAutocompletePredictions);
		// Replays any deferred show; if show was never called this is show(false, null), so the
		// bar still appears, unanimated.
		show(mShowAnimated, mShowCallback);
	}
	
	/**
	 * Clearing both request fields makes any late callback fail its identity check and return;
	 * cancelling the token stops the request in flight, and removing the runnable drops a pending
	 * debounced query.
	 */
	@Override
	public final void onPause()
	{
		super.onPause();
		
		synchronized(mPlacesClient) {
			mGeocodingAutocompletePredictionsRequest = null;
			mGeocodingFetchPlaceRequest = null;
			if(mGeocodingCancellationTokenSource != null) {
				mGeocodingCancellationTokenSource.cancel();
				mGeocodingCancellationTokenSource = null;
			}
		}
		
		mMainHandler.removeCallbacks(mRefreshGeocodingAutocompletePredictionRunnable);
	}
	
	/**
	 * Gaining focus attaches the predictions list and clears the stored location. Losing focus
	 * with non-empty text auto-picks the top prediction, then detaches the list.
	 */
	private final void onLocationEditFocusChange(boolean hasFocus)
	{
		if(hasFocus) {
			
			mLocationsListView.setAdapter(mGeocodingAutocompletePredictionsAdapter);
			setLocation(null, Double.NaN, Double.NaN);
			
		} else {
			
			if(StringUtil.length(mLocationEditText.getText().toString()) > 0 && mGeocodingAutocompletePredictionsAdapter.getCount() > 0) {
				onAutocompletePredictionSelected(mGeocodingAutocompletePredictionsAdapter.getItem(0));
			}
			
			mLocationsListView.setAdapter(null);
		}
	}
	
	private final void onSearchEditFocusChange(boolean hasFocus)
	{
	}
	
	/**
	 * Only the IME search action submits; other actions fall through to default handling.
	 */
	private final boolean onSearchEditAction(int actionId, KeyEvent event)
	{
		if(actionId == EditorInfo.IME_ACTION_SEARCH) {
			submitSearch();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * When the typed text differs from the stored location name, the top prediction is taken
	 * first. With no predictions it returns false and nothing is submitted; for example typed
	 * "Bost" with three predictions picks the first, then submits.
	 */
	private final boolean onLocationEditAction(int actionId, KeyEvent event)
	{
		if(actionId == EditorInfo.IME_ACTION_SEARCH) {
			final String string = mLocationEditText.getText().toString();
			final int length = StringUtil.length(string);
			if(length > 0 && SafeComparator.STRING.compare(string, (mSearchParams != null)? mSearchParams.getLocationName() : null) != 0) {
				
				final int count = mGeocodingAutocompletePredictionsAdapter.getCount();
				if(count > 0) {
					onAutocompletePredictionSelected(mGeocodingAutocompletePredictionsAdapter.getItem(0));
				} else {
					return false;
				}
			}
			submitSearch();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Runs before each location edit; a stored name and its coordinates are cleared so edited text
	 * is never paired with the old coordinates.
	 */
	private final void onBeforeLocationTextChanged()
	{
		final String previousLocationName = (mSearchParams != null)? mSearchParams.getLocationName() : null;
		if(previousLocationName != null && previousLocationName.length() > 0) {
			setLocation(null, Double.NaN, Double.NaN);
		}
	}
	
	/**
	 * Each keystroke removes the pending refresh and reposts it, so one query runs 500 ms after
	 * the last change.
	 */
	private final void onLocationTextChanged()
	{
		mMainHandler.removeCallbacks(mRefreshGeocodingAutocompletePredictionRunnable);
		
		mMainHandler.postDelayed(mRefreshGeocodingAutocompletePredictionRunnable, REFRESH_LOCATIONS_DELAY);
	}
	
	private final void onSearchTextChanged()
	{

	}
	
	/**
	 * Logs the tap and tells the listener; the fragment does not hide itself here.
	 */
	private final void onCancelButtonPressed()
	{
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_SEARCH_CANCEL));
		
		if(mListener != null) {
			mListener.onSearchCancelled();
		}
	}
	
	/**
	 * Clears only the keyword field; the stored location and its text stay.
	 */
	private final void onClearButtonPressed()
	{
		mSearchEditText.setText(null);
	}
	
	private final void onLocationButtonPressed()
	{
		showLocationContainer(true);
	}
	
	private final void onLocationCloseButtonPressed()
	{
		hideLocationContainer(true);
	}
	
	/**
	 * Each lifecycle notification below is skipped when the fragment is no longer added.
	 */
	private final void onBeforeShow()
	{
		if(isAdded()) {
			if(mListener != null) {
				mListener.onBeforeShow();
			}
		}
	}
	
	/**
	 * Focuses the keyword field and opens the keyboard before the after-show notification and the
	 * caller's callback.
	 */
	private final void onShow(final Runnable callback)
	{
		if(isAdded()) {
			
			mSearchEditText.requestFocus();
			showKeyboard(mSearchEditText, 0);
			
			onAfterShow();
			
			if(callback != null) {
				callback.run();
			}
		}
	}
	
	private final void onAfterShow()
	{
		if(isAdded()) {
			getView().announceForAccessibility(getString(R.string.ASearchShowing));
			
			if(mListener != null) {
				mListener.onAfterShow();
			}
		}
	}
	
	private final void onBeforeHide()
	{
		if(isAdded()) {
			if(mListener != null) {
				mListener.onBeforeHide();
			}
		}
	}
	
	/**
	 * Hides the root only at the end, after any slide-out animation, then notifies and runs the
	 * callback.
	 */
	private final void onHide(final Runnable callback)
	{
		if(isAdded()) {
			final View rootView = getView();
			if(rootView != null) {
				rootView.setVisibility(View.GONE);
			}
			
			onAfterHide();
			
			if(callback != null) {
				callback.run();
			}
		}
	}
	
	private final void onAfterHide()
	{
		if(isAdded()) {
			getView().announceForAccessibility(getString(R.string.ASearchHidden));
			
			if(mListener != null) {
				mListener.onAfterHide();
			}
		}
	}
	
	/**
	 * Without a view, only the arguments of the latest call are stored, and onActivityCreated
	 * replays them.
	 */
	public final void show(final boolean animated, final Runnable callback)
	{
		final View rootView = getView();
		
		if(rootView == null) {
			mShowAnimated = animated;
			mShowCallback = callback;
			return;
		}
		
		rootView.setVisibility(View.VISIBLE);
		
		// wait for the first layout so the bar height is known before animating
		if(animated && rootView.getHeight() == 0) {
			// The listener removes itself on the first layout pass and re-enters show with
			// animation, now that a height is available.
			rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public final void onLayoutChange(View v, int left, int top, int right, int bottom,
												int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					rootView.removeOnLayoutChangeListener(this);
					CBSearchFragment.this.show(true, callback);
				}
			});
			return;
		}
		
		onBeforeShow();
		
		if(animated) {
			// Starts the bar above by its own height and slides it to zero; a 120 px bar moves
			// from -120 to 0 over 150 ms.
			mBarContainer.setTranslationY(-mBarContainer.getHeight());
			mBarContainer.animate().translationY(0f).setDuration(ANIMATION_DURATION_BAR).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation)
				{
					CBSearchFragment.this.onShow(callback);
				}
			});
		} else {
			onShow(callback);
		}
	}
	
	/**
	 * Does nothing, not even the callback, when no view exists.
	 */
	public final void hide(final boolean animated, final Runnable callback)
	{
		final View rootView = getView();
		
		if(rootView == null) {
			return;
		}
		
		onBeforeHide();
		
		hideKeyboard(mLocationEditText, 0);
		
		if(animated) {
			// Slides the bar up by its own height; onHide sets the root to GONE once the animation
			// ends.
			mBarContainer.animate().translationY(-mBarContainer.getHeight()).setDuration(ANIMATION_DURATION_BAR).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation)
				{
					CBSearchFragment.this.onHide(callback);
				}
			});
		} else {
			onHide(callback);
		}
	}
	
	/**
	 * Focuses the location field only when it is empty, leaving focus alone when a location is
	 * already filled in.
	 */
	private final void showLocationContainer(boolean animated)
	{
		mLocationImageButton.setVisibility(View.GONE);
		mLocationContainer.setVisibility(View.VISIBLE);
		
		if(mLocationEditText.length() == 0) {
			mLocationEditText.requestFocus();
		}
		
		if(animated) {
			// An unmeasured container cannot be offset by its height, so animation waits for a
			// layout pass.
			if(mLocationContainer.getHeight() == 0) {
				mLocationContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
					{
						// Stays attached through layout passes until the height is positive, then
						// re-runs the method once.
						if(mLocationContainer.getHeight() > 0) {
							mLocationContainer.removeOnLayoutChangeListener(this);
							showLocationContainer(true);
						}
					}
				});
				return;
			}
			
			mLocationContainer.setTranslationY(-mLocationContainer.getHeight());
			// Passing a null listener clears the end listener a previous hide animation left on
			// this animator, which would otherwise set the container to GONE after this slide-in.
			mLocationContainer.animate().translationY(0f).setDuration(ANIMATION_DURATION_LOCATION_CONTAINER).setInterpolator(new AccelerateInterpolator()).setListener(null);
		}
	}
	
	/**
	 * Moves focus back to the keyword field; the slide-out resets translation at its end so the
	 * next slide-in starts from zero.
	 */
	private final void hideLocationContainer(boolean animated)
	{
		mLocationImageButton.setVisibility(View.VISIBLE);
		mSearchEditText.requestFocus();
		
		if(animated) {
			mLocationContainer.animate().translationY(-mLocationContainer.getHeight()).setDuration(ANIMATION_DURATION_LOCATION_CONTAINER).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mLocationContainer.setVisibility(View.GONE);
					mLocationContainer.setTranslationY(0f);
				}
			});
		} else {
			mLocationContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The flag is set first so that, if a coordinate fetch is pending, the early return leaves it
	 * true and the fetch completion calls back in; otherwise it is cleared and the submit
	 * proceeds.
	 */
	private final void submitSearch()
	{
		mSearchSubmitted = true;
		if(mGeocodingFetchPlaceRequest != null) {
			return;
		}
		mSearchSubmitted = false;
		
		final View rootView = getView();
		
		if(rootView != null) {
			
			// update search params with search string
			final String string = mSearchEditText.getText().toString();
			
			// A non-empty keyword creates params if needed; an empty one only clears an existing
			// keyword.
			if(StringUtil.length(string) > 0) {
				if(mSearchParams == null) {
					mSearchParams = new SearchParams();
				}
				
				mSearchParams.setKeyword(string);
			} else {
				if(mSearchParams != null) {
					mSearchParams.setKeyword(null);
				}
			}
			
			// make sure search params are not empty
			mSearchParams = (mSearchParams != null && !mSearchParams.isEmpty())? mSearchParams : null;
			
			hideKeyboard(mLocationEditText, 0);
		}
		
		// Receives null when neither keyword nor location was set, because empty params are
		// collapsed to null just above.
		if(mListener != null) {
			mListener.onSearchSubmitted(mSearchParams);
		}
	}
	
	/**
	 * A null argument clears the stored params but leaves both fields' text unchanged.
	 */
	public final void setSearchParams(SearchParams params)
	{
		mSearchParams = params;
		
		if(mSearchParams != null) {
			
			if(mSearchEditText != null) {
				mSearchEditText.setText(mSearchParams.getKeyword());
			}
			
			if(mLocationEditText != null) {
				mLocationEditText.setText(mSearchParams.getLocationName());
			}
		}
	}
	
	public final void setListener(Listener listener)
	{
		mListener = listener;
	}
	
	/**
	 * An empty name clears the location only when params exist; a non-empty name creates params if
	 * needed and stores name and coordinates together, NaN included.
	 */
	private final void setLocation(String locationName, double locationLatitude, double locationLongitude)
	{
		final int length = StringUtil.length(locationName);
		
		if(length == 0) {
			if(mSearchParams != null) {
				mSearchParams.setLocationName(null);
				mSearchParams.setLocationLatitude(Double.NaN);
				mSearchParams.setLocationLongitude(Double.NaN);
			}
		} else {
			if(mSearchParams == null) {
				mSearchParams = new SearchParams();
			}
			
			mSearchParams.setLocationName(locationName);
			mSearchParams.setLocationLatitude(locationLatitude);
			mSearchParams.setLocationLongitude(locationLongitude);
		}
		
		// update the text without triggering a new autocomplete refresh
		mLocationEditText.removeTextChangedListener(mLocationEditTextWatcher);
		mLocationEditText.setText((mSearchParams != null)? mSearchParams.getLocationName() : null);
		mLocationEditText.addTextChangedListener(mLocationEditTextWatcher);
	}
	
	/**
	 * Runs on the main thread from the debounce runnable. Short text clears the list; otherwise
	 * any in-flight request is cancelled and a new US geocode query is built with the shared
	 * session token.
	 */
	private final void refreshGeocodingAutocompletePredictions()
	{
		synchronized(mPlacesClient) {
			
			final String locationName = mLocationEditText.getText().toString();
			if(StringUtil.length(locationName) < REFRESH_LOCATIONS_MIN_CHAR_COUNT) {
				onRefreshGeocodingAutocompletePredictionsFinished(null);
				return;
			}
			
			if(mGeocodingCancellationTokenSource != null) {
				mGeocodingCancellationTokenSource.cancel();
				mGeocodingCancellationTokenSource = null;
			}
			
			mGeocodingAutocompletePredictionsRequest = null;
			
			final CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
			final FindAutocompletePredictionsRequest autocompletePredictionRequest = FindAutocompletePredictionsRequest
				.builder()
				.setSessionToken(mGeocodingAutocompleteSessionToken)
				.setCancellationToken(cancellationTokenSource.getToken())
				.setQuery(locationName)
				.setCountry(Locale.US.getCountry())
				.setTypeFilter(TypeFilter.GEOCODE)
				.build();
			
			// Success and failure ignore results for a superseded request; cancellation only
			// clears the field when it still points at this request.
			final GeocodingRequestListener listener = new GeocodingRequestListener<FindAutocompletePredictionsResponse>() {
				@Override
				public void onSuccess(FindAutocompletePredictionsResponse response)
				{
					if(mGeocodingAutocompletePredictionsRequest != autocompletePredictionRequest) {
						return;
					}
					
					if(mGeocodingCancellationTokenSource == cancellationTokenSource) {
						mGeocodingCancellationTokenSource = null;
					}
					
					onRefreshGeocodingAutocompletePredictionsFinished(response.getAutocompletePredictions());
				}
				
				@Override
				public void onFailure(Exception e)
				{
					if(mGeocodingAutocompletePredictionsRequest != autocompletePredictionRequest) {
						return;
					}
					
					if(mGeocodingCancellationTokenSource == cancellationTokenSource) {
						mGeocodingCancellationTokenSource = null;
					}
					
					onRefreshGeocodingAutocompletePredictionsFinished(null);
				}
				
				@Override
				public void onCanceled()
				{
					if(mGeocodingAutocompletePredictionsRequest == autocompletePredictionRequest) {
						mGeocodingAutocompletePredictionsRequest = null;
					}
				}
			};
			
			// Task listeners added without an executor run on the main thread, where this method
			// also runs, so the fields assigned just below are in place before any callback checks
			// them.
			mPlacesClient
				.findAutocompletePredictions(autocompletePredictionRequest)
				.addOnSuccessListener(listener)
				.addOnFailureListener(listener)
				.addOnCanceledListener(listener);
			
			mGeocodingCancellationTokenSource = cancellationTokenSource;
			mGeocodingAutocompletePredictionsRequest = autocompletePredictionRequest;
		}
	}
	
	/**
	 * Re-posts itself when called off the main thread. Then it empties the shared list, refills
	 * and sorts it when predictions are present, and notifies the adapter; null or empty input
	 * leaves the list empty.
	 */
	private final void onRefreshGeocodingAutocompletePredictionsFinished(final List<AutocompletePrediction> autocompletePredictions)
	{
		synchronized(mPlacesClient) {
			// Run on main thread if necessary
			if(Thread.currentThread().getId() != mMainHandler.getLooper().getThread().getId()) {
				mMainHandler.post(new Runnable() {
					@Override
					public void run()
					{
						CBSearchFragment.this.onRefreshGeocodingAutocompletePredictionsFinished(autocompletePredictions);
					}
				});
				return;
			}
			
			mGeocodingAutocompletePredictionsRequest = null;
			mGeocodingAutocompletePredictions.clear();
			
			if(autocompletePredictions != null && autocompletePredictions.size() > 0) {
				// Announced only when there is at least one match to read out.
				mLocationsListView.announceForAccessibility(getString(R.string.AShowingMatchingLocations));
				
				mGeocodingAutocompletePredictions.addAll(autocompletePredictions);
				Collections.sort(mGeocodingAutocompletePredictions, mAutocompletePredictionsComparator);
			}
			
			mGeocodingAutocompletePredictionsAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Cancels whatever request holds the shared token, an in-flight autocomplete included, and
	 * asks only for the place's coordinates.
	 */
	private final void fetchGeocodingAutocompletePredictionPlace(final AutocompletePrediction autocompletePrediction)
	{
		synchronized(mPlacesClient) {
			if(mGeocodingCancellationTokenSource != null) {
				mGeocodingCancellationTokenSource.cancel();
				mGeocodingCancellationTokenSource = null;
			}
			
			mGeocodingFetchPlaceRequest = null;
			
			final CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
			final FetchPlaceRequest fetchPlaceRequest = FetchPlaceRequest
				.builder(autocompletePrediction.getPlaceId(), Collections.singletonList(Place.Field.LAT_LNG))
				.setSessionToken(mGeocodingAutocompleteSessionToken)
				.setCancellationToken(cancellationTokenSource.getToken())
				.build();
			
			// Same identity checks as the autocomplete listener, keyed on the fetch request
			// instead.
			final GeocodingRequestListener listener = new GeocodingRequestListener<FetchPlaceResponse>() {
				@Override
				public void onSuccess(FetchPlaceResponse response)
				{
					if(mGeocodingFetchPlaceRequest != fetchPlaceRequest) {
						return;
					}
					
					if(mGeocodingCancellationTokenSource == cancellationTokenSource) {
						mGeocodingCancellationTokenSource = null;
					}
					
					onFetchGeocodingAutocompletePredictionPlaceFinished(autocompletePrediction, response.getPlace());
				}
				
				@Override
				public void onFailure(Exception e)
				{
					if(mGeocodingFetchPlaceRequest != fetchPlaceRequest) {
						return;
					}
					
					if(mGeocodingCancellationTokenSource == cancellationTokenSource) {
						mGeocodingCancellationTokenSource = null;
					}
					
					onFetchGeocodingAutocompletePredictionPlaceFinished(autocompletePrediction, null);
				}
				
				@Override
				public void onCanceled()
				{
					if(mGeocodingFetchPlaceRequest == fetchPlaceRequest) {
						mGeocodingFetchPlaceRequest = null;
					}
				}
			};
			
			mPlacesClient
				.fetchPlace(fetchPlaceRequest)
				.addOnSuccessListener(listener)
				.addOnFailureListener(listener)
				.addOnCanceledListener(listener);
			
			mGeocodingCancellationTokenSource = cancellationTokenSource;
			mGeocodingFetchPlaceRequest = fetchPlaceRequest;
		}
	}
	
	/**
	 * Re-posts itself to the main thread when needed. The place is cached and the location set
	 * only when coordinates came back, and a deferred submit is replayed then.
	 */
	private final void onFetchGeocodingAutocompletePredictionPlaceFinished(final AutocompletePrediction autocompletePrediction,
																			final Place place)
	{
		synchronized(mPlacesClient) {
			// Run on main thread if necessary
			if(Thread.currentThread().getId() != mMainHandler.getLooper().getThread().getId()) {
				mMainHandler.post(new Runnable() {
					@Override
					public void run()
					{
						CBSearchFragment.this.onFetchGeocodingAutocompletePredictionPlaceFinished(autocompletePrediction, place);
					}
				});
				return;
			}
			
			mGeocodingFetchPlaceRequest = null;
			
			final LatLng latLng = (place != null)? place.getLatLng() : null;
			if(latLng != null) {
				mGeocodingPlacesCache.put(autocompletePrediction.getPlaceId(), place);
				setLocation(autocompletePrediction.getFullText(null).toString(), latLng.latitude, latLng.longitude);
				
				if(mSearchSubmitted) {
					submitSearch();
				}
			}
		}
	}
	
	/**
	 * Acts only while the list is showing the predictions adapter.
	 */
	private final void onListItemSelected(int position)
	{
		final ListAdapter listAdapter = mLocationsListView.getAdapter();
		if(listAdapter == mGeocodingAutocompletePredictionsAdapter) {
			onAutocompletePredictionSelected(mGeocodingAutocompletePredictionsAdapter.getItem(position));
		}
	}
	
	/**
	 * Uses cached coordinates when present; otherwise it starts a fetch and stores the name with
	 * NaN coordinates until the fetch fills them in.
	 */
	private final void onAutocompletePredictionSelected(final AutocompletePrediction autocompletePrediction)
	{
		final Place place = mGeocodingPlacesCache.get(autocompletePrediction.getPlaceId());
		final LatLng latLng = (place != null)? place.getLatLng() : null;
		
		double locationLatitude = Double.NaN, locationLongitude = Double.NaN;
		if(latLng == null) {
			fetchGeocodingAutocompletePredictionPlace(autocompletePrediction);
		} else {
			locationLatitude = latLng.latitude;
			locationLongitude = latLng.longitude;
		}
		
		setLocation(autocompletePrediction.getFullText(null).toString(), locationLatitude, locationLongitude);
		
		// With no keyword, focus moves to the keyword field while the location field's focus
		// listener is detached, so its focus loss does not auto-pick the top prediction again.
		if(mSearchEditText.length() == 0) {
			
			mLocationEditText.setOnFocusChangeListener(null);
			mSearchEditText.requestFocus();
			mLocationEditText.setOnFocusChangeListener(mFocusChangeListener);
			
		} else {
			// May defer inside submitSearch if the fetch just started is still pending.
			submitSearch();
		}
		
		// Clears the prediction list once a choice is made.
		onRefreshGeocodingAutocompletePredictionsFinished(null);
	}
	
	/**
	 * Orders predictions by the highest priority among their place types, highest first. Types
	 * [LOCALITY, POLITICAL] score 10, STREET_ADDRESS scores 8, so the locality sorts ahead.
	 */
	private static final class AutocompletePredictionsComparator implements Comparator<AutocompletePrediction>
	{
		/**
		 * Indexed by enum ordinal and sized to every Place.Type, so any type without an entry has
		 * priority 0.
		 */
		private static final int[] ADDRESS_TYPE_PRIORITY = new int[Place.Type.values().length];
		static {
			ADDRESS_TYPE_PRIORITY[Place.Type.AIRPORT.ordinal()] = 1;
			ADDRESS_TYPE_PRIORITY[Place.Type.SUBPREMISE.ordinal()] = 2;
			ADDRESS_TYPE_PRIORITY[Place.Type.PREMISE.ordinal()] = 3;
			ADDRESS_TYPE_PRIORITY[Place.Type.COLLOQUIAL_AREA.ordinal()] = 4;
			ADDRESS_TYPE_PRIORITY[Place.Type.INTERSECTION.ordinal()] = 5;
			ADDRESS_TYPE_PRIORITY[Place.Type.ROUTE.ordinal()] = 6;
			ADDRESS_TYPE_PRIORITY[Place.Type.POINT_OF_INTEREST.ordinal()] = 7;
			ADDRESS_TYPE_PRIORITY[Place.Type.STREET_ADDRESS.ordinal()] = 8;
			ADDRESS_TYPE_PRIORITY[Place.Type.POLITICAL.ordinal()] = 9;
			ADDRESS_TYPE_PRIORITY[Place.Type.LOCALITY.ordinal()] = 10;
			ADDRESS_TYPE_PRIORITY[Place.Type.POSTAL_CODE.ordinal()] = 11;
		}
		
		private static final int getTypePriority(Place.Type type)
		{
			return ADDRESS_TYPE_PRIORITY[type.ordinal()];
		}
		
		/**
		 * Null or empty type lists score 0, ranking with predictions whose types are all unlisted.
		 */
		private static final int getHighestTypePriority(List<Place.Type> types)
		{
			int highestPriority = 0;
			
			if(types != null && types.size() > 0) {
				for(Place.Type type : types) {
					final int priority = getTypePriority(type);
					if(priority > highestPriority) {
						highestPriority = priority;
					}
				}
			}
			
			return highestPriority;
		}
		
		private static final int getGeocodingResultPriority(AutocompletePrediction autocompletePrediction)
		{
			return getHighestTypePriority((autocompletePrediction != null)? autocompletePrediction.getPlaceTypes() : null);
		}
		
		// higher priority first
		@Override
		public final int compare(AutocompletePrediction lhs, AutocompletePrediction rhs)
		{
			// Priorities lie between 0 and 11, so the subtraction cannot overflow;
			// Collections.sort is stable, so equal scores keep the response order.
			final int lhsPriority = getGeocodingResultPriority(lhs);
			final int rhsPriority = getGeocodingResultPriority(rhs);
			return rhsPriority - lhsPriority;
		}
	}
	
	/**
	 * Combines the three Task callbacks so a single object can be registered for success, failure
	 * and cancellation.
	 */
	private interface GeocodingRequestListener<T> extends OnSuccessListener<T>, OnFailureListener, OnCanceledListener
	{
	}
}

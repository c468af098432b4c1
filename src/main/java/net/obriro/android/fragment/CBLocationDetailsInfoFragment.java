/*
 * Shows the info tab of a location's details screen: links, an expandable about text, a story
 * button, a map and address block, an other-locations button, criteria and tags. setLocation loads
 * the location's stored config before handing the location to the base class, and setup() then
 * fills each section from the location or hides every section when there is none. Taps arrive
 * through a few shared click listeners and open external apps, dialogs or other activities. The
 * story is a separate fragment added on top of the host activity and removed again by back press
 * or by its page action button. onCreateView must have run before setup(), because setup() uses
 * the view fields it assigns.
 */
package net.obriro.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.Map;

import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBPicassoManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBCriteriaActivity;
import net.obriro.android.activity.CBLocationsActivity;
import net.obriro.android.activity.CBOrganisationLocationsActivity;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBLocationConfig;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.map.marker.CBMapMarkerIcons;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.HtmlUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBExpandableTextView;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.Link;
import net.obriro.sdk.model.LocationStoryItem;
import net.obriro.sdk.model.SortOption;

public final class CBLocationDetailsInfoFragment extends CBLocationDetailsBaseFragment
{
	/**
	 * Listener
	 *
	 */
	public static interface Listener
	{
		/**
		 * Called only when the action button on the last story page is pressed, after the story
		 * fragment has been removed.
		 */
		public void onStoryActionButtonClicked();
	};
	
	// Constants
	private static final int STORY_AUTO_LOAD_NEVER = 0;
	/**
	 * A configured maximum of -1 means no limit on how many times the story auto-opens, and 0 (the
	 * constant above) turns auto-open off; any other value is compared with the count stored in
	 * the location config.
	 */
	private static final int STORY_AUTO_LOAD_ALWAYS = -1;
	
	/**
	 * The tags string holds one tag per line and is split on this separator.
	 */
	private static final String TAGS_SPLIT_SEPARATOR = "\n";
	
	/**
	 * Used both to check that the app is installed and enabled and to pin the deep-link intent to
	 * that app.
	 */
	private static final String APP_PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
	private static final String APP_PACKAGE_NAME_TWITTER = "com.twitter.android";
	
	/**
	 * %1$s is filled with the Facebook id; the deep link is tried first and the web form is the
	 * last fallback.
	 */
	private static final String FACEBOOK_PAGE_DEEP_LINK_FORMAT = "fb://page/%1$s";
	private static final String FACEBOOK_PAGE_WEB_LINK_FORMAT = "https://www.facebook.com/%1$s";
	/**
	 * %1$s is filled with the Twitter screen name, for the app deep link and for the web fallback.
	 */
	private static final String TWITTER_PAGE_DEEP_LINK_FORMAT = "twitter://user?screen_name=%1$s";
	private static final String TWITTER_PAGE_WEB_LINK_FORMAT = "https://twitter.com/%1$s";
	
	// Logging Events
	private static final String EVENT_PROPERTY_TAG = "Tag";
	
	// Member Variables
	private final Picasso mPicasso = CBPicassoManager.getInstance().getPicasso();
	/**
	 * Root of the inflated layout; setupLinks also looks up the links separator in it.
	 */
	private View mFragmentView;
	private Listener mListener;
	
	/**
	 * Captured in onCreate; the story fragment is added to and removed from this manager.
	 */
	private FragmentManager mFragmentManager;
	
	/**
	 * Created on the first story open and set back to null when back press or a page action
	 * removes it; onBackPressed uses it to decide whether to consume the back press.
	 */
	private CBLocationDetailsStoryFragment mStoryFragment;
	
	/**
	 * Stored per-location state holding the story auto-open count and the session number of the
	 * last auto-open; null only while no location is set.
	 */
	private CBLocationConfig mLocationConfig;
	
	private ConstraintLayout mLinksContainer;
	/**
	 * The Flow helper is itself a child of mLinksContainer, so it has to be added back after the
	 * container is cleared, and it positions the link views by their ids.
	 */
	private Flow mLinksFlow;
	private ViewGroup mAboutContainer;
	private CBExpandableTextView mAboutTextView;
	private TextView mExpandCollapseAboutTextView;
	private Button mStoryButton;
	private ViewGroup mContactContainer;
	private ImageView mMapImageView;
	private ImageView mMapMarkerImageView;
	private TextView mDistanceTextView;
	private TextView mAddressTextView;
	private Button mOtherLocationsButton;
	private ViewGroup mCriteriaContainer;
	private TextView mCriteriaTextView;
	private TextView mCriteriaLinkTextView;
	private ConstraintLayout mTagsContainer;
	private Flow mTagsFlow;
	
	/**
	 * Sends each tap to its handler by view id; ids with no case are ignored.
	 */
	private final View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.text_expand_collapse:
					CBLocationDetailsInfoFragment.this.onExpandCollapseAboutPressed();
					break;
				case R.id.button_story:
					CBLocationDetailsInfoFragment.this.onStoryButtonClicked();
					break;
				case R.id.image_map:
					CBLocationDetailsInfoFragment.this.onMapImagePressed();
					break;
				case R.id.text_address:
					CBLocationDetailsInfoFragment.this.onAddressTextViewPressed();
					break;
				case R.id.button_other_locations:
					CBLocationDetailsInfoFragment.this.onOtherLocationsButtonPressed();
					break;
				case R.id.text_criteria_link:
					CBLocationDetailsInfoFragment.this.onCriteriaLinkPressed();
					break;
			}
		}
		
	};
	
	private final View.OnClickListener mLinksClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View view)
		{
			// Each link view carries its Link as the view tag, set in setupLinks.
			CBLocationDetailsInfoFragment.this.onLinkPressed((Link)view.getTag());
		}
	};
	
	private final View.OnClickListener mTagsClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View view)
		{
			// Each tag view carries its raw tag text (spaces not replaced) as the view tag, set in
			// setupTags.
			CBLocationDetailsInfoFragment.this.onTagTextViewPressed((String)view.getTag());
		}
	};
	
	private final CBExpandableTextView.OnTrimmedStateChangedListener mAboutTrimmedStateChangedListener = new CBExpandableTextView.OnTrimmedStateChangedListener()
	{
		@Override
		public final void onTrimmedStateChanged(CBExpandableTextView outer, boolean value)
		{
			// Fires when the about text switches between trimmed and fully shown, so the
			// expand/collapse label can follow.
			CBLocationDetailsInfoFragment.this.onAboutTrimmedStateChanged(value);
		}
	};
	
	//********************************************************************************
	// CBLocationDetailsInfoFragment Constructor
	
	public CBLocationDetailsInfoFragment()
	{
		// Required empty constructor
	}
	
	//********************************************************************************
	// Lifecycle Management
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The story fragment is later added to this manager, into a container of the host
		// activity.
		mFragmentManager = getFragmentManager();
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		mFragmentView = inflater.inflate(R.layout.fragment_location_details_info, container, false);
		
		// Most child views are looked up inside their section container rather than from the root.
		mLinksContainer = (ConstraintLayout)mFragmentView.findViewById(R.id.container_links);
		mLinksFlow = (Flow)mLinksContainer.findViewById(R.id.flow_links);
		mAboutContainer = (ViewGroup)mFragmentView.findViewById(R.id.container_about);
		mAboutTextView = (CBExpandableTextView)mAboutContainer.findViewById(R.id.text_about);
		mExpandCollapseAboutTextView = (TextView)mAboutContainer.findViewById(R.id.text_expand_collapse);
		mStoryButton = (Button)mFragmentView.findViewById(R.id.button_story);
		mContactContainer = (ViewGroup)mFragmentView.findViewById(R.id.container_contact);
		mMapImageView = (ImageView)mContactContainer.findViewById(R.id.image_map);
		mMapMarkerImageView = (ImageView)mContactContainer.findViewById(R.id.image_map_marker);
		mDistanceTextView = (TextView)mContactContainer.findViewById(R.id.text_distance);
		mAddressTextView = (TextView)mContactContainer.findViewById(R.id.text_address);
		mOtherLocationsButton = (Button)mFragmentView.findViewById(R.id.button_other_locations);
		mCriteriaContainer = (ViewGroup)mFragmentView.findViewById(R.id.container_criteria);
		mCriteriaTextView = (TextView)mCriteriaContainer.findViewById(R.id.text_criteria);
		mCriteriaLinkTextView = (TextView)mCriteriaContainer.findViewById(R.id.text_criteria_link);
		mTagsContainer = (ConstraintLayout)mFragmentView.findViewById(R.id.container_tags);
		mTagsFlow = (Flow)mTagsContainer.findViewById(R.id.flow_tags);
		
		// Link and tag views get their listeners in setupLinks and setupTags, since they are
		// created there.
		mAboutTextView.setOnTrimmedStateChanged(mAboutTrimmedStateChangedListener);
		mExpandCollapseAboutTextView.setOnClickListener(mClickListener);
		mStoryButton.setOnClickListener(mClickListener);
		mMapImageView.setOnClickListener(mClickListener);
		mAddressTextView.setOnClickListener(mClickListener);
		mOtherLocationsButton.setOnClickListener(mClickListener);
		mCriteriaLinkTextView.setOnClickListener(mClickListener);
		
		return mFragmentView;
	}
	
	//********************************************************************************
	// Location Management
	
	@Override
	public void setLocation(CBLocation location)
	{
		
		// A location never stored before has no config row, so a fresh default config stands in;
		// setupStoryButton reads and increments its counts without null checks.
		if (location != null)
		{
			final String locationId = location.getId();
			final CBDatabase database = CBDatabase.getInstance();
			mLocationConfig = database.getLocationConfig(locationId);
			mLocationConfig = (mLocationConfig != null ? mLocationConfig : new CBLocationConfig());
		}
		else
		{
			mLocationConfig = null;
		}
		
		// The config is assigned first, so it already matches the new location when the base class
		// takes over.
		super.setLocation(location);
	}
	
	@Override
	protected final void setup()
	{
		final CBLocation location = getLocation();
		// With no location, every section is hidden and nothing else is filled.
		if (location == null)
		{
			mLinksContainer.setVisibility(View.GONE);
			mAboutContainer.setVisibility(View.GONE);
			mStoryButton.setVisibility(View.GONE);
			mContactContainer.setVisibility(View.GONE);
			mOtherLocationsButton.setVisibility(View.GONE);
			mCriteriaContainer.setVisibility(View.GONE);
			mTagsContainer.setVisibility(View.GONE);
			return;
		}
		
		// Each helper decides the visibility of its own section, so the order only matters for
		// screen layout, not for correctness.
		setupLinks(location);
		setupAbout(location);
		setupStoryButton(location);
		setupContactContainer(location);
		setupOtherLocationsButton(location);
		setupCriteria(location);
		setupTags(location);
	}
	
	private final void setupLinks(final CBLocation location)
	{
		final Link[] links = location.getLinks();
		final int linksCount = ArrayUtil.length(links);
		
		if (linksCount == 0)
		{
			mLinksContainer.setVisibility(View.GONE);
		}
		else
		{
			mLinksContainer.setVisibility(View.VISIBLE);
			// Clearing the container removes the views of a previous location, and it removes the
			// Flow helper too, which is why the Flow is added back.
			mLinksContainer.removeAllViews();
			mLinksContainer.addView(mLinksFlow);
			
			final Context context = getActivity();
			final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final Picasso picasso = mPicasso;
			
			for (int i = 0; i < linksCount; i++)
			{
				final Link link = links[i];
				final String linkIconUrl = link.getIconUrl();
				final String linkLabel = link.getLabel();
				final View linkView = layoutInflater.inflate(R.layout.view_location_details_link, mLinksContainer, false);
				// Icon and label are optional; when one is missing, the inflated layout's default
				// for that view is left as is.
				if (StringUtil.length(linkIconUrl) > 0)
				{
					final ImageView linkIconView = (ImageView)linkView.findViewById(R.id.image_icon);
					
					picasso.load(linkIconUrl).into(linkIconView);
				}
				if (StringUtil.length(linkLabel) > 0)
				{
					final TextView linkTextView = (TextView)linkView.findViewById(R.id.text_label);
					
					linkTextView.setText(linkLabel);
				}
				// A generated id is needed because Flow refers to its views by id; a view without
				// an id cannot be placed by it.
				linkView.setId(View.generateViewId());
				linkView.setTag(link);
				linkView.setOnClickListener(mLinksClickListener);
				mLinksContainer.addView(linkView);
				mLinksFlow.addView(linkView);
			}
		}
		
		final View linksSeparatorView = mFragmentView.findViewById(R.id.separator_links);
		// The separator always follows the links container, so it disappears when there are no
		// links.
		linksSeparatorView.setVisibility(mLinksContainer.getVisibility());
	}
	
	private final void setupAbout(CBLocation location)
	{
		final String about = location.getAbout();
		// Clearing first means an empty or null about leaves the view empty, and the length check
		// below then hides the whole container.
		mAboutTextView.setText(null);
		if ((about != null) && (about.length() > 0))
		{
			// List tags are renamed so Html.fromHtml does not handle them itself but passes them
			// to HtmlTagHandlerEx as unknown tags, which renders the list items.
			final String htmlString = about.replaceAll("<ul>", "<cbul>").replaceAll("</ul>", "</cbul>").replaceAll("<li>", "<cbli>").replaceAll("</li>", "</cbli>");
			final Spanned htmlSpanned = CompatUtils.Html.fromHtml(htmlString, null, new HtmlUtil.HtmlTagHandlerEx());
			final CharSequence aboutCharSequence = StringUtil.trim(htmlSpanned);
			mAboutTextView.setText(aboutCharSequence);
			
			// The trimmed state is read at once and pushed to the handler so the Read/Hide control
			// matches the new text.
			final boolean isTrimmed = mAboutTextView.isTrimmed();
			onAboutTrimmedStateChanged(isTrimmed);
		}
		
		final View aboutContainer = mAboutContainer;
		// Visibility depends on the resulting text, so HTML that trims down to nothing also hides
		// the container.
		final int aboutVisibility = ((mAboutTextView.length() > 0) ? View.VISIBLE : View.GONE);
		aboutContainer.setVisibility(aboutVisibility);
	}
	
	private final void setupStoryButton(final CBLocation location)
	{
		final LocationStoryItem[] storyItems = ((location != null) ? location.getStoryItems() : null);
		final int storyItemsCount = ((storyItems != null) ? storyItems.length : 0);
		
		final Button storyButton = mStoryButton;
		final int storyVisibility = ((storyItemsCount > 0) ? View.VISIBLE : View.GONE);
		storyButton.setVisibility(storyVisibility);
		
		if (storyItemsCount > 0)
		{
			boolean preloadImages = true;
			// Read from remote config under this key; when the key is missing, the default means
			// the story always auto-opens once per session.
			final int storyAutoLoadMaxCount = CBConfigsManager.getInstance().getInt("epp_takeover_autoload_times", STORY_AUTO_LOAD_ALWAYS);
			
			// Auto-open the story at most once per session, up to the configured number of times
			if ((storyAutoLoadMaxCount != STORY_AUTO_LOAD_NEVER)
				&& ((storyAutoLoadMaxCount == STORY_AUTO_LOAD_ALWAYS) || (mLocationConfig.getStoryAutoLoadCount() < storyAutoLoadMaxCount)))
			{
				final CBPreferencesManager preferencesManager = CBPreferencesManager.getInstance();
				final int userSessionsCount = preferencesManager.getUserSessionsCount();
				// The session check keeps auto-open to once per session. Example: with a max of 3,
				// a stored count of 2 and a stored session of 5 in session 6, the count becomes 3,
				// session 6 is saved and the story opens; later in session 6 the session matches,
				// and in session 7 the count 3 is no longer below 3, so it stays closed.
				if (mLocationConfig.getStoryAutoLoadSessionNumber() != userSessionsCount)
				{
					mLocationConfig.setStoryAutoLoadCount(mLocationConfig.getStoryAutoLoadCount() + 1);
					mLocationConfig.setStoryAutoLoadSessionNumber(userSessionsCount);
					
					final CBDatabase database = CBDatabase.getInstance();
					// The updated count and session number are saved before the story opens, so
					// the limit holds even if the app stops while the story is showing.
					database.insertLocationConfig(location.getId(), mLocationConfig);
					
					onStoryButtonClicked();
					preloadImages = false;
				}
			}
			
			// Images are prefetched into Picasso's cache only when the story was not just
			// auto-opened, so a later tap on the button shows pictures without delay.
			if (preloadImages)
			{
				final CBPicassoManager picassoManager = CBPicassoManager.getInstance();
				final Picasso picasso = picassoManager.getPicasso();
				
				for (int i = 0, n = storyItems.length; i < n; i++)
				{
					final LocationStoryItem storyItem = storyItems[i];
					picasso.load(storyItem.getImage()).fetch();
				}
			}
		}
	}
	
	private final void setupContactContainer(final CBLocation location)
	{
		// All four contact views start hidden, and each is shown again only when its data is
		// present.
		mMapImageView.setVisibility(View.GONE);
		mMapMarkerImageView.setVisibility(View.GONE);
		mAddressTextView.setVisibility(View.GONE);
		mDistanceTextView.setVisibility(View.GONE);
		// Map and distance apply only to retail locations; the address is handled for every
		// location.
		if (location.isRetail())
		{
			final String staticMapUrl = location.getStaticMapUrl();
			if (StringUtil.length(staticMapUrl) > 0)
			{
				final Picasso picasso = mPicasso;
				
				mMapImageView.setVisibility(View.VISIBLE);
				picasso.load(staticMapUrl).into(mMapImageView,
				new Callback()
				{
					@Override
					public void onSuccess()
					{
						// The marker is shown only after the map image loads, so a failed load
						// leaves no marker floating over an empty image.
						CBLocationDetailsInfoFragment.this.mMapMarkerImageView.setVisibility(View.VISIBLE);
						CBLocationDetailsInfoFragment.this.mMapMarkerImageView.setImageBitmap(CBMapMarkerIcons.SELECTED_LOCATION_MARKER_ICON_BITMAP);
					}

					@Override
					public void onError()
					{
						
					}

				});
			}
			
			final float distance = location.getDistance();
			// A NaN distance means unknown; the null text then makes the length 0, which hides the
			// view. Locale.US keeps the decimal point a dot whatever the device locale.
			final String distanceText = (Float.isNaN(distance) ? null : String.format(Locale.US, this.getString(R.string.KDistanceMileFmt), distance));
			mDistanceTextView.setText(distanceText);
			final int distanceVisibility = ((mDistanceTextView.length() > 0) ? View.VISIBLE : View.GONE);
			mDistanceTextView.setVisibility(distanceVisibility);
			// The accessibility description is built from the displayed distance text, and is
			// cleared when nothing is shown.
			mDistanceTextView.setContentDescription((mDistanceTextView.length() > 0) ? String.format(this.getString(R.string.ADistanceAwayFmt), mDistanceTextView.getText()) : null);
		}
		
		final String address = location.buildAddress();
		if ((address != null) && (address.length() > 0))
		{
			mAddressTextView.setVisibility(View.VISIBLE);
			mAddressTextView.setText(address);
			mAddressTextView.setContentDescription(String.format(this.getString(R.string.AAddressFmt), mAddressTextView.getText()));
		}
		
		final ViewGroup containerView = mContactContainer;
		// The container stays visible if any one of map, address or distance is shown; the marker
		// alone does not count.
		final int visibility = ((mMapImageView.getVisibility() == View.VISIBLE) || (mAddressTextView.getVisibility() == View.VISIBLE) || (mDistanceTextView.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
		containerView.setVisibility(visibility);
	}
	
	private final void setupOtherLocationsButton(final CBLocation location)
	{
		// The button appears only when the organisation has more than one location; a count of 1
		// or 0 hides it.
		final int visibility = (location.getOrganizationLocationsCount() > 1 ? View.VISIBLE : View.GONE);
		mOtherLocationsButton.setVisibility(visibility);
	}
	
	private final void setupCriteria(final CBLocation location)
	{
		
		final String criteria = location.getCriteria();
		final int criteriaLength = StringUtil.length(criteria);
		if (criteriaLength == 0)
		{
			// The criteria link view is not touched here; it is hidden only through its container.
			mCriteriaContainer.setVisibility(View.GONE);
		}
		else
		{
			mCriteriaContainer.setVisibility(View.VISIBLE);
			// Same list-tag renaming as the about text, so both texts render lists the same way.
			final String htmlString = criteria.replaceAll("<ul>", "<cbul>").replaceAll("</ul>", "</cbul>").replaceAll("<li>", "<cbli>").replaceAll("</li>", "</cbli>");
			final Spanned htmlSpanned = CompatUtils.Html.fromHtml(htmlString, null, new HtmlUtil.HtmlTagHandlerEx());
			final CharSequence criteriaCharSequence = StringUtil.trim(htmlSpanned);
			mCriteriaTextView.setText(criteriaCharSequence);
		}
	}
	
	private final void setupTags(CBLocation location)
	{
		final String tags = location.getTags();
		final String primaryTag = location.getPrimaryTag();
		
		String[] tagsSplit = null;
		if ((tags != null) && (tags.length() > 0))
		{
			// A non-empty tags string wins; the primary tag is used only when the tags string is
			// null or empty.
			tagsSplit = tags.split(TAGS_SPLIT_SEPARATOR);
		}
		else if ((primaryTag != null) && (primaryTag.length() > 0))
		{
			tagsSplit = new String[] { primaryTag };
		}
		
		final int tagsCount = (tagsSplit != null) ? tagsSplit.length : 0;
		
		if (tagsCount == 0)
		{
			mTagsContainer.setVisibility(View.GONE);
		}
		else
		{
			mTagsContainer.setVisibility(View.VISIBLE);
			// Cleared and the Flow re-added for the same reason as in setupLinks.
			mTagsContainer.removeAllViews();
			mTagsContainer.addView(mTagsFlow);
			
			final Context context = getActivity();
			final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			final int layoutId = R.layout.view_tag;
			for (int i = 0; i < tagsCount; i++)
			{
				final String tag = tagsSplit[i];
				final TextView tagTextView = (TextView)layoutInflater.inflate(layoutId, mTagsContainer, false);
				// Flow needs a view id to place each tag, as with the link views.
				tagTextView.setId(View.generateViewId());
				tagTextView.setTag(tag);
				// Spaces become non-breaking spaces so a multi-word tag is never broken across
				// lines inside the Flow.
				tagTextView.setText(tag.replaceAll(" ", "\u00A0"));
				tagTextView.setOnClickListener(mTagsClickListener);
				mTagsContainer.addView(tagTextView);
				mTagsFlow.addView(tagTextView);
			}
		}
	}
	
	//********************************************************************************
	// Event Handlers
	
	@Override
	public boolean onBackPressed()
	{
		// While a story is open, back closes it instead of leaving the screen.
		if (mStoryFragment != null)
		{
			mFragmentManager.beginTransaction().remove(mStoryFragment).commit();
			mStoryFragment = null;
			return true;
		}
		return super.onBackPressed();
	}
	
	private final void onLinkPressed(final Link link)
	{
		final String linkType = link.getType();
		// Only the four known types are handled; an empty or unknown type does nothing.
		if (StringUtil.length(linkType) > 0)
		{
			if (linkType.equals("website"))
			{
				onWebsiteLinkPressed(link);
			}
			else if (linkType.equals("facebook"))
			{
				onFacebookLinkPressed(link);
			}
			else if (linkType.equals("twitter"))
			{
				onTwitterLinkPressed(link);
			}
			else if (linkType.equals("phone"))
			{
				onPhoneLinkPressed(link);
			}
		}
	}
	
	private final void onWebsiteLinkPressed(final Link link)
	{
		// The link data must hold a "target" URL; if no app can view it, the failure is only
		// logged.
		final String target = (String)link.getData().get("target");
		if (StringUtil.length(target) > 0)
		{
			try
			{
				final Uri uri = Uri.parse(target);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
			catch (final ActivityNotFoundException e)
			{
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}
	}
	
	private final void onFacebookLinkPressed(final Link link)
	{
		// Link data with no map gives nothing to open, so it returns right away.
		final Map<?, ?> linkData = link.getData();
		if (linkData == null)
		{
			return;
		}
		
		final String facebookId = (String)linkData.get("facebook_id");
		if (StringUtil.length(facebookId) > 0)
		{
			try
			{
				final PackageManager packageManager = getActivity().getPackageManager();
				// Throws NameNotFoundException when the Facebook app is not installed; that case,
				// like a disabled app, falls through to the next option.
				final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(APP_PACKAGE_NAME_FACEBOOK, 0);
				if (applicationInfo.enabled)
				{
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					
					final Uri uri = Uri.parse(String.format(FACEBOOK_PAGE_DEEP_LINK_FORMAT, facebookId));
					intent.setData(uri);
					intent.setPackage(APP_PACKAGE_NAME_FACEBOOK);
					
					startActivity(intent);
					
					return;
				}
			}
			catch (final PackageManager.NameNotFoundException e)
			{
			}
		}
		
		// Second option: the link's own target URL, opened by any app that can view it.
		final String target = (String)linkData.get("target");
		if (StringUtil.length(target) > 0)
		{
			try
			{
				final Uri uri = Uri.parse(target);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				
				return;
			}
			catch (final ActivityNotFoundException e)
			{
			}
		}
		
		// Last option: a Facebook web page built from the id, reached only when the app and the
		// target both failed or were missing.
		if (StringUtil.length(facebookId) > 0)
		{
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			
			try
			{
				final Uri uri = Uri.parse(String.format(FACEBOOK_PAGE_WEB_LINK_FORMAT, facebookId));
				intent.setData(uri);
				startActivity(intent);
			}
			catch (final ActivityNotFoundException e)
			{
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}
	}
	
	private final void onTwitterLinkPressed(final Link link)
	{
		final Map<?, ?> linkData = link.getData();
		if (linkData == null)
		{
			return;
		}
		
		final String twitterId = (String)linkData.get("screen_name");
		if (StringUtil.length(twitterId) > 0)
		{
			try
			{
				final PackageManager packageManager = getActivity().getPackageManager();
				// Same three-step fallback as for Facebook: the app's deep link, then the target
				// URL, then a web page built from the screen name.
				final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(APP_PACKAGE_NAME_TWITTER, 0);
				if (applicationInfo.enabled)
				{
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					
					final Uri uri = Uri.parse(String.format(TWITTER_PAGE_DEEP_LINK_FORMAT, twitterId));
					intent.setData(uri);
					intent.setPackage(APP_PACKAGE_NAME_TWITTER);
					
					startActivity(intent);
					
					return;
				}
			}
			catch (final PackageManager.NameNotFoundException e)
			{
			}
		}
		
		final String target = (String)linkData.get("target");
		if (StringUtil.length(target) > 0)
		{
			try
			{
				final Uri uri = Uri.parse(target);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				
				return;
			}
			catch (final ActivityNotFoundException e)
			{
			}
		}
		
		if (StringUtil.length(twitterId) > 0)
		{
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			
			try
			{
				final Uri uri = Uri.parse(String.format(TWITTER_PAGE_WEB_LINK_FORMAT, twitterId));
				intent.setData(uri);
				startActivity(intent);
			}
			catch (final ActivityNotFoundException e)
			{
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}
	}
	
	private final void onPhoneLinkPressed(final Link link)
	{
		final Map<?, ?> linkData = link.getData();
		
		final String target = (String)linkData.get("target");
		if (StringUtil.length(target) > 0)
		{
			try
			{
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				final Uri uri = Uri.parse(String.format("tel:%1$s", target));
				final Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(intent);
			}
			catch (final ActivityNotFoundException e)
			{
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}
	}
	
	private final void onExpandCollapseAboutPressed()
	{
		// Only the collapsed flag is flipped here; the label is updated through
		// onAboutTrimmedStateChanged.
		mAboutTextView.setCollapsed(!mAboutTextView.isCollapsed());
	}
	
	private final void onAboutTrimmedStateChanged(boolean trimmed)
	{
		// Three outcomes: trimmed text shows "Read" with a right arrow; untrimmed collapsed text
		// already fits, so the control is hidden; expanded text shows "Hide" with an up arrow.
		mExpandCollapseAboutTextView.setVisibility(View.VISIBLE);
		if (trimmed)
		{
			mExpandCollapseAboutTextView.setText(R.string.KRead);
			mExpandCollapseAboutTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_link_arrow_right, 0);
		}
		else if (mAboutTextView.isCollapsed())
		{
			mExpandCollapseAboutTextView.setVisibility(View.GONE);
		}
		else
		{
			mExpandCollapseAboutTextView.setText(R.string.KHide);
			mExpandCollapseAboutTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_link_arrow_top, 0);
		}
	}
	
	private final void onStoryButtonClicked()
	{
		// The fragment and its listener are made lazily and reused until back press or a page
		// action removes them.
		if (mStoryFragment == null)
		{
			mStoryFragment = new CBLocationDetailsStoryFragment();
			mStoryFragment.setListener(new CBLocationDetailsStoryFragment.Listener()
			{
				@Override
				public final void onPageActionButtonClicked(int position, int pagesCount)
				{
					CBLocationDetailsInfoFragment.this.onStoryPageActionButtonClicked(position, pagesCount);
				}
			});
		}
		
		// The location is passed on every open, so the story always matches the location shown
		// now.
		mStoryFragment.setLocation(getLocation());
		
		// The story is added into the host activity's activity_base_menu container, so it covers
		// that container and not just this fragment.
		mFragmentManager.beginTransaction()
		.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
		.add(R.id.activity_base_menu, mStoryFragment)
		.commit();
	}
	
	private final void onStoryPageActionButtonClicked(int position, int pagesCount)
	{
		// Any page action closes the story. Example: with 5 pages, position 4 closes it and
		// notifies the listener, while position 2 only closes it.
		mFragmentManager.beginTransaction().remove(mStoryFragment).commit();
		mStoryFragment = null;
		
		if ((position == (pagesCount - 1)) && (mListener != null))
		{
			mListener.onStoryActionButtonClicked();
		}
	}
	
	private final void onMapImagePressed()
	{
		// Tapping the map opens the same directions dialog as tapping the address.
		onAddressTextViewPressed();
	}
	
	private final void onAddressTextViewPressed()
	{
		final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
		final View.OnClickListener buttonListener = new View.OnClickListener()
		{
			
			@Override
			public final void onClick(View view)
			{
				// Both buttons share this listener; the dialog is dismissed first and only the
				// positive button goes on to navigation.
				alertDialogFragment.dismiss();
				if (view.getId() == R.id.button_positive)
				{
					onShowDirectionsToLocation();
				}
			}
		};
		
		alertDialogFragment.setMessage(getString(R.string.KGetDirectionsToBusinessQ));
		alertDialogFragment.setPositiveButton(getString(R.string.KYes), buttonListener);
		alertDialogFragment.setNegativeButton(getString(R.string.KNo), buttonListener);
		alertDialogFragment.setCancelable(true);
		alertDialogFragment.show(getFragmentManager(), null);
	}
	
	private final void onShowDirectionsToLocation()
	{
		final CBLocation location = getLocation();
		final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();
		final String name = location.getName();
		
		boolean startedGeoNavigation = false;
		try
		{
			// Coordinates are formatted to six decimals with Locale.US, for example 51.5 becomes
			// 51.500000, and the location name is added in brackets as the label of the geo query.
			Uri uri = Uri.parse(String.format(Locale.US, "geo:0,0?q=%1$.6f,%2$.6f(%3$s)", latitude, longitude, name));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			
			final CBLogger logger = CBLogger.getInstance();
			// The directions event is logged only after an activity was actually started.
			logger.log(new CBEvent(EventType.LOCATION_GET_DIRECTIONS));

			startedGeoNavigation = true;
		}
		catch (ActivityNotFoundException e)
		{
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		
		// When no app handles geo URIs, a Google Maps web URL with the same coordinates as the
		// destination is tried.
		if (!startedGeoNavigation)
		{
			try
			{
				Uri uri = Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?daddr=%1$.6f,%2$.6f", latitude, longitude));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				
				final CBLogger logger = CBLogger.getInstance();
				logger.log(new CBEvent(EventType.LOCATION_GET_DIRECTIONS));
			}
			catch (ActivityNotFoundException e)
			{
				Log.e(LOG_TAG, e.getMessage(), e);
				// The toast appears only when both the geo intent and the web fallback found no
				// activity.
				Toast.makeText(getActivity(), getString(R.string.KErrUnableToStartNavigation), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private final void onTagTextViewPressed(String tag)
	{
		// Log the TAP_TAG_LOCATION_SCREEN event
		final CBLogger logger = CBLogger.getInstance();
		// The tag is logged as the event's primary data key, together with the current location.
		logger.log(new CBEvent(EventType.TAP_TAG_LOCATION_SCREEN)
			.setLocation(getLocation())
			.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_TAG, tag)
				.setPrimaryDataKey(EVENT_PROPERTY_TAG)));
		
		// The search shows both free and full-access coupon locations, has no category, community
		// or branding filter, sorts by relevance and filters by the tapped tag.
		final CBGetLocationsParams params = new CBGetLocationsParams();
			params.setFreeCouponsFilter(true);
			params.setFullAccessCouponsFilter(true);
			params.setCategoryFilterIds(null);
			params.setCommunityFilterIds(null);
			params.setCouponPackBrandingFilterIds(null);
			params.setSortOption(SortOption.RELEVANCE);
			params.setTagFilter(tag);
		
		Context context = getActivity();
		Intent intent = new Intent(context, CBLocationsActivity.class);
		// The locations activity reads the search parameters from this extra key.
		intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", params);
		
		startActivity(intent);
	}
	
	private final void onOtherLocationsButtonPressed()
	{
		final Context context = getActivity();
		
		final Intent intent = new Intent(context, CBOrganisationLocationsActivity.class);
		// The organisation id of the current location tells the opened activity which
		// organisation's locations to list.
		intent.putExtra("EXTRA_ORGANISATION_ID", getLocation().getOrganizationId());
		
		startActivity(intent);
	}
	
	private final void onCriteriaLinkPressed()
	{
		final Context context = getActivity();
		
		final Intent intent = new Intent(context, CBCriteriaActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP: if the criteria activity is already in the task, the activities
		// above it are closed and it is brought to the front instead of a new copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
	}
	
	//********************************************************************************
	// CBLocationDetailsInfoFragment Listener Management
	
	public final void setListener(Listener listener)
	{
		// May be null; the story page action then just closes the story.
		mListener = listener;
	}
	
}

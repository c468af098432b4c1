/*
 * Shows the user's scheduled coupon and collection reminders in a list and lets the user move or
 * remove each one. On start it reads reminder rows from the database one page at a time through
 * RemindersLoader. Each row is appended with a null value, and paging stops when a page comes back
 * empty or fails. It then runs three chains of network loaders, for coupons, curated collections
 * and user collections; each chain fetches the targets of one page of reminders still lacking a
 * value and then asks for its next page. Every loader result arrives in onLoadFinished, which
 * destroys the loader before dispatching so the same ID can be started again with new arguments.
 * Tapping a row whose value has loaded opens ScheduleReminderDialogFragment, whose listener
 * reschedules or cancels the work through CBWorkManager and logs an event.
 */
package net.obriro.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.calrebex.android.util.SafeComparator;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.adapter.RemindersAdapter;
import net.obriro.android.api.cache.loader.CBCachingApiLoadResult;
import net.obriro.android.api.cache.loader.CBCachingCouponsLoader;
import net.obriro.android.api.cache.loader.CBCachingCuratedCollectionsLoader;
import net.obriro.android.api.cache.loader.CBCachingUserCollectionsLoader;
import net.obriro.android.api.model.CBCuratedCollection;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.api.params.CBGetCollectionsParams;
import net.obriro.android.api.params.CBGetCouponsParams;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.fragment.dialog.ScheduleReminderDialogFragment;
import net.obriro.android.loader.CBBaseLoader;
import net.obriro.android.loader.CBLoadResult;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBEventDataCoupon;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.worker.CBScheduledWork;
import net.obriro.android.worker.CBWorkManager;
import net.obriro.android.worker.CollectionReminderWorkExecutor;
import net.obriro.android.worker.CouponReminderWorkExecutor;
import net.obriro.android.worker.WorkExecutor;
import net.obriro.sdk.model.Collection;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserCollection;

import org.json.JSONObject;

/**
 * Acts as the loader callbacks for every loader it starts, since each initLoader call below passes
 * this. All reminder rows, their values and the per-chain ID sets are fields of this fragment.
 */
public class CBRemindersFragment extends CBBaseFragment {
    
    /**
     * Rows asked of the database per RemindersLoader page. Paging goes on until a page returns
     * nothing, so this bounds each query, not the total number of rows.
     */
    private final static int REMINDERS_LOAD_PAGE_SIZE = 100;
    /**
     * Number of collection IDs sent in one request. The curated and user collection chains each
     * use it separately, so each chain may have up to ten IDs in flight.
     */
    private final static int COLLECTIONS_LOAD_PAGE_SIZE = 10;
    /**
     * Number of coupon IDs sent in one coupon request.
     */
    private final static int COUPONS_LOAD_PAGE_SIZE = 10;
    
    // Event Data
    private final static String EVENT_PROPERTY_COLLECTION_ID = "collection_id";
    /**
     * Key for whether the logged collection is curated or user made. Its value is one of the two
     * type constants below, or null when the collection is neither kind.
     */
    private final static String EVENT_PROPERTY_COLLECTION_TYPE = "collection_type";
    /**
     * Key for the new alert time in reminder-modified events, written with the pattern that
     * follows.
     */
    private final static String EVENT_PROPERTY_ALERT_DATE_TIME = "alert_date_time";
    
    // Event Data Values
    private final static String EVENT_PROPERTY_VALUE_ALERT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
    /**
     * Values written under EVENT_PROPERTY_COLLECTION_TYPE.
     */
    private final static String EVENT_PROPERTY_VALUE_COLLECTION_TYPE_CURATED = "curated_collection";
    private final static String EVENT_PROPERTY_VALUE_COLLECTION_TYPE_USER = "user_collection";
    
    // Loader Parcelable Extras
    private final static String EXTRA_OFFSET = "OFFSET";
    /**
     * Bundle keys read back in onCreateLoader: loadRemindersPage sets offset and limit, and the
     * three value page methods set the parcelable params.
     */
    private final static String EXTRA_LIMIT = "LIMIT";
    private final static String EXTRA_GET_COUPONS_PARAMS = "GET_COUPONS_PARAMS";
    private final static String EXTRA_GET_COLLECTIONS_PARAMS = "GET_COLLECTIONS_PARAMS";
    
    /**
     * Patterns for the time shown in the dialog subtitle and the confirmation toast, picked by
     * DateFormat.is24HourFormat. Month and day come first, so a reminder at half past two in the
     * afternoon shows its month/day followed by 2:30 PM, or by 14:30 in 24-hour mode. Every use
     * formats with Locale.US.
     */
    private final static String DATE_TIME_FORMAT_AM_PM = "MM/dd h:mm a";
    private final static String DATE_TIME_FORMAT_24 = "MM/dd H:mm";
    
    /**
     * The inflated layout root itself; onCreateView casts it, so the root of fragment_reminders
     * must be a ListView.
     */
    private ListView mRemindersListView;
    /**
     * Passes on only the tapped position; onItemClick looks the row's entry up from the adapter.
     */
    private final OnItemClickListener mItemClickListener = new OnItemClickListener() {
        
        @Override
        public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            CBRemindersFragment.this.onItemClick(position);
        }
    };
    
    /**
     * Created in onActivityCreated, so the methods that call notifyDataSetChanged rely on that
     * having run first.
     */
    private RemindersAdapter mRemindersAdapter;
    /**
     * Shared singletons, fetched once when the fragment instance is built.
     */
    private final CBWorkManager mWorkManager = CBWorkManager.getInstance();
    private final CBLocalizationManager mLocalizationManager = CBLocalizationManager.getInstance();
    private final CBLogger mLogger = CBLogger.getInstance();
    
    // Each reminder is paired with its coupon or collection. The value stays null until it has been loaded.
    private final ArrayList<Entry<CBScheduledWork, Object>> mReminderItems = new ArrayList<Entry<CBScheduledWork, Object>>();
    
    // Target IDs asked for in the current value page of each chain, and target IDs that a
    // successful page did not return. Missing IDs are not asked for again.
    private final HashSet<String> mPendingCouponIds = new HashSet<String>();
    private final HashSet<String> mMissingCouponIds = new HashSet<String>();
    private final HashSet<String> mPendingCuratedCollectionIds = new HashSet<String>();
    private final HashSet<String> mMissingCuratedCollectionIds = new HashSet<String>();
    private final HashSet<String> mPendingUserCollectionIds = new HashSet<String>();
    private final HashSet<String> mMissingUserCollectionIds = new HashSet<String>();
    
    /**
     * Sets the click listener here; the adapter is attached later in onActivityCreated, once the
     * activity exists.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_reminders, container, false);
        mRemindersListView = (ListView) view;
        mRemindersListView.setOnItemClickListener(mItemClickListener);
        return view;
    }
    
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is given mReminderItems itself; the code below changes that list and then
        // calls notifyDataSetChanged to refresh the rows.
        mRemindersAdapter = new RemindersAdapter(getActivity(), mReminderItems);
        mRemindersListView.setAdapter(mRemindersAdapter);
    }
    
    @Override
    public final void onStart() {
        super.onStart();
        // The offset is the current row count. On the first start it is 0; on a later start paging
        // resumes after the rows already held instead of reading them again.
        loadRemindersPage(mReminderItems.size());
    }
    
    /**
     * Builds the loader for each of the four IDs from the Bundle that the matching load method
     * passed to initLoader; any other ID goes to the base fragment.
     */
    @Override
    public final Loader onCreateLoader(final int id, final Bundle args) {
        if (id == RemindersLoader.LOADER_ID) {
            final int offset = args.getInt(EXTRA_OFFSET);
            final int limit = args.getInt(EXTRA_LIMIT);
            return new RemindersLoader(getActivity(), offset, limit);
        } else if (id == CBCachingCouponsLoader.LOADER_ID) {
            final CBGetCouponsParams getCouponsParams = args.getParcelable(EXTRA_GET_COUPONS_PARAMS);
            return new CBCachingCouponsLoader(getActivity(), getCouponsParams);
        } else if (id == CBCachingCuratedCollectionsLoader.LOADER_ID) {
            final CBGetCollectionsParams getCollectionsParams = args.getParcelable(EXTRA_GET_COLLECTIONS_PARAMS);
            return new CBCachingCuratedCollectionsLoader(getActivity(), getCollectionsParams);
        } else if (id == CBCachingUserCollectionsLoader.LOADER_ID) {
            final CBGetCollectionsParams getCollectionsParams = args.getParcelable(EXTRA_GET_COLLECTIONS_PARAMS);
            return new CBCachingUserCollectionsLoader(getActivity(), getCollectionsParams);
        } else {
            return super.onCreateLoader(id, args);
        }
    }
    
    @Override
    public final void onLoadFinished(final Loader loader, final Object result) {
        final int loaderId = loader.getId();
        // Destroyed before its result is handled. initLoader keeps an existing loader with the
        // same ID and ignores new arguments, so without this the next page request for the same ID
        // would not start a fresh load with the new offset or target IDs.
        getLoaderManager().destroyLoader(loaderId);
        // The casts are unchecked and hold only because each ID is paired with its loader class in
        // onCreateLoader.
        if (loaderId == RemindersLoader.LOADER_ID) {
            onLoadRemindersPageFinished((CBLoadResult<java.util.Collection<CBScheduledWork>>) result);
        } else if (loaderId == CBCachingCouponsLoader.LOADER_ID) {
            onLoadReminderCouponsPageFinished((CBCachingApiLoadResult<Coupon[]>) result);
        } else if (loaderId == CBCachingCuratedCollectionsLoader.LOADER_ID) {
            onLoadReminderCuratedCollectionsPageFinished((CBCachingApiLoadResult<List<CuratedCollection>>) result);
        } else if (loaderId == CBCachingUserCollectionsLoader.LOADER_ID) {
            onLoadReminderUserCollectionsPageFinished((CBCachingApiLoadResult<List<UserCollection>>) result);
        } else {
            super.onLoadFinished(loader, result);
        }
    }
    
    @Override
    public final void onLoaderReset(final Loader loader) {
        // Also destroyed on reset, so a later initLoader with this ID builds a new loader.
        final int loaderId = loader.getId();
        getLoaderManager().destroyLoader(loaderId);
    }
    
    /**
     * Rows whose value is still null, or is neither a Collection nor a Coupon, do nothing when
     * tapped. Collection is tested first.
     */
    private final void onItemClick(final int position) {
        final Entry<CBScheduledWork, Object> reminderEntry = mRemindersAdapter.getItem(position);
        final Object valueObject = reminderEntry.getValue();
        if (valueObject instanceof Collection) {
            onShowScheduleCollectionReminder(reminderEntry);
        } else if (valueObject instanceof Coupon) {
            onShowScheduleCouponReminder(reminderEntry);
        }
    }
    
    /**
     * The progress key equals RemindersLoader.LOADER_ID, both being
     * RemindersLoader.class.hashCode(), and onLoadRemindersPageFinished hides the same key.
     */
    private final void loadRemindersPage(final int offset) {
        showIndeterminateProgress(RemindersLoader.class.hashCode());
        final Bundle args = new Bundle();
        args.putInt(EXTRA_OFFSET, offset);
        args.putInt(EXTRA_LIMIT, REMINDERS_LOAD_PAGE_SIZE);
        getLoaderManager().initLoader(RemindersLoader.LOADER_ID, args, this);
    }
    
    /**
     * Keeps paging while each page has rows and no error. For example, with 250 matching rows and
     * pages of 100, loads run at offsets 0, 100, 200 and 250; the fourth comes back empty and
     * value loading begins. An error also ends paging and goes straight to value loading with the
     * rows held so far.
     */
    private final void onLoadRemindersPageFinished(final CBLoadResult<java.util.Collection<CBScheduledWork>> result) {
        hideIndeterminateProgress(RemindersLoader.class.hashCode());
        final java.util.Collection<CBScheduledWork> reminders = result.getResult();
        if (result.getError() == null && reminders != null && reminders.size() > 0) {
            onRemindersPageLoaded(reminders);
            // The next offset is the list size after appending, so it moves on by however many
            // rows this page returned.
            loadRemindersPage(mReminderItems.size());
        } else {
            loadReminderValues();
        }
    }
    
    /**
     * Appends in page order; the value chains fill the null values later.
     */
    private final void onRemindersPageLoaded(final java.util.Collection<CBScheduledWork> reminders) {
        for (final CBScheduledWork reminder : reminders) {
            mReminderItems.add(new AbstractMap.SimpleEntry<CBScheduledWork, Object>(reminder, null));
        }
    }
    
    /**
     * The three chains run side by side under separate loader IDs and separate progress keys. Each
     * chain requests its own page again after every successful page. A chain ends when a pass
     * finds no reminder of its kind still missing a value whose target a successful page has not
     * already left out. It also ends at the first failed page,
     * because the error path returns without asking again.
     */
    private final void loadReminderValues() {
        // Load the coupons, curated collections, and user collections for the reminders.
        loadReminderCouponsPage();
        // Each call at most starts one loader and returns, so the three requests run at the same
        // time.
        loadReminderCuratedCollectionsPage();
        loadReminderUserCollectionsPage();
    }
    
    /**
     * Collects the target IDs of up to COUPONS_LOAD_PAGE_SIZE coupon reminders whose value is
     * still null and whose coupon a successful page has not left out, in list order. If there are
     * none, no loader starts and the coupon chain ends.
     */
    private final void loadReminderCouponsPage() {
        final ArrayList<String> couponIds = new ArrayList<String>(COUPONS_LOAD_PAGE_SIZE);
        // Cleared first so that, when the response arrives, the set holds exactly this page's
        // requested IDs.
        mPendingCouponIds.clear();
        for (final Entry<CBScheduledWork, Object> windowReminderItem : mReminderItems) {
            final CBScheduledWork reminder = windowReminderItem.getKey();
            final Object reminderValueObject = windowReminderItem.getValue();
            // Two reminders for the same coupon each add the ID to the request list and so take
            // two of the ten slots, but the pending set holds it once.
            if (reminder.getWorkExecutorClass().equals(CouponReminderWorkExecutor.class) && reminderValueObject == null
                    && !mMissingCouponIds.contains(reminder.getTargetId())) {
                couponIds.add(reminder.getTargetId());
                mPendingCouponIds.add(reminder.getTargetId());
                // Stops once ten IDs are collected; the remaining reminders wait for a later page.
                if (couponIds.size() == COUPONS_LOAD_PAGE_SIZE) {
                    break;
                }
            }
        }
        final int couponIdsArrayLength = couponIds.size();
        if (couponIdsArrayLength > 0) {
            // Keyed by the coupon loader class hash; onLoadReminderCouponsPageFinished hides the
            // same key.
            showIndeterminateProgress(CBCachingCouponsLoader.class.hashCode());
            final CBGetCouponsParams getCouponsParams = new CBGetCouponsParams();
            getCouponsParams.setCouponIds(couponIds.toArray(new String[couponIdsArrayLength]));
            final Bundle args = new Bundle();
            args.putParcelable(EXTRA_GET_COUPONS_PARAMS, getCouponsParams);
            // The params travel as a Parcelable in the Bundle, and onCreateLoader reads them under
            // EXTRA_GET_COUPONS_PARAMS.
            getLoaderManager().initLoader(CBCachingCouponsLoader.LOADER_ID, args, this);
        }
    }
    
    /**
     * A cached coupon array is used as it is, without looking at the HTTP response. Otherwise only
     * the object of a 200 response is used. Any other code, or no response at all, shows a toast
     * and ends the coupon chain without marking the pending IDs missing.
     */
    private final void onLoadReminderCouponsPageFinished(final CBCachingApiLoadResult<Coupon[]> result) {
        hideIndeterminateProgress(CBCachingCouponsLoader.class.hashCode());
        Coupon[] coupons = result.getCachedResult();
        if (coupons == null) {
            final HttpResponse<Coupon[]> response = result.getResult();
            if (response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
                coupons = response.getObject();
            } else {
                String errorMsg = null;
                // The error body is decoded with the platform default charset and parsed as JSON,
                // and the first error's message becomes the toast text.
                final byte[] JSONResponseData = response != null ? response.getData() : null;
                final String JSONResponseStr = JSONResponseData != null && JSONResponseData.length > 0 ? new String(JSONResponseData) : null;
                try {
                    final JSONObject responseJSON = JSONResponseStr != null ? new JSONObject(JSONResponseStr) : null;
                    final ResponseError responseError = responseJSON != null ? new ResponseError(responseJSON) : null;
                    final ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
                    if (errors != null && errors.length > 0) {
                        errorMsg = errors[0].getMessage();
                    }
                } catch (Throwable e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
                Toast.makeText(getActivity(), errorMsg != null ? errorMsg : getString(R.string.KErrLoadingCoupon), Toast.LENGTH_LONG).show();
                return;
            }
        }
        // A 200 response whose object is null also arrives here, with a null array.
        onReminderCouponsPageLoaded(coupons);
    }
    
    /**
     * Fills the null values of coupon reminders with the fetched coupons, matched by ID. A null or
     * empty array fills nothing. Requested IDs that were not placed are left out of later pages,
     * and the next page is still requested.
     */
    private final void onReminderCouponsPageLoaded(final Coupon[] coupons) {
        final int couponsLength = ArrayUtil.length(coupons);
        if (couponsLength > 0) {
            // Copied into a list so that matched coupons can be removed while scanning; the array
            // is left as it was.
            final List<Coupon> couponsList = new ArrayList<Coupon>(couponsLength);
            for (int i = 0; i < couponsLength; i++) {
                couponsList.add(coupons[i]);
            }
            for (final Entry<CBScheduledWork, Object> reminderItem : mReminderItems) {
                final CBScheduledWork reminder = reminderItem.getKey();
                // Only coupon reminders still lacking a value are matched, so values from earlier
                // pages are kept.
                if (reminder.getWorkExecutorClass().equals(CouponReminderWorkExecutor.class) && reminderItem.getValue() == null) {
                    final String couponId = reminder.getTargetId();
                    final Iterator<Coupon> couponsIterator = couponsList.iterator();
                    while (couponsIterator.hasNext()) {
                        final Coupon coupon = couponsIterator.next();
                        // Each fetched coupon fills at most one reminder, because it leaves the
                        // list on a match. If two reminders share a coupon ID and the page returns
                        // that coupon once, only the first is filled; the ID leaves the pending
                        // set, so the next page asks for it again for the second reminder.
                        if (coupon != null && SafeComparator.STRING.compare(couponId, coupon.getId()) == 0) {
                            reminderItem.setValue(coupon);
                            mPendingCouponIds.remove(couponId);
                            couponsIterator.remove();
                            break;
                        }
                    }
                    // Once every fetched coupon is placed, no later row can match, so the scan
                    // stops early.
                    if (couponsList.size() == 0) {
                        break;
                    }
                }
            }
            mRemindersAdapter.notifyDataSetChanged();
        }
        // What was asked for and not placed is recorded as missing, which keeps it out of later
        // pages. For example, if a page asks for ten IDs and eight are filled, the other two
        // become missing and the next page picks up to ten new IDs.
        mMissingCouponIds.addAll(mPendingCouponIds);
        // Asks for the next page even after an empty or null result, since this page's leftover
        // IDs were just marked missing and will not be chosen again.
        loadReminderCouponsPage();
    }
    
    /**
     * Same selection as the coupon page, for collection reminders whose target ID starts with
     * "curated_collection_". The request carries IDs converted by
     * CBCuratedCollection.parseUniqueCollectionId, while the pending and missing sets keep the
     * full target ID, which is what the response is matched against. For example, with twelve such
     * reminders and none missing, the first ten are requested and the other two wait for the next
     * page.
     */
    private final void loadReminderCuratedCollectionsPage() {
        final ArrayList<String> collectionIds = new ArrayList<String>(COLLECTIONS_LOAD_PAGE_SIZE);
        mPendingCuratedCollectionIds.clear();
        for (final Entry<CBScheduledWork, Object> windowReminderItem : mReminderItems) {
            final CBScheduledWork reminder = windowReminderItem.getKey();
            final Object reminderValueObject = windowReminderItem.getValue();
            if (reminder.getWorkExecutorClass().equals(CollectionReminderWorkExecutor.class) && reminderValueObject == null) {
                final String reminderUniqueCollectionId = reminder.getTargetId();
                // User collection reminders share the executor class, so the prefix keeps them out
                // of this chain; the user collection page picks them up.
                if (reminderUniqueCollectionId.startsWith("curated_collection_")
                        && collectionIds.size() < COLLECTIONS_LOAD_PAGE_SIZE
                        && !mMissingCuratedCollectionIds.contains(reminderUniqueCollectionId)) {
                    collectionIds.add(CBCuratedCollection.parseUniqueCollectionId(reminderUniqueCollectionId));
                    mPendingCuratedCollectionIds.add(reminderUniqueCollectionId);
                }
                if (collectionIds.size() == COLLECTIONS_LOAD_PAGE_SIZE) {
                    break;
                }
            }
        }
        final int collectionIdsArrayLength = collectionIds.size();
        if (collectionIdsArrayLength > 0) {
            showIndeterminateProgress(CBCachingCuratedCollectionsLoader.class.hashCode());
            final CBGetCollectionsParams getCollectionsParams = new CBGetCollectionsParams();
            getCollectionsParams.setCollectionIds(collectionIds.toArray(new String[collectionIdsArrayLength]));
            final Bundle args = new Bundle();
            args.putParcelable(EXTRA_GET_COLLECTIONS_PARAMS, getCollectionsParams);
            getLoaderManager().initLoader(CBCachingCuratedCollectionsLoader.LOADER_ID, args, this);
        }
    }
    
    /**
     * Same result handling as the coupon handler. An error ends only this chain; the coupon and
     * user collection chains go on.
     */
    private final void onLoadReminderCuratedCollectionsPageFinished(final CBCachingApiLoadResult<List<CuratedCollection>> result) {
        hideIndeterminateProgress(CBCachingCuratedCollectionsLoader.class.hashCode());
        List<CuratedCollection> collections = result.getCachedResult();
        if (collections == null) {
            final HttpResponse<List<CuratedCollection>> response = result.getResult();
            if (response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
                collections = response.getObject();
            } else {
                String errorMsg = null;
                final byte[] JSONResponseData = response != null ? response.getData() : null;
                final String JSONResponseStr = JSONResponseData != null && JSONResponseData.length > 0 ? new String(JSONResponseData) : null;
                try {
                    final JSONObject responseJSON = JSONResponseStr != null ? new JSONObject(JSONResponseStr) : null;
                    final ResponseError responseError = responseJSON != null ? new ResponseError(responseJSON) : null;
                    final ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
                    if (errors != null && errors.length > 0) {
                        errorMsg = errors[0].getMessage();
                    }
                } catch (Throwable e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
                Toast.makeText(getActivity(), errorMsg != null ? errorMsg : getString(R.string.KErrLoadingCollections), Toast.LENGTH_LONG).show();
                return;
            }
        }
        onReminderCuratedCollectionsPageLoaded(collections);
    }
    
    /**
     * Matches by turning each fetched collection's ID back into the full form with
     * CBCuratedCollection.getUniqueCollectionId and comparing it with the reminder's target ID.
     * Unlike the coupon pass, reminders that already hold a value are not skipped, and every
     * collection reminder is compared, user ones included. Matched items are removed from the
     * given list itself.
     */
    private final void onReminderCuratedCollectionsPageLoaded(final List<CuratedCollection> collections) {
        final int collectionsSize = collections != null ? collections.size() : 0;
        if (collectionsSize > 0) {
            for (final Entry<CBScheduledWork, Object> reminderItem : mReminderItems) {
                final CBScheduledWork reminder = reminderItem.getKey();
                if (reminder.getWorkExecutorClass().equals(CollectionReminderWorkExecutor.class)) {
                    final String collectionId = reminder.getTargetId();
                    final Iterator<CuratedCollection> collectionsIterator = collections.iterator();
                    while (collectionsIterator.hasNext()) {
                        final CuratedCollection collection = collectionsIterator.next();
                        final String itemCollectionId = collection != null ? CBCuratedCollection.getUniqueCollectionId(collection.getId()) : null;
                        if (SafeComparator.STRING.compare(collectionId, itemCollectionId) == 0) {
                            reminderItem.setValue(collection);
                            mPendingCuratedCollectionIds.remove(collectionId);
                            collectionsIterator.remove();
                            break;
                        }
                    }
                    // Stops scanning rows once every fetched collection has been placed.
                    if (collections.size() == 0) {
                        break;
                    }
                }
            }
            mRemindersAdapter.notifyDataSetChanged();
        }
        // Marks leftovers missing and asks for the next page, as the coupon chain does.
        mMissingCuratedCollectionIds.addAll(mPendingCuratedCollectionIds);
        loadReminderCuratedCollectionsPage();
    }
    
    /**
     * Counterpart of the curated page for target IDs starting with "user_collection_", converted
     * with CBUserCollection.parseUniqueCollectionId and tracked in the user collection sets, under
     * its own loader ID and progress key.
     */
    private final void loadReminderUserCollectionsPage() {
        final ArrayList<String> collectionIds = new ArrayList<String>(COLLECTIONS_LOAD_PAGE_SIZE);
        mPendingUserCollectionIds.clear();
        for (final Entry<CBScheduledWork, Object> windowReminderItem : mReminderItems) {
            final CBScheduledWork reminder = windowReminderItem.getKey();
            final Object reminderValueObject = windowReminderItem.getValue();
            if (reminder.getWorkExecutorClass().equals(CollectionReminderWorkExecutor.class) && reminderValueObject == null) {
                final String reminderUniqueCollectionId = reminder.getTargetId();
                if (reminderUniqueCollectionId.startsWith("user_collection_")
                        && collectionIds.size() < COLLECTIONS_LOAD_PAGE_SIZE
                        && !mMissingUserCollectionIds.contains(reminderUniqueCollectionId)) {
                    collectionIds.add(CBUserCollection.parseUniqueCollectionId(reminderUniqueCollectionId));
                    mPendingUserCollectionIds.add(reminderUniqueCollectionId);
                }
                if (collectionIds.size() == COLLECTIONS_LOAD_PAGE_SIZE) {
                    break;
                }
            }
        }
        final int collectionIdsArrayLength = collectionIds.size();
        if (collectionIdsArrayLength > 0) {
            showIndeterminateProgress(CBCachingUserCollectionsLoader.class.hashCode());
            final CBGetCollectionsParams getCollectionsParams = new CBGetCollectionsParams();
            getCollectionsParams.setCollectionIds(collectionIds.toArray(new String[collectionIdsArrayLength]));
            final Bundle args = new Bundle();
            args.putParcelable(EXTRA_GET_COLLECTIONS_PARAMS, getCollectionsParams);
            getLoaderManager().initLoader(CBCachingUserCollectionsLoader.LOADER_ID, args, this);
        }
    }
    
    /**
     * Same handling as the other two result handlers; an error ends only the user collection
     * chain.
     */
    private final void onLoadReminderUserCollectionsPageFinished(final CBCachingApiLoadResult<List<UserCollection>> result) {
        hideIndeterminateProgress(CBCachingUserCollectionsLoader.class.hashCode());
        List<UserCollection> collections = result.getCachedResult();
        if (collections == null) {
            final HttpResponse<List<UserCollection>> response = result.getResult();
            if (response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
                collections = response.getObject();
            } else {
                String errorMsg = null;
                final byte[] JSONResponseData = response != null ? response.getData() : null;
                final String JSONResponseStr = JSONResponseData != null && JSONResponseData.length > 0 ? new String(JSONResponseData) : null;
                try {
                    final JSONObject responseJSON = JSONResponseStr != null ? new JSONObject(JSONResponseStr) : null;
                    final ResponseError responseError = responseJSON != null ? new ResponseError(responseJSON) : null;
                    final ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
                    if (errors != null && errors.length > 0) {
                        errorMsg = errors[0].getMessage();
                    }
                } catch (Throwable e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
                Toast.makeText(getActivity(), errorMsg != null ? errorMsg : getString(R.string.KErrLoadingCollections), Toast.LENGTH_LONG).show();
                return;
            }
        }
        onReminderUserCollectionsPageLoaded(collections);
    }
    
    /**
     * Matches through CBUserCollection.getUniqueCollectionId in the same way as the curated pass,
     * also without skipping reminders that already hold a value.
     */
    private final void onReminderUserCollectionsPageLoaded(final List<UserCollection> collections) {
        final int collectionSize = collections != null ? collections.size() : 0;
        if (collectionSize > 0) {
            for (final Entry<CBScheduledWork, Object> reminderItem : mReminderItems) {
                final CBScheduledWork reminder = reminderItem.getKey();
                if (reminder.getWorkExecutorClass().equals(CollectionReminderWorkExecutor.class)) {
                    final String collectionId = reminder.getTargetId();
                    final Iterator<UserCollection> collectionsIterator = collections.iterator();
                    while (collectionsIterator.hasNext()) {
                        final UserCollection collection = collectionsIterator.next();
                        final String itemCollectionId = collection != null ? CBUserCollection.getUniqueCollectionId(collection.getId()) : null;
                        if (SafeComparator.STRING.compare(collectionId, itemCollectionId) == 0) {
                            reminderItem.setValue(collection);
                            mPendingUserCollectionIds.remove(collectionId);
                            collectionsIterator.remove();
                            break;
                        }
                    }
                    if (collections.size() == 0) {
                        break;
                    }
                }
            }
            mRemindersAdapter.notifyDataSetChanged();
        }
        mMissingUserCollectionIds.addAll(mPendingUserCollectionIds);
        loadReminderUserCollectionsPage();
    }
    
    /**
     * Reached only for rows whose value is a Collection, so the cast holds. Curated collections
     * pass their end date as the latest date the dialog may offer; user collections pass null.
     */
    private final void onShowScheduleCollectionReminder(final Entry<CBScheduledWork, Object> reminderEntry) {
        final CBScheduledWork reminder = reminderEntry.getKey();
        final Collection collection = (Collection) reminderEntry.getValue();
        final ScheduleReminderDialogFragment dialog = new ScheduleReminderDialogFragment();
        dialog.setAnimationInfo(null);
        final Date scheduleMaxDate = collection instanceof CuratedCollection ? ((CuratedCollection) collection).getEndDateAsDate() : null;
        dialog.setScheduleMaxDate(scheduleMaxDate);
        dialog.setTitle(mLocalizationManager.getString("collection_reminder_schedule_title"));
        dialog.setScheduleTomorrowText(mLocalizationManager.getString("collection_reminder_schedule_option_label_remind_after_days_1"));
        dialog.setScheduleDaysButton(mLocalizationManager.getString("collection_reminder_schedule_option_label_remind_after_days_2"));
        dialog.setScheduleWeekText(mLocalizationManager.getString("collection_reminder_schedule_option_label_remind_after_days_7"));
        dialog.setScheduleDateText(mLocalizationManager.getString("collection_reminder_schedule_option_label_choice"));
        dialog.setPositiveButton(mLocalizationManager.getString("collection_reminder_schedule_button_label_save"));
        // The subtitle shows the reminder's current time in place of the {date} placeholder of the
        // localized string.
        final Date scheduledDate = new Date(reminder.getTimestamp());
        final String dateFormat = DateFormat.is24HourFormat(getActivity()) ? DATE_TIME_FORMAT_24 : DATE_TIME_FORMAT_AM_PM;
        final SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.US);
        dialog.setDate(mLocalizationManager.getString("collection_reminder_schedule_edit_subtitle").replace("{date}",
                dateFormatter.format(scheduledDate)));
        dialog.setNegativeButton(mLocalizationManager.getString("collection_reminder_schedule_button_label_remove"));
        dialog.setNeutralButton(mLocalizationManager.getString("collection_reminder_schedule_button_label_cancel"));
        // The listener holds this row's entry, so a reschedule or removal acts on that same entry
        // in mReminderItems.
        dialog.setListener(new ScheduleReminderDialogFragment.Listener() {
            
            @Override
            public final void onScheduleReminder(final Date scheduleDate) {
                CBRemindersFragment.this.onScheduleReminder(reminderEntry, scheduleDate);
            }
            
            @Override
            public final void onDeleteReminder() {
                CBRemindersFragment.this.onDeleteReminder(reminderEntry);
            }
            
            @Override
            public final void onCancel() {
                CBRemindersFragment.this.onCancelScheduleReminder();
            }
        });
        dialog.show(getFragmentManager(), null);
        // Logged once the dialog is shown. The type value is curated, user, or null for any other
        // kind of Collection.
        mLogger.log(
                new CBEvent(EventType.COLLECTION_USAGE_REMINDER_VIEWED).setUnstructuredData(new CBUnstructuredEventData()
                        .setPrimaryDataKey(EVENT_PROPERTY_COLLECTION_ID)
                        .put(EVENT_PROPERTY_COLLECTION_ID, collection.getId())
                        .put(EVENT_PROPERTY_COLLECTION_TYPE, collection instanceof CuratedCollection ? EVENT_PROPERTY_VALUE_COLLECTION_TYPE_CURATED
                                : (collection instanceof UserCollection ? EVENT_PROPERTY_VALUE_COLLECTION_TYPE_USER : null))));
    }
    
    /**
     * Coupon counterpart of the collection dialog: the latest date offered is the coupon's end
     * date, and the viewed event carries the coupon itself.
     */
    private final void onShowScheduleCouponReminder(final Entry<CBScheduledWork, Object> reminderEntry) {
        final CBScheduledWork reminder = reminderEntry.getKey();
        final Coupon coupon = (Coupon) reminderEntry.getValue();
        final ScheduleReminderDialogFragment dialog = new ScheduleReminderDialogFragment();
        final Date scheduleMaxDate = coupon.getEndDateAsDate();
        dialog.setScheduleMaxDate(scheduleMaxDate);
        dialog.setTitle(mLocalizationManager.getString("coupon_reminder_schedule_title"));
        dialog.setScheduleTomorrowText(mLocalizationManager.getString("coupon_reminder_schedule_option_label_remind_after_days_1"));
        dialog.setScheduleDaysButton(mLocalizationManager.getString("coupon_reminder_schedule_option_label_remind_after_days_2"));
        dialog.setScheduleWeekText(mLocalizationManager.getString("coupon_reminder_schedule_option_label_remind_after_days_7"));
        dialog.setScheduleDateText(mLocalizationManager.getString("coupon_reminder_schedule_option_label_choice"));
        dialog.setPositiveButton(mLocalizationManager.getString("coupon_reminder_schedule_button_label_save"));
        final Date scheduledDate = new Date(reminder.getTimestamp());
        final String dateFormat = DateFormat.is24HourFormat(getActivity()) ? DATE_TIME_FORMAT_24 : DATE_TIME_FORMAT_AM_PM;
        final SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.US);
        dialog.setDate(mLocalizationManager.getString("coupon_reminder_schedule_edit_subtitle").replace("{date}",
                dateFormatter.format(scheduledDate)));
        dialog.setNegativeButton(mLocalizationManager.getString("coupon_reminder_schedule_button_label_remove"));
        dialog.setNeutralButton(mLocalizationManager.getString("coupon_reminder_schedule_button_label_cancel"));
        dialog.setListener(new ScheduleReminderDialogFragment.Listener() {
            
            @Override
            public final void onScheduleReminder(final Date scheduleDate) {
                CBRemindersFragment.this.onScheduleReminder(reminderEntry, scheduleDate);
            }
            
            @Override
            public final void onDeleteReminder() {
                CBRemindersFragment.this.onDeleteReminder(reminderEntry);
            }
            
            @Override
            public final void onCancel() {
                CBRemindersFragment.this.onCancelScheduleReminder();
            }
        });
        dialog.show(getFragmentManager(), null);
        mLogger.log(new CBEvent(EventType.COUPON_REMINDER_VIEWED).setCoupon(coupon));
    }
    
    /**
     * Reschedules by cancelling the old work and scheduling the same CBScheduledWork again with
     * the new timestamp. Because that object is the row's key, the row changes in place and
     * notifyDataSetChanged shows the new time.
     */
    private final void onScheduleReminder(final Entry<CBScheduledWork, Object> reminderEntry, final Date scheduleDate) {
        final CBScheduledWork reminder = reminderEntry.getKey();
        final Object reminderItem = reminderEntry.getValue();
        mWorkManager.cancel(reminder.getId());
        // Comes after the cancel, which needs the old ID, and before schedule.
        reminder.setId(CBScheduledWork.INVALID_ID);
        reminder.setTimestamp(scheduleDate.getTime());
        mWorkManager.schedule(reminder);
        mRemindersAdapter.notifyDataSetChanged();
        final Class<? extends WorkExecutor> workExecutorClass = reminder.getWorkExecutorClass();
        // Collection events carry the collection ID and type only when the value has loaded; the
        // alert time is added in both cases.
        if (workExecutorClass.equals(CollectionReminderWorkExecutor.class)) {
            final CBEvent event = new CBEvent(EventType.COLLECTION_USAGE_REMINDER_MODIFIED);
            final CBUnstructuredEventData data = new CBUnstructuredEventData();
            if (reminderItem != null) {
                final Collection collection = (Collection) reminderItem;
                data.setPrimaryDataKey(EVENT_PROPERTY_COLLECTION_ID)
                        .put(EVENT_PROPERTY_COLLECTION_ID, collection.getId())
                        .put(EVENT_PROPERTY_COLLECTION_TYPE, collection instanceof CBCuratedCollection ? EVENT_PROPERTY_VALUE_COLLECTION_TYPE_CURATED
                                : collection instanceof CBUserCollection ? EVENT_PROPERTY_VALUE_COLLECTION_TYPE_USER : null);
            }
            // The alert time uses a fixed US pattern ending in a numeric zone offset such as
            // +0100, whatever the user's 12 or 24 hour setting.
            data.put(EVENT_PROPERTY_ALERT_DATE_TIME, new SimpleDateFormat(EVENT_PROPERTY_VALUE_ALERT_DATE_TIME_FORMAT, Locale.US)
                    .format(scheduleDate));
            event.setUnstructuredData(data);
            mLogger.log(event);
            // Skipped when the fragment is not added, as getActivity then returns null and the
            // toast has no context.
            if (isAdded()) {
                final FragmentActivity activity = getActivity();
                final String dateFormat = DateFormat.is24HourFormat(activity) ? DATE_TIME_FORMAT_24 : DATE_TIME_FORMAT_AM_PM;
                final SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.US);
                final String msg = mLocalizationManager.getString("collection_reminder_schedule_set_toast").replace("{date}",
                        dateFormatter.format(scheduleDate));
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        } else if (workExecutorClass.equals(CouponReminderWorkExecutor.class)) {
            final CBEvent event = new CBEvent(EventType.COUPON_REMINDER_MODIFIED);
            event.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_ALERT_DATE_TIME,
                    new SimpleDateFormat(EVENT_PROPERTY_VALUE_ALERT_DATE_TIME_FORMAT, Locale.US).format(scheduleDate)));
            // Without a loaded coupon, only the reminder's target ID is logged as the coupon ID.
            if (reminderItem != null) {
                event.setCoupon((Coupon) reminderItem);
            } else {
                event.setCouponData(new CBEventDataCoupon().setId(reminder.getTargetId()));
            }
            mLogger.log(event);
            if (isAdded()) {
                final FragmentActivity activity = getActivity();
                final String dateFormat = DateFormat.is24HourFormat(activity) ? DATE_TIME_FORMAT_24 : DATE_TIME_FORMAT_AM_PM;
                final SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.US);
                final String msg = mLocalizationManager.getString("coupon_reminder_schedule_set_toast").replace("{date}",
                        dateFormatter.format(scheduleDate));
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Cancels the work, removes the row from mReminderItems and refreshes the list. Coupon
     * deletions log only the target ID; collection deletions log the collection's ID and type when
     * loaded, and nulls when not.
     */
    private final void onDeleteReminder(final Entry<CBScheduledWork, Object> reminderEntry) {
        final CBScheduledWork reminder = reminderEntry.getKey();
        mWorkManager.cancel(reminder.getId());
        mReminderItems.remove(reminderEntry);
        mRemindersAdapter.notifyDataSetChanged();
        if (reminder.getWorkExecutorClass().equals(CouponReminderWorkExecutor.class)) {
            mLogger.log(new CBEvent(EventType.COUPON_REMINDER_DELETED).setCouponData(new CBEventDataCoupon().setId(reminder
                    .getTargetId())));
        } else if (reminder.getWorkExecutorClass().equals(CollectionReminderWorkExecutor.class)) {
            final Collection collection = (Collection) reminderEntry.getValue();
            mLogger.log(new CBEvent(EventType.COLLECTION_USAGE_REMINDER_DELETED)
                    .setUnstructuredData(new CBUnstructuredEventData()
                            .setPrimaryDataKey(EVENT_PROPERTY_COLLECTION_ID)
                            .put(EVENT_PROPERTY_COLLECTION_ID, collection != null ? collection.getId() : null)
                            .put(EVENT_PROPERTY_COLLECTION_TYPE, collection instanceof CuratedCollection ? EVENT_PROPERTY_VALUE_COLLECTION_TYPE_CURATED
                                    : (collection instanceof UserCollection ? EVENT_PROPERTY_VALUE_COLLECTION_TYPE_USER : null))));
        }
    }
    
    private final void onCancelScheduleReminder() {
        // Nothing to do here currently.
    }
    
    /**
     * Reads one page of scheduled work limited to the two reminder executor classes, in the order
     * CBDatabase returns it.
     */
    private static final class RemindersLoader extends CBBaseLoader<java.util.Collection<CBScheduledWork>> {
        
        /**
         * Also used as the fragment's progress key for reminder paging, both being
         * RemindersLoader.class.hashCode().
         */
        private static final int LOADER_ID = RemindersLoader.class.hashCode();
        
        private final int mOffset;
        private final int mLimit;
        
        public RemindersLoader(final Context context, final int offset, final int limit) {
            super(context);
            mOffset = offset;
            mLimit = limit;
        }
        
        @Override
        public final CBLoadResult<java.util.Collection<CBScheduledWork>> loadInBackground() {
            try {
                final CBDatabase database = CBDatabase.getInstance();
                // Passes null first, then the limit before the offset, in the order
                // getScheduledWork takes them.
                final java.util.Collection<CBScheduledWork> scheduledWork = database.getScheduledWork(null, mLimit, mOffset,
                        new Class[] {CollectionReminderWorkExecutor.class, CouponReminderWorkExecutor.class});
                return new CBLoadResult<java.util.Collection<CBScheduledWork>>(scheduledWork);
            } catch (ClassNotFoundException e) {
                return new CBLoadResult<java.util.Collection<CBScheduledWork>>(e);
            }
        }
    }
}

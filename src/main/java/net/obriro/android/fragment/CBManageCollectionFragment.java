/*
 * Provides the screen for creating a new user collection or editing an existing curated or user
 * collection: its name, description, a one-time usage reminder and a location-reminder switch.
 * setCollection loads the collection and its stored reminder, and setup rebinds the views to that
 * state. onSaveButtonUpdate re-checks after edits whether anything differs from the stored values.
 * Save chooses between create, curated update and user update; the two updates first attach a
 * device location, then start a loader whose result onLoadFinished routes back by loader id. On
 * success the reminder is rescheduled through updateCollectionReminder and the Listener is told.
 * mPendingLocationListener is shared between threads under the mLocationManager lock.
 */
package net.obriro.android.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBNotificationsManager;
import net.obriro.android.R;
import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBCreateUserCollectionLoader;
import net.obriro.android.api.loader.CBDeleteUserCollectionLoader;
import net.obriro.android.api.loader.CBUpdateCuratedCollectionLoader;
import net.obriro.android.api.loader.CBUpdateUserCollectionLoader;
import net.obriro.android.api.model.CBCollection;
import net.obriro.android.api.model.CBCuratedCollection;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.api.params.CBCreateUserCollectionParams;
import net.obriro.android.api.params.CBDeleteUserCollectionParams;
import net.obriro.android.api.params.CBUpdateCuratedCollectionParams;
import net.obriro.android.api.params.CBUpdateUserCollectionParams;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.event.CBPermissionRequestEvent;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.fragment.dialog.ScheduleReminderDialogFragment;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.util.ViewUtil;
import net.obriro.android.worker.CBScheduledWork;
import net.obriro.android.worker.CBWorkManager;
import net.obriro.android.worker.CollectionReminderWorkExecutor;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserCollection;

import org.json.JSONObject;

import zendesk.commonui.TextWatcherAdapter;

/**
 * A null collection means create mode; a non-null one means edit mode. setCollection calls setup,
 * which uses the views bound in onCreateView, so setCollection can be called only after the view
 * exists. The fragment passes itself to initLoader as the loader callback, so every network result
 * comes back through onCreateLoader and onLoadFinished.
 */
public final class CBManageCollectionFragment extends CBBaseFragment {

    /**
     * Bundle keys that carry the parcelable params to the loaders. Curated and user updates share
     * the update key, because the loader id decides which params type onCreateLoader reads back.
     */
    private static final String EXTRA_UPDATE_COLLECTION_PARAMS = "UPDATE_COLLECTION_PARAMS";
    private static final String EXTRA_CREATE_USER_COLLECTION_PARAMS = "CREATE_USER_COLLECTION_PARAMS";
    private static final String EXTRA_DELETE_USER_COLLECTION_PARAMS = "DELETE_USER_COLLECTION_PARAMS";

    /**
     * Reminder dates are shown without a year and formatted with Locale.US; the device's 24-hour
     * setting chooses between the two patterns. For example, 14:05 on the 3rd of March shows as
     * "03/03 14:05" or as "03/03 2:05 PM".
     */
    private static final String DATE_TIME_FORMAT_24 = "MM/dd H:mm";
    private static final String DATE_TIME_FORMAT_AM_PM = "MM/dd h:mm a";

    /**
     * 300000 ms. A cached last location is used for an update only when it is younger than this.
     * Because the test is >=, a fix exactly 300000 ms old is rejected and a fresh fix is
     * requested.
     */
    private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 5 * 60 * 1000; // 5 minutes.
    /**
     * A permission denial that arrives less than this many milliseconds after launch is taken to
     * mean no dialog was shown. In that case the app settings screen is opened instead of
     * broadcasting the denial.
     */
    private static final int PERMISSION_REQUEST_AUTO_DENY_THRESHOLD = 250; // 250ms.

    /**
     * Keys and values for the unstructured data of the reminder analytics events. A collection id
     * becomes the primary data key whenever one is known.
     */
    private static final String EVENT_PROPERTY_VALUE_COLLECTION_TYPE_USER = "user_collection";
    private static final String EVENT_PROPERTY_VALUE_COLLECTION_TYPE_CURATED = "curated_collection";
    private static final String EVENT_PROPERTY_COLLECTION_TYPE = "collection_type";
    private static final String EVENT_PROPERTY_COLLECTION_ID = "collection_id";
    private static final String EVENT_PROPERTY_ALERT_DATE_TIME = "alert_date_time";
    /**
     * Pattern for the alert time in reminder events: a 24-hour clock with seconds and a numeric
     * timezone offset, formatted in Locale.US.
     */
    private static final String EVENT_PROPERTY_VALUE_ALERT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    /**
     * Fallback limits for the config lookups below, giving 50 characters for the name and 200 for
     * the description.
     */
    private static final int DEFAULT_MAX_LENGTH_NAME = 50;
    private static final int DEFAULT_MAX_LENGTH_DESCRIPTION = 200;
    private static final int MAX_LENGTH_NAME;
    private static final int MAX_LENGTH_DESCRIPTION;
    static {
        CBConfigsManager config = CBConfigsManager.getInstance();
        MAX_LENGTH_NAME = config.getInt("app_user_collection_name_max_length", DEFAULT_MAX_LENGTH_NAME);
        MAX_LENGTH_DESCRIPTION = config.getInt("app_user_collection_description_max_length", DEFAULT_MAX_LENGTH_DESCRIPTION);
    }

    /**
     * Registered in a field initialiser so the launcher exists before the fragment is created, as
     * registerForActivityResult requires. A null result is treated as a denial.
     */
    private final ActivityResultLauncher<String> mPermissionsRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    onRequestBackgroundLocationPermissionResult(isGranted != null && isGranted.booleanValue());
                }
            }
    );

    /**
     * Bound in onCreateView. The character counters and the name divider respond only to focus and
     * text events from editable fields.
     */
    private EditText mNameEditText;
    private View mNameDivider;
    private TextView mNameCharacterCountTextView;
    private EditText mDescriptionEditText;
    private TextView mDescriptionCharacterCountTextView;
    private ViewGroup mUsageReminderContainer;
    private Button mUsageReminderButton;
    private ViewGroup mLocationReminderContainer;
    private Switch mLocationReminderSwitch;
    private TextView mLocationReminderErrorTextView;
    private Button mSaveButton;
    private Button mDeleteButton;

    /**
     * Singletons fetched once, when the fragment is constructed. mLocationManager also serves as
     * the lock that guards mPendingLocationListener.
     */
    private final CBLocalizationManager mLocalizationManager = CBLocalizationManager.getInstance();
    private final CBNotificationsManager mNotificationsManager = CBNotificationsManager.getInstance();
    private final CBCacheManager mCacheManager = CBCacheManager.getInstance();
    private final CBWorkManager mWorkManager = CBWorkManager.getInstance();
    private final CBLogger mLogger = CBLogger.getInstance();
    private final CBLocationManager mLocationManager = CBLocationManager.getInstance();

    /**
     * Attached only while the name field is editable. setup removes the watcher before it calls
     * setText, so filling in a stored name does not fire it.
     */
    private final TextWatcher mNameTextWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            onNameTextChanged();
        }
    };
    /**
     * Same pattern as the name watcher, for the description field.
     */
    private final TextWatcher mDescriptionTextWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            onDescriptionTextChanged();
        }
    };
    /**
     * One listener serves both text fields; the private onFocusChange sends each event to the
     * right handler by view id.
     */
    private final View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            CBManageCollectionFragment.this.onFocusChange(v, hasFocus);
        }
    };
    private final CompoundButton.OnCheckedChangeListener mLocationRemindersSwitchChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onLocationRemindersSwitchChanged(isChecked);
        }
    };
    /**
     * Shared by the reminder, save, delete and error views. text_error is a generic id, so that
     * click is acted on only when the view sits inside the location reminder container.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_reminder:
                    CBManageCollectionFragment.this.onUsageReminderButtonClicked();
                    break;
                case R.id.text_error:
                    // The error view gets this listener only while it shows an actionable message;
                    // onLocationRemindersSwitchChanged sets and clears it.
                    if (ViewUtil.getParentWithId(view, R.id.container_location_reminder) != null) CBManageCollectionFragment.this.onLocationRemindersSwitchErrorClicked();
                    break;
                case R.id.button_save:
                    CBManageCollectionFragment.this.onSaveButtonClicked();
                    break;
                case R.id.button_delete:
                    CBManageCollectionFragment.this.onDeleteButtonClicked();
                    break;
            }
        }
    };

    /**
     * Null in create mode. It is replaced with the server's copy after each successful create or
     * update, and reset to null after a delete.
     */
    private CBCollection mCollection = null;
    /**
     * mPersistedReminder mirrors what is scheduled in the work manager, and mCurrentReminder is
     * the copy the user edits. Save becomes enabled when their timestamps differ. A timestamp of
     * 0, or a null reminder, means no reminder.
     */
    private CBScheduledWork mPersistedReminder = null;
    private CBScheduledWork mCurrentReminder = null;

    private Listener mListener = null;

    /**
     * Wall-clock time of the last permission launch, used with
     * PERMISSION_REQUEST_AUTO_DENY_THRESHOLD to detect denials that came back without a dialog.
     */
    private long mPermissionsRequestLaunchTimestamp;

    /**
     * Non-null while a one-shot location request for a pending update is outstanding. Reads and
     * writes happen under the mLocationManager monitor, because the location callback may arrive
     * on another thread.
     */
    private LocationListener mPendingLocationListener;

    /**
     * Binds the view references and the click listeners, then calls setup so the views reflect the
     * collection state (null in create mode).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_collection, container, false);

        mNameEditText = (EditText) rootView.findViewById(R.id.edit_name);
        mNameDivider = rootView.findViewById(R.id.divider_name);
        mNameCharacterCountTextView = (TextView) rootView.findViewById(R.id.text_name_character_count);
        mDescriptionEditText = (EditText) rootView.findViewById(R.id.edit_description);
        mDescriptionCharacterCountTextView = (TextView) rootView.findViewById(R.id.text_description_character_count);
        mUsageReminderContainer = (ViewGroup) rootView.findViewById(R.id.container_reminder);
        mUsageReminderButton = (Button) mUsageReminderContainer.findViewById(R.id.button_reminder);
        mLocationReminderContainer = (ViewGroup) rootView.findViewById(R.id.container_location_reminder);
        mLocationReminderSwitch = (Switch) mLocationReminderContainer.findViewById(R.id.switch_location_reminder);
        mLocationReminderErrorTextView = (TextView) mLocationReminderContainer.findViewById(R.id.text_error);
        ViewGroup actionButtonsContainer = (ViewGroup) rootView.findViewById(R.id.container_action_buttons);
        mSaveButton = (Button) actionButtonsContainer.findViewById(R.id.button_save);
        mDeleteButton = (Button) actionButtonsContainer.findViewById(R.id.button_delete);

        mUsageReminderButton.setOnClickListener(mClickListener);
        mSaveButton.setOnClickListener(mClickListener);
        // The delete label comes from the localization manager; the other button labels are set
        // from resources in setup.
        mDeleteButton.setText(mLocalizationManager.getString("collection_edit_delete_button_label"));
        mDeleteButton.setOnClickListener(mClickListener);

        // setup also attaches the watchers, filters and switch listener that fit the current mode.
        setup();

        return rootView;
    }

    /**
     * Re-runs the switch handler so the error text reflects any permission or notification change
     * the user made in system settings while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        onLocationRemindersSwitchChanged(mLocationReminderSwitch.isChecked());
    }

    /**
     * Stops any outstanding one-shot location request. A save that was waiting for that fix does
     * not continue, because the callback that would restart it is gone and the field is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        synchronized (mLocationManager) {
            if (mPendingLocationListener != null) {
                mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
                mPendingLocationListener = null;
            }
        }
    }

    /**
     * Maps each loader id to its loader, reading the params that the matching start method stored
     * under its bundle key. Unknown ids fall through to the base class.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == CBUpdateCuratedCollectionLoader.LOADER_ID) {
            CBUpdateCuratedCollectionParams params = args.getParcelable(EXTRA_UPDATE_COLLECTION_PARAMS);
            return new CBUpdateCuratedCollectionLoader(getActivity(), params);
        } else if (id == CBCreateUserCollectionLoader.LOADER_ID) {
            CBCreateUserCollectionParams params = args.getParcelable(EXTRA_CREATE_USER_COLLECTION_PARAMS);
            return new CBCreateUserCollectionLoader(getActivity(), params);
        } else if (id == CBUpdateUserCollectionLoader.LOADER_ID) {
            CBUpdateUserCollectionParams params = args.getParcelable(EXTRA_UPDATE_COLLECTION_PARAMS);
            return new CBUpdateUserCollectionLoader(getActivity(), params);
        } else if (id == CBDeleteUserCollectionLoader.LOADER_ID) {
            CBDeleteUserCollectionParams params = args.getParcelable(EXTRA_DELETE_USER_COLLECTION_PARAMS);
            return new CBDeleteUserCollectionLoader(getActivity(), params);
        }

        return super.onCreateLoader(id, args);
    }

    /**
     * The finished loader is destroyed before its result is handled. A later initLoader with the
     * same id then builds a new loader with the new params, instead of reusing the old one and
     * redelivering its cached result.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        final int id = loader.getId();
        // Without this line, a second save would receive the first save's result.
        getLoaderManager().destroyLoader(id);

        if (id == CBUpdateCuratedCollectionLoader.LOADER_ID) {
            // These casts rely on each loader id being paired with the result type its loader
            // produces.
            CBApiLoadResult<CuratedCollection> resultData = (CBApiLoadResult<CuratedCollection>) data;
            onUpdateCuratedCollectionFinished(resultData);
        } else if (id == CBCreateUserCollectionLoader.LOADER_ID) {
            CBApiLoadResult<UserCollection> resultData = (CBApiLoadResult<UserCollection>) data;
            onCreateUserCollectionFinished(resultData);
        } else if (id == CBUpdateUserCollectionLoader.LOADER_ID) {
            CBApiLoadResult<UserCollection> resultData = (CBApiLoadResult<UserCollection>) data;
            onUpdateUserCollectionFinished(resultData);
        } else if (id == CBDeleteUserCollectionLoader.LOADER_ID) {
            CBApiLoadResult<Void> resultData = (CBApiLoadResult<Void>) data;
            onDeleteUserCollectionFinished(resultData);
        } else {
            super.onLoadFinished(loader, data);
        }
    }

    /**
     * Shows a counter such as "12/50" while typing. It is hidden when the field is empty or the
     * collection does not allow name edits. Save is then re-evaluated.
     */
    private void onNameTextChanged() {
        int characterCount = mNameEditText.length();
        mNameCharacterCountTextView.setText(String.format(Locale.US, "%1$d/%2$d", characterCount, MAX_LENGTH_NAME));
        mNameCharacterCountTextView.setVisibility(mCollection != null && !mCollection.canEditName() || characterCount <= 0 ? View.INVISIBLE : View.VISIBLE);
        onSaveButtonUpdate();
    }

    /**
     * Description counterpart of onNameTextChanged, using MAX_LENGTH_DESCRIPTION, for example
     * "37/200".
     */
    private void onDescriptionTextChanged() {
        int characterCount = mDescriptionEditText.length();
        mDescriptionCharacterCountTextView.setText(String.format(Locale.US, "%1$d/%2$d", characterCount, MAX_LENGTH_DESCRIPTION));
        mDescriptionCharacterCountTextView.setVisibility(mCollection != null && !mCollection.canEditDescription() || characterCount <= 0 ? View.INVISIBLE : View.VISIBLE);
        onSaveButtonUpdate();
    }

    /**
     * Ids other than the two text fields are ignored.
     */
    private void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.edit_name:
                onNameTextViewFocusChange(hasFocus);
                break;
            case R.id.edit_description:
                onDescriptionTextViewFocusChange(hasFocus);
                break;
        }
    }

    /**
     * The counter is visible only while the field has focus, holds text and is editable. The
     * divider turns blue on focus and back to the divider colour on blur.
     */
    private void onNameTextViewFocusChange(boolean hasFocus) {
        int characterCount = mNameEditText.length();
        mNameCharacterCountTextView.setText(String.format(Locale.US, "%1$d/%2$d", characterCount, MAX_LENGTH_NAME));
        mNameCharacterCountTextView.setVisibility(mCollection != null && !mCollection.canEditName() || !hasFocus || characterCount <= 0 ? View.INVISIBLE : View.VISIBLE);
        mNameDivider.setBackgroundColor(CompatUtils.Resources.getColor(getResources(), hasFocus ? R.color.KBlue : R.color.KDivider));
    }

    /**
     * Same rule as the name field, without a divider.
     */
    private void onDescriptionTextViewFocusChange(boolean hasFocus) {
        int characterCount = mDescriptionEditText.length();
        mDescriptionCharacterCountTextView.setText(String.format(Locale.US, "%1$d/%2$d", characterCount, MAX_LENGTH_DESCRIPTION));
        mDescriptionCharacterCountTextView.setVisibility(mCollection != null && !mCollection.canEditDescription() || !hasFocus || characterCount <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void onUsageReminderButtonClicked() {
        onShowScheduleCollectionReminder();
    }

    /**
     * Builds and shows the reminder dialog. The latest selectable date is capped at a curated
     * collection's end date; user collections and create mode get no cap. With no current reminder
     * the dialog shows a "later" button; with one it shows the scheduled date, a cancel button and
     * a remove button. Showing the dialog logs a viewed event.
     */
    private void onShowScheduleCollectionReminder() {
        long scheduledTime;
        Date scheduledDate;

        final ScheduleReminderDialogFragment dialogFragment = new ScheduleReminderDialogFragment();

        dialogFragment.setAnimationInfo(null);
        dialogFragment.setScheduleMaxDate(mCollection instanceof CBCuratedCollection ? ((CBCuratedCollection) mCollection).getEndDateAsDate() : null);
        dialogFragment.setTitle(mLocalizationManager.getString("collection_reminder_schedule_title"));
        dialogFragment.setScheduleTomorrowText(mLocalizationManager.getString("collection_reminder_schedule_option_label_remind_after_days_1"));
        dialogFragment.setScheduleDaysButton(mLocalizationManager.getString("collection_reminder_schedule_option_label_remind_after_days_2"));
        dialogFragment.setScheduleWeekText(mLocalizationManager.getString("collection_reminder_schedule_option_label_remind_after_days_7"));
        dialogFragment.setScheduleDateText(mLocalizationManager.getString("collection_reminder_schedule_option_label_choice"));
        dialogFragment.setPositiveButton(mLocalizationManager.getString("collection_reminder_schedule_button_label_save"));
        // A missing reminder and a timestamp of 0 are both treated as "no reminder".
        scheduledTime = mCurrentReminder != null ? mCurrentReminder.getTimestamp() : 0;
        scheduledDate = scheduledTime > 0 ? new Date(scheduledTime) : null;

        if (scheduledDate == null) {
            dialogFragment.setDate(null);
            dialogFragment.setNeutralButton(mLocalizationManager.getString("collection_reminder_schedule_button_label_later"));
            dialogFragment.setNegativeButton(null);
        } else {
            String dateFormat = android.text.format.DateFormat.is24HourFormat(getActivity()) ? DATE_TIME_FORMAT_24 : DATE_TIME_FORMAT_AM_PM;
            SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
            // The {date} placeholder in the localized subtitle is replaced with the date in the
            // device's clock style.
            dialogFragment.setDate(
                    mLocalizationManager.getString("collection_reminder_schedule_edit_subtitle").replace("{date}", format.format(scheduledDate))
            );
            dialogFragment.setNeutralButton(mLocalizationManager.getString("collection_reminder_schedule_button_label_cancel"));
            dialogFragment.setNegativeButton(mLocalizationManager.getString("collection_reminder_schedule_button_label_remove"));
        }

        dialogFragment.setListener(new ScheduleReminderDialogFragment.Listener() {
            @Override
            public void onScheduleReminder(Date date) {
                onScheduleCollectionReminder(date);
            }

            @Override
            public void onDeleteReminder() {
                onDeleteCollectionReminder();
            }

            @Override
            public void onCancel() {
                onCancelScheduleCollectionReminder();
            }
        });
        dialogFragment.show(getFragmentManager(), null);

        // In create mode there is no id yet, and only user collections can be created here, so the
        // event reports the user collection type.
        CBEvent event = new CBEvent(EventType.COLLECTION_USAGE_REMINDER_VIEWED);
        CBUnstructuredEventData unstructuredData = new CBUnstructuredEventData();
        if (mCollection == null) {
            unstructuredData.put(EVENT_PROPERTY_COLLECTION_TYPE, EVENT_PROPERTY_VALUE_COLLECTION_TYPE_USER);
        } else {
            unstructuredData.setPrimaryDataKey(EVENT_PROPERTY_COLLECTION_ID)
                    .put(EVENT_PROPERTY_COLLECTION_ID, mCollection.getId());

            // If mCollection is neither subtype, collectionType stays null and is put as null.
            String collectionType = null;
            if (mCollection instanceof CBCuratedCollection)
                collectionType = EVENT_PROPERTY_VALUE_COLLECTION_TYPE_CURATED;
            else if (mCollection instanceof CBUserCollection)
                collectionType = EVENT_PROPERTY_VALUE_COLLECTION_TYPE_USER;

            unstructuredData.put(EVENT_PROPERTY_COLLECTION_TYPE, collectionType);
        }

        event.setUnstructuredData(unstructuredData);
        mLogger.log(event);
    }

    /**
     * Dismissing the dialog leaves mCurrentReminder as it was.
     */
    private void onCancelScheduleCollectionReminder() {

    }

    /**
     * Records the chosen date only in mCurrentReminder, creating it on first use and binding it to
     * CollectionReminderWorkExecutor. Nothing is scheduled until Save runs
     * updateCollectionReminder.
     */
    private void onScheduleCollectionReminder(Date date) {
        if (mCurrentReminder == null) {
            mCurrentReminder = new CBScheduledWork();
            mCurrentReminder.setWorkExecutorClass(CollectionReminderWorkExecutor.class);
        }

        mCurrentReminder.setTimestamp(date.getTime());

        // The label shows the date in small text after the choose-date text, in the same clock
        // style the dialog uses.
        mUsageReminderButton.setText(CompatUtils.Html.fromHtml(String.format(
                "%1$s (<small>%2$s</small>)",
                getString(R.string.KChooseDate),
                new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(getActivity()) ? DATE_TIME_FORMAT_24 :  DATE_TIME_FORMAT_AM_PM, Locale.US).format(new Date(mCurrentReminder.getTimestamp()))
        )));
        // A timestamp different from the persisted one can enable Save.
        onSaveButtonUpdate();
    }

    /**
     * mCurrentReminder is non-null here, because the remove button is shown only when the current
     * reminder has a timestamp above 0. Setting the timestamp to 0 marks the reminder for
     * cancellation; the stored work is cancelled only when the change is saved.
     */
    private void onDeleteCollectionReminder() {
        mCurrentReminder.setId(CBScheduledWork.INVALID_ID);
        mCurrentReminder.setTimestamp(0);

        mUsageReminderButton.setText(R.string.KChooseDate);
        onSaveButtonUpdate();
    }

    /**
     * Clears the error, then, only while the switch is on, shows the first unmet prerequisite:
     * background location permission first, then OS notifications. The message is underlined and
     * made clickable so onLocationRemindersSwitchErrorClicked can act on it.
     */
    private void onLocationRemindersSwitchChanged(boolean isChecked) {
        mLocationReminderErrorTextView.setText(null);
        mLocationReminderErrorTextView.setOnClickListener(null);

        if (isChecked) {
            if (!GeoUtils.hasBackgroundLocationPermission()) {
                SpannableString errorMessage = new SpannableString(mLocalizationManager.getString("notifications_location_reminders_no_background_permission"));
                errorMessage.setSpan(new UnderlineSpan(), 0, errorMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mLocationReminderErrorTextView.setText(errorMessage);
                mLocationReminderErrorTextView.setOnClickListener(mClickListener);
            } else if (!mNotificationsManager.areOsNotificationsEnabled()) {
                SpannableString errorMessage = new SpannableString(mLocalizationManager.getString("notifications_push_notifications_disabled"));
                errorMessage.setSpan(new UnderlineSpan(), 0, errorMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mLocationReminderErrorTextView.setText(errorMessage);
                mLocationReminderErrorTextView.setOnClickListener(mClickListener);
            }
        }

        // Hides the error row entirely when no message was set, so it takes no layout space.
        mLocationReminderErrorTextView.setVisibility(mLocationReminderErrorTextView.length() <= 0 ? View.GONE : View.VISIBLE);
        onSaveButtonUpdate();
    }

    /**
     * Applies the same check order as onLocationRemindersSwitchChanged, so the action matches the
     * message on screen.
     */
    private void onLocationRemindersSwitchErrorClicked() {
        if (mLocationReminderSwitch.isChecked()) {
            if (!GeoUtils.hasBackgroundLocationPermission()) {
                requestBackgroundLocationPermission();
            } else if (!mNotificationsManager.areOsNotificationsEnabled()) {
                openNotificationSettings();
            }
        }
    }

    /**
     * Hides the keyboard and then takes one of three paths. In create mode it sends the trimmed
     * name, the trimmed description and the switch state. For a curated collection only the
     * location flag can change. For a user collection all three fields are sent if any of them
     * changed. When no server change is needed, only the reminder is updated and the listener is
     * told at once.
     */
    private void onSaveButtonClicked() {
        hideKeyboard(mSaveButton, 0);

        if (mCollection == null) {
            CBCreateUserCollectionParams params = new CBCreateUserCollectionParams();
            params.setName(mNameEditText.getText().toString().trim());
            params.setDescription(mDescriptionEditText.getText().toString().trim());
            params.setHasLocationReminder(mLocationReminderSwitch.isChecked());
            createUserCollection(params);
        } else if (mCollection instanceof CBCuratedCollection) {
            CBUpdateCuratedCollectionParams params = new CBUpdateCuratedCollectionParams();
            // The flag is set only when it differs, so getParamsCount stays 0 when there is
            // nothing to send.
            if (mLocationReminderSwitch.isChecked() != mCollection.hasLocationReminders())
                params.setHasLocationReminder(mLocationReminderSwitch.isChecked());

            // No network call is made when the only change is the reminder, which is handled
            // locally by the work manager.
            if (params.getParamsCount() > 0) {
                params.setCollectionId(mCollection.getId());
                updateCuratedCollection(params);
            } else {
                updateCollectionReminder();
                if (mListener != null) mListener.onCollectionUpdated(mCollection, mPersistedReminder);
            }
        } else if (mCollection instanceof CBUserCollection) {
            CBUpdateUserCollectionParams params = new CBUpdateUserCollectionParams();
            String collectionName = mNameEditText.getText().toString().trim();
            String collectionDescription = mDescriptionEditText.getText().toString().trim();
            boolean hasLocationReminder = mLocationReminderSwitch.isChecked();
            // Trimmed input is compared with the stored values, so typing only trailing spaces
            // counts as unchanged for the request.
            boolean isModified = hasLocationReminder != mCollection.hasLocationReminders();
            isModified = isModified || SafeComparator.STRING.compare(collectionName, mCollection.getName()) != 0;
            isModified = isModified || SafeComparator.STRING.compare(collectionDescription, mCollection.getDescription()) != 0;

            if (isModified) {
                params.setName(collectionName);
                params.setDescription(collectionDescription);
                params.setHasLocationReminder(hasLocationReminder);
                params.setCollectionId(mCollection.getId());
                updateUserCollection(params);
            } else {
                updateCollectionReminder();
                if (mListener != null) mListener.onCollectionUpdated(mCollection, mPersistedReminder);
            }
        }
    }

    /**
     * In create mode a non-empty name is enough. In edit mode, empty strings on either side are
     * mapped to null before comparing, so a null stored description and an empty field count as
     * equal. Fields the collection forbids editing are skipped. For example, a stored name with no
     * other change keeps Save disabled; moving the reminder from 0 to a picked date enables it.
     */
    private void onSaveButtonUpdate() {
        if (mCollection == null) {
            mSaveButton.setEnabled(mNameEditText.length() > 0);
        } else {
            String name = mNameEditText.getText().toString();
            String existingName = mCollection.getName();
            String description = mDescriptionEditText.getText().toString();
            String existingDescription = mCollection.getDescription();
            long scheduledReminderTimestamp = mCurrentReminder != null ? mCurrentReminder.getTimestamp() : 0;
            long existingScheduledReminderTimestamp = mPersistedReminder != null ? mPersistedReminder.getTimestamp() : 0;

            // Enabled only when the name is non-empty and at least one editable value differs from the saved one.
            mSaveButton.setEnabled(
                    mNameEditText.length() > 0 &&
                        !(
                            (!mCollection.canEditName() || SafeComparator.STRING.compare(StringUtil.length(name) > 0 ? name : null, StringUtil.length(existingName) > 0 ? existingName : null) == 0) &&
                            (!mCollection.canEditDescription() || SafeComparator.STRING.compare(StringUtil.length(description) > 0 ? description : null, StringUtil.length(existingDescription) > 0 ? existingDescription : null) == 0) &&
                            (!mCollection.canSetUsageReminder() || scheduledReminderTimestamp == existingScheduledReminderTimestamp) &&
                            mLocationReminderSwitch.isChecked() == mCollection.hasLocationReminders()
                        )
            );
        }
    }

    /**
     * Deleting always goes through the confirmation dialog first.
     */
    private void onDeleteButtonClicked() {
        onDeleteCollection(true);
    }

    /**
     * Resets every view to the current mode. In edit mode the watchers, filters and focus listener
     * are removed before setText. This keeps the fill from firing watchers, and since a
     * LengthFilter also applies to setText, a stored 60-character name would otherwise be cut to
     * 50. Watchers and filters are re-added only for editable fields.
     */
    private void setup() {
        if (mCollection == null) {
            mNameEditText.setText(null);
            mNameEditText.setEnabled(true);
            mNameEditText.addTextChangedListener(mNameTextWatcher);
            mNameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH_NAME)});
            mNameEditText.setOnFocusChangeListener(mFocusChangeListener);

            mDescriptionEditText.setText(null);
            mDescriptionEditText.setEnabled(true);
            mDescriptionEditText.addTextChangedListener(mDescriptionTextWatcher);
            mDescriptionEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH_DESCRIPTION)});
            mDescriptionEditText.setOnFocusChangeListener(mFocusChangeListener);

            mUsageReminderContainer.setVisibility(View.VISIBLE);
            mUsageReminderButton.setText(R.string.KChooseDate);

            mLocationReminderSwitch.setOnCheckedChangeListener(mLocationRemindersSwitchChangedListener);
            // The switch listener is attached first, so this change runs
            // onLocationRemindersSwitchChanged when the state actually changes.
            mLocationReminderSwitch.setChecked(false);
            mLocationReminderSwitch.setEnabled(true);

            mSaveButton.setText(R.string.KSaveToCollections);
            mDeleteButton.setVisibility(View.GONE);
        } else {
            // Done before setText so that filling the field does not re-enter onNameTextChanged.
            mNameEditText.removeTextChangedListener(mNameTextWatcher);
            mNameEditText.setFilters(new InputFilter[]{});
            mNameEditText.setOnFocusChangeListener(null);
            mNameEditText.setText(mCollection.getName());
            mNameEditText.setEnabled(mCollection.canEditName());
            if (mCollection.canEditName()) {
                mNameEditText.addTextChangedListener(mNameTextWatcher);
                // Added after the stored text is set, so a stored value over the limit stays
                // intact while new input is capped.
                mNameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH_NAME)});
                mNameEditText.setOnFocusChangeListener(mFocusChangeListener);
            }

            mDescriptionEditText.removeTextChangedListener(mDescriptionTextWatcher);
            mDescriptionEditText.setFilters(new InputFilter[]{});
            mDescriptionEditText.setOnFocusChangeListener(null);
            mDescriptionEditText.setText(mCollection.getDescription());
            mDescriptionEditText.setEnabled(mCollection.canEditDescription());
            if (mCollection.canEditDescription()) {
                mDescriptionEditText.addTextChangedListener(mDescriptionTextWatcher);
                mDescriptionEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH_DESCRIPTION)});
                mDescriptionEditText.setOnFocusChangeListener(mFocusChangeListener);
            }

            // Collections that cannot take a usage reminder hide the reminder row, and
            // onSaveButtonUpdate ignores reminder differences for them.
            if (mCollection.canSetUsageReminder()) {
                mUsageReminderContainer.setVisibility(View.VISIBLE);
                if (mCurrentReminder != null && mCurrentReminder.getTimestamp() > 0L) {
                    mUsageReminderButton.setText(CompatUtils.Html.fromHtml(String.format(
                            "%1$s (<small>%2$s</small>)",
                            getString(R.string.KChooseDate),
                            new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(getActivity()) ? DATE_TIME_FORMAT_24 :  DATE_TIME_FORMAT_AM_PM, Locale.US).format(new Date(mCurrentReminder.getTimestamp()))
                    )));
                } else {
                    mUsageReminderButton.setText(R.string.KChooseDate);
                }
            } else {
                mUsageReminderContainer.setVisibility(View.GONE);
            }

            mLocationReminderSwitch.setOnCheckedChangeListener(mLocationRemindersSwitchChangedListener);
            mLocationReminderSwitch.setChecked(mCollection.hasLocationReminders());
            mLocationReminderSwitch.setEnabled(true);

            mSaveButton.setText(R.string.KSaveChanges);
            mDeleteButton.setVisibility(mCollection.canDelete() ? View.VISIBLE : View.GONE);
        }
        // Runs at the end so the Save state matches the values just filled in.
        onSaveButtonUpdate();
    }

    /**
     * Looks up the stored reminder by the collection's unique id, and only if the collection
     * allows usage reminders. mCurrentReminder is a separate copy, so dialog edits do not touch
     * the persisted one and the timestamp comparison in onSaveButtonUpdate still detects changes.
     */
    public void setCollection(CBCollection collection) {
        mCollection = collection;
        mPersistedReminder = collection != null && collection.canSetUsageReminder() ? mWorkManager.find(collection.getUniqueCollectionId(), CollectionReminderWorkExecutor.class) : null;
        mCurrentReminder = mPersistedReminder != null ? new CBScheduledWork(mPersistedReminder) : null;
        setup();
    }

    /**
     * Progress is keyed by the loader class's hashCode; the finish handler hides it with the same
     * key. If the params lack valid coordinates, a last location younger than five minutes is
     * used. Otherwise a single location update is requested and the method returns, and the
     * callback re-enters this method with coordinates set so that the location step is skipped.
     * For example, a 2-minute-old fix is used at once, but a 6-minute-old one starts a new
     * request.
     */
    private void updateCuratedCollection(final CBUpdateCuratedCollectionParams params) {
        showIndeterminateProgress(CBUpdateCuratedCollectionLoader.class.hashCode());
        mSaveButton.setEnabled(false);

        if (!params.containsLatitude() || Double.isNaN(params.getLatitude()) || !params.containsLongitude() || Double.isNaN(params.getLongitude())) {
            final Location lastLocation = mLocationManager.getLastLocation();
            if (lastLocation == null || GeoUtils.getLocationAgeMs(lastLocation) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS) {
                synchronized (mLocationManager) {
                    int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                    long interval = 0;
                    long fastestInterval = 0;
                    float displacement = 0;
                    int expirationCount = 1;

                    // Requests one high-accuracy fix, with zero interval and zero displacement, so
                    // the first update is delivered and the request ends.
                    LocationRequest locationRequest = new LocationRequest().setPriority(priority).setInterval(interval).setFastestInterval(fastestInterval).setSmallestDisplacement(displacement).setNumUpdates(expirationCount);
                    long locationUpdateMaxAge = 3000L;
                    float locationUpdateMaxAccuracy = Float.POSITIVE_INFINITY;
                    boolean trackEvents = true;
                    boolean notifyEndUser = true;
                    mPendingLocationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // Holds the same lock as onPause and the requester. The identity check
                            // drops callbacks from a request that onPause cancelled or that a
                            // later request replaced. The retry is posted to the main handler
                            // because it touches views and starts a loader.
                            synchronized (mLocationManager) {
                                mLocationManager.stopLocationUpdatesAsync(this);
                                if (mPendingLocationListener == this) {
                                    mPendingLocationListener = null;
                                    params.setLatitude(location.getLatitude());
                                    params.setLongitude(location.getLongitude());
                                    getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateCuratedCollection(params);
                                        }
                                    });
                                }
                            }
                        }
                    };
                    // Called while holding the lock, so a callback on another thread cannot see
                    // mPendingLocationListener before it is assigned.
                    GeoUtils.tryUpdateLocation(locationRequest, mPendingLocationListener, locationUpdateMaxAge, locationUpdateMaxAccuracy, trackEvents, notifyEndUser);
                }
                return;
            }

            params.setLatitude(lastLocation.getLatitude());
            params.setLongitude(lastLocation.getLongitude());
        }

        // initLoader creates a new loader here because onLoadFinished destroyed the previous one
        // with this id.
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_UPDATE_COLLECTION_PARAMS, params);
        getLoaderManager().initLoader(CBUpdateCuratedCollectionLoader.LOADER_ID, args, this);
    }

    /**
     * Hides the progress and re-enables Save according to the current fields. Only HTTP 200 counts
     * as success. Otherwise the body is parsed as a JSON error and the first error's message is
     * used. A missing body, malformed JSON or an empty error list falls back to the generic
     * string, and the toast appears only while the fragment is visible.
     */
    private void onUpdateCuratedCollectionFinished(CBApiLoadResult<CuratedCollection> resultData) {

        hideIndeterminateProgress(CBUpdateCuratedCollectionLoader.class.hashCode());
        onSaveButtonUpdate();

        HttpResponse<CuratedCollection> response = resultData.getResult();
        if (response != null && response.getCode() == 200) {
            onCuratedCollectionUpdated(response.getObject());
        } else {
            String errorMessage;
            byte[] data = response != null ? response.getData() : null;
            // new String(byte[]) decodes with the platform default charset.
            String dataString = data != null && data.length > 0 ? new String(data) : null;

            try {
                JSONObject dataJSON = dataString != null ? new JSONObject(dataString) : null;
                ResponseError errorResponse = dataJSON != null ? new ResponseError(dataJSON) : null;
                ResponseError.Error[] errors = errorResponse != null ? errorResponse.getErrors() : null;
                errorMessage = errors != null && errors.length > 0 ? errors[0].getMessage() : null;
            } catch (Throwable x) {
                errorMessage = null;
                Log.e(LOG_TAG, x.getMessage(), x);
            }

            String toastText = isVisible() ? (errorMessage != null ? errorMessage : getString(R.string.KErrUpdateCollection)) : null;
            if (toastText != null)
                Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the local collection with the server's copy before updating the reminder, so the
     * reminder uses the fresh name. The cache is refreshed only if it already holds this
     * collection, so an edit never adds a new cache entry.
     */
    private void onCuratedCollectionUpdated(CuratedCollection collection) {
        mCollection = new CBCuratedCollection(collection);
        updateCollectionReminder();
        if (mCacheManager.hasCuratedCollection(mCollection.getId()))
            mCacheManager.putCuratedCollection((CBCuratedCollection) mCollection);
        if (mListener != null)
            mListener.onCollectionUpdated(mCollection, mPersistedReminder);
    }

    /**
     * Unlike the two update paths, creation attaches no location and starts its loader at once.
     */
    private void createUserCollection(CBCreateUserCollectionParams params) {
        showIndeterminateProgress(CBCreateUserCollectionLoader.class.hashCode());
        mSaveButton.setEnabled(false);

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_CREATE_USER_COLLECTION_PARAMS, params);
        getLoaderManager().initLoader(CBCreateUserCollectionLoader.LOADER_ID, args, this);
    }

    /**
     * Same result handling as the curated update, with the create error string as the fallback.
     */
    private void onCreateUserCollectionFinished(CBApiLoadResult<UserCollection> resultData) {
        hideIndeterminateProgress(CBCreateUserCollectionLoader.class.hashCode());
        onSaveButtonUpdate();

        HttpResponse<UserCollection> response = resultData.getResult();
        if (response != null && response.getCode() == 200) {
            onUserCollectionCreated(response.getObject());
        } else {
            String errorMessage = null;
            byte[] data = response != null ? response.getData() : null;
            String dataString = data != null && data.length > 0 ? new String(data) : null;

            try {
                JSONObject dataJSON = dataString != null ? new JSONObject(dataString) : null;
                ResponseError errorResponse = dataJSON != null ? new ResponseError(dataJSON) : null;
                ResponseError.Error[] errors = errorResponse != null ? errorResponse.getErrors() : null;
                errorMessage = errors != null && errors.length > 0 ? errors[0].getMessage() : null;
            } catch (Throwable x) {
                errorMessage = null;
                Log.e(LOG_TAG, x.getMessage(), x);
            }

            String toastText = isVisible() ? (errorMessage != null ? errorMessage : getString(R.string.KErrCreateCollection)) : null;
            if (toastText != null)
                Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * mCollection is set before updateCollectionReminder because scheduling needs the new
     * collection's unique id and name. In create mode mPersistedReminder is null, so a picked date
     * is scheduled as a newly created reminder.
     */
    private void onUserCollectionCreated(UserCollection collection) {
        mCollection = new CBUserCollection(collection);
        updateCollectionReminder();
        if (mListener != null)
            mListener.onCollectionCreated(mCollection, mPersistedReminder);
    }

    /**
     * Same location-then-load flow as updateCuratedCollection, but it re-enters this method and
     * sends the user collection params under the shared update key.
     */
    private void updateUserCollection(final CBUpdateUserCollectionParams params) {
        showIndeterminateProgress(CBUpdateUserCollectionLoader.class.hashCode());
        mSaveButton.setEnabled(false);

        if (!params.containsLatitude() || Double.isNaN(params.getLatitude()) || !params.containsLongitude() || Double.isNaN(params.getLongitude())) {
            final Location lastLocation = mLocationManager.getLastLocation();
            if (lastLocation == null || GeoUtils.getLocationAgeMs(lastLocation) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS) {
                synchronized (mLocationManager) {
                    int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                    long interval = 0;
                    long fastestInterval = 0;
                    float displacement = 0;
                    int expirationCount = 1;

                    LocationRequest locationRequest = new LocationRequest().setPriority(priority).setInterval(interval).setFastestInterval(fastestInterval).setSmallestDisplacement(displacement).setNumUpdates(expirationCount);
                    long locationUpdateMaxAge = 3000L;
                    float locationUpdateMaxAccuracy = Float.POSITIVE_INFINITY;
                    boolean trackEvents = true;
                    boolean notifyEndUser = true;
                    mPendingLocationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            synchronized (mLocationManager) {
                                mLocationManager.stopLocationUpdatesAsync(this);
                                if (mPendingLocationListener == this) {
                                    mPendingLocationListener = null;
                                    params.setLatitude(location.getLatitude());
                                    params.setLongitude(location.getLongitude());
                                    getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This second pass finds both coordinates set and goes
                                            // straight to the loader.
                                            updateUserCollection(params);
                                        }
                                    });
                                }
                            }
                        }
                    };
                    GeoUtils.tryUpdateLocation(locationRequest, mPendingLocationListener, locationUpdateMaxAge, locationUpdateMaxAccuracy, trackEvents, notifyEndUser);
                }
                return;
            }

            params.setLatitude(lastLocation.getLatitude());
            params.setLongitude(lastLocation.getLongitude());
        }

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_UPDATE_COLLECTION_PARAMS, params);
        getLoaderManager().initLoader(CBUpdateUserCollectionLoader.LOADER_ID, args, this);
    }

    /**
     * Same result handling as the other finish handlers, with the update error string as the
     * fallback.
     */
    private void onUpdateUserCollectionFinished(CBApiLoadResult<UserCollection> resultData) {
        hideIndeterminateProgress(CBUpdateUserCollectionLoader.class.hashCode());
        onSaveButtonUpdate();

        HttpResponse<UserCollection> response = resultData.getResult();
        if (response != null && response.getCode() == 200) {
            onUserCollectionUpdated(response.getObject());
        } else {
            String errorMessage;
            byte[] data = response != null ? response.getData() : null;
            String dataString = data != null && data.length > 0 ? new String(data) : null;

            try {
                JSONObject dataJSON = dataString != null ? new JSONObject(dataString) : null;
                ResponseError errorResponse = dataJSON != null ? new ResponseError(dataJSON) : null;
                ResponseError.Error[] errors = errorResponse != null ? errorResponse.getErrors() : null;
                errorMessage = errors != null && errors.length > 0 ? errors[0].getMessage() : null;
            } catch (Throwable x) {
                errorMessage = null;
                Log.e(LOG_TAG, x.getMessage(), x);
            }

            String toastText = isVisible() ? (errorMessage != null ? errorMessage : getString(R.string.KErrUpdateCollection)) : null;
            if (toastText != null)
                Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same sequence as onCuratedCollectionUpdated, applied to the user collection cache.
     */
    private void onUserCollectionUpdated(UserCollection collection) {
        mCollection = new CBUserCollection(collection);
        updateCollectionReminder();
        if (mCacheManager.hasUserCollection(mCollection.getId()))
            mCacheManager.putUserCollection((CBUserCollection) mCollection);
        if (mListener != null)
            mListener.onCollectionUpdated(mCollection, mPersistedReminder);
    }

    /**
     * Runs in two stages: with confirmation it shows a dialog whose positive button calls back
     * here with false, and any other button only dismisses it. Without confirmation it sends a
     * delete only for a user collection with a non-empty id; curated collections never reach the
     * loader.
     */
    private void onDeleteCollection(boolean promptForConfirmation) {
        if (promptForConfirmation) {
            final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialogFragment.dismiss();
                    if (view.getId() == R.id.button_positive) {
                        CBManageCollectionFragment.this.onDeleteCollection(false);
                    }
                }
            };
            // Spaces in the name become non-breaking spaces so the name does not wrap inside the
            // title; the result is rendered through fromHtml.
            alertDialogFragment.setTitle(CompatUtils.Html.fromHtml(mLocalizationManager.getString("v6_delete_collection_warning_primary").replace("{collection_name}", mCollection.getName().replace(' ', '\u00A0'))));
            alertDialogFragment.setMessage(CompatUtils.Html.fromHtml(mLocalizationManager.getString("delete_collection_warning_secondary")));
            alertDialogFragment.setPositiveButton(mLocalizationManager.getString("delete_collection_warning_delete_button"), listener);
            alertDialogFragment.setNeutralButton(mLocalizationManager.getString("delete_collection_warning_cancel_button"), listener);
            alertDialogFragment.setCancelable(true);
            alertDialogFragment.show(getFragmentManager(), null);
        } else {
            String collectionId = mCollection.getId();
            if (StringUtil.length(collectionId) > 0 && mCollection instanceof CBUserCollection) {
                CBDeleteUserCollectionParams params = new CBDeleteUserCollectionParams();
                params.setCollectionId(collectionId);
                deleteUserCollection(params);
            }
        }
    }

    /**
     * Unlike create and update, this does not disable Save; the progress indicator is the only
     * busy signal.
     */
    private void deleteUserCollection(CBDeleteUserCollectionParams params) {
        showIndeterminateProgress(CBDeleteUserCollectionLoader.class.hashCode());

        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_DELETE_USER_COLLECTION_PARAMS, params);
        getLoaderManager().initLoader(CBDeleteUserCollectionLoader.LOADER_ID, args, this);
    }

    /**
     * Same error parsing as the other handlers, with the delete error string as the fallback, and
     * no Save re-check.
     */
    private void onDeleteUserCollectionFinished(CBApiLoadResult<Void> resultData) {
        hideIndeterminateProgress(CBDeleteUserCollectionLoader.class.hashCode());

        HttpResponse<Void> response = resultData.getResult();
        if (response != null && response.getCode() == 200) {
            onUserCollectionDeleted();
        } else {
            String errorMessage;
            byte[] data = response != null ? response.getData() : null;
            String dataString = data != null && data.length > 0 ? new String(data) : null;

            try {
                JSONObject dataJSON = dataString != null ? new JSONObject(dataString) : null;
                ResponseError errorResponse = dataJSON != null ? new ResponseError(dataJSON) : null;
                ResponseError.Error[] errors = errorResponse != null ? errorResponse.getErrors() : null;
                errorMessage = errors != null && errors.length > 0 ? errors[0].getMessage() : null;
            } catch (Throwable x) {
                errorMessage = null;
                Log.e(LOG_TAG, x.getMessage(), x);
            }

            String toastText = isVisible() ? (errorMessage != null ? errorMessage : getString(R.string.KErrDeleteCollection)) : null;
            if (toastText != null)
                Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancels the reminder stored for this collection's unique id, looked up again in the work
     * manager. It then clears all collection and reminder state and calls setup, which leaves the
     * screen in create mode. The listener receives the instance that was captured before the field
     * was cleared.
     */
    private void onUserCollectionDeleted() {
        CBWorkManager workManager = CBWorkManager.getInstance();
        CBScheduledWork reminder = workManager.find(mCollection.getUniqueCollectionId(), CollectionReminderWorkExecutor.class);
        if (reminder != null)
            workManager.cancel(reminder.getId());

        CBCollection deletedCollection = mCollection;
        mCollection = null;
        mPersistedReminder = null;
        mCurrentReminder = null;

        setup();

        if (mListener != null)
            mListener.onCollectionDeleted(deletedCollection);
    }

    /**
     * The timestamp is taken just after launch, which returns without waiting, so the later
     * difference measures how fast the result came back.
     */
    private void requestBackgroundLocationPermission() {
        mPermissionsRequestLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        mPermissionsRequestLaunchTimestamp = System.currentTimeMillis();
    }

    /**
     * For example, a denial 120 ms after launch is treated as the system refusing without a dialog
     * and opens app settings, while a denial after 2 s is broadcast. Grants and slow denials are
     * broadcast on the worker handler as a CBPermissionRequestEvent.
     */
    private void onRequestBackgroundLocationPermissionResult(final boolean isGranted) {
        if (!isGranted && System.currentTimeMillis() - mPermissionsRequestLaunchTimestamp < PERMISSION_REQUEST_AUTO_DENY_THRESHOLD) {
            openApplicationSettings();
        } else {
            getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    CBEventManager.getInstance().broadcastEvent(new CBPermissionRequestEvent(Manifest.permission.ACCESS_BACKGROUND_LOCATION, isGranted));
                }
            });
        }
    }

    /**
     * Opens this app's notification settings page. A device without that screen throws
     * ActivityNotFoundException, which is logged and otherwise ignored.
     */
    private void openNotificationSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, CBApplication.getInstance().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        } catch (ActivityNotFoundException x) {
            Log.e(LOG_TAG, x.getMessage(), x);
        }
    }

    /**
     * Opens this app's details page through a package: URI built from the application's package
     * name, with the same flags and error handling as openNotificationSettings.
     */
    private void openApplicationSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse(String.format("package:%1$s", CBApplication.getInstance().getPackageName())));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        } catch (ActivityNotFoundException x) {
            Log.e(LOG_TAG, x.getMessage(), x);
        }
    }

    /**
     * Compares the persisted and current reminder timestamps and does nothing when they are equal.
     * A current timestamp of 0 cancels the stored work, clears both fields and logs a deleted
     * event. Any other timestamp cancels the old work if there was one, schedules the current
     * reminder, records a copy as persisted, shows a toast and logs a created or modified event.
     * For example, 0 changing to T is logged as created, and T1 changing to T2 as modified.
     */
    private void updateCollectionReminder() {
        long existingTimestamp = mPersistedReminder != null ? mPersistedReminder.getTimestamp() : 0;
        long updatedTimestamp = mCurrentReminder != null ? mCurrentReminder.getTimestamp() : 0;

        if (existingTimestamp != updatedTimestamp) {
            CBWorkManager workManager = CBWorkManager.getInstance();

            if (updatedTimestamp == 0) {
                // mPersistedReminder is non-null here: the timestamps differ and the current one
                // is 0, so the existing timestamp is non-zero, which requires a persisted
                // reminder.
                workManager.cancel(mPersistedReminder.getId());

                mPersistedReminder = null;
                mCurrentReminder = null;

                CBEvent event = new CBEvent(EventType.COLLECTION_USAGE_REMINDER_DELETED);
                CBUnstructuredEventData unstructuredData = new CBUnstructuredEventData();
                if (mCollection == null) {
                    unstructuredData.put(EVENT_PROPERTY_COLLECTION_TYPE, EVENT_PROPERTY_VALUE_COLLECTION_TYPE_USER);
                } else {
                    unstructuredData.setPrimaryDataKey(EVENT_PROPERTY_COLLECTION_ID)
                            .put(EVENT_PROPERTY_COLLECTION_ID, mCollection.getId());

                    String collectionType = null;
                    if (mCollection instanceof CBCuratedCollection)
                        collectionType = EVENT_PROPERTY_VALUE_COLLECTION_TYPE_CURATED;
                    else if (mCollection instanceof CBUserCollection)
                        collectionType = EVENT_PROPERTY_VALUE_COLLECTION_TYPE_USER;

                    unstructuredData.put(EVENT_PROPERTY_COLLECTION_TYPE, collectionType);
                }

                event.setUnstructuredData(unstructuredData);
                mLogger.log(event);
            } else {
                // Without this cancel, changing the date would leave the old work scheduled
                // alongside the new one.
                if (existingTimestamp > 0)
                    workManager.cancel(mPersistedReminder.getId());

                Date updatedDate = new Date(updatedTimestamp);

                // The executor's data carries the collection name and class, serialised through
                // toString into the scheduled work.
                CollectionReminderWorkExecutor.Data workExecutorData = new CollectionReminderWorkExecutor.Data();
                workExecutorData.setCollectionName(mCollection.getName());
                workExecutorData.setCollectionClass(mCollection.getClass());

                mCurrentReminder.setTimestamp(updatedDate.getTime());
                // The target id links the work to the collection, so setCollection and
                // onUserCollectionDeleted can find it again with find.
                mCurrentReminder.setTargetId(mCollection.getUniqueCollectionId());
                mCurrentReminder.setData(workExecutorData.toString());
                workManager.schedule(mCurrentReminder);

                // Stores a copy so that later dialog edits to mCurrentReminder do not change the
                // persisted state used for comparisons.
                mPersistedReminder = new CBScheduledWork(mCurrentReminder);

                // This can run from a loader callback after the fragment is detached, when there
                // is no activity to show a toast on.
                if (isAdded()) {
                    FragmentActivity activity = getActivity();
                    String dateFormat = android.text.format.DateFormat.is24HourFormat(activity) ? DATE_TIME_FORMAT_24 : DATE_TIME_FORMAT_AM_PM;
                    SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
                    Toast.makeText(activity, mLocalizationManager.getString("collection_reminder_schedule_set_toast").replace("{date}", format.format(updatedDate)), Toast.LENGTH_LONG).show();
                }

                CBLogger logger = mLogger;
                // Created when nothing was scheduled before; modified when an earlier reminder was
                // replaced.
                CBEvent event = new CBEvent(existingTimestamp == 0 ? EventType.COLLECTION_USAGE_REMINDER_CREATED : EventType.COLLECTION_USAGE_REMINDER_MODIFIED);
                CBUnstructuredEventData unstructuredData = new CBUnstructuredEventData()
                        .setPrimaryDataKey(EVENT_PROPERTY_COLLECTION_ID)
                        .put(EVENT_PROPERTY_COLLECTION_ID, mCollection.getId());

                String collectionType = null;
                if (mCollection instanceof CBCuratedCollection)
                    collectionType = EVENT_PROPERTY_VALUE_COLLECTION_TYPE_CURATED;
                else if (mCollection instanceof CBUserCollection)
                    collectionType = EVENT_PROPERTY_VALUE_COLLECTION_TYPE_USER;

                unstructuredData.put(EVENT_PROPERTY_COLLECTION_TYPE, collectionType)
                        .put(EVENT_PROPERTY_ALERT_DATE_TIME, new SimpleDateFormat(EVENT_PROPERTY_VALUE_ALERT_DATE_TIME_FORMAT, Locale.US).format(updatedDate));
                logger.log(event.setUnstructuredData(unstructuredData));
            }
        }
    }

    /**
     * Holds a single listener; passing null stops notifications, since every call site checks for
     * null.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The reminder argument is mPersistedReminder after updateCollectionReminder has run, so it is
     * null when no reminder is scheduled.
     */
    public static interface Listener {
        void onCollectionCreated(CBCollection collection, CBScheduledWork reminder);
        void onCollectionUpdated(CBCollection collection, CBScheduledWork reminder);
        void onCollectionDeleted(CBCollection collection);
    }
}

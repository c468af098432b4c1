/*
 * Turns nearby places into location-reminder geofences, and turns geofence events into
 * notifications. A setup request goes through setupGeofences to a background service or scheduled
 * job. That service or job runs setupGeofencesInternal on its own handler thread, which picks the
 * nearest eligible places around a fresh or recent fix and adds or removes fences to match.
 * Geofence broadcasts reach GenericBroadcastReceiver, which passes them to
 * onLocationGeofencingEvent; that builds one notification per place and either shows it through
 * onShowLocationReminderNotification or delays it by alarm back through the same receiver.
 * Delivering a reminder records it and reruns setup, and registered suppressors can block
 * delivery.
 */
package net.obriro.android.location;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.obriro.android.CBApplication;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBLocationDetailsActivity;
import net.obriro.android.activity.CBNotificationActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.location.model.CBArea;
import net.obriro.android.location.model.CBGeofence;
import net.obriro.android.location.model.CBGeofenceLocation;
import net.obriro.android.location.model.CBLocationReminder;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBEventDataLocation;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.ParcelableUtil;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.LocationAlertMode;
import net.obriro.sdk.model.UserSession;

/**
 * Process-wide singleton reached through getInstance; all its collaborators are fetched once in
 * the private constructor.
 */
public final class CBLocationRemindersManager {

	/**
	 * Callback for code that needs location reminders blocked while it is registered; at delivery
	 * time every registered suppressor is called instead of the notification being shown.
	 */
	public static interface NotificationSuppressor {

		public void onNotificationSuppressed(Context context, String locationId, String locationName);

	}

	/**
	 * Keys for the unstructured data attached to the events this class logs.
	 */
	private static final String EVENT_DATA_PROPERTY_ALERT = "alert";
	private static final String EVENT_DATA_PROPERTY_SETTING = "setting";
	private static final String EVENT_DATA_PROPERTY_REDEMPTION_LOCATION = "Redemption Location";
	private static final String EVENT_DATA_PROPERTY_SUPPRESS_REASON = "reason";

	// 06:00 AM
	private static final long SERVICE_START_TIME_OF_DAY_MILLIS = 6 * 60 * 60 * 1000;
	// 11:59 PM
	private static final long SERVICE_STOP_TIME_OF_DAY_MILLIS = (23 * 60 * 60 + 59 * 60) * 1000;

	/**
	 * Radius given to every reminder fence. It is also the largest distance GeoUtils.distance may
	 * report between the current fix and the place before a reminder is suppressed.
	 */
	private static final float LOCATION_GEOFENCE_RADIUS = 100;
	/**
	 * A fix whose getAccuracy is this value or larger suppresses the reminder.
	 */
	private static final float LOCATION_REMINDER_ACCEPTED_ACCURACY = 100;
	/**
	 * A last known fix at least this old (60 s) is not used for setup; a new single fix is
	 * requested instead.
	 */
	private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 60 * 1000;
	/**
	 * Spacing in ms between alarm-published reminders when several fences trigger together; e.g.
	 * three places entered at time T publish at T, T+10 s and T+20 s.
	 */
	private static final int LOCATION_REMINDER_DELAY = 10 * 1000;

	/**
	 * Upper bound on reminder fences registered at once; only the nearest candidates up to this
	 * count get a fence.
	 */
	private static final int MAX_GEOFENCE_COUNT = 20;

	private final Context mContext;
	private final CBApiManager mApiManager;
	private final CBLocationManager mLocationManager;
	private final CBPreferencesManager mPreferencesManager;
	private final CBDatabase mDatabase;
	private final CBLogger mLogger;
	private final Random mRandom;
	private final AlarmManager mAlarmManager;
	private final NotificationManager mNotificationManager;
	/**
	 * Held as Object and left null below Lollipop, so the JobScheduler type is only cast on the
	 * branch where the API level allows it.
	 */
	private final Object mJobScheduler;
	private final CBGeofenceLocationProvider mGeofenceLocationProvider;

	/**
	 * Broadcast PendingIntent shared by every reminder fence; it is passed both when adding and
	 * when clearing fences, so all events arrive at the receiver's geofence action.
	 */
	private final PendingIntent mLocationGeofencePendingIntent;
	private final Handler mWorkerHandler;

	/**
	 * Registered suppressors keyed by the token returned from addNotificationSuppressor; every
	 * access is synchronized on the map itself.
	 */
	private final Map<Long, NotificationSuppressor> mNotificationSuppressors;

	/**
	 * Listener waiting for a one-shot fix during setup; it is read and written only under the
	 * mLocationManager lock and is non-null while a fresh fix is awaited.
	 */
	private LocationListener mPendingLocationListener;

	private final ComponentName mSetupGeofenceJobServiceComponentName;

	/**
	 * Localized message templates whose keys share the reminder prefix; one is picked at random
	 * per reminder, with {location_name} replaced by the place name.
	 */
	private final List<String> mNotificationTextVariants;

	/**
	 * Wires the collaborators once. The provider listener makes any change in the place dataset
	 * rerun geofence setup with NaN coordinates, so that setup falls back to the last or a fresh
	 * fix.
	 */
	private CBLocationRemindersManager() {
		mContext = (CBApplication) CBApplication.getInstance();
		mApiManager = CBApiManager.getInstance();
		mLocationManager = CBLocationManager.getInstance();
		mPreferencesManager = CBPreferencesManager.getInstance();
		mDatabase = CBDatabase.getInstance();
		mLogger = CBLogger.getInstance();
		mRandom = new Random(System.currentTimeMillis() + System.identityHashCode(this));

		mGeofenceLocationProvider = new CBCognitoGeofenceLocationProvider();
		mGeofenceLocationProvider.initialize();
		mGeofenceLocationProvider.setListener(new CBGeofenceLocationProvider.Listener() {

			@Override
			public void onDatasetChanged(CBGeofenceLocationProvider provider) {
				onGeofenceLocationsChanged();
			}

		});

		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mJobScheduler = null;
			mSetupGeofenceJobServiceComponentName = null;
		} else {
			mJobScheduler = mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			mSetupGeofenceJobServiceComponentName = new ComponentName(mContext, SetupGeofencesJobService.class);
		}
		// On Android S and later this intent must be mutable, since the location service adds the
		// geofencing event extras to it when a fence fires.
		mLocationGeofencePendingIntent = PendingIntent.getBroadcast(
				mContext,
				0,
				new Intent(mContext, GenericBroadcastReceiver.class)
						.setAction(GenericBroadcastReceiver.ACTION_LOCATION_GEOFENCE),
				PendingIntent.FLAG_UPDATE_CURRENT
						| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

		mWorkerHandler = ((CBApplication) mContext).getWorkerHandler();

		mNotificationSuppressors = new HashMap<Long, CBLocationRemindersManager.NotificationSuppressor>(1);

		mNotificationTextVariants = CBLocalizationManager.getInstance().getStringsByKeyPrefix("location_reminder_message_");
	}

	public static final CBLocationRemindersManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Public entry point; the NaN coordinates tell setup to find a location itself.
	 */
	public final void setup() {
		setupGeofences(Double.NaN, Double.NaN);
	}

	/**
	 * The token is the elapsed-realtime millisecond of registration. Two registrations in the same
	 * millisecond share a token, and the later one replaces the earlier entry. Pass the token to
	 * removeNotificationSuppressor to unregister.
	 */
	public final long addNotificationSuppressor(NotificationSuppressor suppressor) {
		synchronized (mNotificationSuppressors) {
			final long token = SystemClock.elapsedRealtime();

			mNotificationSuppressors.put(Long.valueOf(token), suppressor);

			return token;
		}
	}

	public final void removeNotificationSuppressor(long token) {
		synchronized (mNotificationSuppressors) {
			mNotificationSuppressors.remove(Long.valueOf(token));
		}
	}

	private final void onGeofenceLocationsChanged() {
		setupGeofences(Double.NaN, Double.NaN);
	}

	/**
	 * Queues setup off the caller's thread. Below Lollipop it starts SetupGeofencesService.
	 * Otherwise it cancels any queued job with the same id and schedules a new one needing any
	 * network, so at most one setup job is queued and it carries the newest coordinates. NaN
	 * coordinates pass through unchanged.
	 */
	private final void setupGeofences(double locationLatitude, double locationLongitude) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Intent serviceIntent = new Intent(mContext, SetupGeofencesService.class);
			serviceIntent.putExtra(SetupGeofencesService.EXTRA_LATITUDE, locationLatitude);
			serviceIntent.putExtra(SetupGeofencesService.EXTRA_LONGITUDE, locationLongitude);
			mContext.startService(serviceIntent);
		} else {
			PersistableBundle jobParams = new PersistableBundle();
			jobParams.putDouble(SetupGeofencesJobService.EXTRA_LATITUDE, locationLatitude);
			jobParams.putDouble(SetupGeofencesJobService.EXTRA_LONGITUDE, locationLongitude);
			JobScheduler jobScheduler = (JobScheduler) mJobScheduler;
			jobScheduler.cancel(SetupGeofencesJobService.JOB_ID);
			jobScheduler.schedule(new JobInfo.Builder(SetupGeofencesJobService.JOB_ID, mSetupGeofenceJobServiceComponentName)
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(jobParams).build());
		}
	}

	/**
	 * Brings the registered reminder fences in line with the nearest eligible places. The callback
	 * runs immediately when permission is missing or alerts are off, and otherwise at the end of
	 * the pass. When a fresh fix is needed, it returns without calling back, and the whole method
	 * reruns with the same handler and callback once the fix arrives.
	 */
	private final void setupGeofencesInternal(final double currentLocationLatitude, final double currentLocationLongitude,
			final Handler asyncHandler, final Runnable callback) {
		if (!GeoUtils.hasLocationPermission()) {
			if (callback != null) {
				callback.run();
			}
			return;
		}

		final UserSession session = mApiManager.getUserSession();

		// With no session, or with location alerts turned off, the else branch clears every
		// reminder fence instead.
		if (session != null && session.getUserDetails().isLocationAlertEnabled()) {
			double locationLatitude = currentLocationLatitude;
			double locationLongitude = currentLocationLongitude;

			if (Double.isNaN(currentLocationLatitude) || Double.isNaN(currentLocationLongitude)) {
				final Location lastLocation = mLocationManager.getLastLocation();

				// Example: a last fix 45 s old is used directly, while one 75 s old, or no fix at
				// all, triggers a fresh single-fix request.
				if (lastLocation == null || GeoUtils.getLocationAgeMs(lastLocation) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS) {
					synchronized (mLocationManager) {
						// Only one fix request is pending at a time; an older request is stopped
						// before a new listener replaces it.
						if (mPendingLocationListener != null) {
							mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
							mPendingLocationListener = null;
						}

						// Request a fresh fix and retry the setup once it arrives
						mPendingLocationListener = new LocationListener() {

							@Override
							public void onLocationChanged(Location location) {
								synchronized (mLocationManager) {
									mLocationManager.stopLocationUpdatesAsync(this);

									// The field is cleared before re-entering, so the retry does
									// not find its own listener pending; if another path already
									// cleared it, this fix is ignored.
									if (mPendingLocationListener != null) {
										mPendingLocationListener = null;
										setupGeofencesInternal(location.getLatitude(), location.getLongitude(), asyncHandler, callback);
									}
								}
							}

						};

						// Asks for one high-accuracy update with no interval or displacement
						// limits; the callback stays deferred until the listener reruns setup.
						GeoUtils.tryUpdateLocation(
								new LocationRequest()
										.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
										.setInterval(0)
										.setFastestInterval(0)
										.setSmallestDisplacement(0)
										.setNumUpdates(1),
								mPendingLocationListener,
								2000,
								Float.POSITIVE_INFINITY,
								true,
								true,
								asyncHandler);
						return;
					}
				} else {
					locationLatitude = lastLocation.getLatitude();
					locationLongitude = lastLocation.getLongitude();
				}
			}

			// Candidate places are looked up in a 500 by 500 area built around the chosen
			// coordinates.
			final CBArea viewport = new CBArea(locationLatitude, locationLongitude, 500, 500);
			final Collection<? extends CBGeofenceLocation> viewportLocations;
			final Set<CBGeofence> geofences;

			viewportLocations = mGeofenceLocationProvider.getGeofenceableLocations(viewport);

			if ((viewportLocations != null ? viewportLocations.size() : 0) > 0) {
				final List<CBGeofenceLocation> geofenceLocations = new ArrayList<CBGeofenceLocation>();

				// With the daily limit on, a place that already got a reminder today
				// (DateUtils.isToday, local calendar day) is left out, so it gets no fence until a
				// later day.
				if (mPreferencesManager.isLimitDailyLocationReminders()) {
					for (CBGeofenceLocation location : viewportLocations) {
						CBLocationReminder reminder = mDatabase.getLastLocationReminder(session.getUserId(), location.getId());

						if (reminder == null || !DateUtils.isToday(reminder.getTimestamp())) {
							geofenceLocations.add(location);
						}
					}
				} else {
					geofenceLocations.addAll(viewportLocations);
				}

				final int fenceableLocationCount = geofenceLocations.size();

				if (fenceableLocationCount > 0) {
					// Sorts nearest first using the comparator's squared degree difference, then
					// cuts the list to MAX_GEOFENCE_COUNT; e.g. 35 candidates keep the 20 nearest.
					Collections.sort(geofenceLocations, new NearbyGeofenceLocationsComparator(locationLatitude, locationLongitude));

					final int geofenceCount = Math.min(fenceableLocationCount, MAX_GEOFENCE_COUNT);

					geofences = new HashSet<CBGeofence>(geofenceCount);

					for (int i = 0; i < geofenceCount; ++i) {
						final CBGeofenceLocation location = geofenceLocations.get(i);
						// Each fence uses the place id as its own id, so triggering request ids
						// map straight back to places in the event handler.
						final CBGeofence geofence = new CBGeofence();

						geofence.setId(location.getId());
						geofence.setType(CBGeofence.TYPE_LOCATION_REMINDER);
						geofence.setName(location.getName());
						geofence.setLatitude(location.getLatitude());
						geofence.setLongitude(location.getLongitude());
						geofence.setRadius(LOCATION_GEOFENCE_RADIUS);
						geofence.setEvents(3);
						geofence.setDuration(Geofence.NEVER_EXPIRE);
						geofence.setNotificationDelay(0);

						geofences.add(geofence);
					}
				} else {
					geofences = null;
				}
			} else {
				geofences = null;
			}

			// Existing reminder fences are read back so the new set can be applied as a difference
			// rather than a full re-registration.
			final Set<CBGeofence> existingGeofences = new HashSet<CBGeofence>();

			mLocationManager.getGeofences(CBGeofence.TYPE_LOCATION_REMINDER, existingGeofences);

			if (geofences == null || geofences.size() == 0) {
				if (existingGeofences.size() > 0) {
					mLocationManager.clearGeofences(mLocationGeofencePendingIntent, CBGeofence.TYPE_LOCATION_REMINDER, null);
				}
			} else {
				if (existingGeofences.size() == 0) {
					mLocationManager.addGeofences(new ArrayList<CBGeofence>(geofences), mLocationGeofencePendingIntent,
							1, true, null);
				} else {
					// Fences present in both sets stay untouched. Existing ones missing from the
					// new set are removed by id, and new ones not yet registered are added.
					// Matching relies on CBGeofence equality through HashSet.contains and
					// List.remove.
					List<String> removeGeofenceIds = new ArrayList<String>();
					List<CBGeofence> addGeofences = new LinkedList<CBGeofence>(geofences);

					for (CBGeofence existingGeofence : existingGeofences) {
						if (geofences.contains(existingGeofence)) {
							addGeofences.remove(existingGeofence);
						} else {
							removeGeofenceIds.add(existingGeofence.getId());
						}
					}

					if (removeGeofenceIds.size() > 0) {
						mLocationManager.removeGeofences(removeGeofenceIds, null);
					}

					if (addGeofences.size() > 0) {
						mLocationManager.addGeofences(addGeofences, mLocationGeofencePendingIntent,
								1, true, null);
					}
				}
			}

			if (callback != null) {
				// While the setup handler's thread is alive, the callback is posted there so it
				// runs after this pass returns; if that thread has ended, the callback runs
				// inline.
				if (asyncHandler != null && asyncHandler.getLooper().getThread().isAlive()) {
					asyncHandler.post(callback);
				} else {
					callback.run();
				}
			}
		} else {
			mLocationManager.clearGeofences(mLocationGeofencePendingIntent, CBGeofence.TYPE_LOCATION_REMINDER, null);

			if (callback != null) {
				callback.run();
			}
		}
	}

	/**
	 * Handles one geofencing broadcast. It applies the night window and stores the new status of
	 * each triggering fence. It then logs enter and exit events and, on enter, builds and either
	 * shows or schedules one notification per place.
	 */
	private final void onLocationGeofencingEvent(GeofencingEvent event) {
		final UserSession session = mApiManager.getUserSession();

		if (session == null) {
			return;
		}

		if (mPreferencesManager.isNightLocationRemindersDisabled()) {
			final Calendar calNow = Calendar.getInstance();
			final Calendar calServiceStart = Calendar.getInstance();

			calServiceStart.setTimeInMillis(calNow.getTimeInMillis());
			// Hours and minutes come from the constants. For the start, 21,600,000 / 3,600,000 =
			// 6. For the stop, 86,340,000 / 3,600,000 = 23 and 86,340,000 / 60,000 = 1,439, where
			// 1,439 % 60 = 59. This gives today's 06:00 and 23:59.
			calServiceStart.set(Calendar.HOUR_OF_DAY, (int) ((SERVICE_START_TIME_OF_DAY_MILLIS / (60 * 60 * 1000)) % 24));
			calServiceStart.set(Calendar.MINUTE, 0);
			calServiceStart.set(Calendar.SECOND, 0);
			calServiceStart.set(Calendar.MILLISECOND, 0);

			final Calendar calServiceStop = Calendar.getInstance();

			calServiceStop.setTimeInMillis(calNow.getTimeInMillis());
			calServiceStop.set(Calendar.HOUR_OF_DAY, (int) ((SERVICE_STOP_TIME_OF_DAY_MILLIS / (60 * 60 * 1000)) % 24));
			calServiceStop.set(Calendar.MINUTE, (int) ((SERVICE_STOP_TIME_OF_DAY_MILLIS / (60 * 1000)) % 60));
			calServiceStop.set(Calendar.SECOND, 0);
			calServiceStop.set(Calendar.MILLISECOND, 0);

			// Events before 06:00, or at or after 23:59 today, are dropped entirely; e.g. 05:30
			// and 23:59:30 return here, while 14:00 continues.
			if (calNow.compareTo(calServiceStart) < 0 || calNow.compareTo(calServiceStop) >= 0) {
				return;
			}
		}

		final List<Geofence> triggeredGeofenceObjs = event.getTriggeringGeofences();
		final int triggeredGeofencesCount = (triggeredGeofenceObjs != null ? triggeredGeofenceObjs.size() : 0);

		if (triggeredGeofencesCount > 0) {
			final int geofenceTransition = event.getGeofenceTransition();
			final Location triggeredLocation = event.getTriggeringLocation();
			final String[] triggeredGeofenceIds = new String[triggeredGeofencesCount];

			int i = 0;

			for (Geofence geofenceObj : triggeredGeofenceObjs) {
				triggeredGeofenceIds[i++] = geofenceObj.getRequestId();
			}

			final CBGeofence.Status geofenceStatus = CBGeofence.Status.findByValue(geofenceTransition);

			// The status is stored before the fences are reloaded, and the reloaded records supply
			// the name and coordinates used below.
			mLocationManager.updateGeofencesStatus(triggeredGeofenceIds, geofenceStatus.value);

			final Collection<CBGeofence> triggeredGeofences = mLocationManager.getGeofences(triggeredGeofenceIds, null);

			if (triggeredGeofences != null && triggeredGeofences.size() > 0) {
				final LocationAlertMode locationAlertMode = session.getUserDetails().getLocationAlertMode();
				String setting = null;

				// Setting label logged with each event; it stays null for any mode other than the
				// two listed.
				switch (locationAlertMode) {
					case AT_LOCATION:
						setting = mContext.getString(R.string.KAtLocation);
						break;

					case NEAR_LOCATION:
						setting = mContext.getString(R.string.KNearLocation);
						break;

				}

				if (geofenceStatus == CBGeofence.Status.ENTERED) {
					final String notificationTitle = mContext.getString(R.string.KApplicationName);
					final boolean forceReminderWindow = mPreferencesManager.isForceLocationRemindersWindow();
					// Alarm time for the next scheduled reminder; it starts at now and moves
					// forward by LOCATION_REMINDER_DELAY for each place.
					long reminderTime = SystemClock.elapsedRealtime();

					for (CBGeofence geofence : triggeredGeofences) {
						final String locationId = geofence.getId();
						final String locationName = geofence.getName();

						mLogger.logWithLocation(
								new CBEvent(EventType.GEOFENCE_ENTERED)
										.setLocationData(new CBEventDataLocation().setId(locationId).setName(locationName))
										.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_DATA_PROPERTY_SETTING, setting)),
								mWorkerHandler);

						// Only the id is set on the place, and the details screen is told to
						// reload it.
						final CBLocation location = new CBLocation();

						location.setId(locationId);

						final String locationDeepLink = String.format(
								"%1$s://location/%2$s",
								CBDeepLink.APPLICATION_SCHEME,
								locationId);
						final Uri locationDeepLinkUri = Uri.parse(locationDeepLink);
						final Intent locationDetailsActivityIntent = new Intent(mContext, CBLocationDetailsActivity.class);

						locationDetailsActivityIntent.putExtra("LOCATION", location);
						locationDetailsActivityIntent.putExtra("RELOAD_REQUIRED", true);
						locationDetailsActivityIntent.setData(Uri.parse(locationDeepLink));

						final String notificationMessage;

						// Falls back to the single localized template when no variants are loaded.
						// Otherwise (int)(nextFloat() * 1000) gives 0 to 999 and the modulo picks
						// an index; e.g. 0.4567 gives 456, and 456 % 3 = 0 with three variants.
						if ((mNotificationTextVariants != null ? mNotificationTextVariants.size() : 0) == 0) {
							notificationMessage = String.format(mContext.getString(R.string.KLocationReminderNear), locationName);
						} else {
							notificationMessage = mNotificationTextVariants
									.get(((int) (mRandom.nextFloat() * 1000)) % mNotificationTextVariants.size())
									.replace("{location_name}", locationName);
						}

						final Intent notificationActivityIntent = new Intent(mContext, CBNotificationActivity.class);

						// The notification opens CBNotificationActivity, which receives the
						// details intent to forward to, along with the message, target link and
						// source.
						notificationActivityIntent.putExtra("EXTRA_FORWARD_ACTIVITY_INTENT", locationDetailsActivityIntent);
						notificationActivityIntent.putExtra("EXTRA_MESSAGE", notificationMessage);
						notificationActivityIntent.putExtra("EXTRA_TARGET", locationDeepLink);
						notificationActivityIntent.putExtra("EXTRA_SOURCE", CBNotificationActivity.Source.LOCATION_REMINDER);
						notificationActivityIntent.setData(locationDeepLinkUri);

						final PendingIntent notificationActivityPendingIntent = PendingIntent.getActivity(
								mContext,
								0,
								notificationActivityIntent,
								PendingIntent.FLAG_UPDATE_CURRENT
										| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
						final NotificationCompat.Builder notificationBuilder;

						// Android O and later require a channel id, here DEFAULT_CHANNEL.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							notificationBuilder = new NotificationCompat.Builder(mContext);
						} else {
							notificationBuilder = new NotificationCompat.Builder(mContext, "DEFAULT_CHANNEL");
						}

						notificationBuilder
								.setSmallIcon(R.drawable.icon_notification)
								.setColor(CompatUtils.Resources.getColor(mContext.getResources(), R.color.KNotification))
								.setContentTitle(notificationTitle)
								.setContentText(notificationMessage)
								.setContentIntent(notificationActivityPendingIntent)
								.setTicker(notificationMessage)
								.setDefaults(Notification.DEFAULT_ALL)
								.setAutoCancel(true);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage));
						}

						final Notification notification = notificationBuilder.build();
						// The id is derived from the place id, so a new reminder for the same
						// place replaces its earlier notification.
						final int notificationId = locationId.hashCode();

						// Scheduled reminders pass through GenericBroadcastReceiver, which calls
						// onShowLocationReminderNotification when the alarm fires, so every
						// delivery check runs at that later time.
						if (forceReminderWindow) {
							// Publish through an alarm, spacing consecutive reminders apart
							final Intent publishNotificationIntent = new Intent(mContext, GenericBroadcastReceiver.class);

							publishNotificationIntent.setAction(GenericBroadcastReceiver.ACTION_PUBLISH_NOTIFICATION);
							publishNotificationIntent.putExtra(GenericBroadcastReceiver.EXTRA_NOTIFICATION_ID, notificationId);
							publishNotificationIntent.putExtra(GenericBroadcastReceiver.EXTRA_NOTIFICATION, notification);
							publishNotificationIntent.putExtra(GenericBroadcastReceiver.EXTRA_TRIGGER_LOCATION, triggeredLocation);
							// The fence travels as marshalled bytes; the receiver rebuilds it with
							// CBGeofence.CREATOR.
							publishNotificationIntent.putExtra(GenericBroadcastReceiver.EXTRA_GEOFENCE, ParcelableUtil.marshall(geofence));
							publishNotificationIntent.setData(locationDeepLinkUri);

							final PendingIntent publishNotificationPendingIntent = PendingIntent.getBroadcast(
									mContext,
									0,
									publishNotificationIntent,
									PendingIntent.FLAG_UPDATE_CURRENT
											| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

							// The first alarm is due immediately, and each later place is pushed
							// 10 s further out.
							mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, reminderTime, publishNotificationPendingIntent);
							reminderTime += LOCATION_REMINDER_DELAY;
						} else {
							onShowLocationReminderNotification(notificationId, notification, geofence, triggeredLocation);
						}
					}
				} else if (geofenceStatus == CBGeofence.Status.EXITED) {
					// Exits are only logged; no notification or fence change follows.
					for (CBGeofence geofence : triggeredGeofences) {
						final String locationId = geofence.getId();
						final String locationName = geofence.getName();

						mLogger.logWithLocation(
								new CBEvent(EventType.GEOFENCE_EXITED)
										.setLocationData(new CBEventDataLocation().setId(locationId).setName(locationName))
										.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_DATA_PROPERTY_SETTING, setting)),
								mWorkerHandler);
					}
				}
			}
		}
	}

	/**
	 * Last gate before a reminder is shown. It rechecks the session, the alert setting and the
	 * daily limit, because a scheduled alarm may fire after any of them changed.
	 */
	private final void onShowLocationReminderNotification(int notificationId, Notification notification, CBGeofence geofence,
			Location triggeredLocation) {
		final String locationId = geofence.getId();
		final String locationName = geofence.getName();
		final UserSession session = mApiManager.getUserSession();

		if (session != null && session.getUserDetails().isLocationAlertEnabled()) {
			if (mPreferencesManager.isLimitDailyLocationReminders()) {
				CBLocationReminder reminder = mDatabase.getLastLocationReminder(session.getUserId(), locationId);

				if (reminder != null && DateUtils.isToday(reminder.getTimestamp())) {
					return;
				}
			}

			// The latest known fix is preferred; the event's triggering location is used only when
			// no fix is known.
			Location currentLocation = mLocationManager.getLastLocation();

			if (currentLocation == null) {
				currentLocation = triggeredLocation;
			}

			// Example: accuracy 150 suppresses here. Accuracy 40 at a distance of 120 suppresses
			// in the next branch. Accuracy 40 at distance 80 goes on to delivery.
			if (Float.compare(currentLocation.getAccuracy(), LOCATION_REMINDER_ACCEPTED_ACCURACY) >= 0) {
				mLogger.logWithLocation(
						new CBEvent(EventType.LOCATION_REMINDER_SUPPRESSED)
								.setLocationData(new CBEventDataLocation().setId(locationId).setName(locationName))
								.setUnstructuredData(new CBUnstructuredEventData()
										.put(EVENT_DATA_PROPERTY_SUPPRESS_REASON, "Distance or accuracy tolerance")
										.put(EVENT_DATA_PROPERTY_SETTING, mContext.getString(R.string.KNearLocation))),
						mWorkerHandler);
			} else {
				float distance = GeoUtils.distance(
						currentLocation.getLatitude(),
						currentLocation.getLongitude(),
						geofence.getLatitude(),
						geofence.getLongitude());

				if (Float.compare(distance, LOCATION_GEOFENCE_RADIUS) > 0) {
					mLogger.logWithLocation(
							new CBEvent(EventType.LOCATION_REMINDER_SUPPRESSED)
									.setLocationData(new CBEventDataLocation().setId(locationId).setName(locationName))
									.setUnstructuredData(new CBUnstructuredEventData()
											.put(EVENT_DATA_PROPERTY_SUPPRESS_REASON, "Distance or accuracy tolerance")
											.put(EVENT_DATA_PROPERTY_SETTING, mContext.getString(R.string.KNearLocation))),
							mWorkerHandler);
				} else {
					// Any registered suppressor blocks delivery. Each one is told about the place,
					// and the method returns before the notification is posted or the reminder
					// recorded, so the place stays eligible for a fence.
					synchronized (mNotificationSuppressors) {
						if (mNotificationSuppressors.size() > 0) {
							for (NotificationSuppressor suppressor : mNotificationSuppressors.values()) {
								suppressor.onNotificationSuppressed(mContext, locationId, locationName);
							}

							return;
						}
					}

					mNotificationManager.notify(notificationId, notification);

					final CBLocationReminder reminder = new CBLocationReminder(locationId);

					// Older reminders for this place are deleted before the new one is inserted.
					// This leaves one record per place, and its timestamp drives the daily limit.
					mDatabase.deleteLocationRemindersForLocation(mApiManager.getUserSession().getUserId(), locationId);
					mDatabase.insertLocationReminder(reminder);

					mLogger.logWithLocation(
							new CBEvent(EventType.LOCATION_REMINDER_DELIVERED)
									.setLocationData(new CBEventDataLocation().setId(locationId).setName(locationName))
									.setUnstructuredData(new CBUnstructuredEventData()
											.put(EVENT_DATA_PROPERTY_ALERT,
													String.format(mContext.getString(R.string.KLocationReminderNear), locationName))
											.put(EVENT_DATA_PROPERTY_SETTING, mContext.getString(R.string.KNearLocation))),
							mWorkerHandler);

					// Reruns setup so the place just reminded loses its fence when the daily limit
					// is on.
					onGeofenceLocationsChanged();
				}
			}
		}
	}

	/**
	 * Pre-Lollipop setup path: one handler thread serves each active run. The service stops itself
	 * only when no newer start request arrived during a pass.
	 */
	public static final class SetupGeofencesService extends Service {

		public static final String EXTRA_LATITUDE = "latitude";
		public static final String EXTRA_LONGITUDE = "longitude";

		private Handler mSetupHandler;
		private Runnable mSetupRunnable;
		private int mLastStartId;

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public final int onStartCommand(Intent intent, int flags, int startId) {
			// Stored so the setup pass can tell whether it handled the newest start request.
			mLastStartId = startId;

			final CBLocationRemindersManager locationRemindersManager = CBLocationRemindersManager.getInstance();
			final double locationLatitude = intent.getDoubleExtra(EXTRA_LATITUDE, Double.NaN);
			final double locationLongitude = intent.getDoubleExtra(EXTRA_LONGITUDE, Double.NaN);

			// Only the first start creates the thread and runnable. Later starts during a run just
			// raise mLastStartId, and reruns keep the coordinates captured by that first start.
			synchronized (SetupGeofencesService.this) {
				if (mSetupHandler == null) {
					final HandlerThread handlerThread = new HandlerThread(SetupGeofencesService.class.getSimpleName());
					handlerThread.start();

					mSetupHandler = new Handler(handlerThread.getLooper());
					mSetupRunnable = new Runnable() {

						@Override
						public void run() {
							// stopSelfResult succeeds only for the latest startId. E.g. with
							// starts 1 and 2, a pass that read 1 fails and reposts itself; the
							// rerun reads 2, then stops and quits the thread.
							final int startId = mLastStartId;

							locationRemindersManager.setupGeofencesInternal(
									locationLatitude,
									locationLongitude,
									mSetupHandler,
									new Runnable() {

										@Override
										public void run() {
											// Run again if newer start requests arrived meanwhile
											if (stopSelfResult(startId)) {
												mSetupHandler.getLooper().quit();
												mSetupHandler = null;
												mSetupRunnable = null;
											} else {
												mSetupHandler.post(mSetupRunnable);
											}
										}

									});
						}

					};

					mSetupHandler.post(mSetupRunnable);
				}
			}

			// If the process is killed, the system restarts the service and redelivers the last
			// intent.
			return START_REDELIVER_INTENT;
		}

	}

	/**
	 * Setup job for Lollipop and later. The handler is static so overlapping job instances share
	 * one setup thread, and the job stays active until the setup callback calls jobFinished.
	 */
	public static final class SetupGeofencesJobService extends JobService {

		public static final String EXTRA_LATITUDE = "latitude";
		public static final String EXTRA_LONGITUDE = "longitude";
		/**
		 * Derived from the class name so every run uses the same id, which lets setupGeofences
		 * cancel the queued job before scheduling a new one.
		 */
		public static final int JOB_ID = SetupGeofencesJobService.class.getName().hashCode();

		private static Handler sSetupHandler;

		@Override
		public final boolean onStartJob(final JobParameters params) {
			final PersistableBundle jobParams = params.getExtras();
			final double locationLatitude = jobParams.getDouble(EXTRA_LATITUDE, Double.NaN);
			final double locationLongitude = jobParams.getDouble(EXTRA_LONGITUDE, Double.NaN);

			synchronized (SetupGeofencesJobService.this) {
				// A thread is only started when no setup is running. Returning true keeps the job
				// active until jobFinished; returning false tells the scheduler the job is already
				// done, so that request does no work.
				if (sSetupHandler == null) {
					final HandlerThread handlerThread = new HandlerThread(SetupGeofencesJobService.class.getSimpleName());
					handlerThread.start();

					sSetupHandler = new Handler(handlerThread.getLooper());
					sSetupHandler.post(new Runnable() {

						@Override
						public void run() {
							final CBLocationRemindersManager locationRemindersManager = CBLocationRemindersManager.getInstance();
							final Runnable callback = new Runnable() {

								@Override
								public void run() {
									// Quits the setup thread and clears the shared handler, then
									// reports completion without a reschedule.
									synchronized (SetupGeofencesJobService.this) {
										if (sSetupHandler != null) {
											sSetupHandler.getLooper().quit();
											sSetupHandler = null;
										}
									}

									jobFinished(params, false);
								}

							};

							// The same handler is passed so setupGeofencesInternal posts the
							// callback onto this thread when the pass finishes.
							locationRemindersManager.setupGeofencesInternal(
									locationLatitude,
									locationLongitude,
									sSetupHandler,
									callback);
						}

					});

					return true;
				} else {
					return false;
				}
			}
		}

		/**
		 * When the job is stopped early, the looper quits after its already-due messages, the
		 * shared handler is cleared, and true asks the scheduler to reschedule.
		 */
		@Override
		public final boolean onStopJob(JobParameters params) {
			synchronized (SetupGeofencesJobService.this) {
				if (sSetupHandler != null) {
					final Handler setupHandler = sSetupHandler;

					setupHandler.getLooper().quitSafely();

					sSetupHandler = null;

					return true;
				} else {
					return false;
				}
			}
		}

	}

	/**
	 * Suppressor that logs each blocked reminder together with the redemption place id and the
	 * near-location setting.
	 */
	public static class RedemptionInProgressNotificationSuppressor implements NotificationSuppressor {

		private final CBLocation mRedemptionLocation;

		public RedemptionInProgressNotificationSuppressor(CBLocation redemptionLocation) {
			super();

			mRedemptionLocation = redemptionLocation;
		}

		@Override
		public void onNotificationSuppressed(Context context, String locationId, String locationName) {
			CBLogger.getInstance().logWithLocation(
					new CBEvent(EventType.LOCATION_REMINDER_SUPPRESSED)
							.setLocationData(new CBEventDataLocation().setId(locationId).setName(locationName))
							.setUnstructuredData(new CBUnstructuredEventData()
									.put(EVENT_DATA_PROPERTY_SUPPRESS_REASON, "Redemption")
									.put(EVENT_DATA_PROPERTY_REDEMPTION_LOCATION, mRedemptionLocation.getId())
									.put(EVENT_DATA_PROPERTY_SETTING, context.getString(R.string.KNearLocation))),
					((CBApplication) CBApplication.getInstance()).getWorkerHandler());
		}

	}

	/**
	 * Orders places by the squared difference in degrees of latitude and longitude from the
	 * centre; this ranks nearness only and is not a distance.
	 */
	private static final class NearbyGeofenceLocationsComparator implements Comparator<CBGeofenceLocation> {

		double mLatitude;
		double mLongitude;

		public NearbyGeofenceLocationsComparator(double latitude, double longitude) {
			super();

			mLatitude = latitude;
			mLongitude = longitude;
		}

		@Override
		public int compare(CBGeofenceLocation lhs, CBGeofenceLocation rhs) {
			double lhsDistance = Math.pow(Math.abs(lhs.getLatitude() - mLatitude), 2) + Math.pow(Math.abs(lhs.getLongitude() - mLongitude), 2);
			double rhsDistance = Math.pow(Math.abs(rhs.getLatitude() - mLatitude), 2) + Math.pow(Math.abs(rhs.getLongitude() - mLongitude), 2);

			// Example with centre (0, 0): (0.001, 0.002) scores 0.000005 and (0.003, 0.004) scores
			// 0.000025, so the first sorts ahead.
			return lhsDistance < rhsDistance ? -1 : (lhsDistance > rhsDistance ? 1 : 0);
		}

	}

	/**
	 * Single entry point for three broadcasts: geofence events, delayed reminder publishing and
	 * significant location changes.
	 */
	public static final class GenericBroadcastReceiver extends BroadcastReceiver {

		private static final String ACTION_LOCATION_GEOFENCE = "net.obriro.android.action.LOCATION_GEOFENCE";
		private static final String ACTION_PUBLISH_NOTIFICATION = "net.obriro.android.action.PUBLISH_NOTIFICATION";

		private static final String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";
		private static final String EXTRA_NOTIFICATION = "NOTIFICATION";
		private static final String EXTRA_TRIGGER_LOCATION = "TRIGGER_LOCATION";
		private static final String EXTRA_GEOFENCE = "GEOFENCE";

		@Override
		public final void onReceive(Context context, Intent intent) {
			final CBLocationRemindersManager locationRemindersManager = CBLocationRemindersManager.getInstance();
			final String action = intent.getAction();

			if (ACTION_LOCATION_GEOFENCE.equals(action)) {
				final GeofencingEvent event = GeofencingEvent.fromIntent(intent);

				// Events flagged with an error are dropped without touching fences or
				// notifications.
				if (!event.hasError()) {
					locationRemindersManager.onLocationGeofencingEvent(event);
				}
			} else if (ACTION_PUBLISH_NOTIFICATION.equals(action)) {
				// Rebuilds the id, notification, trigger location and fence from the alarm intent,
				// then runs the same delivery checks as an immediate reminder.
				final int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
				final Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
				final Location triggerLocation = intent.getParcelableExtra(EXTRA_TRIGGER_LOCATION);
				final byte[] geofenceBytes = intent.getByteArrayExtra(EXTRA_GEOFENCE);

				locationRemindersManager.onShowLocationReminderNotification(
						notificationId,
						notification,
						ParcelableUtil.unmarshall(geofenceBytes, CBGeofence.CREATOR),
						triggerLocation);
			} else if ("net.obriro.android.action.slc.SIGNIFICANT_LOCATION_CHANGE".equals(action)) {
				// The new location's coordinates drive setup; without a LOCATION extra, NaN is
				// passed and setup finds a location itself.
				final Location currentLocation = intent.getParcelableExtra("LOCATION");

				locationRemindersManager.setupGeofences(
						currentLocation != null ? currentLocation.getLatitude() : Double.NaN,
						currentLocation != null ? currentLocation.getLongitude() : Double.NaN);
			}
		}

	}

	/**
	 * The instance is created when getInstance first touches this holder, and class initialization
	 * makes that creation happen only once across threads.
	 */
	private static final class SingletonHolder {

		private static final CBLocationRemindersManager INSTANCE = new CBLocationRemindersManager();

	}

}

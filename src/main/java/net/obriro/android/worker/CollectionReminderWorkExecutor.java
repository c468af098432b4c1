/*
 * Turns a scheduled reminder into a system notification for a collection. execute() parses the
 * item's JSON data into Data and instantiates the stored collection class. It sets the
 * collection's name and an id parsed from the target id, then builds a deep-link URI from them. A
 * details-activity intent is wrapped inside a notification-activity intent, after which the
 * notification is posted and a reminder event is logged. Data is the JSON payload format, written
 * by toString and read by the String constructor. Any failure is logged and reported as false.
 */
package net.obriro.android.worker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import net.obriro.android.CBApplication;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBCollectionDetailsActivity;
import net.obriro.android.activity.CBNotificationActivity;
import net.obriro.android.api.model.CBCollection;
import net.obriro.android.api.model.CBCuratedCollection;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.api.params.CBGetCollectionParams;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.CompatUtils;
import net.obriro.sdk.model.EventType;

import org.json.JSONException;
import org.json.JSONObject;

public final class CollectionReminderWorkExecutor implements WorkExecutor {

	private static final String EVENT_PROPERTY_COLLECTION_ID = "collection_id";
	private static final String EVENT_PROPERTY_COLLECTION_TYPE = "collection_type";
	private static final String EVENT_PROPERTY_VALUE_COLLECTION_TYPE_CURATED = "curated_collection";
	private static final String EVENT_PROPERTY_VALUE_COLLECTION_TYPE_USER = "user_collection";
	private static final String EVENT_PROPERTY_TARGET = "target";

	/**
	 * Payload kept in CBScheduledWork's data string. toString and the JSON constructor use the
	 * same two keys, so one's output feeds the other.
	 */
	public static final class Data {

		public static final String JSON_KEY_COLLECTION_NAME = "COLLECTION_NAME";
		public static final String JSON_KEY_COLLECTION_CLASS_NAME = "COLLECTION_CLASS_NAME";

		private String mCollectionName = null;
		private Class<? extends CBCollection> mCollectionClass = null;

		public Data() {
			super();
		}

		@SuppressWarnings("unchecked")
		public Data(String json) throws JSONException, ClassNotFoundException {
			super();
			JSONObject jsonObj = new JSONObject(json);
			mCollectionName = jsonObj.getString(JSON_KEY_COLLECTION_NAME);
			mCollectionClass = (Class<? extends CBCollection>)Class.forName(jsonObj.getString(JSON_KEY_COLLECTION_CLASS_NAME));
		}

		public final String getCollectionName() {
			return mCollectionName;
		}

		public final void setCollectionName(String collectionName) {
			mCollectionName = collectionName;
		}

		public final Class<? extends CBCollection> getCollectionClass() {
			return mCollectionClass;
		}

		public final void setCollectionClass(Class<? extends CBCollection> collectionClass) {
			mCollectionClass = collectionClass;
		}

		@Override
		public final String toString() {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put(JSON_KEY_COLLECTION_NAME, mCollectionName);
				jsonObj.put(JSON_KEY_COLLECTION_CLASS_NAME, mCollectionClass.getName());
			}
			catch (JSONException e) {
				throw new RuntimeException(e);
			}

			return jsonObj.toString();
		}
	}

	@Override
	public boolean execute(CBScheduledWork work) {

		// Get notification target
		final String targetId = work.getTargetId();

		try {
			// Get work data
			Data data = new Data(work.getData());

			// Build collection from work data
			final String collectionName = data.getCollectionName();
			// Needs a public no-argument constructor. The id is set only for the two known
			// subclasses; any other class keeps the id its constructor gives.
			CBCollection collection = data.getCollectionClass().newInstance();
			collection.setName(collectionName);
			if (collection instanceof CBCuratedCollection) {
				collection.setId(CBCuratedCollection.parseUniqueCollectionId(targetId));
			}
			else if (collection instanceof CBUserCollection) {
				collection.setId(CBUserCollection.parseUniqueCollectionId(targetId));
			}

			// Get notification message
			String message = CBLocalizationManager.getInstance()
					.getString("collection_reminder_notification_message")
					.replace(
							"{collection_name}",
							collectionName
					);

			// Build deep link
			String URISpec = String.format("%1$s://%2$s/%3$s/%4$s",
					CBDeepLink.APPLICATION_SCHEME,
					CBDeepLink.Host.COLLECTIONS.name,
					collection.getDeepLinkPath(),
					collection.getId()
			);
			Uri target = Uri.parse(URISpec);

			// Initialize context
			final Context context = CBApplication.getInstance();

			// Build get collection request parameters
			CBGetCollectionParams getCollectionParams = new CBGetCollectionParams();
			getCollectionParams.setCollectionId(collection.getId());

			// Build intent for forward activity
			Intent forwardIntent = new Intent(context, CBCollectionDetailsActivity.class);
			forwardIntent.putExtra("COLLECTION", collection);
			forwardIntent.putExtra("GET_COLLECTION_PARAMS", getCollectionParams);
			forwardIntent.setData(target);

			// Build intent for notification activity
			Intent intent = new Intent(context, CBNotificationActivity.class);
			intent.putExtra("EXTRA_FORWARD_ACTIVITY_INTENT", forwardIntent);
			intent.putExtra("EXTRA_MESSAGE", message);
			intent.putExtra("EXTRA_TARGET", target);
			intent.putExtra("EXTRA_SOURCE", CBNotificationActivity.Source.COLLECTION_REMINDER);
			intent.setData(target);

			// Build pending intent
			int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
			// From Android 12 (S) on, a PendingIntent must declare its mutability, so
			// FLAG_IMMUTABLE is added there.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
				pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
			}
			// Uses request code 0 with FLAG_UPDATE_CURRENT. A later reminder whose intent matches
			// this one (same component and data URI, extras aside) updates the existing
			// PendingIntent's extras instead of creating a new one.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingIntentFlags);

			// Build notification
			NotificationCompat.Builder nb;
			// Notification channels exist only from Android 8 (O), so older versions use the
			// channel-less builder. Newer ones post to the DEFAULT_CHANNEL id, which needs a
			// channel with that id to exist.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
				nb = new NotificationCompat.Builder(context);
			}
			else {
				nb = new NotificationCompat.Builder(context, "DEFAULT_CHANNEL");
			}
			nb.setSmallIcon(R.drawable.icon_notification)
				.setColor(CompatUtils.Resources.getColor(context.getResources(), R.color.KNotification))
				.setContentTitle(context.getString(R.string.KApplicationName))
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setTicker(message)
				.setDefaults(NotificationCompat.DEFAULT_ALL)
				.setAutoCancel(true);

			// Add a "big text" style for longer messages
			nb.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

			// Notify
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id is the target id's hash, so a second reminder for the same
			// target replaces the first on screen. A null target id throws here, and the catch
			// turns that into false.
			nm.notify(targetId.hashCode(), nb.build());

			// Log collection usage reminder
			String collectionType = null;
			// collectionType stays null for any collection class other than the two known ones.
			if (collection instanceof CBCuratedCollection) {
				collectionType = EVENT_PROPERTY_VALUE_COLLECTION_TYPE_CURATED;
			}
			else if (collection instanceof CBUserCollection) {
				collectionType = EVENT_PROPERTY_VALUE_COLLECTION_TYPE_USER;
			}
			CBLogger.getInstance().log(
					new CBEvent(EventType.COLLECTION_USAGE_REMINDER_TRIGGERED)
							.setUnstructuredData(new CBUnstructuredEventData()
									.setPrimaryDataKey(EVENT_PROPERTY_COLLECTION_ID)
									.put(EVENT_PROPERTY_COLLECTION_ID, collection.getId())
									.put(EVENT_PROPERTY_COLLECTION_TYPE, collectionType)
									.put(EVENT_PROPERTY_TARGET, target.toString())
					)
			);

			return true;
		}
		catch (Throwable t) {
			Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
			return false;
		}
	}
}

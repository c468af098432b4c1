/*
 * Posts a local notification that reminds the user of a coupon, driven by a scheduled work item.
 * execute takes the coupon id from the work target and the organization name from the work's JSON
 * data, parsed by the nested Data class. It then builds a localized message and a coupon deep
 * link. An intent for the coupon details screen is wrapped inside an intent for the notification
 * screen, and that outer intent becomes the notification's tap action. Data.toString writes the
 * same JSON shape that Data's String constructor reads.
 */
package net.obriro.android.worker;

import android.app.Notification;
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
import net.obriro.android.activity.CBCouponDetailsActivity;
import net.obriro.android.activity.CBNotificationActivity;
import net.obriro.android.api.model.CBCoupon;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.util.CompatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class CouponReminderWorkExecutor implements WorkExecutor
{
  
  @Override
  public boolean execute(CBScheduledWork work)
  {
    final String couponId = work.getTargetId();
    
    try
    {
      // The Data constructor throws JSONException when the organization name key is missing; the
      // catch below turns that into a false result and nothing is posted.
      final Data data = new Data(work.getData());
      final String organizationName = data.getCouponOrganizationName();
      // Every "{organization_name}" placeholder in the localized template is replaced with the
      // organization name.
      final String message = CBLocalizationManager.getInstance()
                                                  .getString("coupon_reminder_notification_message")
                                                  .replace("{organization_name}", organizationName);
      
      final CBDeepLink.Host host = CBDeepLink.Host.COUPON;
      final String deepLinkPath = String.format("%1$s://%2$s/%3$s",
          CBDeepLink.APPLICATION_SCHEME, host.name, couponId);
      final Uri deepLinkUri = Uri.parse(deepLinkPath);
      
      final Context context = CBApplication.getInstance();
      
      // Only the id is set on this coupon, which is why EXTRA_RELOAD_REQUIRED asks the details
      // screen to load the rest.
      final CBCoupon coupon = new CBCoupon();
      coupon.setId(couponId);
    
      final Intent intent = new Intent(context, CBCouponDetailsActivity.class);
      intent.putExtra("EXTRA_COUPON", coupon);
      intent.putExtra("EXTRA_RELOAD_REQUIRED", true);
      intent.setData(deepLinkUri);
      
      // The notification screen gets the details intent to forward to, plus the message, the
      // target URI and the reminder source.
      Intent notificationIntent = new Intent(context, CBNotificationActivity.class);
      notificationIntent.putExtra("EXTRA_FORWARD_ACTIVITY_INTENT", intent);
      notificationIntent.putExtra("EXTRA_MESSAGE", message);
      notificationIntent.putExtra("EXTRA_TARGET", deepLinkUri);
      notificationIntent.putExtra("EXTRA_SOURCE", CBNotificationActivity.Source.COUPON_REMINDER);
      notificationIntent.setData(deepLinkUri);
      
      int flags;
      
      int immutableFlag;
      // Android 12 (S) and later require a mutability flag on every PendingIntent; earlier
      // versions get no extra flag.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      {
        immutableFlag = PendingIntent.FLAG_IMMUTABLE;
      }
      else
      {
        immutableFlag = 0;
      }
      
      flags = PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag;
      
      // The request code is always 0, but the intent data holds the coupon URI. Each coupon
      // therefore gets its own PendingIntent, and a repeat reminder for the same coupon updates
      // the extras through FLAG_UPDATE_CURRENT.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, flags);

      final NotificationCompat.Builder builder;
      // From Android 8.0 (O) a notification must name a channel id; older versions use the builder
      // without one.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      {
        builder = new NotificationCompat.Builder(context);
      }
      else
      {
        builder = new NotificationCompat.Builder(context, "DEFAULT_CHANNEL");
      }
      builder.setSmallIcon(R.drawable.icon_notification)
             .setColor(CompatUtils.Resources.getColor(context.getResources(), R.color.KNotification))
             .setContentTitle(context.getString(R.string.KApplicationName))
             .setContentText(message)
             .setContentIntent(pendingIntent)
             .setTicker(message)
             .setDefaults(Notification.DEFAULT_ALL)
             .setAutoCancel(true);

      // Big-text style shows the whole message when expanded instead of one truncated line.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      {
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
      }
      
      final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      // The coupon id's hash is the notification id, so a new reminder for the same coupon
      // replaces the earlier one.
      manager.notify(couponId.hashCode(), builder.build());
      
      return true;
    }
    catch (Throwable th)
    {
      // Any failure, including a null coupon id, is logged here and reported to the caller as
      // false.
      Log.e(CBApplication.LOG_TAG, th.getMessage(), th);
    }
    
    return false;
  }
  
  /**
   * Payload of the work item: a JSON object whose single key holds the coupon's organization name.
   */
  public static final class Data
  {
    
    private static final String JSON_KEY_COUPON_ORGANIZATION_NAME = "COUPON_ORGANIZATION_NAME";

    private String mCouponOrganizationName;
    
    public Data()
    {
      mCouponOrganizationName = null;
    }
    
    public Data(String jsonString) throws JSONException
    {
      final JSONObject jsonObject = new JSONObject(jsonString);

      mCouponOrganizationName = jsonObject.getString(JSON_KEY_COUPON_ORGANIZATION_NAME);
    }

    public final String getCouponOrganizationName()
    {
      return mCouponOrganizationName;
    }
    
    public final void setCouponOrganizationName(String value)
    {
      mCouponOrganizationName = value;
    }
    
    @Override
    public final String toString()
    {
      // Produces the JSON that the String constructor parses. With a null name, put drops the key,
      // so the parsing constructor would then fail on the result.
      final JSONObject jsonObject = new JSONObject();

      try
      {
        jsonObject.put(JSON_KEY_COUPON_ORGANIZATION_NAME, mCouponOrganizationName);
      }
      catch (JSONException e)
      {
        throw new RuntimeException(e);
      }

      return jsonObject.toString();
    }
    
  }

}

package com.galrelin.common.bluebuddy.communication.dcbuddy;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.communication.DeviceRecord;

/**
 * Notification display factory.
 * Constructs Notification objects and appends buddy-specific information.
 *
 */
public class NotificationFactory {

    /**
     * Class of the activity to launch intents to.
     */
    public static Class<? extends Activity> targetActivity = null;


    /**
     * Build the notification.
     *
     * @param context setup context
     * @param device device details
     * @return create and return the notification
     */
    public static Notification buildNotification(Context context, DeviceRecord device) {
        // The builder carries only what is set below. A device name that matches none of the three
        // checks gets no large icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification_bb);
        builder.setContentTitle(device.getDisplayName());
        builder.setContentText(context.getString(R.string.lbl_notify_connected));
        // device.name must not be null here, because equals is called on it. The match is exact
        // and case-sensitive.
        if (device.name.equals("GalreLin-bluebuddy") == true) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_notification_computer_bluebuddy));
        }
        else if (device.name.equals("GalreLin-techbuddy") == true) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_notification_computer_techbuddy));
        }
        else if (device.name.equals("GalreLin-DCbuddy") == true) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_notification_computer_dcbuddy));
        }
        // With no target activity set, the notification has no content intent, so tapping it opens
        // nothing.
        if (targetActivity != null) {
            Intent up = new Intent(context, targetActivity);
            // CLEAR_TOP with SINGLE_TOP reuses an instance of the target activity already in the
            // task instead of stacking a new one.
            up.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, up, 0));
        }
        // This broadcast is limited to this app's package. Whatever disconnects the device must
        // listen for exactly this action string.
        Intent disconnect = new Intent();
        disconnect.setAction("com.galrelin.bluebuddy.device.disconnect_now");
        disconnect.setPackage(context.getPackageName());
        // Request code 0 and the same flags on every call, so repeated builds hand back a matching
        // PendingIntent for this action.
        PendingIntent disconnectPI = PendingIntent.getBroadcast(context, 0, disconnect,
                PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                context.getString(R.string.disconnect), disconnectPI);
        builder.setPriority(Notification.PRIORITY_MAX);
        return builder.build();
    }
}

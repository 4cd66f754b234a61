/*
 * Builds the notification shown while a device is connected. The title is the record's display
 * name, the icons are picked by matching the device name exactly, an optional tap target opens
 * contentActivity, and a Disconnect action broadcasts to this app's own package. contentActivity
 * is static and is read at each build, so it must be set before building for taps to open
 * anything.
 */
package com.galrelin.common.bluebuddy.communication.bluebuddy;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.galrelin.common.bluebuddy.R;

public class NotificationHelper {
	/**
	 * When this is null the notification gets no content intent, so tapping it opens nothing.
	 */
	public static Class<? extends Activity> contentActivity = null;
	
	public static Notification buildNotification(Context context, BuddyDeviceRecord deviceInfo) {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setContentTitle(deviceInfo.getDisplayName());
		notificationBuilder.setContentText(context.getString(R.string.lbl_notify_connected));
		// The match is exact and case-sensitive, a name matching none of the branches gets no icon
		// set here, and name must not be null.
		if (deviceInfo.name.equals("GalreLin-bluebuddy")) {
			notificationBuilder.setSmallIcon(R.drawable.ic_notification_bb);
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_computer_bluebuddy));
		} else if (deviceInfo.name.equals("GalreLin-techbuddy")) {
			notificationBuilder.setSmallIcon(R.drawable.ic_notification_bb);
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_computer_techbuddy));
		} else if (deviceInfo.name.equals("maxtec dive buddy")) {
			notificationBuilder.setSmallIcon(R.drawable.ic_notification_maxtec);
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_computer_maxtec));
		} else if (deviceInfo.name.equals("GalreLin-SmartBuddy") || deviceInfo.name.equals("SmartDiveBuddy")) {
			notificationBuilder.setSmallIcon(R.drawable.ic_notification_smart_dive_buddy);
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_notification_smart_dive_buddy));
		}
		if (contentActivity != null){
			Intent intent = new Intent(context, contentActivity);
			// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward
			// instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0 , intent, 0);
			notificationBuilder.setContentIntent(contentIntent);
		}
		Intent disconnectIntent = new Intent();
		disconnectIntent.setAction("com.galrelin.bluebuddy.device.disconnect_now");
		disconnectIntent.setPackage(context.getPackageName());
		// The action string must match the filter DcBuddyCommunicationManager registers for its
		// disconnect receiver. Request code 0 with the same flags makes every call yield the same
		// PendingIntent.
		PendingIntent disconnectPendingIntent = PendingIntent.getBroadcast(context, 0, disconnectIntent, PendingIntent.FLAG_IMMUTABLE);
		notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
				context.getString(R.string.disconnect), disconnectPendingIntent);
		// Maximum priority asks the system to place the notification high in the shade.
		notificationBuilder.setPriority(Notification.PRIORITY_MAX);
		return notificationBuilder.build();
	}
}

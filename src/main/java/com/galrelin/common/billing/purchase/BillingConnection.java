package com.galrelin.common.billing.purchase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

/*
 * Internal class holding the connection to the Google Play Billing service.
 */
class BillingConnection {
	IInAppBillingService service; 
	private Context context;

	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BillingConnection.this.service = IInAppBillingService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}

	};
	
	/*
	 * Connects to the Google Play Billing service and initializes service connection.
	 */
	public BillingConnection(Context context) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");		
		// Setting the package limits the bind to the Play Store app.
		intent.setPackage("com.android.vending");
		// Binding is asynchronous: service stays null until onServiceConnected runs, and it
		// returns to null on disconnect, so check it before every use.
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		this.context = context;
	}
}

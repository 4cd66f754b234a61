// Stand-in for Google Play's in-app billing v3 AIDL interface (com.android.vending.billing),
// which no package registry serves: written by hand with the four calls the app makes and the
// Stub.asInterface it binds through. Its one implementation here is stubbilling.PlayBillingStandIn,
// bound in the app's own process, so no binder proxy or transaction code is needed.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object behind the binder (it lives in this process). */
        public static IInAppBillingService asInterface(IBinder obj) {
            // A binder from another process gives null here, where generated AIDL code would wrap
            // it in a proxy.
            return obj == null ? null : (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

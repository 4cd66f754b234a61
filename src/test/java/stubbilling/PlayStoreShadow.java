// Host part of every Robolectric run (named in robolectric.properties): this device has Google
// Play, whose billing service is the stand-in stubs/java/stubbilling/PlayBillingStandIn, bound
// wherever the app binds Play's.
package stubbilling;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PlayStoreShadow extends ShadowContextImpl {
    private static Application installedIn;

    @RealObject
    private Context context;

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        Application app = (Application) context.getApplicationContext();
        if (PlayBillingStandIn.BIND_ACTION.equals(service.getAction()) && installedIn != app) {
            installedIn = app;
            PlayBilling.register(app);
        }
        // The bind itself is left to Robolectric, which now answers it with the registered binder.
        return super.bindService(service, conn, flags);
    }
}

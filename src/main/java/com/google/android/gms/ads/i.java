/*
 * Pairs a callbacks object with a delegate of type c under the lock object a. Whichever of the two
 * is set last, the callbacks are wrapped in l and registered on the delegate. A RemoteException
 * from that call is logged, not thrown.
 */
package com.google.android.gms.ads;

import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.c;
import com.google.android.gms.ads.internal.client.l;
import com.google.android.gms.ads.internal.util.client.b;
import com.google.android.gms.b.rz;
import com.google.android.gms.common.internal.d;

@rz
public final class i {

    private final Object a = new Object();

    private a_2 c;

    private c b_3;



    public c a() {
        synchronized (a) {
            return this.b_3;
        }
    }


    public void a(a_2 callbacks) {
        // d.a is given the callbacks and an error message before the lock is taken, so the check
        // runs outside the lock.
        d.a(callbacks, "VideoLifecycleCallbacks may not be null.");

        synchronized (a) {
            this.c = callbacks;

            try {
                if (this.b_3 != null) {
                    this.b_3.a(new l(callbacks));
                }
            }
            catch (RemoteException e) {
                b.b("Unable to call setVideoLifecycleCallbacks on video controller.", e);
            }
        }
    }

    public void a(c delegate) {
        synchronized (a) {
            this.b_3 = delegate;
            if (this.c != null) {
                // This re-enters the callbacks setter while already holding the lock, which Java's
                // reentrant monitors allow. It registers callbacks that were stored before any
                // delegate existed.
                a(this.c);
            }
        }
    }




    public static abstract class a_2 {

        /**
         * The default body is empty, so subclasses override only the callbacks they need.
         */
        public void a() {

        }
    }
}

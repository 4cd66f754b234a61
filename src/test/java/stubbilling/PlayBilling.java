// Binds the Google Play billing stand-in (stubs/java/stubbilling/PlayBillingStandIn) in place of
// Play for a Robolectric run, and plays the system's part in a purchase flow.
package stubbilling;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public final class PlayBilling {
    private PlayBilling() {
    }

    /** From now on, the app's binds of Play's billing service reach the stand-in. */
    static void register(Application app) {
        PlayBillingStandIn service = Robolectric.setupService(PlayBillingStandIn.class);
        Intent bind = PlayBillingStandIn.bindIntent();
        // Only binds that match bindIntent are answered, under a component in Play's package, and
        // each one gets this same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PlayBillingStandIn.PLAY_PACKAGE, PlayBillingStandIn.class.getName()),
                service.onBind(bind));
    }

    /**
     * Runs the purchase screen that requester last started through Play's buy intent, and hands
     * its result back to requester's onActivityResult.
     */
    public static Instrumentation.ActivityResult answerBuyIntent(Activity requester) {
        ShadowActivity.IntentSenderRequest request = shadowOf(requester).getLastIntentSenderRequest();
        // Sending fires the request's pending intent, which puts the buy intent on the
        // application's list of started activities; that list is read next, so send must come
        // first.
        request.send();
        Intent buy = shadowOf(requester.getApplication()).getNextStartedActivity();
        // Only create() runs, so the result read below is the one the purchase screen set during
        // onCreate.
        Activity screen = Robolectric.buildActivity(PlayBillingStandIn.BuyActivity.class, buy).create().get();
        Instrumentation.ActivityResult result = new Instrumentation.ActivityResult(
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The result goes back under the request code the app used when it started the buy intent.
        shadowOf(requester).callOnActivityResult(request.requestCode, result.getResultCode(),
                result.getResultData());
        return result;
    }
}

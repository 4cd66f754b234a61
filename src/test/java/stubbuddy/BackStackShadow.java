// Robolectric's activity shadow finishes the activity on Back; on a phone Back first pops the
// fragment back stack. Device tests whose screens are fragments on a back stack use this shadow.
package stubbuddy;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class BackStackShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = activity.getFragmentManager();
        // After state is saved a pop would throw, so Back finishes the activity instead. It also
        // finishes the activity when popBackStackImmediate returns false on an empty back stack,
        // as Robolectric's own shadow would.
        if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}

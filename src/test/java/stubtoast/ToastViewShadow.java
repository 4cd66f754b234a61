// Host part of every Robolectric run (named in robolectric.properties): Android gives a text toast
// of an app that targets an SDK before 30 (this manifest targets 23) the framework's text-toast
// view, as Toast.makeText's legacy path does; Robolectric's ShadowToast makes it with none.
package stubtoast;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ToastViewShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        // The resource is resolved to text and passed to the text overload, so toasts made either
        // way get the view.
        return makeText(context, context.getResources().getText(resId), duration);
    }

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        // The toast made by ShadowToast is given the framework's text-toast view, built from the
        // same text.
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }
}

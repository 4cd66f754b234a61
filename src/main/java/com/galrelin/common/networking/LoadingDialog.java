/*
 * Keeps at most one progress dialog open across the whole process in a static field: show opens it
 * only when none is open and the context is usable, and dismissDialog closes and forgets it. The
 * first canShow call whose context yields an Application registers lifecycle callbacks once; these
 * close the dialog when its owning activity pauses, stops or is destroyed, so it does not outlive
 * its window. titleResId and messageResId are read on each show, with zero meaning that text is
 * left out.
 */
package com.galrelin.common.networking;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.galrelin.common.util.ActivityUtil;

public class LoadingDialog {
	/**
	 * Zero omits the text; any other value goes to Context.getString and must name a string or
	 * that call throws.
	 */
	public static int titleResId = 0;
	public static int messageResId = 0;
	private static ProgressDialog dialog = null;
	private static boolean lifecycleRegistered = false;

	public static void registerLifecycle(Application application) {
		if (!lifecycleRegistered) {
			application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				private void dismissForActivity(Activity activity) {
					if (dialog != null) {
						// Only the dialog owned by the activity whose event fired is closed;
						// events from other activities leave it open.
						Activity owner = ActivityUtil.getActivity(dialog.getContext());
						if (owner == activity) {
							dismissDialog();
						}
					}
				}

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

				@Override
				public void onActivityStarted(Activity activity) { }

				@Override
				public void onActivityResumed(Activity activity) { }

				@Override
				public void onActivityPaused(Activity activity) { dismissForActivity(activity); }

				// Pausing usually closes the dialog already; stop and destroy catch one opened
				// after the pause.
				@Override
				public void onActivityStopped(Activity activity) { dismissForActivity(activity); }

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

				@Override
				public void onActivityDestroyed(Activity activity) { dismissForActivity(activity); }
			});
			lifecycleRegistered = true;
		}
	}

	/**
	 * Returns false only when nothing was open. The field is cleared even when the owner is
	 * finishing and dismiss is skipped, so a later show can open a new dialog.
	 */
	public static boolean dismissDialog() {
		boolean result = true;
		if (dialog == null) {
			result = false;
		} else {
			if (canShow(dialog.getContext())) {
				dialog.dismiss();
			}
			dialog = null;
		}
		return result;
	}

	public static boolean show(Context context) {
		return show(context, null);
	}

	public static boolean show(Context context, DialogInterface.OnCancelListener cancelListener) {
		boolean result = true;
		// A second show while one is open returns false and keeps the existing dialog and its
		// cancel listener.
		if (dialog != null) {
			result = false;
		} else {
			if (canShow(context)) {
				// The four-argument ProgressDialog.show gives a non-cancelable dialog; the
				// six-argument form below passes true for cancelable and attaches the listener, so
				// only callers supplying a listener get a dialog that can be cancelled with back.
				if (cancelListener == null) {
					// The four branches decide which texts are resolved: with titleResId 0 and
					// messageResId set, only the message is looked up and the title stays null.
					if ((titleResId == 0) && (messageResId == 0)) {
						dialog = ProgressDialog.show(context, null, null, true);
					} else if (titleResId == 0) {
						dialog = ProgressDialog.show(context, null, context.getString(messageResId), true);
					} else if (messageResId == 0) {
						dialog = ProgressDialog.show(context, context.getString(titleResId), null, true);
					} else {
						dialog = ProgressDialog.show(context, context.getString(titleResId), context.getString(messageResId), true);
					}
				} else {
					if ((titleResId == 0) && (messageResId == 0)) {
						dialog = ProgressDialog.show(context, null, null, true, true, cancelListener);
					} else if (titleResId == 0) {
						dialog = ProgressDialog.show(context, null, context.getString(messageResId), true, true, cancelListener);
					} else if (messageResId == 0) {
						dialog = ProgressDialog.show(context, context.getString(titleResId), null, true, true, cancelListener);
					} else {
						dialog = ProgressDialog.show(context, context.getString(titleResId), context.getString(messageResId), true, true, cancelListener);
					}
				}
			} else {
				result = false;
			}
		}
		return result;
	}

	public static boolean isShowing() {
		return (dialog != null);
	}

	private static boolean canShow(Context context) {
		boolean result = false;

		if (context != null) {
			Activity activity = ActivityUtil.getActivity(context);
			// A context that is not an activity passes, and a finishing activity fails, so no
			// dialog is attached to a closing window.
			if ((activity == null) || (!activity.isFinishing())) {
				if (!lifecycleRegistered) {
					Application app = ActivityUtil.getApplication(context);
					if (app != null) {
						LoadingDialog.registerLifecycle(app);
					}
				}
				result = true;
			}
		}

		return result;
	}
}

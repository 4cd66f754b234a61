/*
 * Shows the app's release notes in a dialog and decides, from a version code kept in default
 * shared preferences, whether that dialog is due. isUpToDate compares the installed versionCode
 * with the stored one and saves the current version on the first check; dismissing the dialog
 * saves it as well, so the dialog becomes due again only after a version upgrade. show replaces
 * any earlier instance by tag within one back-stack transaction. The dialog body is HTML from a
 * string resource, with an OK button and a rate button that opens the store listing.
 */
package com.galrelin.common.ui.preferences2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galrelin.common.ui.UiResources;

public class WhatsNewDialog extends DialogFragment {

    public static void show(Activity activity) {
        // Removing an earlier dialog under the same tag in this same transaction keeps only one on
        // screen; addToBackStack lets Back undo the whole transaction.
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag("whats_new_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        WhatsNewDialog whatsNewDialog = new WhatsNewDialog();
        whatsNewDialog.show(ft, "whats_new_dialog");
    }

    public static boolean isUpToDate(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final int currentVersion = getVersionCode(context);
        final int lastVersion = sp.getInt("com.galrelin.common.ui.WhatsNew.LAST_VERSION", -1);
        // No stored value means this is the first check: the current version is saved at once, and
        // the notes are due only when the install is old enough, e.g. 100 hours is 360000000 ms,
        // which passes and returns false.
        if (lastVersion < 0) {
            saveVersion(context);
            // installed at least three days ago
            if (259200000L <= (System.currentTimeMillis() - getFirstInstallTime(context))) {
                return false;
            }
            return true;
        }
        // A stored version below the installed one, e.g. 41 against 42, means an upgrade and
        // returns false so the notes get shown; equal or higher returns true.
        if (lastVersion < currentVersion) {
            return false;
        }
        return true;
    }

    private static int getVersionCode(Context context) {
        // Falls back to 0 when the package lookup fails, which makes any stored version count as
        // up to date.
        int versionCode = 0;
        try {
            final PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pkgInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    private static long getFirstInstallTime(Context context) {
        // Falls back to 0 when the lookup fails, which makes the age check in isUpToDate pass.
        long firstInstallTime = 0;
        try {
            final PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            firstInstallTime = pkgInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return firstInstallTime;
    }

    private static void saveVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final int currentVersion = getVersionCode(context);
        // commit() writes synchronously, so the next isUpToDate call reads the new value.
        sp.edit().putInt("com.galrelin.common.ui.WhatsNew.LAST_VERSION", currentVersion).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NORMAL;
        int theme = UiResources.StyleRes.Theme_AppCompat_Dialog;
        setStyle(style, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog built by super is discarded; the AlertDialog built below is returned instead.
        super.onCreateDialog(savedInstanceState);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(UiResources.StringRes.label_what_new) + " - " + getString(UiResources.StringRes.app_version));
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(UiResources.LayoutRes.fragment_whats_new, null, false);
        view.findViewById(UiResources.IdRes.btn_ok).setOnClickListener(okListener);
        view.findViewById(UiResources.IdRes.btn_rateme).setOnClickListener(rateListener);
        final TextView whatsnewTv = (TextView) view.findViewById(UiResources.IdRes.lbl_whats_new);
        whatsnewTv.setMovementMethod(LinkMovementMethod.getInstance());
        final String html = getResources().getString(UiResources.StringRes.app_whats_new);
        // The LinkMovementMethod set above makes anchors in the HTML notes tappable.
        whatsnewTv.setText(Html.fromHtml(html));
        builder.setView(view);
        // Back and a touch outside both close the dialog, and each path ends in onDismiss, which
        // saves the version.
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        if (isAdded() && getActivity() != null) // don't save the version
        // if the dialog was not really displayed
        {
            saveVersion(getActivity());
        }
        super.onDismiss(dialog);
    }

    private View.OnClickListener okListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    /**
     * Assigned in the instance initializer below, which runs before any constructor body.
     */
    private View.OnClickListener rateListener;

    {
        rateListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appPackage = WhatsNewDialog.this.getActivity().getPackageName();
                try {
                    // Tries the store app's market scheme first and falls back to the web listing
                    // when no activity can handle it.
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + appPackage)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
                }
                // Dismissing here also runs onDismiss, so rating the app counts as having seen the
                // notes.
                WhatsNewDialog.this.dismiss();
            }
        };
    }
}

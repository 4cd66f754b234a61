/*
 * Replaces the package manager's activity query in Robolectric tests, so that a PNG share intent
 * resolves to two extra share targets besides any the shadow already knows. The fixed ResolveInfo
 * constants are built once by app and appended on every matching query, so code that lists share
 * targets sees them without any test registering them.
 */
package com.galrelin.suunto.divelog;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Host part for the share jobs: the device has apps that take shared images (a mail app and the
 * Facebook app), installed before the app starts, when its share registry asks for them.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class DeviceShareApps extends ShadowApplicationPackageManager {

    /**
     * Fills both the activity's and its application's package name, and sets nonLocalizedLabel so
     * the label reads back without any string resource.
     */
    static ResolveInfo app(String label, String packageName, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activity;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }

    static final ResolveInfo MAIL = app("Mail", "org.example.mail", "org.example.mail.ComposeActivity");
    static final ResolveInfo FACEBOOK = app("Facebook", "com.facebook.katana",
            "com.facebook.composer.shareintent.ImplicitShareIntentHandler");

    @Implementation
    @Override
    protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        // Copies the shadow's own result into a new list so the extras are added to this copy
        // only; intents that do not match get the shadow's answer unchanged.
        List<ResolveInfo> found = new ArrayList<>(super.queryIntentActivities(intent, flags));
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "image/png".equals(intent.getType())) {
            found.add(MAIL);
            found.add(FACEBOOK);
        }
        return found;
    }
}

package com.galrelin.common.divelog.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.comm.DiveLogService;
import com.galrelin.common.divelog.log.DiveLogHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareRegistryTest {

    @Test
    public void loggedOutMenuOffersLoginExportsDeviceTargetAndMore() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.photos";
        target.activityInfo.name = "org.example.photos.ShareActivity";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "org.example.photos";
        target.nonLocalizedLabel = "Photos";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/png"), target);
        // Targets picked once in "More..." are offered directly.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ShareRegistry.getInfoPreferenceKey(target), true).commit();
        DiveLogGlobals.resourceCache = null;
        DiveLogService server = (DiveLogService) Proxy.newProxyInstance(DiveLogService.class.getClassLoader(),
                new Class<?>[] { DiveLogService.class }, (proxy, method, args) -> false);

        // As a new process builds it: the Application's own items are dropped.
        java.lang.reflect.Field shared = ShareRegistry.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null);
        ShareRegistry.getInstance().populateItems(server, ctx);

        DiveLogHeader log = new DiveLogHeader(DiveLogHeader.SyncState.Local);
        List<ShareItem> offered = new ArrayList<>();
        for (ShareItem item : ShareRegistry.getInstance().getItems()) {
            if (item.isVisibleFor(log)) offered.add(item);
        }
        assertEquals(5, offered.size());
        assertEquals(R.string.menu_share_divepal, offered.get(0).labelRes);
        assertTrue(offered.get(0).provider instanceof LoginRequiredProvider);
        assertEquals(R.string.menu_share_dan, offered.get(1).labelRes);
        assertTrue(offered.get(1).provider instanceof Dl7Exporter);
        assertEquals(R.string.menu_share_csv, offered.get(2).labelRes);
        assertTrue(offered.get(2).provider instanceof CsvExporter);
        assertEquals("Photos", offered.get(3).title);
        assertTrue(offered.get(3).provider instanceof ShareTarget);
        assertEquals(R.string.menu_share_more, offered.get(4).labelRes);
        assertTrue(offered.get(4).provider instanceof ShareDialog);
    }
}

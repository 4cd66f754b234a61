/*
 * Builds and holds the ordered list of share menu items for dive logs as a process-wide singleton.
 * populateItems adds fixed entries for service sync, login, DAN and CSV export, each with a filter
 * on the log's state. It then adds one entry per device app that accepts a PNG. Those apps always
 * go into the More dialog, and they appear in the main list only when a preference elevates them.
 * addItem keeps the More item last, and getItems returns an array in that order.
 */
package com.galrelin.common.divelog.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.comm.DiveLogService;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.util.ActivityUtil;

import java.util.ArrayList;

public class ShareRegistry
{
	private ArrayList<ShareItem> items;
	/**
	 * getInstance creates this lazily, without synchronization.
	 */
	private static ShareRegistry sharedInstance = null;
	private ShareItem moreItem;
	
	private ShareRegistry()
	{
		items = new ArrayList<ShareItem>();
	}
	
	public static ShareRegistry getInstance()
	{
		if (sharedInstance == null) {
			sharedInstance = new ShareRegistry();
		}
		
		return sharedInstance;
	}
	
	/**
	 * Both key builders give the same key for an activity name, so the setting read for an app
	 * matches getItemPreferenceKey for the item built from it. An item without an activity name
	 * has no key.
	 */
	public static String getInfoPreferenceKey(ResolveInfo info)
	{
		return "com.galrelin.common.divelog.share.elevate." + info.activityInfo.name;
	}
	
	public static String getItemPreferenceKey(ShareItem item)
	{
		return (item.activityName == null) ? null : "com.galrelin.common.divelog.share.elevate." + item.activityName;
	}
	
	public void populateItems(final DiveLogService service, Context context)
	{
		// Both service items share one sync provider; which of them shows depends only on the
		// filters below.
		final DivePalSyncProvider syncProvider = new DivePalSyncProvider(service, context);
		
		// 0) if the log is out of sync, suggest syncing it
		addItem(new ShareItem(syncProvider, R.string.menu_share_divepal_sync, R.drawable.ic_action_divepal, new ShareItem.ShareFilter() {
			@Override
			public boolean accepts(DiveLogHeader header) {
				if (
					header == null ||
					service == null ||
					DiveLogGlobals.resourceCache == null
				) {
					return false;
				}
				
				// Visible for an unmodified log in one of these states, and only when a service
				// and a resource cache are present.
				switch (header.getSyncState()) {
				case OutOfSync:
				case ServerNewer:
				case Sync:
					return !header.isModified();
				default:
					break;
				}
				
				return false;
			}
		}));
		
		// 1) if the log is local or has not been synced with the server then suggest syncing it
		addItem(new ShareItem(syncProvider, R.string.menu_share_divepal, R.drawable.ic_action_divepal, new ShareItem.ShareFilter() {
			@Override
			public boolean accepts(DiveLogHeader header) {
				if (
					header == null ||
					service == null ||
					DiveLogGlobals.resourceCache == null
				) {
					return false;
				}
				
				switch (header.getSyncState()) {
				case Local:
				case Server:
					return !header.isModified();
				default:
					break;
				}
				
				return false;
			}
		}));
		
		// 2) if not signed in, suggest signing in instead
		addItem(new ShareItem(new LoginRequiredProvider(), R.string.menu_share_divepal, R.drawable.ic_action_divepal, new ShareItem.ShareFilter() {
			@Override
			public boolean accepts(DiveLogHeader header) {
				// Shown in place of the service items when a service exists but the resource cache
				// is null.
				return (header != null && service != null && DiveLogGlobals.resourceCache == null);
			}
		}));
		
		// 3) Share to DAN
		final Dl7Exporter dl7Exporter = new Dl7Exporter();
		addItem(new ShareItem(dl7Exporter, R.string.menu_share_dan, R.drawable.ic_action_dan, new ShareItem.ShareFilter() {
			@Override
			public boolean accepts(DiveLogHeader header) {
				if (header == null) {
					return false;
				}
				
				// Export is offered for unmodified logs in the listed states, so a log in the
				// Server state gets no export entry.
				switch (header.getSyncState()) {
				case Local:
				case OutOfSync:
				case Sync:
				case ServerNewer:
					return !header.isModified();
				default:
					break;
				}
				return false;
			}
		}));
		
		// 4) Also Share to CSV
		final CsvExporter csvExporter = new CsvExporter();
		addItem(new ShareItem(csvExporter, R.string.menu_share_csv, R.drawable.ic_action_export_csv, new ShareItem.ShareFilter() {
			@Override
			public boolean accepts(DiveLogHeader header) {
				if (header == null) {
					return false;
				}
				
				switch (header.getSyncState()) {
				case Local:
				case OutOfSync:
				case Sync:
				case ServerNewer:
					return !header.isModified();
				default:
					break;
				}
				return false;
			}
		}));
		
		// fetch available sharing targets on the device
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/png");
		final ShareDialog dialog = new ShareDialog();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		for (ResolveInfo info : ActivityUtil.queryActivities(context, shareIntent)) {
			
			ShareItem it;
			// Activities whose class name contains "facebook" get a FacebookShareProvider in place
			// of the target's own provider.
			if (info.activityInfo.name.contains("facebook")) {
				it = new ShareTarget(info).toShareItem(context.getPackageManager());
				it.provider = new FacebookShareProvider();
			} else {
				it = new ShareTarget(info).toShareItem(context.getPackageManager());
			}
			it.activityName = info.activityInfo.name;
			// Elevated apps join the main list; every app is also added to the More dialog.
			if (preferences.getBoolean(getInfoPreferenceKey(info), false)) {
				addItem(it);
			}
			
			dialog.addTarget(it);
		}
		
		// add the share dialog to the end of the list
		ShareItem btnMore = new ShareItem(dialog, R.string.menu_share_more, android.R.drawable.ic_menu_more);
		addItem(btnMore);
		moreItem = btnMore;
	}
	
	public void addItem(ShareItem item)
	{
		// Duplicates are found by identity, since ShareItem does not override equals. Each new
		// item pushes the More item back to the end, so adding X to [A, More] gives [A, X, More].
		if (!items.contains(item)) {
			items.add(item);
			if (items.contains(moreItem) && item != moreItem) {
				items.remove(moreItem);
				items.add(moreItem);
			}
		}
	}
	
	public ShareItem[] getItems()
	{
		ShareItem[] array = new ShareItem[items.size()];
		return items.toArray(array);
	}
}

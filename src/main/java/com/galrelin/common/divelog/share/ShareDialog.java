/*
 * Lets the user pick a share destination from a list of targets and hands the chosen dive log to
 * that target's provider. Targets are collected with addTarget before share runs. setContext and
 * setCallback must also come first, because share builds the dialog from the stored context and
 * the click listener forwards both. Tapping a row passes context, callback and the stored header
 * to that item's provider. It then sets that item's preference flag to true and adds the item to
 * the ShareRegistry.
 */
package com.galrelin.common.divelog.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.widgets.IconTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog class for allowing the user to choose where they want to share on.
 */
public class ShareDialog implements ShareProvider
{
	protected Context   context;
	private DiveLogHeader header;
	private ShareCallback callback;

	/**
	 * Runs when a row is tapped; which is the row's index into shareTargets, in the same order the
	 * adapter was given.
	 */
	private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Ignores indexes outside the list, so a tap that maps to no row does nothing.
			if ((which < 0) || (which >= shareTargets.size()))
				return;

			ShareItem item = shareTargets.get(which);
			ShareProvider provider = item.provider;
			provider.setContext(context);
			provider.setCallback(callback);
			provider.share(header);
			
			// Saved only when the registry gives the item a preference key; a null key skips it.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String pref = ShareRegistry.getItemPreferenceKey(item);
			if (pref != null)
				settings.edit().putBoolean(pref, true).commit();
			
			ShareRegistry.getInstance().addItem(item);
		}
	};

	private List<ShareItem> shareTargets = new ArrayList<ShareItem>();

	public ShareDialog()
	{
	}

	@Override
	public void setContext(Context context)
	{
		this.context = context;
	}

	public void addTarget(ShareItem item)
	{
		shareTargets.add(item);
	}

	@Override
	public void setCallback(ShareCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void share(DiveLogHeader header)
	{
		// Kept in a field so the click listener, which runs later, can hand the same header to the
		// chosen provider.
		this.header = header;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);

		builder.setAdapter(new IconTextAdapter(context, AppResources.layout.list_sharing_item, shareTargets), clickListener);

		builder.show();
	}
}

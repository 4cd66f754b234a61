package com.galrelin.common.divelog.share;

import android.graphics.drawable.Drawable;

import com.galrelin.common.divelog.log.DiveLogHeader;

/**
 * Represents an item on the ActionBar's sharing list.
 */
public class ShareItem
{
	/**
	 * The resource id of the item's label.
	 */
	public int labelRes;
	
	/**
	 * The resource id of the item's icon.
	 */
	public int iconRes;
	
	/**
	 * A string to display as the item's title.
	 */
	public String title;
	
	/**
	 * An icon to display for the item.
	 */
	public Drawable icon;
	
	/**
	 * Public and reassignable: ShareRegistry replaces the provider after construction for some
	 * device targets.
	 */
	public ShareProvider provider;
	
	/**
	 * An optional filter, if set, the item is only visible if the
	 * filter's accepts method returns <code>true</code>.
	 */
	private ShareFilter filter;
	/**
	 * Set only for items built from device share targets. Items with a null activityName get a
	 * null preference key.
	 */
	public String activityName;
	
	public interface ShareFilter
	{
		public boolean accepts(DiveLogHeader header);
	}
	
	public ShareItem(ShareProvider provider, int label, int drawable)
	{
		this.provider = provider;
		this.labelRes = label;
		this.iconRes = drawable;
		
		title = null;
		icon = null;
		
		filter = null;
	}
	
	public ShareItem(ShareProvider provider, int label, int drawable, ShareFilter filter)
	{
		this(provider, label, drawable);
		this.filter = filter;
	}
	
	/**
	 * Label and icon are given directly, and both resource ids stay 0.
	 */
	public ShareItem(ShareProvider provider, String strLabel, Drawable icon)
	{
		this.provider = provider;
		
		labelRes = 0;
		iconRes = 0;
		
		title = strLabel;
		this.icon = icon;
		
		filter = null;
	}
	
	/**
	 * Returns whether the item is visible for the given log.
	 */
	public boolean isVisibleFor(DiveLogHeader header)
	{
		if (filter == null) {
			return true;
		}

		return filter.accepts(header);
	}
}

/*
 * Reaches the resources of a separately installed companion package through the PackageManager. It
 * looks up raw and drawable ids by name, opens raw streams and loads drawables. Each accessor
 * fetches that package's Resources again and throws NameNotFoundException when the package is
 * missing. checkIdiveInstalled turns that case into a dialog offering the package's market page.
 * loadComputers builds two ComputerInfo entries from XML raw resources into a static array, and
 * addGalreLinComputers copies matching entries into a caller's list.
 */
package com.galrelin.common.divelog.local;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.libcomputer.ComputerInfo;
import com.galrelin.common.serialize.xml.XmlDomArchive;

import java.io.InputStream;
import java.util.List;

public class IdiveComputerResources
{
	/**
	 * Static array filled by loadComputers with two entries: index 0 from default_computer and
	 * index 1 from nitrox_license.
	 */
	private static ComputerInfo[] computers;
	private static boolean loaded = false;
	
	//=============  static methods to simplify access to iDiveComputer resources
	public static int getRawId(Context context, String name) throws NameNotFoundException
	{
		Resources idiveResources = getIdiveResources(context);
		// Resources.getIdentifier returns 0 when no resource of that name and type exists, so
		// callers get 0 rather than an exception.
		int id = idiveResources.getIdentifier(name, "raw", "com.galrelin.idivecomputer");
		return id;
	}

	public static InputStream openRawResource(Context context, int id) throws NameNotFoundException
	{
		Resources idiveResources = getIdiveResources(context);
		InputStream inputStream = idiveResources.openRawResource(id);
		return inputStream;
	}

	/**
	 * Each matching entry is inserted at the same index it has in computers, so the caller's list
	 * must already hold at least that many elements. For example, a match at index 1 added to an
	 * empty list makes add(int, E) throw IndexOutOfBoundsException.
	 */
	public static void addGalreLinComputers(Context context, List<ComputerInfo> computerList) throws NameNotFoundException
	{
		loadComputers(context);

		for (int i = 0; i < computers.length; i++)
		{
			if (computers[i].gearManufacturer.equals("GalreLin"))
				computerList.add(i, computers[i]);
		}
	}

	/**
	 * Returns true when the package's resources resolve. Otherwise it shows a dialog and returns
	 * false at once, so the context must be one that can host a dialog.
	 */
	public static boolean checkIdiveInstalled(final Context context)
	{
		boolean result;
		
		try
		{
			IdiveComputerResources.getIdiveResources(context);
			result = true;
		}
		catch (NameNotFoundException e)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(AppResources.string.dialog_idc_missing_title);
			builder.setMessage(AppResources.string.dialog_idc_missing_message);
			builder.setPositiveButton(AppResources.string.dialog_idc_missing_confirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.galrelin.idivecomputer")));
				}
			});
			// A null listener makes the negative button only dismiss the dialog.
			builder.setNegativeButton(AppResources.string.dialog_idc_missing_deny, null);
			builder.show();
			result = false;
		}
		
		return result;
	}
	
	public static int getDrawableId(Context context, String name) throws NameNotFoundException
	{
		Resources idiveResources = getIdiveResources(context);
		int id = idiveResources.getIdentifier(name, "drawable", "com.galrelin.idivecomputer");
		return id;
	}
	
	/**
	 * The resources belong to the separately installed com.galrelin.idivecomputer package. When
	 * that package is absent, NameNotFoundException is thrown here and passes through every public
	 * accessor.
	 */
	private static Resources getIdiveResources(Context context) throws NameNotFoundException
	{
		PackageManager pm = context.getPackageManager();
		Resources idiveResources = pm.getResourcesForApplication("com.galrelin.idivecomputer");
		return idiveResources;
	}	

	public static Drawable getDrawable(Context context, int id) throws NameNotFoundException
	{
		Resources idiveResources = getIdiveResources(context);
		Drawable drawable = idiveResources.getDrawable(id);
		return drawable;
	}
	
	private static void loadComputers(Context context) throws NameNotFoundException
	{
		if (!loaded)
		{
			computers = new ComputerInfo[2];
			
			// All four ids are resolved before any stream is opened, so a missing package throws
			// before the array entries are filled.
			int defaultResId = IdiveComputerResources.getRawId(context, "default_computer");
			int defaultDrawableId = IdiveComputerResources.getDrawableId(
					context, "ic_comp_generic");
			int nitroxResId = IdiveComputerResources.getRawId(context, "nitrox_license");
			int nitroxDrawableId = IdiveComputerResources.getDrawableId(
					context, "nitrox_class_small");
			
			//default computer entry
			XmlDomArchive defaultIconArchive = new XmlDomArchive(openRawResource(context, defaultResId));
			computers[0] = new ComputerInfo();
			// A parse failure is printed and leaves that entry with its default field values,
			// while rank is still set below.
			try
			{
				defaultIconArchive.readObject("defaultComputer", computers[0]);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			// The rank field carries the drawable resource id for this entry rather than a
			// ranking.
			computers[0].rank = defaultDrawableId;
			
			//nitrox license entry
			XmlDomArchive nitroxArchive = new XmlDomArchive(openRawResource(context, nitroxResId));
			computers[1] = new ComputerInfo();
			try
			{
				nitroxArchive.readObject("nitroxLicense", computers[1]);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			computers[1].rank = nitroxDrawableId;				
		}
	}
}

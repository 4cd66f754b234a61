/*
 * Prepares a dive log for sharing. It builds a short title and a multi-line text summary from the
 * log header and its user data. It renders the profile chart to a bitmap and writes it as a PNG
 * file whose Uri can be handed to other apps. The sharing providers call these static helpers
 * directly. The only shared state is the image directory, which is resolved on first use and then
 * cached for every later call.
 */
package com.galrelin.common.divelog.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.chart.DiveProfileChart;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.units.UnitConverter;
import com.galrelin.common.util.PermissionUtil;
import com.galrelin.common.util.StreamUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * Contains various helper functions for preparing dive logs for sharing.
 */
class DiveLogShareHelper
{
	/**
	 * Cached result of getImageDirectory; it has meaning only once storageDirResolved is true.
	 */
	private static File storageDir;
	/**
	 * Fallback path below external storage; the $PACKAGE$ token is replaced with the app's package
	 * name when the directory is resolved.
	 */
	private static String profileImageDirPath = "Android/data/$PACKAGE$/profileimage";
	/**
	 * Format for a log's online page; the %s receives the log id in both the title and the text.
	 */
	private static String divePalLogUrlFormat = "http://www.logsite.example/log/%s";
	private static boolean storageDirResolved = false;

	public static Bitmap renderProfileBitmap(DiveLogHeader header, Context context)
	{
		DiveProfileChart chart = new DiveProfileChart();
		// The chart is sized to 960 by 480 before rendering, so every shared image has the same
		// dimensions.
		chart.setup(960, 480);
		return chart.renderChart(header, context);
	}
	
	/**
	 * Returns the directory where profile images will be stored.
	 */
	private static File getImageDirectory(Context context)
	{
		// Resolution happens once per process: the first context decides, and later calls return
		// the cached directory even when a different context is passed.
		if (!storageDirResolved) {
			// try to get the external path
			File external = context.getExternalFilesDir(null);
			// The app-specific external directory is used only when it is available and already
			// exists. Otherwise the fallback path is used, which may not exist yet;
			// saveProfileImage creates it.
			if (external != null && external.exists()) {
				storageDir = external;
			} else { // otherwise fall back to a path under the external storage directory
				storageDir = new File(Environment.getExternalStorageDirectory(), profileImageDirPath.replace("$PACKAGE$", context.getPackageName()));
			}
			
			storageDirResolved = true;
		}
		
		return storageDir;
	}
	
	/**
	 * Formats a resource using {@link MessageFormat}
	 */
	private static String formatFloatResource(int stringId, float value, Context context)
	{
		// Returns null instead of throwing when the resource text is not a valid MessageFormat
		// pattern.
		try {
			MessageFormat format = new MessageFormat(context.getString(stringId));
			return format.format(new Object[] {value});
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}
	
	private static String formatIntResource(int stringId, int value, Context context)
	{
		try {
			MessageFormat format = new MessageFormat(context.getString(stringId));
			return format.format(new Object[] {value});
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/**
	 * Builds a one-line title: the display name, then the site name and the report when they are
	 * non-empty, each after a dash. The text is cut to 117 characters, and the log link is
	 * appended after the cut so the link itself is never shortened. Returns null for a null
	 * header.
	 */
	public static String getShareTitle(DiveLogHeader header)
	{
		if (header == null) {
			return null;
		}
		
		StringBuilder summary = new StringBuilder();
		
		summary.append(header.getDisplayName());
		
		// add details and site
		if (header.getUserData() != null) {
			DiveLogUserData userData = header.getUserData();
			if (userData.getSite() != null) {
				if (!StreamUtil.isEmpty(userData.getSite().getName())) {
					summary.append(" - ");
					summary.append(userData.getSite().getName());
				}
			}
			
			if (!StreamUtil.isEmpty(userData.getReport())) {
				summary.append(" - ");
				summary.append(userData.getReport());
			}
		}
		
		// Keeps the first 114 characters and adds three dots, so a 130-character title becomes
		// exactly 117; a title of exactly 117 is left as is.
		if (summary.length() > 117) {
			summary.replace(114, summary.length(), "...");
		}
		
		if (!StreamUtil.isEmpty(header.getLogId())) {
			summary.append(String.format(divePalLogUrlFormat, header.getLogId()));
		}
		
		return summary.toString();
	}
	
	/**
	 * Builds the share text with CRLF line breaks. The date, bottom time, temperature, site,
	 * buddy, notes and attribution appear only when the header has user data, and depth also needs
	 * a profile. The name, dive number and link do not depend on user data. Returns null for a
	 * null header.
	 */
	public static String getShareText(DiveLogHeader header, boolean metric, Context context)
	{
		if (header == null) {
			return null;
		}
		
		StringBuilder summary = new StringBuilder();
		
		summary.append(header.getDisplayName()); summary.append("\r\n");
		summary.append(context.getString(R.string.header_divelog_gen_divenumber)); summary.append(": "); summary.append(Integer.toString(header.getDiveNumber())); summary.append("\r\n");
		if (header.getUserData() != null) {
			DiveLogUserData userData = header.getUserData();
			
			// add date
			summary.append(context.getString(R.string.header_divelog_sum_date)); summary.append(": "); summary.append(userData.getDiveDate().toDate().toLocaleString()); summary.append("\r\n");
			
			// add depth
			if (header.getProfile() != null) {
				summary.append(context.getString(R.string.header_divelog_sum_maxdep)); summary.append(": ");
				// Depth is shown in meters as stored, or converted to feet otherwise, and each
				// unit has its own format resource.
				if (metric) {
					summary.append(formatFloatResource(R.string.format_depth_meters, header.getProfile().getDepth(), context));
				} else {
					summary.append(formatFloatResource(R.string.format_depth_feet, UnitConverter.toFeet(header.getProfile().getDepth()), context));
				}
				summary.append("\r\n");
			}
			
			// add bottom time
			summary.append(context.getString(R.string.header_divelog_sum_bottomtime)); summary.append(": ");
			// Divides by 60 and truncates to an int, so 2759 becomes 45 minutes.
			summary.append(formatIntResource(R.string.format_minutes, (int)(userData.getBottomTime() / 60.0f), context)); summary.append("\r\n");
			
			// add temperature
			summary.append(context.getString(R.string.header_divelog_cond_temp_water)); summary.append(": ");
			if (metric) {
				summary.append(formatFloatResource(R.string.format_temp_cels, userData.getWaterTemp(), context));
			} else {
				summary.append(formatFloatResource(R.string.format_temp_faren, UnitConverter.toFahrenheit(userData.getWaterTemp()), context));
			}
			summary.append("\r\n");
			
			// add site
			if (userData.getSite() != null) {
				summary.append(context.getString(R.string.header_divelog_site)); summary.append(": "); summary.append(userData.getSite().getName()); summary.append("\r\n");
			}
			
			// add buddy
			summary.append(context.getString(R.string.header_divelog_det_buddy)); summary.append(": "); summary.append(header.getUserData().getDiveBuddy()); summary.append("\r\n");
			
			// add notes
			summary.append(context.getString(R.string.header_divelog_det_notes));
			summary.append(":\r\n");
			summary.append(header.getUserData().getReport()); summary.append("\r\n\r\n");
			
			// attribution
			summary.append(context.getString(R.string.footer_share_created_by));
		}
		
		// The link is added only when the log has an id, on its own line after the view-online
		// text.
		if (!StreamUtil.isEmpty(header.getLogId())) {
			summary.append("\r\n");
			summary.append(context.getString(R.string.footer_share_view_online));
			summary.append(String.format(divePalLogUrlFormat, header.getLogId()));
		}
		
		return summary.toString();
		
	}
	
	/**
	 * Renders the given dive log to a temporary image file.
	 * @param header
	 * @param context
	 * @return The {@link Uri} of the temporary image.
	 */
	public static Uri saveProfileImage(DiveLogHeader header, Context context)
	{
		// make sure we can write to the disk
		if (context instanceof Activity) {
			// let the user grant the permissions if they haven't been already
			if (!PermissionUtil.requestPermissionsWithRationale(
					(Activity)context,
					R.string.dialog_rationale_disk_access_temp,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE"})) {
				// Inside an Activity the user may be asked for the permission; a false result from
				// the request stops the save and returns null.
				return null;
			}
		} else if (!PermissionUtil.hasPermissions(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			// Without an Activity no prompt is possible, so a missing permission returns null.
			return null;
		}
		
		// check if we can save to the disk
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// External storage must be mounted read-write before any file work.
			return null;
		}
		
		// get the storage directory
		File dir = getImageDirectory(context);
		// Creates the whole directory chain on first use; a failure to create it returns null.
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				return null;
			}
		}
		
		// check if the file exists, if it doesn't, create it
		File img = new File(dir, "profile.png");
		try {
			// The same profile.png is reused for every log, so each save replaces the previous
			// image.
			if (!img.exists()) {
				img.createNewFile();
			}
			
			// render the file and save it to img
			Bitmap surface = renderProfileBitmap(header, context);
			// Opening the stream truncates any earlier content before the bitmap is compressed
			// into it as PNG.
			FileOutputStream out = new FileOutputStream(img);
			surface.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		
		// return the temporary uri
		return Uri.fromFile(img);
	}
}

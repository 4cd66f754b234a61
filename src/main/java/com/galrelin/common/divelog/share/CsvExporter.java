/*
 * Exports dive profiles as comma-separated text with carriage-return line endings and hands the
 * file to a share chooser. share checks storage permission and access level, creates a temporary
 * file in the external cache and calls one of the two export methods. Those methods open the file
 * and point the shared writer at it before any row helper runs, since the helpers write only
 * through that field. Several logs go into one file, and each block is introduced by a "--"
 * separator line.
 */
package com.galrelin.common.divelog.share;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.common.util.PermissionUtil;
import com.galrelin.common.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class CsvExporter implements ShareProvider
{
    /**
     * Reassigned by each export method and used by every write helper.
     */
    private OutputStreamWriter writer;

    private Context context;
    private ShareCallback callback;

    private void writeFileHeader() throws IOException
    {
        writer.write("Time (seconds),Depth (meters),Temperature (celsius),Pressure (bars)\r");
    }

    private void writeSeparator() throws IOException
    {
        writer.write("--\r");
    }

    /**
     * Writes one row per sample: whole seconds, then depth, then temperature or "N/A", then
     * pressure. The time is truncated, so 90.7 becomes 90. Temperature is written only when the
     * profile reports water temperatures.
     */
    private void writeProfileRows(DiveLogHeader log) throws IOException
    {
        int samples = log.getProfile().getPointCount();
        for (int i = 0; i < samples; ++i)
        {
            DiveLogProfile.DiveSample s = log.getProfile().getSample(i);

            writer.write(((int)s.time) + ",");
            writer.write(s.depth + ",");
            if (log.getProfile().hasWaterTemperatures())
                writer.write(s.waterTemperature + ",");
            else
                writer.write("N/A,");

            if (log.getProfile().hasAirPressures())
                writer.write(s.airPressure + ",");
            else if (log.getProfile().getTankCount() > 0)
            {
                // We will add at the start of the dive and at the end of the dive,
                // but not for any other cases.
                if (i == 0)
                    writer.write("" + log.getProfile().getTank(0).startPressure);
                else if (i == samples - 1)
                    writer.write("" + log.getProfile().getTank(0).endPressure);
                else
                    writer.write("N/A");
            }
            else
                writer.write("N/A");

            // Each row ends with a bare carriage return, matching the header line, with no comma
            // after the pressure column.
            writer.write('\r');
        }
    }

    @Override
    public void setContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void setCallback(ShareCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void share(DiveLogHeader log)
    {
        share(new DiveLogHeader[] { log });
    }

    /**
     * Closing the writer flushes its buffered characters into the stream and closes the stream as
     * well.
     */
    public void exportHeaderToFile(DiveLogHeader header, File file) throws IOException
    {
        OutputStream stream = new FileOutputStream(file);
        writer = new OutputStreamWriter(stream);

        writeFileHeader();
        writeProfileRows(header);

        stream.flush();
        writer.close();
        stream.close();
    }

    /**
     * If the storage permission check fails, the method returns without calling the callback.
     * Below full access level, the purchase screen opens and the callback gets a failure message
     * instead of a file.
     */
    public void share(DiveLogHeader[] logs)
    {
        if (context instanceof Activity)
        {
            final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (!PermissionUtil.requestPermissionsWithRationale((Activity)context, AppResources.string.dialog_rationale_disk_access_export, new String[] { storagePermission }))
                return;
        }
        else if (!PermissionUtil.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return;

        if (DiveLogGlobals.billingClient != null && AccessLevel.toInt(DiveLogGlobals.billingClient.getConfig()) < AccessLevel.toInt(AccessLevel.Full))
        {
            Intent starter = DiveLogGlobals.billingClient.createIntent(context, AccessLevel.Full);
            context.startActivity(starter);

            if (callback != null)
                callback.onShared(context.getString(AppResources.string.error_share_failed_login));
            return;
        }

        if (logs == null || logs.length == 0)
        {
            if (callback != null)
                callback.onShared("Log cannot be null.");
            return;
        }

        // A single log is named after its display name, with each run of non-word characters
        // turned into "-", so "Blue Hole #2" becomes "Blue-Hole-2". File.createTempFile needs a
        // prefix of at least three characters, so shorter names get "_csv_export" appended.
        String fileName = logs.length == 1 ? (StreamUtil.isEmpty(logs[0].getDisplayName()) ? "csv_export" : logs[0].getDisplayName().replaceAll("\\W+", "-")) : "logbook_export";
        if (fileName.length() < 3)
            fileName = fileName + "_csv_export";
        File f;

        try
        {
            f = File.createTempFile(fileName, ".csv", context.getExternalCacheDir());

            if (logs.length == 1)
                exportHeaderToFile(logs[0], f);
            else
                exportHeadersToFile(logs, f);
        }
        catch (IOException exception)
        {
            if (callback != null)
                callback.onShared(exception.getMessage());
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(AppResources.string.share_csv_title));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(AppResources.string.share_csv_message));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

        context.startActivity(Intent.createChooser(intent, context.getString(AppResources.string.share_csv_chooser)));
        // onCancelled is called right after the chooser is launched, not when the user finishes
        // sharing.
        if (callback != null)
            callback.onCancelled();
    }

    /**
     * The file holds the column header, then a "--" line before each log's rows and one after the
     * last. A null or empty array yields only the header and a single "--".
     */
    public void exportHeadersToFile(DiveLogHeader[] headers, File target) throws IOException
    {
        OutputStream stream = new FileOutputStream(target);
        writer = new OutputStreamWriter(stream);

        writeFileHeader();
        if (headers != null && headers.length > 0)
        {
            for (DiveLogHeader i : headers)
            {
                writeSeparator();
                writeProfileRows(i);
            }
        }
        writeSeparator();

        stream.flush();
        writer.close();
        stream.close();
    }
}

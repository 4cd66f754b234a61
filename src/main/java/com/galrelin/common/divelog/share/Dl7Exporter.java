/*
 * Writes dive logs as a pipe-delimited, record-based text file with a ".zxu" extension and shares
 * it. Each record is a tag followed by fields. writeField joins fields with "|" and uses state to
 * track whether a separator is due. writeEndOfRecord closes a record with a trailing "|" and a
 * carriage return, and a value that contains a carriage return becomes a braced long field. An
 * export writes the file-start record and the unit and comment header records, then for each log a
 * dive record, a braced block of profile rows and a summary record.
 */
package com.galrelin.common.divelog.share;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.common.simulation.tank.PressureStep;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.units.FloatMath;
import com.galrelin.common.util.PermissionUtil;
import com.galrelin.common.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Dl7Exporter implements ShareProvider
{
    private enum SegmentState
    {
        StartOfFile,
        Value,
        LongValue,
        NewLine,
    }

    private OutputStreamWriter writer;
    /**
     * Starts as null before the first export; like NewLine and LongValue, this means no "|" is
     * written before the next field.
     */
    private SegmentState state;

    private Context context;
    private ShareCallback callback;

    /**
     * Produces the FSH tag and the raw delimiter set with no separator between them, then the file
     * ID, the file type and the current date and time, ending with "|" and a carriage return.
     */
    private void writeFileStart() throws IOException
    {
        writeField("FSH");
        writeDelimiters();
        writeField("DNDPa10^^"); // File ID
        writeField("ZXU"); // This is a ZXU file
        writeDateTime(new DateTime());
        writeEndOfRecord();
    }

    /**
     * Formats with three decimals and a decimal point in every locale, so 5.25f gives "5.250".
     */
    private void writeFloat(float number) throws IOException
    {
        String formatted = String.format(Locale.US, "%01.3f", number);
        writeField(formatted);
    }

    private void writeInt(int number) throws IOException
    {
        String formatted = Integer.toString(number);
        writeField(formatted);
    }

    /**
     * The pattern yields fourteen digits with no separators, from the format built by
     * DateTime.createFormat.
     */
    private void writeDateTime(DateTime time) throws IOException
    {
        // The date/time format is in this format:
        // YYYYMMDDHHMMSS
        SimpleDateFormat format = DateTime.createFormat("yyyyMMddHHmmss");
        String formatted = format.format(time.toDate());

        writeField(formatted);
    }

    /**
     * A field with a carriage return goes to writeLongField, which writes no "|" first and leaves
     * state at LongValue. The next plain field therefore also starts without a separator.
     */
    private void writeField(String field) throws IOException
    {
        if (field.contains("\r"))
            writeLongField(field);
        else
        {
            if (state == SegmentState.Value)
                writer.write("|");
            writer.write(escape(field));
            state = SegmentState.Value;
        }
    }

    /**
     * Only a plain value gets a closing "|" before the carriage return; after a long field, just
     * the carriage return is written. Setting NewLine makes the next record's tag start without a
     * separator.
     */
    private void writeEndOfRecord() throws IOException
    {
        if (state == SegmentState.Value)
            writer.write("|");

        writer.write('\r');
        state = SegmentState.NewLine;
    }

    /**
     * After the ZRH tag and delimiters, state is Value, so each empty field adds a bare "|". The
     * first line reads ZRH|^~\&{}|||MSWG|ThM|C|bar|L| followed by a carriage return.
     */
    private void writeHeaderRecords(DiveLogHeader header) throws IOException
    {
        writeField("ZRH");
        writeDelimiters();
        writeEmptyField();

        writeEmptyField();
        writeField("MSWG"); // Standard units
        writeField("ThM");
        writeField("C"); // Fahrenheit vs celsius - we use celsius.
        writeField("bar"); // bar units
        writeField("L"); // Liters
        writeEndOfRecord();

        // The ZAR line is a tag followed directly by a braced comment, with no "|" between them or
        // before the carriage return.
        writeField("ZAR");
        writeLongField("Acme Logbook encoded DL7 Level 1 export file, version 1.0");
        writeEndOfRecord();
    }

    private void writeLongField(String content) throws IOException
    {
        writer.write("{");
        writer.write(escape(content));
        writer.write("}");

        state = SegmentState.LongValue;
    }

    /**
     * Puts a backslash before every "|", "\", "{" and "}", so "a|b{c" becomes "a\|b\{c". Null
     * returns null, and an empty string is returned unchanged. Each pass finds the earliest
     * delimiter after the previous one and appends the text up to it; the delimiter itself begins
     * the next segment, which is why it lands right after the inserted backslash.
     */
    private String escape(String field)
    {
        if (field == null)
            return null;

        int l = field.length();
        if (l == 0)
            return field;

        char[] toEscape = new char[] { '|', '\\', '{', '}' };
        int nextStartIndex = -1;

        // Split the field at delimiter characters and join the parts with a backslash
        String escapedField = null;
        int start = 0;

        while (true)
        {
            boolean found = false;
            int searchFrom = nextStartIndex + 1;
            nextStartIndex = -1;
            for (int i = 0; i < toEscape.length; ++i)
            {
                int next = field.indexOf(toEscape[i], searchFrom);
                if (next > -1 && (nextStartIndex < 0 || next < nextStartIndex))
                {
                    nextStartIndex = next;
                    found = true;
                }
            }

            if (!found)
                nextStartIndex = -1;

            String segment;
            if (nextStartIndex == -1)
                segment = field.substring(start);
            else
                segment = field.substring(start, nextStartIndex);

            if (escapedField == null)
                escapedField = segment;
            else
                escapedField = escapedField + "\\" + segment;

            if (nextStartIndex < 0)
                break;
            else
                start = nextStartIndex;
        }

        return escapedField;
    }

    private void writeEmptyField() throws IOException
    {
        writeField("");
    }

    /**
     * All values are written in metric units, so the unit system is always "M".
     */
    private void writeDiveRecord(DiveLogHeader header) throws IOException
    {
        // The ZDH record holds the tag, dive number, profile sequence number, "M", "V", start
        // time, site name, maximum depth, "PO2", an empty field and a location value.
        writeField("ZDH");

        writeInt(header.getDiveNumber()); // Dive number

        writeInt(header.getProfile().getNumber()); // Dive seq. no.

        // Unit system - metric
        writeField("M");

        writeField("V");

        // Start time:
        writeDateTime(header.getDiveDate());

        // Dive site
        writeField(StreamUtil.isEmpty(header.getSiteName()) ? "" : header.getSiteName());

        // Max depth
        if (header.getProfile().getTankCount() > 0)
            writeFloat(header.getProfile().getDepth());
        else
            writeEmptyField();

        writeField("PO2");
        writeEmptyField();

        // Without a site or site location, the integer 0 is written. Otherwise the longitude
        // divided by 1000 is written with three decimals, so a longitude of 150.0 gives "0.150".
        if (header.getUserData().getSite() == null || header.getUserData().getSite().getLocation() == null)
            writeInt(0);
        else
            writeFloat((float) header.getUserData().getSite().getLocation().getLongitude() / 1000.0f);

        writeEndOfRecord();
    }

    private void writeDelimiters() throws IOException
    {
        writer.write("|^~\\&{}");
    }

    /**
     * The block is opened with "ZDP{" and closed with "ZDP}", each on its own line and written
     * directly, so neither changes state. Each sample row starts with an empty ID field while
     * state is NewLine, so the row begins with the "|" before the time. Time is converted from
     * seconds to minutes, so 90 seconds becomes "1.500".
     */
    private void writeProfileRecords(DiveLogHeader header) throws IOException
    {
        writer.write("ZDP{");
        writer.write('\r');

        int samples = 0;
        DiveLogProfile profile = null;
        PressureStep[] steps = null;

        // Without a header or profile, samples stays 0 and only the opening and closing block
        // lines are written.
        if (header != null && header.getProfile() != null)
        {
            profile = header.getProfile();
            steps = profile.getSwitches();
            samples = profile.getPointCount();
        }

        int nextStepIndex = -1;
        for (int i = 0; i < samples; ++i)
        {
            DiveLogProfile.DiveSample point = profile.getSample(i);
            // A null sample produces no row and does not advance the gas tracking.
            if (point == null)
                continue;

            // Everything after this point goes on the same line.
            writeEmptyField(); // "E" - ID field, empty for data
            writeFloat(point.time / 60.0f); // "F" - Time in min
            writeFloat(point.depth); // "G"- Depth

            // Decoding gas is the tricky part. Our time intervals do not correspond
            // to the intervals in the profile. So we have to match up these manually in
            // a linear fashion.
            boolean writeNewGas = false;
            // A nextStepIndex of -1 marks the first written row, which takes steps[0] as its gas.
            // Later rows take the next switch once that step's pressure value is below the sample
            // time, advancing at most one switch per row. Once every step is used, no further
            // switch is chosen.
            if (steps != null && steps.length > 0)
            {
                PressureStep current = new PressureStep();
                if (nextStepIndex == -1)
                {
                    writeNewGas = true;
                    nextStepIndex = 1;
                    current = steps[0];
                }
                else if (nextStepIndex >= steps.length)
                {
                }
                else if (steps[nextStepIndex].pressure < point.time)
                {
                    writeNewGas = true;
                    current = steps[nextStepIndex];
                    ++nextStepIndex;
                }

                if (writeNewGas)
                {
                    // The step's stepIndex selects the tank. Air near 21 percent oxygen without
                    // helium is "1.21". Other helium-free mixes are "2." plus the whole oxygen
                    // percent, so 0.5 gives "2.50". Helium mixes join the truncated oxygen and
                    // helium permille values, so 0.25 and 0.5 give "6.250500".
                    TankInformation tank = profile.getTank(current.stepIndex);
                    if (tank != null)
                    {
                        if (tank.heFraction == 0)
                        {
                            if (FloatMath.isNear(tank.o2Fraction, 0.21f, 0.001f))
                                writeField("1.21"); // Plain air
                            else
                            {
                                int percentO2 = (int) (tank.o2Fraction * 100.0f);
                                writeField("2." + percentO2); // Nitrox
                            }
                        }
                        else
                        {
                            int permilleO2 = (int) (tank.o2Fraction * 1000.0f);
                            int permilleHe = (int) (tank.heFraction * 1000.0f);

                            writeField("6." + permilleO2 + "" + permilleHe); // Helium mixed gas
                        }
                    }
                    else
                    {
                        // We don't have a tank. Well, we need a tank for everything.
                        writeInt(1);
                    }
                }
            }
            else
            {
                // Without switch data, the first row gets gas code 1 and later rows leave the gas
                // field empty. Setting nextStepIndex to 0 here only marks that the first row is
                // done.
                if (nextStepIndex == -1)
                {
                    nextStepIndex = 0;
                    writeInt(1);
                }
                else
                    writeEmptyField(); // "H" - Default to same as from previous sample.
            }

            writeEmptyField(); // "I"- Icon
            writeEmptyField(); // "J" - Color
            writeEmptyField(); // "K" - No floats
            writeEmptyField(); // "L" - Skip
            // A temperature of exactly 0 is treated as missing and left empty; the pressure check
            // below treats 0 the same way.
            if (point.waterTemperature != 0)
                writeFloat(point.waterTemperature);
            else
                writeEmptyField(); // "M" - Water temperature
            writeEmptyField(); // "N" - skip

            // Pressure is trickier than temperature and depth to include in profiles. At the moment we
            // will only report whatever it was at the start and end, if we have those values. Else, we will
            // skip the field.
            if (point.airPressure != 0)
                writeFloat(point.airPressure);
            else if (profile.getTankCount() > 0)
            {
                // We will add at the start of the dive and at the end of the dive,
                // but not for any other cases.
                if (i == 0)
                    writeFloat(profile.getTank(0).startPressure);
                else if (i == samples - 1)
                    writeFloat(profile.getTank(0).endPressure);
                else
                    writeEmptyField();
            }
            else
                writeEmptyField(); // "O" - Air pressure

            // The row's last field is a plain value, so the row ends with "|" and a carriage
            // return.
            writeEndOfRecord();
        }

        writer.write("ZDP}");
        writer.write('\r');
    }

    /**
     * The ZDT record holds the dive and sequence numbers, the profile time twice with the dive
     * count fixed at 1 between them, and tank 0's start minus end pressure. For example, 200 and
     * 50 give "150.000".
     */
    private void writeSummaryRecord(DiveLogHeader header) throws IOException
    {
        writeField("ZDT");
        writeInt(header.getDiveNumber()); // dive no.
        writeInt(header.getProfile().getNumber()); // seq. no.
        writeFloat(header.getProfile().getTime()); // Time elapsed
        writeInt(1); // Total number of dives
        writeFloat(header.getProfile().getTime()); // Total elapsed time

        if (header.getProfile().getTankCount() > 0)
            writeFloat(header.getProfile().getTank(0).startPressure - header.getProfile().getTank(0).endPressure); // Gross pressure
        else
            writeEmptyField();

        writeEndOfRecord();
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
     * Closing the writer flushes its characters into the stream and closes it too. state ends at
     * NewLine, so a later export on the same instance also starts its first tag without a
     * separator.
     */
    public void exportHeaderToFile(DiveLogHeader header, File file) throws IOException
    {
        OutputStream stream = new FileOutputStream(file);
        writer = new OutputStreamWriter(stream);

        writeFileStart();
        writeHeaderRecords(header);
        writeDiveRecord(header);
        writeProfileRecords(header);
        writeSummaryRecord(header);

        stream.flush();
        writer.close();
        stream.close();
    }

    /**
     * Below full access, a toast is shown, the purchase screen opens and the callback gets a
     * failure message. If the storage permission check fails, the method returns without any
     * callback.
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
            Toast.makeText(context, AppResources.string.toast_license_required, Toast.LENGTH_LONG).show();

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

        // Runs of non-word characters in a single log's display name become "-".
        // File.createTempFile needs a prefix of at least three characters, so shorter names get
        // "_dan_export" appended.
        String fileName = logs.length == 1 ? (StreamUtil.isEmpty(logs[0].getDisplayName()) ? "dan_export" : logs[0].getDisplayName().replaceAll("\\W+", "-")) : "logbook_export";
        if (fileName.length() < 3)
            fileName = fileName + "_dan_export";
        File f;

        try
        {
            f = File.createTempFile(fileName, ".zxu", context.getExternalCacheDir());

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
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(AppResources.string.share_dl7_title));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(AppResources.string.share_dl7_message));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

        context.startActivity(Intent.createChooser(intent, context.getString(AppResources.string.share_dl7_chooser)));
        // onCancelled is called right after the chooser is launched, not when sharing finishes.
        if (callback != null)
            callback.onCancelled();
    }

    /**
     * Header records come only from the first log, so all logs in the file share one unit and
     * comment header. Each log then gets its own dive record, profile block and summary. A null or
     * empty array leaves only the file-start record.
     */
    public void exportHeadersToFile(DiveLogHeader[] headers, File target) throws IOException
    {
        OutputStream stream = new FileOutputStream(target);
        writer = new OutputStreamWriter(stream);

        writeFileStart();

        if (headers != null && headers.length > 0)
        {
            writeHeaderRecords(headers[0]);

            for (DiveLogHeader i : headers)
            {
                writeDiveRecord(i);
                writeProfileRecords(i);
                writeSummaryRecord(i);
            }
        }

        stream.flush();
        writer.close();
        stream.close();
    }
}

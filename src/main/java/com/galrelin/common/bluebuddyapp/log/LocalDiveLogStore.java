/*
 * Keeps an in-memory list of dive log headers backed by one folder per local ID under the app's
 * files directory, holding log.xml, icon.png, signature.xml and gallery.xml, plus a local_logs.xml
 * index in the base folder. loadLocalLogs fills the list from the index and opens the fingerprint
 * cache, while removeHeader writes one log file, updates the list and then rewrites the index
 * through openStore. Icon bitmaps, gallery URI lists and signatures are cached in maps keyed by
 * local ID, filled on first read or on save. loadHeader, loadLocalLogs, removeHeader and openStore
 * record their Context in appContext, which saveHeader, getHeaderName and getAdjacentHeaders fall
 * back on. Rewrites of log.xml and the index first rename the old file to ".bak" and rename it
 * back if writing fails.
 */
package com.galrelin.common.bluebuddyapp.log;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.galrelin.common.bluebuddy.model.StatusReport;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.divelog.local.DiveLogStore;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.networking.ImageLoader;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.xml.XmlDomArchive;
import com.galrelin.common.serialize.xml.XmlWriter;
import com.galrelin.common.ui.Signature;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.util.StreamUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation of DiveLogStore that interfaces to cached information
 * on the local device.
 */
public class LocalDiveLogStore implements DiveLogStore {
    /**
     * Counter behind generated "L<n>" local IDs; it starts at 0 on each run and only increases,
     * and getHeaderName advances it past folders that already exist.
     */
    private int nextLocalId;
    /**
     * Single shared store returned by getInstance.
     */
    private static LocalDiveLogStore instance;

    /**
     * Icon cache keyed by local ID; a stored null still counts as present, so loadHeaderImage
     * returns null for it without touching disk.
     */
    private Map<String,Bitmap> bitmaps = new HashMap<String, Bitmap>();
    /**
     * Gallery URI lists keyed by local ID, filled by addPhotos or by the first getHeaderPhotos
     * read.
     */
    private Map<String, List<Uri>> galleries = new HashMap<String, List<Uri>>();
    /**
     * Signatures keyed by local ID, filled by saveSignature or by the first getHeaderSignature
     * read.
     */
    private Map<String, Signature> signatures = new HashMap<String,Signature>();
    /**
     * Index list; getHeader, setHeader and loadHeader address it by position, and every removal
     * shifts the positions of later entries.
     */
    private List<DiveLogHeader> headers = new ArrayList<DiveLogHeader>();
    /**
     * Fingerprint cache opened by loadLocalLogs; its entries for a log are deleted by local ID
     * whenever that log is removed here.
     */
    private FingerprintManager cache = new FingerprintManager();

    /**
     * Last Context handed to this store, used when a caller supplies none.
     */
    private Context appContext = null;

    /**
     * Lazily creates the store on first call; every later call returns the same object, so all
     * callers share its list and caches.
     */
    public static LocalDiveLogStore getInstance() {
        if (instance == null) {
            instance = new LocalDiveLogStore();
        }
        return instance;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private LocalDiveLogStore() {

    }

    /**
     * Resolves <filesDir>/<localId>/<filename>, for example local ID "L3" and "log.xml" give
     * filesDir/L3/log.xml; an empty filename yields the folder itself. It never creates the
     * folder, and it throws InvalidParameterException when the header has no local ID, which most
     * callers catch to skip the file work.
     */
    private File getLogFile(String filename, DiveLogHeader header, Context context) {
        if (StreamUtil.isEmpty(header.getLocalId())) {
            throw new InvalidParameterException("Cannot access local files for a log with no local ID");
        }

        String path = String.format("%s/%s", getBaseDir(context), header.getLocalId());
        File file;
        if (StreamUtil.isEmpty(filename)) {
            file = new File(path + "/");
        } else {
            file = new File(path, filename);
        }
        return file;
    }

    /**
     * All per-log folders and the index live in the app-private files directory.
     */
    private File getBaseDir(Context context) {
        File file = context.getFilesDir();
        return file;
    }

    /**
     * Linear scan over BlueBuddyLogHeader entries only, building each one's status report and
     * returning the first whose startValue matches and whose device ID equals serialNumber; a null
     * serialNumber never matches, and the result is null when nothing matches.
     */
    public StatusReport findBlueBuddyData(int startValue, String serialNumber) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i) instanceof BlueBuddyLogHeader) {
                BlueBuddyLogHeader lh = (BlueBuddyLogHeader) headers.get(i);
                if (lh != null) {
                    StatusReport summary = lh.buildHeaderInfo();
                    if (summary != null) {
                        if (summary.startValue == startValue && serialNumber != null && serialNumber.equals(lh.getDeviceId())) {
                            return summary;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Return the DiveLogHeader at index
     */
    public DiveLogHeader getHeader(int index) {
        // Plain list access, so an out-of-range index throws IndexOutOfBoundsException.
        return headers.get(index);
    }

    /**
     * Load the DiveLogHeader summary data for this record for index.
     */
    @Override
    public DiveLogHeader loadHeader(Context context, int position) {
        // Stored so that later calls without a Context can still reach the files directory.
        this.appContext = context;

        DiveLogHeader header = getHeader(position);

        File file = null;
        try {
            // A header without a local ID has no folder, so the load fails with null.
            file = getLogFile("log.xml", header, context);
        } catch (InvalidParameterException ex) {
            return null;
        }

        XmlDomArchive reader = new XmlDomArchive(file);
        // The header object taken from the list is passed to the reader and, on success, returned,
        // so the list entry and the result are the same object.
        if (reader.readObject("log", header)) {
            // In scientific mode each of the five aaus fields that is still null after reading
            // gets the current default from AppPreferences; a value already read from log.xml is
            // kept.
            if (AppPreferences.isScientificMode(context)) {
                if (header.getUserDataField("aaus_gas") == null) {
                    header.setUserDataField("aaus_gas", AppPreferences.getAausGas(context));
                }
                if (header.getUserDataField("aaus_mode") == null) {
                    header.setUserDataField("aaus_mode", AppPreferences.getAausMode(context));
                }
                if (header.getUserDataField("aaus_plan") == null) {
                    header.setUserDataField("aaus_plan", AppPreferences.getAausPlanning(context));
                }
                if (header.getUserDataField("aaus_purpose") == null) {
                    header.setUserDataField("aaus_purpose", AppPreferences.getAausPurpose(context));
                }
                if (header.getUserDataField("aaus_environment") == null) {
                    header.setUserDataField("aaus_environment", AppPreferences.getAausEnvironment(context));
                }
            }
        } else {
            // If no data, then failure!
            header = null;
        }

        return header;
    }

    /**
     * The class test is exact, so only an object of class BlueBuddyLogData itself becomes a
     * BlueBuddyLogHeader; anything else, subclasses included, yields a new empty Local header.
     */
    @Override
    public DiveLogHeader headerFromObject(Object obj) {
        if (obj.getClass() == BlueBuddyLogData.class) {
            return new BlueBuddyLogHeader((BlueBuddyLogData)obj);
        } else {
            return createLocalHeader();
        }
    }

    /**
     * Calculate the name that should be used for the header.
     * If the context is specified, the existence of the full path name
     * will be ensured to be unique.
     */
    @Override
    public String getHeaderName(DiveLogHeader header, Context context) {
        // Order of choice: the existing local ID, else "L" plus the server log ID (log ID 1234
        // gives "L1234"), else a new counter ID. The first two never check the disk.
        String newId;
        if (!StreamUtil.isEmpty(header.getLocalId())) {
            newId = header.getLocalId();
        } else if (!StreamUtil.isEmpty(header.getLogId())) {
            newId = String.format("L%s", header.getLogId());
        } else {
            if (context != null) {
                // Probes folders until a free name is found; with counter 0 and folders L0 and L1
                // present it tries L0, L1, returns L2 and leaves the counter at 3. Locale.US keeps
                // the digits ASCII.
                while (true) {
                    newId = String.format(Locale.US, "L%d", nextLocalId++);

                    File file = new File(getBaseDir(context), newId);
                    if (!file.exists()) {
                        break;
                    }
                }
            } else if (appContext != null) {
                // Retries with the stored context, which is non-null here, so the call takes the
                // probing branch.
                newId = getHeaderName(header, appContext);
            } else {
                // Blind guess
                newId = "L0";
            }
        }

        return newId;
    }

    /**
     * Overwrite an existing header with modified data.
     */
    public void setHeader(int index, DiveLogHeader header) {
        // Replaces by position with no check that the IDs match.
        headers.set(index, header);
    }

    /**
     * Delete any headers between the two provided dates.
     */
    @Override
    public void mergeHeaders(DateTime startDate, DateTime endDate, Context context) {
        // Bounds are inclusive, since a date equal to either bound still matches; a null bound is
        // open-ended, so two nulls remove every header. Only log.xml and the fingerprint entries
        // go; the icon, signature and gallery files, the memory caches and the saved index stay
        // until openStore rewrites it.
        for (int i = 0; i < headers.size(); i++) {
            DiveLogHeader header = headers.get(i);
            boolean match = true;
            if (startDate != null && header.getDiveDate().compareWith(startDate) < 0) {
                match = false;
            }
            if (endDate != null && header.getDiveDate().compareWith(endDate) > 0) {
                match = false;
            }
            if (match) {
                cache.deleteByLogId(header.getLocalId());

                File logFile = getLogFile("log.xml", header, context);
                if (logFile.exists()) {
                    logFile.delete();
                }

                headers.remove(i);
                // Steps back so the entry that shifted into position i is tested too.
                i--;
            }
        }
    }

    /**
     * Delete any logs matching the specified filter state.
     */
    @Override
    public void applyHeaderFilter(DiveLogHeader.SyncState state, Context context) {
        // Same removal as mergeHeaders but selected by exact sync state; the index file is not
        // rewritten here.
        for (int i = 0; i < headers.size(); i++) {
            DiveLogHeader header = headers.get(i);
            boolean match = (header.getSyncState() == state);
            if (match) {
                cache.deleteByLogId(header.getLocalId());
                File logFile = getLogFile("log.xml", header, context);
                if (logFile.exists()) {
                    logFile.delete();
                }

                headers.remove(i);
                i--;
            }
        }
    }

    /**
     * Save a new header, adding it to the list.
     */
    @Override
    public void saveHeader(DiveLogHeader header) {
        // Uses the stored context, so an existing local ID is kept and a new one is generated only
        // when none is set. The header is appended without any duplicate check; removeHeader calls
        // this only after indexOf finds no match.
        header.setLocalId(getHeaderName(header, appContext));

        headers.add(header);
    }

    /**
     * Add a photo to the dive log header.
     */
    @Override
    public void addHeaderPhoto(DiveLogHeader header, Bitmap photo, Context context) {
        // Without a local ID there is no folder, so the photo is dropped silently.
        File iconFile = null;
        try {
            iconFile = getLogFile("icon.png", header, context);
        } catch (InvalidParameterException ex) {
            return;
        }

        // A null photo clears the icon: deletes icon.png, records null in the cache and clears the
        // icon URL.
        if (photo == null) {
            if (iconFile.exists()) {
                iconFile.delete();
            }

            bitmaps.put(header.getLocalId(), null);

            header.setIconUrl(null);
        } else {
            bitmaps.put(header.getLocalId(), photo);

            // icon URL is a file path now
            header.setIconUrl("local:" + iconFile.getAbsolutePath());

            // Ensure directory exists
            if (iconFile.getParentFile() != null) {
                // getLogFile never creates the folder, so it is made before writing.
                if (!iconFile.getParentFile().exists()) {
                    iconFile.getParentFile().mkdirs();
                }
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(iconFile, false);
                // The bitmap is written as PNG, a lossless format, so the quality value does not
                // change the output. Write errors are ignored, yet the cache and icon URL already
                // point at the file.
                photo.compress(Bitmap.CompressFormat.PNG, 85, fos);
                fos.flush();
            } catch (FileNotFoundException ex) {
                // Continue without appending the photo
            } catch (IOException e) {

            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {

                    }
                }
            }

        }
    }

    /**
     * Save the signature for the header of this dive log.
     * It will overwrite any existing signature by this same name.
     */
    @Override
    public void saveSignature(DiveLogHeader header, Signature signature, Context context) {
        // The cache is updated before the file path is resolved, so the signature stays available
        // for this session even when nothing is written; a null signature leaves everything
        // unchanged.
        if (signature != null) {
            signatures.put(header.getLocalId(), signature);

            File signatureFile = null;
            try {
                signatureFile = getLogFile("signature.xml", header, context);
            } catch (InvalidParameterException ex) {
                return;
            }

            // Ensure directory exists
            if (signatureFile.getParentFile() != null) {
                if (!signatureFile.getParentFile().exists()) {
                    signatureFile.getParentFile().mkdirs();
                }
            }

            try {
                // Serialization and I/O errors are ignored, leaving the cached copy as the only
                // record.
                XmlWriter writer = new XmlWriter(signatureFile);
                writer.writeRecord("signature", signature);
                writer.close();
            } catch (SerializeException ex) {
                // For better or worse, continue without saving the signature
            } catch (IOException e) {

            }
        }
    }

    /**
     * Add multiple photos to the gallery.
     */
    @Override
    public void addPhotos(DiveLogHeader header, List<Uri> photos, Context context) {
        // The given list replaces any earlier gallery for this ID and is cached as the same list
        // object, unfiltered; the file holds one item per URI in its toString form, which
        // getHeaderPhotos parses back.
        if (photos != null) {
            galleries.put(header.getLocalId(), photos);

            File galleryFile = null;
            try {
                galleryFile = getLogFile("gallery.xml", header, context);
            } catch (InvalidParameterException ex) {
                return;
            }

            // Ensure directory exists
            if (galleryFile.getParentFile() != null) {
                if (!galleryFile.getParentFile().exists()) {
                    galleryFile.getParentFile().mkdirs();
                }
            }

            try {
                XmlWriter writer = new XmlWriter(galleryFile);
                writer.startElement("gallery");
                for (Uri photoUri : photos) {
                    writer.startElement("item");
                    writer.writeOptionalString("uri", photoUri.toString());
                    writer.endElement();
                }
                writer.endElement();
                writer.close();

            } catch (SerializeException e) {

            } catch (IOException e) {

            }
        }
    }


    /**
     * Load all the local logs
     */
    public boolean loadLocalLogs(Context context) {
        // Returns false and leaves the current list untouched when local_logs.xml is missing or
        // has no "logs" root. Each entry becomes a Local header, promoted to Sync when it carries
        // a server log ID, and entries whose fields fail to read are skipped.
        boolean retval;
        this.appContext = context;

        cache.open(context);

        File readFile = new File(getBaseDir(context), "local_logs.xml");

        XmlDomArchive stream = new XmlDomArchive(readFile);
        if (stream.startElement("logs")) {
            // Cleared only once the root element is found, so a failed read never empties the
            // list.
            headers.clear();

            Object obj = stream.nextElement(null, "log");
            while (obj != null) {
                BlueBuddyLogHeader header = new BlueBuddyLogHeader(DiveLogHeader.SyncState.Local);
                if (header.readFields(stream)) {
                    if (!StreamUtil.isEmpty(header.getLogId())) {
                        header.setSyncState(DiveLogHeader.SyncState.Sync);
                    }

                    headers.add(header);
                }

                obj = stream.nextElement(obj, "log");
            }

            stream.endElement();
            retval = true;
        } else {
            retval = false;
        }

        return retval;
    }

    /**
     * Write a dive log to local storage and update the index with its header.
     * The previous log file is restored if writing fails.
     */
    @Override
    public boolean removeHeader(Context context, DiveLogHeader header) {
        // Steps: remove any old log.xml.bak, rename the current log.xml to it, write the header,
        // update or append the list entry, then persist the index through openStore. Without a
        // local ID nothing is written and false is returned. On success the .bak file remains on
        // disk; the result is true whenever the log file was written.
        boolean retval = false;
        this.appContext = context;

        boolean success = true;

        File outFile = null;
        try {
            outFile = getLogFile("log.xml", header, context);
        } catch (InvalidParameterException ex) {
            success = false;
        }

        // The backup path is always log.xml.bak beside the log file, so it exists only when a
        // local ID does.
        File backupFile = (outFile != null) ? new File(outFile.getAbsolutePath() + ".bak") : null;
        if (success) {
            if (backupFile.exists()) {
                backupFile.delete();
            }

            if (outFile.exists()) {
                outFile.renameTo(backupFile);
            } else {
                // Ensure directory exists
                if (outFile.getParentFile() != null) {
                    if (!outFile.getParentFile().exists()) {
                        outFile.getParentFile().mkdirs();
                    }
                }

                // No earlier file existed, so a failure has nothing to restore.
                backupFile = null;
            }

            try {
                XmlWriter out = new XmlWriter(outFile);
                out.writeRecord("log", header);
                out.close();
            } catch (SerializeException ex) {
                success = false;

            } catch (IOException e) {
                success = false;
            }

        }

        if (success) {
            // This should only modify the existing header
            int index = indexOf(header);
            // An existing entry is replaced in place; otherwise saveHeader appends it, keeping its
            // local ID.
            if (index >= 0) {
                setHeader(index, header);
            } else {
                // Otherwise, add it
                saveHeader(header);
            }

            // The log file was already written with state Server, while the list entry, and the
            // index that openStore writes next, now record Sync.
            if (header.getSyncState() == DiveLogHeader.SyncState.Server) {
                header.setSyncState(DiveLogHeader.SyncState.Sync);
            }
        }

        // Okay, now restore based on whether we've had a failure.
        if (!success) {
            if (outFile != null) {
                // Removes the partial file and puts the backup back, so log.xml returns to its
                // earlier content.
                outFile.delete();
            }
            if (backupFile != null && backupFile.exists()) {
                backupFile.renameTo(outFile);
            }
        } else {
            // Rewrites local_logs.xml so the index reflects the updated list.
            openStore(context);

            retval = true;
        }

        return retval;
    }

    /**
     * Return up to maxCount other logs from the 30 days before the given header,
     * keeping only those within one day of it, loaded in date order.
     */
    @Override
    public DiveLogHeader[] getAdjacentHeaders(DiveLogHeader header, int maxCount) {
        // Returns null for a null header or an empty store, otherwise an array that may be empty.
        // Candidates are dated from 30 days before the header up to its own date, excluding the
        // header's own local ID; the maxCount cap counts matches in list order before sorting, so
        // maxCount 0 yields an empty result.
        DiveLogHeader[] retval = null;
        if (header == null) {
            return null;
        }

        // We are going to go back to 30 days prior to this log.
        DateTime thirtyDaysAgo = new DateTime(header.getDiveDate().getCalendar());
        thirtyDaysAgo.addToField(Calendar.DAY_OF_YEAR, -30);

        DiveLogHeader[] allHeaders = getAllHeaders();
        if (allHeaders == null || allHeaders.length == 0) {
            return null;
        }

        List<DiveLogHeader> orderedLogs = new ArrayList<DiveLogHeader>();
        for (DiveLogHeader nextHeader : allHeaders) {
            if (orderedLogs.size() == maxCount) {
                break;
            } else if (thirtyDaysAgo.compareWith(nextHeader.getDiveDate()) <= 0 &&
                    header.getDiveDate().compareWith(nextHeader.getDiveDate()) >= 0 &&
                    !nextHeader.getLocalId().equals(header.getLocalId())) {
                // Insertion sort into ascending date order; a candidate goes before the first
                // entry that is strictly later, so equal dates keep list order.
                if (orderedLogs.size() == 0) {
                    orderedLogs.add(nextHeader);
                } else {
                    boolean added = false;
                    for (int i = 0; i < orderedLogs.size(); i++) {
                        if (orderedLogs.get(i).getDiveDate().compareWith(nextHeader.getDiveDate()) > 0) {
                            added = true;
                            orderedLogs.add(i, nextHeader);
                            break;
                        }
                    }

                    if (!added) {
                        orderedLogs.add(nextHeader);
                    }
                }
            }
        }

        int parentType = header.getLogType();
        List<DiveLogHeader> relatedLogs = new ArrayList<DiveLogHeader>();
        long referenceTime = header.getDiveDate().toMillis();
        // Walks from newest to oldest. Type-2 logs are skipped unless the reference is type 2, and
        // the first log more than 86400000 ms older stops the walk, since all older ones are
        // farther away. For a reference at 10:00 on day 5, a log at 12:00 on day 4 (22 h) is kept
        // and one at 09:00 on day 4 (25 h) stops it.
        for (int i = orderedLogs.size() - 1; i >= 0; i--) {
            if (orderedLogs.get(i).getLogType() == 2 &&
                    parentType != 2) {
                // Logs of type 2 are skipped unless the reference log is of type 2 too.
            } else if (referenceTime - orderedLogs.get(i).getDiveDate().toMillis() > 86400000L) {
                break;
            } else {
                // Each kept log is reloaded from its log.xml through loadHeader, so an element is
                // null where that read fails.
                int index = indexOf(orderedLogs.get(i));
                DiveLogHeader dbHeader = loadHeader(appContext, index);
                // Prepending while walking backward leaves the result in ascending date order.
                relatedLogs.add(0, dbHeader);
            }
        }

        retval = relatedLogs.toArray(new DiveLogHeader[relatedLogs.size()]);

        return retval;
    }

    /**
     * Find the index of the specified DiveLogHeader, if it exists.
     * -1 otherwise.
     */
    @Override
    public int indexOf(DiveLogHeader header) {
        // The list entry decides how to compare: its local ID when it has one, else its server log
        // ID, and entries with neither never match. The first match wins; -1 means not listed.
        int index = -1;

        for (int i = 0; i < headers.size(); i++) {
            DiveLogHeader nextHeader = headers.get(i);
            boolean match;
            if (!StreamUtil.isEmpty(nextHeader.getLocalId())) {
                match = nextHeader.getLocalId().equals(header.getLocalId());
            } else if (!StreamUtil.isEmpty(nextHeader.getLogId())) {
                match = nextHeader.getLogId().equals(header.getLogId());
            } else {
                match = false;
            }
            if (match) {
                index = i;
                break;
            }
        }

        return index;
    }

    @Override
    public Bitmap loadHeaderImage(DiveLogHeader header, Context context) {
        // An empty icon URL gives null. A cached entry, even null, is returned as is; otherwise
        // the icon file is chosen by URL form, and URLs of an unknown form return null without
        // caching.
        Bitmap retval;

        String url = header.getIconUrl();
        if (StreamUtil.isEmpty(url)) {
            retval = null;

        } else if (bitmaps.containsKey(header.getLocalId())) {
            retval = bitmaps.get(header.getLocalId());

        } else {

            // Could be a pre-packaged image
            File iconFile;
            if (url.contains("eDiving/marketplace/")) {
                // Marketplace icons are looked up by the URL's last path segment under
                // common_icons in the files directory.
                String shortName = "/common_icons/" + url.substring(url.lastIndexOf('/'));
                iconFile = new File(getBaseDir(context) + shortName);

            } else if (url.contains("displayLogImage.php")) {
                // Load the local pic

                try {
                    iconFile = getLogFile("icon.png", header, context);
                } catch (InvalidParameterException ex) {
                    return null;
                }

            } else if (url.startsWith("local:")) {
                // "local:" URLs are the absolute paths set by addHeaderPhoto.
                iconFile = new File(url.substring("local:".length()));

            } else {
                return null;
            }

            if (iconFile.exists()) {
                // A file that cannot be decoded yields null, which is cached like a bitmap.
                retval = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                bitmaps.put(header.getLocalId(), retval);

            } else {
                try {
                    // No local file, so the URL is handed to ImageLoader; a malformed URL or I/O
                    // error returns null without caching.
                    retval = ImageLoader.loadBitmap(url);
                } catch (MalformedURLException e) {
                    return null;

                } catch (IOException e) {
                    return null;
                }

                // The result is cached even when null, and a non-null bitmap is saved to the
                // chosen path so the next lookup reads it from disk.
                bitmaps.put(header.getLocalId(), retval);

                if (retval != null) {
                    try {

                        File baseFile = iconFile.getParentFile();
                        if (baseFile != null && !baseFile.exists()) {
                            baseFile.mkdirs();
                        }

                        FileOutputStream fos = new FileOutputStream(iconFile, false);
                        retval.compress(Bitmap.CompressFormat.PNG, 85, fos);
                        fos.flush();
                        fos.close();
                    } catch (FileNotFoundException ex) {
                        // Continue without appending the photo
                    } catch (IOException e) {

                    }
                }
            }
        }

        return retval;
    }

    /**
     * Remove a log from the index and delete its local log file.
     */
    @Override
    public void clearHeaderPhotos(DiveLogHeader header, Context context) {
        // Does nothing for a header not in the list. Only log.xml and the fingerprint entries are
        // deleted; the icon, gallery and signature files, the memory caches and the saved index
        // remain until openStore runs.
        int index = indexOf(header);
        if (index >= 0) {
            cache.deleteByLogId(header.getLocalId());

            File gallery = getLogFile("log.xml", header, context);
            if (gallery.exists()) {
                gallery.delete();
            }
            headers.remove(index);
        }
    }

    /**
     * Save the state of the headers
     */
    @Override
    public boolean openStore(Context context) {
        // Writes every listed header, after refreshChildren, under a "logs" root in
        // local_logs.xml, renaming the old file to .bak first. Failing to open or write the file
        // returns false and renames the backup back.
        boolean retval;

        this.appContext = context;

        File outFile = new File(getBaseDir(context), "local_logs.xml");
        File backupFile = new File(outFile.getAbsolutePath() + ".bak");

        if (backupFile.exists()) {
            backupFile.delete();
        }
        if (outFile.exists()) {
            outFile.renameTo(backupFile);
        } else {
            backupFile = null;
        }

        XmlWriter stream = null;
        try {
            stream = new XmlWriter(outFile);
            retval = true;
        } catch (FileNotFoundException ex) {
            retval = false;
        }

        if (retval && stream.startElement("logs")) {
            try {
                for (DiveLogHeader nextHeader : headers) {
                    stream.startElement("log");
                    nextHeader.refreshChildren();
                    nextHeader.writeHeaderFields(stream);
                    stream.endElement();
                }
                stream.endElement();

                stream.close();

            } catch (IOException e) {
                retval = false;
            } catch (SerializeException e) {
                retval = false;
            }
        }

        // Now check if we saved or not
        if (!retval) {
            outFile.delete();
            if (backupFile != null && backupFile.exists()) {
                backupFile.renameTo(outFile);
            }
            retval = false;
        } else {
            retval = true;
        }

        return retval;
    }

    /**
     * Get all the headers in the current index store.
     */
    @Override
    public DiveLogHeader[] getAllHeaders() {
        // Returns null rather than an empty array when no headers are listed, which
        // getAdjacentHeaders checks for.
        DiveLogHeader[] arr = null;
        if (this.headers != null && headers.size() > 0) {
            arr = new DiveLogHeader[headers.size()];
            arr = headers.toArray(arr);
        }

        return arr;
    }

    /**
     * Exposes the fingerprint cache that this store opens and prunes.
     */
    public FingerprintManager getCache() {
        return cache;
    }

    /**
     * Get any photos associated with the log header.
     */
    @Override
    public List<Uri> getHeaderPhotos(DiveLogHeader header, Context context) {
        // A cached list is returned as is. Otherwise gallery.xml is read and only URIs whose
        // ContentResolver type starts with "image/" are kept, and the filtered list is cached; a
        // missing file returns null uncached, so later calls check the disk again.
        List<Uri> retval = null;

        if (galleries.containsKey(header.getLocalId())) {
            retval = galleries.get(header.getLocalId());

        } else {

            File galleryFile = null;
            try {
                galleryFile = getLogFile("gallery.xml", header, context);
            } catch (InvalidParameterException ex) {
                return retval;
            }

            if (galleryFile.exists()) {
                XmlDomArchive reader = new XmlDomArchive(galleryFile);
                if (reader.startElement("gallery")) {
                    retval = new ArrayList<Uri>();
                    Holder<String> uriString = new Holder<String>();
                    // Load all the photos
                    Object obj = reader.nextElement(null, "item");
                    ContentResolver resolver = context.getContentResolver();
                    while (obj != null) {
                        // Items without a uri are skipped; the holder is reused for every item.
                        if (reader.readOptionalString("uri", uriString)) {
                            Uri photoUri = Uri.parse(uriString.getValue());

                            // Confirm that this is at least an image
                            String type = resolver.getType(photoUri);
                            // A URI with no known type or a non-image type is dropped.
                            if (type != null && type.startsWith("image/")) {
                                retval.add(photoUri);
                            }
                        }

                        obj = reader.nextElement(obj, "item");
                    }

                    reader.endElement();

                    // Now that we have it loaded, cache it
                    galleries.put(header.getLocalId(), retval);
                }
            } else {
                retval = null;
            }
        }

        return retval;
    }

    /**
     * Delete all local log files and clear the index.
     */
    @Override
    public void closeStore(Context context) {
        // Removes every log's log.xml and fingerprint entries, then empties the list; the icon,
        // signature and gallery files, the memory caches and local_logs.xml stay untouched.
        for (int i = 0; i < headers.size(); i++) {
            DiveLogHeader header = headers.get(i);

            cache.deleteByLogId(header.getLocalId());

            File logFile = getLogFile("log.xml", header, context);
            if (logFile.exists()) {
                logFile.delete();
            }
        }

        headers.clear();
    }

    @Override
    public DiveLogHeader getCurrentHeader() {
        // Picks the earliest dive date, replacing the candidate only when it is strictly later, so
        // among equal dates the first listed wins; an empty list gives null.
        DiveLogHeader reference = null;
        for (DiveLogHeader next : headers) {
            if (reference == null || reference.getDiveDate().compareWith(next.getDiveDate()) > 0) {
                reference = next;
            }
        }

        return reference;
    }

    @Override
    public DiveLogHeader getLastHeader() {
        // Picks the latest dive date; among equal dates the first listed wins, and an empty list
        // gives null.
        DiveLogHeader reference = null;
        for (DiveLogHeader next : headers) {
            if (reference == null || reference.getDiveDate().compareWith(next.getDiveDate()) < 0) {
                reference = next;
            }
        }

        return reference;
    }

    /**
     * Load a cached signature for the header of this dive log.
     */
    @Override
    public Signature getHeaderSignature(DiveLogHeader header, Context context) {
        // A cached signature is returned first. Otherwise signature.xml is read and cached only
        // when its root element is found, so a missing file is checked again on every call.
        Signature signature = null;

        if (signatures.containsKey(header.getLocalId())) {
            signature = signatures.get(header.getLocalId());

        } else {
            File signatureFile;
            try {
                signatureFile = getLogFile("signature.xml", header, context);
            } catch (InvalidParameterException ex) {
                return signature;
            }
            if (signatureFile.exists()) {
                // get the file streaming started
                XmlDomArchive reader = new XmlDomArchive(signatureFile);
                if (reader.startElement("signature")) {
                    signature = new Signature();
                    // The read result is not checked, so a partly read signature is still cached
                    // and returned.
                    signature.readFields(reader);
                    reader.endElement();

                    signatures.put(header.getLocalId(), signature);
                }
            }
        }

        return signature;
    }

    @Override
    public int getHeaderCount() {
        // Number of entries in the in-memory list, which may differ from the saved index until
        // openStore runs.
        return headers.size();
    }

    /**
     * New headers start Local with no IDs; saveHeader or removeHeader assigns the local ID.
     */
    public DiveLogHeader createLocalHeader() {
        return new BlueBuddyLogHeader(DiveLogHeader.SyncState.Local);
    }
}

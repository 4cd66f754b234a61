package com.galrelin.common.serialize.xml;

import android.os.Bundle;
import android.os.Parcel;

import com.galrelin.common.serialize.PropertyStore;

import java.util.Stack;

/**
 * Deserializes objects from a Bundle read from a Parcel.
 */
public class BundleArchive extends PropertyStore {

    /** Stack of element names forming the current key path */
    private Stack<String> stack;

    /** Bundle being read */
    private Bundle bundle;

    public BundleArchive(Parcel parcel) {
        bundle = parcel.readBundle();
        stack = new Stack<String>();
    }

    /**
     * Joins the stack with "_", for example ["dive", "sample1"] gives "dive_sample1".
     */
    private String buildPath() {
        String path = "";
        for (String key : stack) {
            if (path.length() > 0) {
                path = path + "_" + key;
            } else {
                path = key;
            }
        }
        return path;
    }

    @Override
    public Object nextElement(Object previous) {
        return null;
    }

    @Override
    public Object nextElement(Object previous, String sourceKey) {
        // previous is the number of matches so far. Repeats are looked up with an index suffix, as
        // in "sample2", matching ParcelArchive section names. The previously pushed sibling is
        // popped before probing the next one.
        int index = (previous == null)? 0: (Integer)previous;
        if (index != 0) {
            sourceKey = String.format("%s%d", sourceKey, index);
            endElement();
        }
        String path = buildPath();
        String sourceKeyPath = (path.length() == 0)?
                sourceKey:
                path + "_" + sourceKey;
        Integer result = null;
        // On a match the key is pushed, so the caller must call endElement. null ends the iteration.
        if (bundle.containsKey(sourceKeyPath)) {
            startElement(sourceKey);
            result = index + 1;
        }
        return result;
    }

    @Override
    public void endElement() {
        stack.pop();
    }

    @Override
    public boolean startElement(String sourceKey) {
        // Always succeeds; every call must be paired with endElement.
        stack.push(sourceKey);
        return true;
    }

    @Override
    protected String readRaw(String key) {
        // Path and key are joined with no separator, matching ParcelArchive keys such as
        // "dive_sample2depth". A missing key reads as "".
        String raw = bundle.getString(buildPath() + key);
        return (raw == null)? "": raw;
    }

    @Override
    protected String readOptionalRaw(String key) {
        // Optional keys insert "*" before the key. null means absent.
        return bundle.getString(buildPath() + "*" + key);
    }
}

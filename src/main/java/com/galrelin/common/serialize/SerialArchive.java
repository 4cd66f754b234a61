/*
 * Turns typed values into strings and hands them to the abstract writeString or
 * writeOptionalString of a concrete output archive. Numbers go through one shared NumberFormat
 * fixed to US conventions, so the output does not depend on the device locale. Each typed writer
 * catches SerializeException and NumberFormatException, keeps the message in lastError and returns
 * false, so callers test the boolean rather than catch. writeRecord brackets a record's own
 * writeFields call between startElement and endElement, which is how nested records reach the
 * subclass. The short writeAttribute and writeElement overloads route to the optional and plain
 * writers.
 */
package com.galrelin.common.serialize;

import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Abstract output archive for serialization.
 * <p/>
 * Typed values are formatted as strings and passed to
 * {@link #writeString} or {@link #writeOptionalString}; subclasses may
 * override the typed writers.
 */
public abstract class SerialArchive {

    /** May contain error message from last error */
    protected String lastError = null;

    /** Default formatting for numbers */
    protected NumberFormat numberFormat;

    /**
     * The US locale fixes the decimal separator to '.', and with grouping off 1234567 is written
     * "1234567" rather than "1,234,567".
     */
    public SerialArchive() {
        numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setGroupingUsed(false);    // no thousand separators
        numberFormat.setMaximumFractionDigits(Integer.MAX_VALUE);    // keep every fraction digit
    }

    /**
     * Returns false without writing when record is null or startElement refuses the key; a null or
     * empty key writes the record's fields straight into the current element with no element of
     * its own.
     */
    public boolean writeRecord(String sourceKey, Serializable record)
            throws SerializeException {
        boolean success = false;
        if (record != null) {
            boolean tagged = (sourceKey != null) && (sourceKey.length() != 0);
            // The try runs only after startElement succeeded, and the finally closes the element
            // even when writeFields throws, so start and end calls stay paired.
            if (!tagged || startElement(sourceKey)) try {
                record.writeFields(this);
                success = true;
            } finally {
                if (tagged) endElement();
            }
        }
        return success;
    }

    public abstract boolean startElement(String sourceKey);

    public abstract void endElement() throws SerializeException;

    /**
     * Writes "true" or "false" through writeString; a subclass may override this to store booleans
     * in its own form.
     */
    public boolean writeBoolean(String sourceKey, Boolean value) {
        boolean retval = false;
        try {
            retval = writeString(sourceKey, value.toString());
        } catch (SerializeException ex) {
            lastError = ex.getMessage();
        } catch (NumberFormatException ex) {
            lastError = ex.getMessage();
        }
        return retval;
    }

    public boolean writeDouble(String sourceKey, Double value) {
        boolean retval = false;
        try {
            // The fraction digit limit is lifted in the constructor, so 2.71828 is
            // written as "2.71828" and 1234567.5 as "1234567.5".
            retval = writeString(sourceKey, numberFormat.format(value));
        } catch (SerializeException ex) {
            lastError = ex.getMessage();
        } catch (NumberFormatException ex) {
            lastError = ex.getMessage();
        }
        return retval;
    }

    public boolean writeFloat(String sourceKey, Float value) {
        boolean retval = false;
        try {
            // Formatted from the float's own digits, so 1.6f is written as "1.6", not as the
            // widened double 1.600000023841858.
            retval = writeString(sourceKey, numberFormat.format(Double.parseDouble(value.toString())));
        } catch (SerializeException ex) {
            lastError = ex.getMessage();
        } catch (NumberFormatException ex) {
            lastError = ex.getMessage();
        }
        return retval;
    }

    /**
     * Integers carry no fraction, so 42 becomes "42" and -7 becomes "-7".
     */
    public boolean writeInt(String sourceKey, Integer value) {
        boolean retval = false;
        try {
            retval = writeString(sourceKey, numberFormat.format(value));
        } catch (SerializeException ex) {
            lastError = ex.getMessage();
        } catch (NumberFormatException ex) {
            lastError = ex.getMessage();
        }
        return retval;
    }

    public boolean writeLong(String sourceKey, Long value) {
        boolean retval = false;
        try {
            retval = writeString(sourceKey, numberFormat.format(value));
        } catch (SerializeException ex) {
            lastError = ex.getMessage();
        } catch (NumberFormatException ex) {
            lastError = ex.getMessage();
        }
        return retval;
    }

    /**
     * Receives every value the typed writers produce unless a subclass overrides them; it may
     * throw, and the callers above turn that into lastError and false.
     */
    public abstract boolean writeString(String sourceKey, String value)
            throws SerializeException;

    /**
     * Encodes every byte of the buffer's backing array as Base64 on a single line, since NO_WRAP
     * adds no line breaks.
     */
    public boolean writeBuffer(String sourceKey, ByteBuffer value) {
        boolean retval = false;
        try {
            retval = writeString(sourceKey, Base64.encodeToString(value.array(), Base64.NO_WRAP));
        } catch (SerializeException ex) {
            lastError = ex.getMessage();
        } catch (NumberFormatException ex) {
            lastError = ex.getMessage();
        }
        return retval;
    }

    public abstract void close() throws IOException;

    /**
     * The optional writers format exactly like the plain ones but go through writeOptionalString,
     * which subclasses store apart from plain values.
     */
    public boolean writeOptionalBoolean(String sourceKey, Boolean value) {
        boolean retval = false;
        try {
            retval = writeOptionalString(sourceKey, value.toString());
        } catch (SerializeException ex) {
            lastError = ex.getMessage();
        } catch (NumberFormatException ex) {
            lastError = ex.getMessage();
        }
        return retval;
    }

    public boolean writeOptionalDouble(String sourceKey, Double value) {
        boolean retval = false;
        try {
            retval = writeOptionalString(sourceKey, numberFormat.format(value));
        } catch (SerializeException ex) {
            lastError = ex.getMessage();
        } catch (NumberFormatException ex) {
            lastError = ex.getMessage();
        }
        return retval;
    }

    public boolean writeOptionalFloat(String sourceKey, Float value) {
        boolean retval = false;
        try {
            retval = writeOptionalString(sourceKey, numberFormat.format(value));
        } catch (SerializeException ex) {
            lastError = ex.getMessage();
        } catch (NumberFormatException ex) {
            lastError = ex.getMessage();
        }
        return retval;
    }

    public boolean writeOptionalInt(String sourceKey, Integer value) {
        boolean retval = false;
        try {
            retval = writeOptionalString(sourceKey, numberFormat.format(value));
        } catch (SerializeException ex) {
            lastError = ex.getMessage();
        } catch (NumberFormatException ex) {
            lastError = ex.getMessage();
        }
        return retval;
    }

    public abstract boolean writeOptionalString(String sourceKey, String value)
            throws SerializeException;

    /**
     * Short names the record classes call: writeElement writes an element, writeAttribute an
     * attribute of the current element.
     */
    public boolean writeAttribute(String sourceKey, String value) throws SerializeException { return writeOptionalString(sourceKey, value); }
    /**
     * Primitive arguments are boxed into the wrapper types the typed writers take.
     */
    public boolean writeAttribute(String sourceKey, int value) { return writeOptionalInt(sourceKey, value); }
    public boolean writeAttribute(String sourceKey, float value) { return writeOptionalFloat(sourceKey, value); }
    public boolean writeElement(String sourceKey, String value) throws SerializeException { return writeString(sourceKey, value); }
    public boolean writeElement(String sourceKey, int value) { return writeInt(sourceKey, value); }
    public boolean writeElement(String sourceKey, boolean value) { return writeBoolean(sourceKey, value); }
    /**
     * A record value is nested under its key by writeRecord.
     */
    public boolean writeElement(String sourceKey, Serializable value) throws SerializeException { return writeRecord(sourceKey, value); }
}

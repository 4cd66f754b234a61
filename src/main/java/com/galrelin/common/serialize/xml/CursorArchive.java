/*
 * Reads a record from a Cursor: top-level values come from the current row's columns by name, and
 * a nested element is parsed as XML held in the column named after it. startElement on a column
 * builds an XmlDomArchive over that text, and every read and iteration call is then delegated to
 * it until the matching endElement drops it. depth counts how far inside that XML the caller is,
 * so only the outermost endElement returns to column reads. At top level, nextElement walks the
 * cursor's rows instead of elements.
 */
package com.galrelin.common.serialize.xml;

import android.database.Cursor;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerializeException;

import java.nio.ByteBuffer;

/**
 * Reads values from the rows of a Cursor. Nested elements are parsed from
 * XML stored in a column.
 */
public class CursorArchive extends PropertyStore {
	
	private Cursor cursor;
	private XmlDomArchive xmlArchive;
	/**
	 * Count of nested starts inside the current XML column; meaningful only while xmlArchive is
	 * set.
	 */
	private int depth;
	
	public CursorArchive(Cursor cursor) {
        this.cursor = cursor;
        xmlArchive = null;
	}

	@Override
	public Object nextElement(Object previous) {
		Object retval = previous;
		if (xmlArchive != null) {
			retval = xmlArchive.nextElement(previous);
        } else if (previous == null) {
            // A new Object serves only as a non-null marker that a row is current; null means the
            // cursor has no rows.
            retval = cursor.moveToFirst()? new Object() : null;
        } else if (!cursor.moveToNext()) {
            retval = null;
        }
		return retval;
	}

	@Override
	public Object nextElement(Object value, String key) {
		// Named iteration exists only inside XML; at column level it yields null.
		Object retval = null;
		if (xmlArchive != null) {
			retval = xmlArchive.nextElement(value, key);
		}
		return retval;
	}

	@Override
	public void endElement() {
		if (xmlArchive != null) {
			// With depth 0 this end belongs to the column's own element, so the archive is dropped
			// and reads go back to columns; deeper ends move the XML position up one level.
			if (depth-- > 0) {
				xmlArchive.endElement();
			} else {
				xmlArchive = null;
			}
		}
	}

	@Override
	public boolean startElement(String key) {
		boolean retval = true;
        if (xmlArchive == null) {
        	try {
		        // A missing column throws and yields false; a SQL NULL value gives null and also
		        // false.
		        String xml = readRaw(key);
		        if (xml != null) {
		        	xmlArchive = new XmlDomArchive(xml);
		        	// Enters the XML root element named like the column, so later reads start
		        	// inside it.
		        	xmlArchive.startElement(key);
		        	depth = 0;
		        } else {
		        	retval = false;
		        }
        	} catch (SerializeException ex) {
        		retval = false;
        	}
        } else if (xmlArchive.startElement(key)) {
        	depth += 1;
        } else {
        	retval = false;
        }
        return retval;
	}

	@Override
	protected String readRaw(String key) throws SerializeException {
		String retval = null;
		if (xmlArchive != null) {
			retval = xmlArchive.readRaw(key);
		} else {
			int index = cursor.getColumnIndex(key);
			if (index >= 0) retval = cursor.getString(index);
			else {
				throw new SerializeException(
						"Cursor does not contain the specified column");
			}
		}
		return retval;
	}
	
	@Override
	protected String readOptionalRaw(String key) throws SerializeException {
		// At column level optional reads fall back to readRaw, so a missing column throws rather
		// than being skipped.
		return (xmlArchive != null) ?
				xmlArchive.readOptionalRaw(key) :
				readRaw(key);
	}

	@Override
	public boolean readBoolean(String key, Holder<Boolean> value) {
		boolean retval = true;
		if (xmlArchive != null) {
			retval = xmlArchive.readBoolean(key, value);
		} else {
			int index = cursor.getColumnIndex(key);
			// Booleans are stored as integers, so any non-zero value reads as true.
			if (index >= 0) value.setValue(cursor.getInt(index) != 0);
			else {
				// A missing column sets a default and returns false; the numeric readers below
				// follow the same pattern, e.g. readInt gives 0 and false.
				value.setValue(false);
				retval = false;
			}
		}
		return retval;
	}

	@Override
	public boolean readDouble(String key, Holder<Double> value) {
		boolean retval = false;
		if (xmlArchive != null) {
			retval = xmlArchive.readDouble(key, value);
		} else {
			int index = cursor.getColumnIndex(key);
			if (index >= 0) {
				value.setValue(cursor.getDouble(index));
				retval = true;
			} else {
				value.setValue(0.0);
			}
		}
		return retval;
	}

	@Override
	public boolean readFloat(String key, Holder<Float> value) {
		boolean retval = false;
		if (xmlArchive != null) {
			retval = xmlArchive.readFloat(key, value);
		} else {
			int index = cursor.getColumnIndex(key);
			if (index >= 0) {
				// Read as a double, then narrowed to float.
				value.setValue((float) cursor.getDouble(index));
				retval = true;
			} else {
				value.setValue(0.0f);
			}
		}
		return retval;
	}

	@Override
	public boolean readInt(String key, Holder<Integer> value) {
		boolean retval = false;
		if (xmlArchive != null) {
			retval = xmlArchive.readInt(key, value);
		} else {
			int index = cursor.getColumnIndex(key);
			if (index >= 0) {
				value.setValue(cursor.getInt(index));
				retval = true;
			} else {
				value.setValue(0);
			}
		}
		return retval;
	}

	@Override
	public boolean readLong(String key, Holder<Long> value) {
		boolean retval = false;
		if (xmlArchive != null) {
			retval = xmlArchive.readLong(key, value);
		} else {
			int index = cursor.getColumnIndex(key);
			if (index >= 0) {
				value.setValue(cursor.getLong(index));
				retval = true;
			} else {
				value.setValue(0l);
			}
		}
		return retval;
	}
	
	@Override
	public boolean readByteBuffer(String sourceKey, Holder<ByteBuffer> value) {
		boolean success = false;
		if (xmlArchive != null) {
			success = xmlArchive.readByteBuffer(sourceKey, value);
		} else {
			int index = cursor.getColumnIndex(sourceKey);
			if (index >= 0) {
				byte[] buffer = cursor.getBlob(index);
				// A NULL blob still counts as read and gives an empty buffer; only a missing
				// column returns false.
				if (buffer == null) value.setValue(ByteBuffer.allocate(0));
				else value.setValue(ByteBuffer.wrap(buffer));
				success = true;
			} else {
				value.setValue(ByteBuffer.allocate(0));
			}
		}
		return success;
	}
}

/*
 * Writes a record's top-level values as ContentValues entries keyed by name, while any nested
 * element is serialized through an XmlWriter into an in-memory buffer. The first startElement
 * opens the buffer and remembers its key; deeper starts only raise depth. When the outermost
 * endElement arrives, the buffered XML is stored as one string under that key. Every writer checks
 * writer first, so the same call lands in the XML while an element is open and in values
 * otherwise.
 */
package com.galrelin.common.serialize.xml;

import android.content.ContentValues;

import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.SerializeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes values into ContentValues. Nested elements are written as XML and
 * stored as a single string value under the key of the outermost element.
 */
public class ContentValuesArchive extends SerialArchive {
	
	private ContentValues values;
	private ByteArrayOutputStream buffer;
	private XmlWriter writer;
	/**
	 * Number of elements open below the outermost one; 0 means only the outermost is open.
	 */
	private int depth;
	private String pendingKey;
	
	public ContentValuesArchive(ContentValues values) {
		this.values = values;
	}

	@Override
	public void endElement() throws SerializeException {
		if (writer != null) {
			writer.endElement();
			// Post-decrement: with depth 0 this end closes the outermost element and flushes; with
			// depth 2 it becomes 1 and the XML stays open.
			if (depth-- <= 0) try {
				writer.close();
				// writer must be null before writeString, or the XML text would go back into the
				// writer instead of into values.
				writer = null;
				// The bytes are decoded with the platform default charset.
				String xml = new String(buffer.toByteArray());
				writeString(pendingKey, xml);
				buffer = null;
				pendingKey = null;
			} catch (IOException ex) {
				throw new SerializeException(ex);
			}
		}
	}

	@Override
	public boolean startElement(String key) {
		boolean retval = true;
		if (writer == null) {
			buffer = new ByteArrayOutputStream();
			writer = new XmlWriter(buffer);
			writer.startElement(key);
			depth = 0;
			pendingKey = key;
		}
		else {
			// A refused nested start leaves depth unchanged, so it must not be paired with an
			// endElement.
			retval = writer.startElement(key);
			if (retval) depth += 1;
		}
		return retval;
	}

	@Override
	public boolean writeBoolean(String id, Boolean value) {
		boolean retval = true;
		if (writer != null) {
			retval = writer.writeBoolean(id, value);
		} else if (values != null) {
			// Booleans are stored as 1 or 0, which CursorArchive.readBoolean reads back as getInt
			// != 0.
			if (value) values.put(id, 1);
			else values.put(id, 0);
		} else {
			// After close has released values, top-level writes return false.
			retval = false;
		}
		return retval;
	}

	@Override
	public boolean writeDouble(String id, Double value) {
		boolean retval = false;
		if (writer != null) {
			retval = writer.writeDouble(id, value);
		} else if (values != null) {
			values.put(id, value);
			retval = true;
		}
		return retval;
	}

	@Override
	public boolean writeFloat(String id, Float value) {
		boolean retval = false;
		if (writer != null) {
			retval = writer.writeFloat(id, value);
		} else if (values != null) {
			values.put(id, value);
			retval = true;
		}
		return retval;
	}

	@Override
	public boolean writeInt(String id, Integer value) {
		boolean retval = false;
		if (writer != null) {
			retval = writer.writeInt(id, value);
		} else if (values != null) {
			values.put(id, value);
			retval = true;
		}
		return retval;
	}

	@Override
	public boolean writeLong(String id, Long value) {
		boolean retval = false;
		if (writer != null) {
			retval = writer.writeLong(id, value);
		} else if (values != null) {
			values.put(id, value);
			retval = true;
		}
		return retval;
	}

	@Override
	public boolean writeString(String id, String value)
			throws SerializeException {
		boolean retval = false;
		if (writer != null) {
			retval = writer.writeString(id, value);
		} else if (values != null) {
			values.put(id, value);
			retval = true;
		}
		return retval;
	}

	@Override
	public boolean writeBuffer(String id, ByteBuffer value) {
		boolean retval = false;
		if (writer != null) {
			retval = writer.writeBuffer(id, value);
		} else if (values != null) {
			values.put(id, value.array());
			retval = true;
		}
		return retval;
	}
	
	/**
	 * Close all open XML elements and release the ContentValues reference
	 */
	@Override
	public void close() {
		// Close all open elements
		try {
			while (writer != null) endElement();
		} catch (SerializeException ex) {
	        ex.printStackTrace();
	    }
		
		// Release object references
		values = null;
	}

	@Override
	public boolean writeOptionalString(String id, String value)
			throws SerializeException {
		// Outside an element an optional value is an ordinary ContentValues entry, the same as a
		// plain one.
		return (writer != null) ?
				writer.writeOptionalString(id, value):
				writeString(id, value);
	}
}

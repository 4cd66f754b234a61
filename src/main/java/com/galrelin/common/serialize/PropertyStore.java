/*
 * Reads typed values from a keyed text store whose subclasses supply the raw string lookup and
 * element navigation. Each reader fetches the raw text, parses it into a caller-supplied Point,
 * PointF, Holder or Serializable, and returns true only on success. On failure it writes a fixed
 * default into the target and, when an exception caused the failure, stores the message in
 * lastError. Required readers use readRaw, optional ones use readOptionalRaw and treat null as
 * absent, and readObject nests into child elements with startElement and endElement.
 */
package com.galrelin.common.serialize;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Base64;

import java.nio.ByteBuffer;

public abstract class PropertyStore {
	
	/**
	 * Holds the message of the latest failed read; no reader clears it on success, so it can be
	 * stale.
	 */
	protected String lastError = null;
	
	public abstract void endElement();
	
	public abstract boolean startElement(String key);
	
	public abstract Object nextElement(Object o, String type);
	
	public abstract Object nextElement(Object o);
	
	protected abstract String readRaw(String key) throws SerializeException;
	
	/**
	 * The optional readers treat a null result as an absent key and then return false with a
	 * default, leaving lastError untouched.
	 */
	protected abstract String readOptionalRaw(String key) throws SerializeException;
	
	/**
	 * Expects two integers separated by one space: "3 4" sets (3, 4), while "3  4" splits into
	 * three fields and yields (0, 0) and false with no lastError. split drops trailing empty
	 * strings, so "3 4 " still parses.
	 */
	public boolean readPoint(String key, Point v)
	{
		try
		{
			String x = this.readRaw(key);
			String[] fields = x.split(" ");
			if (fields.length == 2)
			{
				v.set(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
				return true;
			} else {
				v.set(0, 0);
				return false;
			}
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.set(0, 0);
			return false;
		} catch (NumberFormatException e2) {
			lastError = e2.getMessage();
			v.set(0, 0);
			return false;
		}
	}

	/**
	 * Same layout and defaults as readPoint but with floats, so "1.5 -2" sets (1.5, -2.0).
	 */
	public boolean readPointF(String key, PointF v)
	{
		try
		{
			String x = this.readRaw(key);
			String[] fields = x.split(" ");
			if (fields.length == 2)
			{
				v.set(Float.parseFloat(fields[0]), Float.parseFloat(fields[1]));
				return true;
			} else {
				v.set(0.0f, 0.0f);
				return false;
			}
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.set(0.0f, 0.0f);
			return false;
		} catch (NumberFormatException e2) {
			lastError = e2.getMessage();
			v.set(0.0f, 0.0f);
			return false;
		}
	}
	
	/**
	 * Returns false for a null target without reading anything. A null or empty key reads fields
	 * at the current position; otherwise the child element must open, and the finally block
	 * guarantees endElement even if readFields throws. The boolean from readFields is ignored, so
	 * true means only that it returned normally.
	 */
	public boolean readObject(String key, Serializable v)
	{
		if (v == null)
		{
			return false;
		}
		
		// A non-empty key selects a child node that must exist and is left again afterwards
		boolean hasKey = (key != null && key.length() != 0);
		if (!hasKey || startElement(key))
		{
			try {
				v.readFields(this);
				return true;
			} finally {
				if (hasKey)
					endElement();				
			}			
		}
		
		return false;		
	}
	
	/**
	 * The raw text is stored unparsed; on failure the holder gets an empty string.
	 */
	public boolean readStringInto(String key, Holder<String> v)
	{
		try
		{
			String x = this.readRaw(key);
			v.setValue(x);
			return true;
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.setValue("");
		}			
		return false;
	}

	/**
	 * Unlike readPoint, a missing key gives (0, 0) and false without an exception, so lastError
	 * keeps its earlier value.
	 */
	public boolean readOptionalPoint(String key, Point v)
	{
		try
		{
			String x = this.readOptionalRaw(key);
			if (x == null)
			{
				v.set(0, 0);
				return false;
			}
			String[] fields = x.split(" ");
			if (fields.length == 2)
			{
				v.set(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
				return true;
			} else {
				v.set(0, 0);
				return false;
			}
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.set(0, 0);
			return false;
		} catch (NumberFormatException e2) {
			lastError = e2.getMessage();
			v.set(0, 0);
			return false;
		}
	}

	public boolean readOptionalPointF(String key, PointF v)
	{
		try
		{
			String x = this.readOptionalRaw(key);
			if (x == null)
			{
				v.set(0.0f, 0.0f);
				return false;
			}
			String[] fields = x.split(" ");
			if (fields.length == 2)
			{
				v.set(Float.parseFloat(fields[0]), Float.parseFloat(fields[1]));
				return true;
			} else {
				v.set(0.0f, 0.0f);
				return false;
			}
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.set(0.0f, 0.0f);
			return false;
		} catch (NumberFormatException e2) {
			lastError = e2.getMessage();
			v.set(0.0f, 0.0f);
			return false;
		}
	}
	
	/**
	 * Integer.parseInt accepts only a plain decimal integer: "42" gives 42, while "4.2" or ""
	 * throw and give 0 with lastError set.
	 */
	public boolean readInt(String key, Holder<Integer> v)
	{
		try
		{
			String x = this.readRaw(key);
			int val = Integer.parseInt(x);
			v.setValue(val);
			return true;
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.setValue(0);
		} catch (NumberFormatException e2) {
			lastError = e2.getMessage();
			v.setValue(0);						
		}
		return false;
	}

	public boolean readLong(String key, Holder<Long> v)
	{
		try
		{
			String x = this.readRaw(key);
			long val = Long.parseLong(x);
			v.setValue(val);
			return true;
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.setValue(0L);
		} catch (NumberFormatException e2) {
			lastError = e2.getMessage();
			v.setValue(0L);						
		}
		return false;
	}

	/**
	 * True for "1" or any case of "true"; every other text, such as "0" or "yes", stores false yet
	 * still returns true because the value was present.
	 */
	public boolean readBoolean(String key, Holder<Boolean> v)
	{
		try
		{
			String x = this.readRaw(key);
			if (x.equals("1") || Boolean.parseBoolean(x))
			{
				v.setValue(true);
			} else {
				v.setValue(false);
			}
			return true;
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.setValue(false);
		} catch (NumberFormatException e2) {
			lastError = e2.getMessage();
			v.setValue(false);						
		}					
		return false;
	}

	public boolean readDouble(String key, Holder<Double> v)
	{
		try
		{
			String x = this.readRaw(key);
			double val = Double.parseDouble(x);
			v.setValue(val);
			return true;
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.setValue(0.0);
		} catch (NumberFormatException e2) {
			lastError = e2.getMessage();
			v.setValue(0.0);						
		}		
		return false;
	}

	public boolean readFloat(String key, Holder<Float> v)
	{
		try
		{
			String x = this.readRaw(key);
			float val = Float.parseFloat(x);
			v.setValue(val);
			return true;
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.setValue(0.0f);
		} catch (NumberFormatException e2) {
			lastError = e2.getMessage();
			v.setValue(0.0f);						
		}		
		return false;
	}	
	
	/**
	 * Only a one-character value succeeds; "ab" or "" stores char 0 and returns false without
	 * setting lastError.
	 */
	public boolean readChar(String key, Holder<Character> v)
	{
		try
		{
			String x = this.readRaw(key);
			if (x.length() == 1)
			{
				v.setValue(x.charAt(0));
				return true;
			} else {
				v.setValue((char)0);
			}
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.setValue((char)0);
		} 
		return false;
	}
	
	/**
	 * Non-empty text is Base64 decoded without line wrapping and wrapped in a buffer backed by the
	 * decoded array. Empty text stores a zero-length buffer but returns false.
	 */
	public boolean readByteBuffer(String key, Holder<ByteBuffer> v)
	{
		try
		{
			String str = this.readRaw(key);
			if (str.length() == 0)
			{
				v.setValue(ByteBuffer.allocate(0));
			} else {
				byte[] data = Base64.decode(str, Base64.NO_WRAP);
				v.setValue(ByteBuffer.wrap(data));
				return true;
			}				
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.setValue(ByteBuffer.allocate(0));
		}		
		return false;	
	}

	/**
	 * Reads four space-separated components r g b a, each scaled by 255 and truncated: "1 0.5 0 1"
	 * gives alpha 255, red 255, green 127 and blue 0, that is 0xFFFF7F00. Any other field count
	 * leaves opaque white.
	 */
	public boolean readColor(String key, Holder<Integer> v)
	{
		try
		{
			String x = this.readRaw(key);
			String[] vals = x.split(" ");
			if (vals.length == 4)
			{
				float r = Float.parseFloat(vals[0]);
				float g = Float.parseFloat(vals[1]);
				float b = Float.parseFloat(vals[2]);
				float a = Float.parseFloat(vals[3]);
				v.setValue(Color.argb((int)(a * 0xff), (int)(r * 0xff), (int)(g * 0xff), (int)(b * 0xff)));
				return true;
			} else {
				// white
				v.setValue(0xffffffff);
			}
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.setValue(0xffffffff);
		} catch (NumberFormatException e2) {
			lastError = e2.getMessage();
			v.setValue(0xffffffff);						
		}		
		return false;		
	}
	
	/**
	 * Present text returns true even when empty; an absent key stores "" and returns false.
	 */
	public boolean readOptionalString(String key, Holder<String> v)
	{
		try
		{
			String x = this.readOptionalRaw(key);
			if (x != null)
			{
				v.setValue(x);
				return true;
			} else {			
				v.setValue("");
				return false;
			}
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.setValue("");
		}			
		return false;
	}
	
	/**
	 * An absent key gives 0 and false quietly, while present but unparsable text gives 0 and false
	 * with lastError set, which is the only way to tell the two apart.
	 */
	public boolean readOptionalInt(String key, Holder<Integer> v)
	{
		try
		{
			String x = this.readOptionalRaw(key);
			if (x != null)
			{
				int val = Integer.parseInt(x);
				v.setValue(val);
				return true;
			} else {
				v.setValue(0);
				return false;
			}
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.setValue(0);
		} catch (NumberFormatException e2) {
			lastError = e2.getMessage();
			v.setValue(0);						
		}
		return false;
	}

	/**
	 * Applies the same true/false rule as readBoolean, but only when the key is present.
	 */
	public boolean readOptionalBoolean(String key, Holder<Boolean> v)
	{
		try
		{
			String x = this.readOptionalRaw(key);
			if (x != null)
			{
				if (x.equals("1") || Boolean.parseBoolean(x))
				{
					v.setValue(true);
				} else {
					v.setValue(false);
				}
				return true;
			} else {
				v.setValue(false);
				return false;
			}
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.setValue(false);
		} catch (NumberFormatException e2) {
			lastError = e2.getMessage();
			v.setValue(false);						
		}					
		return false;
	}

	public boolean readOptionalDouble(String key, Holder<Double> v)
	{
		try
		{
			String x = this.readOptionalRaw(key);
			if (x != null)
			{
				double val = Double.parseDouble(x);
				v.setValue(val);
				return true;
			} else {
				v.setValue(0.0);
				return false;
			}
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.setValue(0.0);
		} catch (NumberFormatException e2) {
			lastError = e2.getMessage();
			v.setValue(0.0);						
		}		
		return false;
	}

	public boolean readOptionalFloat(String key, Holder<Float> v)
	{
		try
		{
			String x = this.readOptionalRaw(key);
			if (x != null)
			{
				float val = Float.parseFloat(x);
				v.setValue(val);
				return true;
			} else {
				v.setValue(0.0f);
				return false;
			}
		} catch (SerializeException e) {
			lastError = e.getMessage();
			v.setValue(0.0f);
		} catch (NumberFormatException e2) {
			lastError = e2.getMessage();
			v.setValue(0.0f);						
		}		
		return false;
	}
		
}

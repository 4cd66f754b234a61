/*
 * Writes archive data as UTF-8 XML through Android's XmlSerializer. startElement pushes each tag
 * onto a stack, so endElement can close the innermost element without being given its name.
 * writeString wraps text in an element when a name is given, and writeOptionalString writes an
 * attribute on the element that is open. Failures inside a write are kept in lastError and
 * reported as false, while close flushes the serializer and then closes the stream.
 */
package com.galrelin.common.serialize.xml;

import android.util.Xml;

import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.SerializeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;

import org.xmlpull.v1.XmlSerializer;

public class XmlWriter extends SerialArchive 
{
	@Override
	public void endElement() throws SerializeException 
	{
		// With no open tag this does nothing, so unmatched calls are ignored rather than thrown.
		if (!openTags.isEmpty())
		{
			try
			{
				serializer.endTag(null, openTags.pop());
			} 
			catch (IllegalArgumentException e) 
			{
				throw new SerializeException(e);
			}
			catch (IllegalStateException e)
			{
				throw new SerializeException(e);
			} 
			catch (IOException e)
			{
				throw new SerializeException(e);
			}
		}
	}
	
	@Override
	public boolean startElement(String tag) 
	{
		boolean result = false;
		try 
		{
			serializer.startTag(null, tag);
			// The tag is pushed only after startTag succeeds, so the stack matches the tags that
			// were actually written.
			openTags.push(tag);
			result = true;
		} 
		catch (IllegalArgumentException e) 
		{
			lastError = e.getMessage();
		} 
		catch (IllegalStateException e) 
		{
			lastError = e.getMessage();
		} 
		catch (IOException e)
		{
			lastError = e.getMessage();
		}
		
		return result;
	}
	
	public XmlWriter(File file) throws FileNotFoundException
	{
		initialize(new FileOutputStream(file));
	}
	
	public XmlWriter(OutputStream stream)
	{
		initialize(stream);
	}
	
	private void initialize(OutputStream stream)
	{
		output = stream;
		
		serializer = Xml.newSerializer();
		try
		{
			serializer.setOutput(output, "UTF-8");
			serializer.startDocument("UTF-8", null);
		}
		catch (IllegalArgumentException e)
		{
			lastError = e.getMessage();
		}
		catch (IllegalStateException e)
		{
			lastError = e.getMessage();
		}
		catch (IOException e)
		{
			lastError = e.getMessage();
		}
		
		// The stack is created after the try block, so it exists even when output setup failed.
		openTags = new Stack<String>();
	}
	
	@Override
	public boolean writeString(String name, String value) throws SerializeException 
	{
		boolean result = false;
		// A null or empty name writes bare text into the element that is currently open.
		boolean addTag = null != name && name.length() > 0;
		
		boolean start = true;
		if (addTag)
		{
			start = startElement(name);
		}
		
		if (start)
		{
			try 
			{
				serializer.text(value);
				result = true;
			} 
			catch (IllegalArgumentException e)
			{
				lastError = e.getMessage();
			} 
			catch (IllegalStateException e) 
			{
				lastError = e.getMessage();
			} 
			catch (IOException e)
			{
				lastError = e.getMessage();
			}
			finally
			{
				// This runs even when text() fails, which keeps the tag stack balanced; the call
				// here can still throw SerializeException.
				if (addTag)
				{
					endElement();
				}
			}
		}
		
		
		return result;
	}
	
	@Override
	public void close() throws IOException 
	{
		serializer.flush();
		output.close();
	}
	
	private XmlSerializer serializer;
	private OutputStream output;
	private Stack<String> openTags;
	
	@Override
	public boolean writeOptionalString(String name, String value) 
	{
		boolean result = false;
		// A null value writes nothing and returns false. XmlSerializer accepts attributes only
		// before any text of the open element.
		if (null != value)
		{
			try
			{
				serializer.attribute(null, name, value);
				result = true;
			} 
			catch (IllegalArgumentException e) 
			{
				lastError = e.getMessage();
			}
			catch (IllegalStateException e) 
			{
				lastError = e.getMessage();
			}
			catch (IOException e) 
			{
				lastError = e.getMessage();
			}
		}		
		
		return result;
	}

}

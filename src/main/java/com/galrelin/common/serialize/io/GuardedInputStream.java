/*
 * Buffers an input stream whose close() only sets a flag; after that, both read overloads throw
 * IOException instead of reading.
 */
package com.galrelin.common.serialize.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GuardedInputStream extends BufferedInputStream 
{
	public GuardedInputStream(InputStream in) 
	{
		super(in);
	}

	@Override
	public void close()
	{
		// The wrapped stream stays open here, so whoever created it has to close it.
		closed = true;
	}

	@Override
	public int read() throws IOException 
	{
		if (!closed)
		{
			return super.read();
		}
		else
		{
			throw new IOException("Stream is closed.");
		}
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException 
	{
		if (!closed)
		{
			return super.read(buffer, offset, length);
		}
		else
		{
			throw new IOException("Stream is closed.");
		}
	}
	
	private boolean closed = false;
}

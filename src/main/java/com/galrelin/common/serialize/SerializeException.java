/*
 * Checked exception the serialize archives throw, carrying a message or a cause.
 */
package com.galrelin.common.serialize;

public class SerializeException extends Exception {
    /* Various constructors */
	public SerializeException(String message) { super(message); }
	public SerializeException(Throwable cause) { super(cause); }
}

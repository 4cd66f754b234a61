package com.galrelin.common.serialize;

/**
 * Mutable holder used by the serialize API to pass a deserialized value
 * back to the caller.
 * <p/>
 * This class is not thread safe.
 */
public class Holder<T> {

    private T value;    // May be any object type (or null)

    public Holder() {
        value = null;
    }
    public Holder(T value) {
        this.value = value;
    }
    public T getValue() {
        return value;
    }
    /**
     * Read methods set a value here even when they report failure, so callers get a default rather
     * than the previous content.
     */
    public void setValue(T value) {
        this.value = value;
    }

}

/*
 * Describes one queued entry for HttpClient: a name with either a text value or raw bytes, plus a
 * RequestMethod that decides whether it goes into the path, the query string or the multipart
 * body.
 */
package com.galrelin.common.networking;

public class HttpRequest {
    public static enum RequestMethod {
        GET, POST, BINARY_POST, DIR
    };

    public String name, value, fileName;
    public RequestMethod method;
    public byte[] data;

    public HttpRequest(String key, String value) {
        name = key;
        this.value = value;
        method = RequestMethod.GET;
    }

    public HttpRequest(String key, String value, RequestMethod method) {
        this.name = key;
        this.value = value;
        this.method = method;
    }

    /**
     * Without a file name the upload is named after the key, so key "photo" gives "photo.bin".
     */
    public HttpRequest(String key, byte[] data) {
        name = key;
        this.data = data;
        this.fileName = String.format("%s.bin", key);
        method = RequestMethod.BINARY_POST;
    }

    public HttpRequest(String key, byte[] data, String fileName) {
        name = key;
        this.data = data;
        this.fileName = fileName;
        method = RequestMethod.BINARY_POST;
    }

    @Override
    public String toString() {
        // Binary entries show fileName instead of value.
        if (method == RequestMethod.BINARY_POST) {
            return String.format("%s:%s=%s", method.toString(), name,
                    fileName);
        }
        return String.format("%s:%s=%s", method.toString(), name, value);
    }
}

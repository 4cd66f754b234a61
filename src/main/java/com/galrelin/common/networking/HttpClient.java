/*
 * Sends one HTTP request built from a queue of HttpRequest entries and returns the response body
 * as text or as an in-memory stream. Callers queue entries with addRequest or addParameter, then
 * call executeForString or executeForStream. Both go through openConnection, which turns the queue
 * into a URL and, when needed, a multipart body. Every openConnection call empties the queue, so
 * each execute sends only what was added since the last one. A failure returns null and leaves its
 * message in errorMessage, and cookies are shared through the process-wide CookieHandler.
 */
package com.galrelin.common.networking;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import com.galrelin.common.networking.HttpRequest.RequestMethod;
import com.galrelin.common.util.StreamUtil;

public class HttpClient {
    /**
     * Installs a new CookieManager as the process-wide default when none exists, or reuses the
     * current one if it is a CookieManager, so all instances share one cookie store. If another
     * CookieHandler type is installed, cookieManager stays null and getCookieStore throws
     * NullPointerException.
     */
    public HttpClient() {

        if (CookieHandler.getDefault() == null) {
            cookieManager = new CookieManager();
            CookieHandler.setDefault(cookieManager);
        } else if (CookieHandler.getDefault() instanceof CookieManager) {
            cookieManager = (CookieManager) CookieHandler.getDefault();
        }
    }

    public HttpClient(String serverName, String directory) {
        this();
        host = serverName;
        path = directory;
    }

    private HttpURLConnection openConnection() throws ProtocolException,
            IOException {
        String protocol = (secure ? "https" : "http");
        // The system property com.galrelin.server, when set, replaces scheme and host.
        String server = System.getProperty("com.galrelin.server", protocol + "://" + host);
        String urlString = String.format("%s/%s", server, path);

        // DIR entries become path segments in queue order, with name and value each URL-encoded,
        // so DIR("user","42") appends "/user/42". When StreamUtil.isEmpty reports the value empty,
        // only the name segment is added.
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).method == RequestMethod.DIR) {
                if (StreamUtil.isEmpty(requests.get(i).value)) {
                    urlString += String.format("/%s",
                            encode(requests.get(i).name));
                } else {
                    urlString += String.format("/%s/%s",
                            encode(requests.get(i).name),
                            encode(requests.get(i).value));
                }
            }
        }

        // GET entries form the query string, the first opening with '?' and the rest joined by
        // '&', so GET("q","a b") then GET("n","1") append "?q=a+b&n=1". POST and BINARY_POST
        // entries are kept for the body.
        List<HttpRequest> multipartRequests = null;
        String boundary = null;
        boolean firstParam = true;
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).method == RequestMethod.GET) {
                if (firstParam) {
                    urlString += String.format("?%s=%s",
                            encode(requests.get(i).name),
                            encode(requests.get(i).value));
                    firstParam = false;
                } else {
                    urlString += String.format("&%s=%s",
                            encode(requests.get(i).name),
                            encode(requests.get(i).value));
                }
            } else if (requests.get(i).method == RequestMethod.POST
                    || requests.get(i).method == RequestMethod.BINARY_POST) {
                if (boundary == null) {
                    // The boundary is created once, on the first body entry, and shared by every
                    // part. Its being non-null is what later switches the request to a multipart
                    // POST.
                    boundary = Long.toHexString(System.currentTimeMillis());
                }
                if (multipartRequests == null) {
                    multipartRequests = new ArrayList<HttpRequest>();
                }
                multipartRequests.add(requests.get(i));
            }
        }

        // The queue is cleared before the connection is made, so entries are dropped even when the
        // URL is malformed or sending fails, and must be re-added for a retry.
        requests.clear();

        URL url = new URL(urlString);
        HttpURLConnection httpUrlConnection = (HttpURLConnection) url
                .openConnection();
        httpUrlConnection.setDoInput(true);
        httpUrlConnection.setUseCaches(false);
        if (boundary != null) {
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);

            OutputStream out = httpUrlConnection.getOutputStream();
            // PrintWriter auto-flush reacts only to println, printf and format, never to append.
            // Each text segment is therefore flushed explicitly before raw bytes go to out, or
            // part headers could land after the file data.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                    out, "UTF-8"), true);
            for (HttpRequest request : multipartRequests) {
                writer.append("--" + boundary).append("\r\n");
                // Text parts get a form-data header and a UTF-8 body. Every other entry in this
                // list is a BINARY_POST, whose data bytes are written straight to the stream under
                // its fileName.
                if (request.method == RequestMethod.POST) {
                    writer.append(
                            "Content-Disposition: form-data; name=\""
                                    + request.name + "\"").append("\r\n");
                    writer.append("Content-Type: text/plain; charset=UTF-8")
                            .append("\r\n");
                    writer.append("\r\n");
                    writer.append(request.value);
                    writer.append("\r\n").flush();
                } else {
                    writer.append(
                            "Content-Disposition: file; name=\""
                                    + request.name + "\"; filename=\""
                                    + request.fileName + "\"").append("\r\n");
                    writer.append("Content-Type: application/octet-stream")
                            .append("\r\n");
                    writer.append("\r\n").flush();
                    out.write(request.data);
                    out.flush();
                    writer.append("\r\n").flush();
                }
            }
            // Closing the writer also closes the connection's output stream, which ends the body
            // before the response is read.
            writer.append("--" + boundary + "--").append("\r\n").flush();
            writer.close();
        }

        return httpUrlConnection;
    }

    /**
     * Form-encodes with UTF-8, so a space becomes '+'. UTF-8 is required on every Java platform,
     * so the catch is not expected to run; if it did, null would be returned.
     */
    private String encode(String value) {
        String result = null;
        try {
            result = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {

        }
        return result;
    }

    public void addRequest(HttpRequest request) {
        requests.add(request);
    }

    public void setPath(String newPath) {
        path = newPath;
    }

    public void addParameter(String key, String value) {
        addRequest(new HttpRequest(key, value));
    }

    public void setSecure(boolean value) {
        secure = value;
    }

    public CookieStore getCookieStore() {
        return cookieManager.getCookieStore();
    }

    /**
     * A later successful call does not reset this message, so check the return value first and use
     * clearError to reset it.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void clearError() {
        errorMessage = null;
    }

    public void clearRequests() {
        requests.clear();
    }

    /**
     * Reads 256 chars at a time until read returns -1, decoding with the platform default charset
     * because the reader is built without one. An HTTP error status makes getInputStream throw, so
     * it also ends in null with a recorded message.
     */
    public String executeForString() {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openConnection();

            BufferedInputStream in = new BufferedInputStream(
                    urlConnection.getInputStream());
            InputStreamReader reader = new InputStreamReader(in);
            int bufSize = 256;
            char[] dataBuf = new char[bufSize];
            int bytesRead;
            String result = "";
            do {
                bytesRead = reader.read(dataBuf, 0, dataBuf.length);
                if (bytesRead > 0) {
                    String temp = new String(dataBuf, 0, bytesRead);
                    result += temp;
                }
            } while (bytesRead > 0);

            reader.close();

            return result;
        } catch (UnknownHostException e) {
            errorMessage = "Unknown Host: " + e.getMessage();
            return null;
        } catch (ProtocolException e) {
            errorMessage = e.getMessage();
            return null;
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return null;
        } finally {
            // Skipped when openConnection itself threw, because urlConnection is then still null.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Copies the whole body into memory, so the returned stream stays readable after the finally
     * block disconnects.
     */
    public InputStream executeForStream() {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openConnection();

            BufferedInputStream in = new BufferedInputStream(
                    urlConnection.getInputStream());

            ByteArrayOutputStream byteStream;

            // getContentLength returns -1 when the length is unknown, so only a positive value,
            // such as 5000 for a 5000-byte body, presizes the buffer.
            if (urlConnection.getContentLength() > 0) {
                byteStream = new ByteArrayOutputStream(
                        urlConnection.getContentLength());
            } else {
                byteStream = new ByteArrayOutputStream();
            }

            byte[] dataBuf = new byte[256];
            int bytesRead;

            do {
                bytesRead = in.read(dataBuf, 0, dataBuf.length);
                if (bytesRead > 0) {
                    byteStream.write(dataBuf, 0, bytesRead);
                }
            } while (bytesRead > 0);

            ByteArrayInputStream byteIn = new ByteArrayInputStream(
                    byteStream.toByteArray());

            in.close();
            byteStream.close();

            return byteIn;
        } catch (UnknownHostException e) {
            errorMessage = "Unknown Host: " + e.getMessage();
            return null;
        } catch (ProtocolException e) {
            errorMessage = e.getMessage();
            return null;
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * secure defaults to false, so http is used until setSecure(true) is called.
     */
    private String host = null, path = null, errorMessage;
    private CookieManager cookieManager;
    private List<HttpRequest> requests = new ArrayList<HttpRequest>();
    private boolean secure;
}

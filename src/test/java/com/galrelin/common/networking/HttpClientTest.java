/*
 * Tests HttpClient against a local echo server. Before each test an HttpServer on a free loopback
 * port is started, and the com.galrelin.server property points clients at it instead of the host
 * given to HttpClient. The handler replies with the request line, the Content-Type and the body,
 * so each test compares the exact request the client built. The property is cleared and the server
 * stopped afterwards.
 */
package com.galrelin.common.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;

    /** Answers each request with its method, path and query, content type and body. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the property is set.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // Reads the body byte by byte until read returns -1, so an empty body yields an empty
            // string.
            for (int b; (b = in.read()) >= 0; ) body.write(b);
            String text = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
                    + "\n" + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8");
            byte[] reply = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.setProperty("com.galrelin.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // Cleared so that later tests in the same JVM reach the host passed to HttpClient again.
        System.clearProperty("com.galrelin.server");
        server.stop(0);
    }

    @Test
    public void getWithQueryGoesToTheConfiguredServer() {
        HttpClient client = new HttpClient("api.example.com", "mobile/v1");
        // A DIR request adds its name and value as path segments, giving /logs/7 under the base
        // path.
        client.addRequest(new HttpRequest("logs", "7", HttpRequest.RequestMethod.DIR));
        client.addParameter("user", "a b&c");
        client.addParameter("n", "2");

        String reply = client.executeForString();

        // Parameters keep insertion order and are form-encoded: "a b&c" becomes a+b%26c.
        assertEquals("GET /mobile/v1/logs/7?user=a+b%26c&n=2\nnull\n", reply);
    }

    @Test
    public void multipartPostSendsFieldsAndFile() {
        HttpClient client = new HttpClient("api.example.com", "upload");
        client.addRequest(new HttpRequest("note", "hello", HttpRequest.RequestMethod.POST));
        client.addRequest(new HttpRequest("log", "ABC".getBytes(StandardCharsets.UTF_8), "dive.bin"));

        // The limit of 3 keeps every later line of the multipart body in reply[2].
        String[] reply = client.executeForString().split("\n", 3);

        assertEquals("POST /upload", reply[0]);
        assertTrue(reply[1].startsWith("multipart/form-data; boundary="));
        // The boundary is read from the Content-Type header; in the body each part opens with two
        // hyphens before it.
        String boundary = "--" + reply[1].substring(reply[1].indexOf('=') + 1);
        // The text field goes out as form-data with a UTF-8 text type, and the byte field as a
        // file part with its filename and octet-stream type. The body ends with the boundary
        // followed by "--".
        assertEquals(boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"note\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nhello\r\n"
                + boundary + "\r\n"
                + "Content-Disposition: file; name=\"log\"; filename=\"dive.bin\"\r\nContent-Type: application/octet-stream\r\n\r\nABC\r\n"
                + boundary + "--\r\n", reply[2]);
    }
}

package com.tortemex.selfdriving.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class UploadPicTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private String received;
    private String contentType;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so url has to be built from the port actually
        // bound once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = "{\"status\":\"true\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postsFieldsAndFilesAsMultipartAndReturnsTheReply() throws Exception {
        File pic = temp.newFile("p.jpg");
        Files.write(pic.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("essay", "自驾游");
        String reply = UploadPic.postFile(url + "/upload", fields, Collections.singletonMap("pic", pic));

        assertEquals("{\"status\":\"true\"}", reply);
        assertTrue(contentType.startsWith("multipart/form-data; boundary="));
        // The boundary is everything after the first '=' in the header; the body checks then use
        // it to find the start of each part and the closing --boundary-- line.
        String boundary = contentType.substring(contentType.indexOf('=') + 1);
        assertTrue(received.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"essay\""));
        assertTrue(received.contains("\r\n\r\n自驾游\r\n"));
        assertTrue(received.contains("name=\"pic\"; filename=\"p.jpg\""));
        assertTrue(received.contains("\r\n\r\nJPEGDATA\r\n--" + boundary + "--\r\n"));
    }

    @Test
    public void failuresGiveNullFromPostFileAndEmptyFromUploadFile() throws Exception {
        File pic = temp.newFile("head.jpg");
        // /missing has no context on the server, so the server answers 404 and postFile returns
        // null instead of a reply.
        assertNull(UploadPic.postFile(url + "/missing", null, Collections.singletonMap("pic", pic)));
        assertEquals("", UploadPic.uploadFile(null, url + "/missing", pic));
        assertEquals("{\"status\":\"true\"}", UploadPic.uploadFile(null, url + "/upload", pic));
        assertTrue(received.contains("filename=\"head.jpg\""));
    }
}

/*
 * Checks the app's HTTP file server, obtained by name from AppContext's service manager. A seeded
 * 1000-byte file is bound and the server started; each request then checks status, Content-Range
 * and body, and the server is released by name afterwards.
 */
package com.renvivex.swstclient.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renvivex.swstclient.module.base.api.http.IHttpFactory;
import com.renvivex.swstclient.module.network.util.ServerPortProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import app.AppContext;

/**
 * The phone's HTTP file server answers whole-file and Range requests with exactly the bytes asked
 * for, and the third request in a row from one start with ACCEPTED.
 */
@RunWith(RobolectricTestRunner.class)
public class NanoHttpFileServerTest {

    private final IHttpFactory http = AppContext.getServiceManager();

    @After
    public void tearDown() {
        http.releaseServer("test");
    }

    @Test
    public void servesTheFileAndItsRanges() throws Exception {
        byte[] content = new byte[1000];
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(content);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served.bin");
        Files.write(file.toPath(), content);
        http.obtainServer("test").bindPlayObject(file.getPath(), "served.bin", 3);
        http.startServer("test");
        // The URL path is the file's own path, the one it was bound under.
        URL url = new URL("http://127.0.0.1:" + ServerPortProvider.getPort() + file.getPath());

        assertRange(url, null, 200, null, content);
        assertRange(url, "bytes=100-199", 206, "bytes 100-199/1000", Arrays.copyOfRange(content, 100, 200));
        // A suffix range of 100 means the last 100 bytes, 900 to 999.
        assertRange(url, "bytes=-100", 206, "bytes 900-999/1000", Arrays.copyOfRange(content, 900, 1000));
        assertRange(url, "bytes=990-", 206, "bytes 990-999/1000", Arrays.copyOfRange(content, 990, 1000));
        // An end past the file is clipped to byte 999.
        assertRange(url, "bytes=0-5000", 206, "bytes 0-999/1000", content);
        // The third request in a row from the same start is answered ACCEPTED, with no data.
        assertRange(url, "bytes=0-99", 206, "bytes 0-99/1000", Arrays.copyOfRange(content, 0, 100));
        // After 0-5000 and 0-99, this is the third request from offset 0 in a row; the body read
        // back is the text of the Range header.
        assertRange(url, "bytes=0-99", 202, null, "bytes=0-99".getBytes());
    }

    private static void assertRange(URL url, String range, int code, String contentRange, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        assertEquals(code, connection.getResponseCode());
        // getHeaderField gives null when the header is absent, so a null argument expects no
        // Content-Range.
        assertEquals(contentRange, connection.getHeaderField("Content-Range"));
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(body, in.readAllBytes());
        }
    }
}

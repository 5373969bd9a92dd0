/*
 * Tests ConnectionUtil's retries, user agent and downloads, and BitmapManager's cached image
 * fetches, all against the local server from GameCase. answer registers a handler per path that
 * records each request in seen and replies with scripted statuses, so the tests can count requests
 * and check what was sent.
 */
package com.solnotor.qiumishijiebei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;

import com.solnotor.qiumishijiebei.util.BitmapManager;
import com.solnotor.qiumishijiebei.util.ConnectionUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class NetTest extends GameCase {
    private final List<String> seen = new ArrayList<String>();

    /** Answers each request on path with the given statuses in turn (the last one repeats). */
    private void answer(String path, boolean withLength, byte[] body, int... statuses) {
        AtomicInteger hits = new AtomicInteger();
        server.createContext(path, (HttpExchange ex) -> {
            // hits counts the requests to this path; past the last index the last status repeats,
            // so statuses 500, 200 give 500 and then 200 for every later request.
            int i = hits.getAndIncrement();
            // Each request is recorded as its URI, User-Agent header and body, separated by
            // spaces.
            seen.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("User-Agent") + " "
                    + new String(ex.getRequestBody().readAllBytes()));
            // A length of 0 makes the JDK server send the body chunked, with no Content-Length
            // header.
            ex.sendResponseHeaders(statuses[Math.min(i, statuses.length - 1)], withLength ? body.length : 0);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        });
    }

    @Test
    public void postAndOpenUrlRetryAndSendTheUserAgent() throws Exception {
        String base = startServer();
        answer("/post", true, "ok".getBytes(), 500, 200);
        answer("/q", true, "found".getBytes(), 503, 200);
        ConnectionUtil conn = new ConnectionUtil();
        conn.initUserAgent("Game/1");
        Bundle params = new Bundle();
        params.putString("name", "a b");
        // encodeUrl form-encodes the parameters, so the space becomes +.
        assertEquals("name=a+b", conn.encodeUrl(params));

        // Both calls get past the first error status and return the body of the 200; each try
        // sends the same query, agent and body.
        assertEquals("ok", conn.post(base + "/post?", params, "score=9", 2, 3));
        assertEquals("found", conn.openUrl(base + "/q?", params, 2, 3, false));
        assertEquals("[/post?name=a+b Game/1 score=9, /post?name=a+b Game/1 score=9, "
                + "/q?name=a+b Game/1 , /q?name=a+b Game/1 ]", seen.toString());
        // With a last argument of 0 instead of 3, openUrl returns an empty string even though the
        // server now answers 200.
        assertEquals("", conn.openUrl(base + "/q?", params, 2, 0, false));
    }

    @Test
    public void downloadGoesThroughATempFileAndNeedsALength() throws Exception {
        String base = startServer();
        answer("/f", true, "data".getBytes(), 200);
        answer("/chunked", false, "data".getBytes(), 200);
        ConnectionUtil conn = new ConnectionUtil();
        File target = new File(game.getFilesDir(), "got");
        assertTrue(conn.download(base + "/f", target.getPath()));
        assertEquals("data", new String(Files.readAllBytes(target.toPath())));
        // The download goes through the temp directory under files and leaves it empty afterwards.
        assertEquals(0, new File(game.getFilesDir(), "temp").list().length);

        // A chunked reply has no content length, so the download fails, records the reason in
        // downloadstate and creates no target file.
        assertFalse(conn.download(base + "/chunked", target.getPath() + "2"));
        assertEquals("getContentLength size =0", conn.downloadstate);
        assertFalse(new File(target.getPath() + "2").exists());
    }

    private String request(String url, boolean normalSize) throws Exception {
        final String[] got = new String[1];
        BitmapManager.IBitmapRequestListener listener = (sFile, id, index) -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            // The listener must run on the main thread with the id 7 and index 3 it was requested
            // with; 7*10+3 = 73 checks both in one comparison.
            assertEquals(7 * 10 + 3, id * 10 + index);
            got[0] = sFile;
        };
        if (normalSize) {
            BitmapManager.INSTANCE.requestBitmapNormalSize(url, 7, 3, listener);
        } else {
            BitmapManager.INSTANCE.requestBitmap(url, 7, 3, listener);
        }
        // The result arrives later, so the main looper is run until the listener has set got[0].
        waitFor(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void imagesAreCachedAndFetchedAgainOverADefaultQQPicture() throws Exception {
        String base = startServer();
        answer("/head/50", true, "new face".getBytes(), 200);
        answer("/gone", true, "no".getBytes(), 404);
        // The normal-size request fetches the URL with /50 appended and caches the file under
        // files/image, named by the hashCode of that full URL.
        String path = request(base + "/head", true);
        assertEquals(new File(game.getFilesDir(), "image/" + (base + "/head/50").hashCode()).getPath(), path);
        assertEquals("new face", new String(Files.readAllBytes(new File(path).toPath())));
        // A 404 gives the listener an empty path.
        assertEquals("", request(base + "/gone", false));

        // The second request is answered from the cache: seen still holds only the two earlier
        // requests.
        request(base + "/head", true);
        assertEquals(2, seen.size());
        FileOutputStream out = new FileOutputStream(path);
        out.write("default face".getBytes());
        out.close();
        // Once the cached file's MD5 is in DEFAULT_QQIMAGE_MD5 it counts as a default picture, so
        // the next request fetches again and overwrites the same path.
        BitmapManager.DEFAULT_QQIMAGE_MD5.add(AppUtils.getMd5("default face"));
        assertEquals(path, request(base + "/head", true));
        assertEquals(3, seen.size());
        assertEquals("new face", new String(Files.readAllBytes(new File(path).toPath())));

        // ClearCache empties the image directory, and the test waits until that has happened.
        BitmapManager.INSTANCE.ClearCache();
        waitFor(() -> new File(path).getParentFile().list().length == 0);
    }
}

/*
 * Tests NetUtils request signing and retries. The first test checks the Sign, X-ENV-FLAG and
 * X-Game-ID headers that SdkServer received for a POST and a GET. The call helper runs a
 * one-thread HTTP server on loopback that answers with scripted statuses and counts hits, then
 * returns what the callback reported. Together they show that a 5xx status is tried three times
 * and the last failure is reported. A 404 or 401 is passed to onSuccess, and a refused connection
 * fails with -1.
 */
package com.quanetra.plugin.flowsdkoversea.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calravik.fsgp.SdkTestBase;
import com.quanetra.plugin.flowsdkoversea.Flow;
import com.quanetra.plugin.flowsdkoversea.official.FlowLogin;
import com.quanetra.sdkserver.SdkServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest extends SdkTestBase {
    /**
     * A synchronized list, because the callback fills it while the test thread polls it.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private final NetUtils.NetCallback recorder = new NetUtils.NetCallback() {
        @Override
        public void onSuccess(String data) {
            results.add("ok " + data);
        }

        @Override
        public void onFail(int code, String message) {
            results.add("fail " + code + " " + message);
        }
    };

    @Before
    public void setGame() {
        // no callback set: only the id, key and env change, no init runs
        Flow.getInstance().TrojanHorse(APP_ID, APP_KEY, null, "qa", null);
        FlowLogin.getInstance(); // made on the main thread, as init does: its Handlers need a Looper
    }

    /** The Sign header as {game id, hex HMAC, seconds}. */
    private static String[] sign(SdkServer.Received r) {
        // The header decodes to "id/hmac/seconds"; splitting on "/" gives the three parts.
        return new String(Base64.getDecoder().decode(r.header("Sign")), StandardCharsets.UTF_8).split("/");
    }

    @Test
    public void signsTheBodyOrTheQueryWithTheAppKey() throws Exception {
        // HMAC256 is checked against a fixed digest for a known key and input before any request.
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                ClientTools.HMAC256("key", "The quick brown fox jumps over the lazy dog"));

        // The body holds a space and a slash; the signature covers these exact bytes.
        String body = "{\"event_name\":\"t\",\"note\":\"a b/c\"}";
        NetUtils.doPostWithRetry(NetUtils.getLogUploadUrl(), body, recorder);
        SdkServer.Received post = server.await("/api/v1/log_upload", 1, 10000).get(0);
        String[] postSign = sign(post);
        assertEquals(APP_ID, postSign[0]);
        assertEquals(SdkServer.hmacHex(APP_KEY, body), postSign[1]);
        // The timestamp is in seconds and must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(postSign[2])) < 60);
        assertEquals("qa", post.header("X-ENV-FLAG"));

        NetUtils.doGetWithRetry(NetUtils.getConfigUrl("google", "sea"), recorder);
        SdkServer.Received get = server.await("/api/v1/config", 1, 10000).get(0);
        // The GET signs the query string without its leading "?".
        assertEquals("channel_name=google&sub_channel_name=sea", get.query);
        assertEquals(SdkServer.hmacHex(APP_KEY, get.query), sign(get)[1]);
        assertEquals(APP_ID, get.header("X-Game-ID"));
        idleUntil(() -> results.size() == 2);
        assertEquals(200, post.status);
        assertEquals(200, get.status);
    }

    /**
     * Answers the n-th request with statuses[n] (the last one repeats) and a body naming n; a 502
     * answers an html page. Returns what the callback got, after the request ends.
     */
    private List<String> call(boolean post, AtomicInteger hits, int... statuses) throws Exception {
        results.clear();
        try (ServerSocket listening = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                // Accepts one connection at a time until try-with-resources closes the listening
                // socket.
                while (!listening.isClosed()) {
                    try (Socket s = listening.accept()) {
                        InputStream in = s.getInputStream();
                        String head = "";
                        // Reads byte by byte until the blank line that ends the headers.
                        for (int c = 0; c >= 0 && !head.endsWith("\r\n\r\n"); ) {
                            c = in.read();
                            head += (char) c;
                        }
                        // Content-Length is found case-insensitively; the body is then read off
                        // before answering.
                        int length = head.toLowerCase().contains("content-length: ")
                                ? Integer.parseInt(head.toLowerCase().split("content-length: ")[1].split("\r\n")[0]) : 0;
                        in.readNBytes(length);
                        int n = hits.incrementAndGet();
                        // Hit n gets statuses[n-1], and past the end the last repeats: with (503,
                        // 200), hits 1, 2 and 3 get 503, 200 and 200.
                        int status = statuses[Math.min(n, statuses.length) - 1];
                        byte[] out = (status == 502 ? "<html>bad gateway</html>" : "reply " + n).getBytes(StandardCharsets.UTF_8);
                        OutputStream os = s.getOutputStream();
                        // Connection: close with an exact length ends each exchange after one
                        // reply.
                        os.write(("HTTP/1.1 " + status + " X\r\nContent-Length: " + out.length
                                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        os.write(out);
                    } catch (Exception e) {
                        // closed
                    }
                }
            }).start();
            String url = "http://127.0.0.1:" + listening.getLocalPort() + "/api/v1/x";
            if (post) {
                NetUtils.doPostWithRetry(url, "{}", recorder);
            } else {
                NetUtils.doGetWithRetry(url + "?a=1", recorder);
            }
            // The server stays up until the callback has reported.
            idleUntil(() -> !results.isEmpty());
        }
        return new ArrayList<>(results);
    }

    @Test
    public void retriesThreeTimesAndReportsOnlyTheLastFailure() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // 503 three times: three hits, and the last body, "reply 3", is reported.
        assertEquals(List.of("fail 503 reply 3"), call(true, hits, 503));
        assertEquals(3, hits.get());

        hits.set(0);
        // A success on the second try stops the retries.
        assertEquals(List.of("ok reply 2"), call(true, hits, 503, 200));
        assertEquals(2, hits.get());

        hits.set(0);
        // A 404 is not retried and reaches onSuccess with its body.
        assertEquals(List.of("ok reply 1"), call(true, hits, 404));
        assertEquals(1, hits.get());

        hits.set(0);
        // A 502 is retried too, but reports a fixed message instead of the HTML body.
        assertEquals(List.of("fail 502 连接服务器错误"), call(false, hits, 502));
        assertEquals(3, hits.get());

        hits.set(0);
        assertEquals(List.of("ok reply 1"), call(false, hits, 401));

        int closed;
        // Opened and closed at once to get a port with nothing listening.
        try (ServerSocket gone = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            closed = gone.getLocalPort();
        }
        results.clear();
        NetUtils.doPostWithRetry("http://127.0.0.1:" + closed + "/api/v1/x", "{}", recorder);
        idleUntil(() -> !results.isEmpty());
        // A refused connection fails with code -1 and a fixed message.
        assertEquals(List.of("fail -1 请检查网络连接"), new ArrayList<>(results));
    }
}

/*
 * Robolectric tests that run XmlRequestThread against a JDK HttpServer on a free loopback port.
 * Each test serves one fixed reply and collects every Message the thread posts to a main-looper
 * Handler. The checks cover how the XML reply splits into one Bundle per top-level element, and
 * what form body the thread sends.
 */
package kr.co.cyvaria.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmlRequestThreadTest {
    private HttpServer server;
    private String body;

    private String serve(String reply) throws Exception {
        // Port 0 lets the system pick a free port; the handler keeps the last request body in
        // body.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/x.php";
    }

    @Before
    public void decodeKeys() {
        globals.initializeConfig(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        // Null when a test has already stopped the server itself.
        if (server != null) server.stop(0);
    }

    private List<Bundle> request(String url) throws InterruptedException {
        List<Bundle> replies = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                replies.add(msg.getData());
            }
        };
        XmlRequestThread thread = new XmlRequestThread(handler, url);
        // The space in "a b" shows up in the body as %20.
        thread.addParam("name", "a b");
        thread.start();
        // Waits up to 10 s for the request to end, then runs the main looper so the posted
        // messages are handled before returning; without that run the list would stay empty.
        thread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    @Test
    public void eachNodeBecomesOneMessage() throws Exception {
        // Two top-level elements give two bundles. Each holds the element's name under
        // lookupKey202 and each child under its own tag; a text-only element puts its text under
        // lookupKey287.
        List<Bundle> replies = request(serve("<login><user>7</user><key>abc</key></login><notice>hello</notice>"));

        assertEquals(2, replies.size());
        assertEquals("login", replies.get(0).getString(indexs_list.lookupKey202));
        assertEquals("7", replies.get(0).getString("user"));
        assertEquals("abc", replies.get(0).getString("key"));
        assertEquals("notice", replies.get(1).getString(indexs_list.lookupKey202));
        assertEquals("hello", replies.get(1).getString(indexs_list.lookupKey287));
        // The language and port parameters come first, then the added one.
        assertEquals(indexs_list.paramLanguage + "=ko_KR&" + indexs_list.paramPort + "=1864&name=a%20b", body);
    }

    @Test
    public void failNodeGivesTheFailKind() throws Exception {
        String url = serve("<" + indexs_list.lookupKey288 + ">" + indexs_list.lookupKey289 + "</" + indexs_list.lookupKey288 + ">"
                + "<" + indexs_list.lookupKey288 + ">other</" + indexs_list.lookupKey288 + ">");
        List<Bundle> replies = request(url);

        assertEquals(2, replies.size());
        // Both fail elements give kind lookupKey203; the one with other text reports lookupKey288.
        assertEquals(indexs_list.lookupKey203, replies.get(0).getString(indexs_list.lookupKey202));
        assertEquals(indexs_list.lookupKey289, replies.get(0).getString(indexs_list.lookupKey287));
        assertEquals(indexs_list.lookupKey203, replies.get(1).getString(indexs_list.lookupKey202));
        assertEquals(indexs_list.lookupKey288, replies.get(1).getString(indexs_list.lookupKey287));
    }

    @Test
    public void noServerGivesHttpFail() throws Exception {
        String url = serve("");
        // Stopped before the request, so the connection fails and a single http_fail message comes
        // back.
        server.stop(0);
        server = null;
        List<Bundle> replies = request(url);

        assertEquals(1, replies.size());
        assertEquals(indexs_list.lookupKey288, replies.get(0).getString(indexs_list.lookupKey202));
        assertEquals("http_fail", replies.get(0).getString(indexs_list.lookupKey287));
    }
}

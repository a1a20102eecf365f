/*
 * Checks that standards requests are relayed to a remote API whose base URL comes from the
 * remote.api.base property. The static initializer starts a fake remote that echoes the raw path
 * and query as JSON and answers 404 for paths ending in /none. Stopping the fake partway through
 * the test covers the unreachable case.
 */
package com.taltarex;

import static com.taltarex.ApiTest.api;
import static com.taltarex.ApiTest.http;
import static com.taltarex.ApiTest.lastStatus;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// 规范搜索经 proxyRemote 转发；远程 API 由测试在空闲回环端口上扮演
@RunWith(RobolectricTestRunner.class)
public class StandardsTest {
    static HttpServer remote;
    static {
        try {
            // Port 0 lets the system pick a free port, and the property is set at class load,
            // before any activity is built.
            remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            remote.createContext("/", ex -> {
                byte[] b = ("{\"ok\":true,\"uri\":\"" + ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery() + "\"}").getBytes("UTF-8");
                ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("/none") ? 404 : 200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            remote.start();
            System.setProperty("remote.api.base", "http://127.0.0.1:" + remote.getAddress().getPort());
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private ActivityController<MainActivity> app;
    @Before public void start() { app = Robolectric.buildActivity(MainActivity.class).setup(); }
    @After public void stop() { app.destroy(); }

    @Test
    public void standardsPassedOnToRemoteThenUnreachable() throws Exception {
        // The percent-encoded query reaches the remote unchanged.
        assertEquals("/api/standards/search?q=%E8%88%AA%E7%A9%BA", api("GET", "/api/standards/search?q=%E8%88%AA%E7%A9%BA", null).getString("uri"));
        assertTrue(http("GET", "/api/standards/none", null).contains("/api/standards/none"));
        // The remote's 404 status and its body are both passed through.
        assertEquals(404, lastStatus);
        remote.stop(0);
        // With the remote stopped, the proxy answers with an unreachable message.
        assertTrue(api("GET", "/api/standards/gb50026", null).getString("msg").startsWith("远程服务不可达"));
    }
}

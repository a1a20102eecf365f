package com.taltarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// 通过真实 HTTP 访问 MainActivity 自己的服务器
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private ActivityController<MainActivity> app;

    @Before public void start() { app = Robolectric.buildActivity(MainActivity.class).setup(); }
    @After public void stop() { if (app != null) app.destroy(); }

    static int[] lastStatus = new int[1];

    static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8501" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
        }
        lastStatus[0] = c.getResponseCode();
        InputStream is = lastStatus[0] >= 400 ? c.getErrorStream() : c.getInputStream();
        return new String(is.readAllBytes(), "UTF-8");
    }

    static JSONObject api(String method, String path, String body) throws Exception {
        return new JSONObject(http(method, path, body));
    }

    @Test
    public void startServesPageAndStopsOnDestroy() throws Exception {
        WebView wv = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:8501/", shadowOf(wv).getLastLoadedUrl());
        assertTrue(http("GET", "/", null).contains("TaltaRex"));
        assertEquals(200, lastStatus[0]);
        app.destroy(); app = null;
        new ServerSocket(8501, 1, java.net.InetAddress.getByName("127.0.0.1")).close();
    }
}

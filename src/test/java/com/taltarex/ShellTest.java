/*
 * Unit tests of the WebView shell that MainActivity builds. start creates the activity, takes the
 * WebView from the content view and gets its Robolectric shadow. Each test then calls the
 * WebViewClient, WebChromeClient, DownloadListener or JavaScript bridge recorded by the shadow,
 * and checks the intents, permission requests, logs or callbacks that result. assertViewStarted
 * consumes started intents one at a time, so expected external opens must be checked in the order
 * they happen.
 */
package com.taltarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

// WebView 外壳：onCreate 设给 WebView 的各个客户端
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private ActivityController<MainActivity> app;
    private ShadowActivity act;
    private WebView wv;
    private ShadowWebView swv;

    @Before public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        act = shadowOf(app.get());
        wv = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        swv = shadowOf(wv);
    }
    @After public void stop() { app.destroy(); }

    /**
     * Takes the next started activity and checks that it is ACTION_VIEW for the given URL; if no
     * intent was started, i is null and the test fails.
     */
    private void assertViewStarted(String url) {
        Intent i = act.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    @Test
    public void downloadsAndBridgeOpenExternally() throws Exception {
        // Returning true means the shell handles the URL itself, and an .apk on the local server
        // still goes to an outside viewer.
        assertTrue(swv.getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1:8501/app.apk"));
        assertViewStarted("http://127.0.0.1:8501/app.apk");
        // A remote download URL is opened outside as well.
        assertTrue(swv.getWebViewClient().shouldOverrideUrlLoading(wv, "https://example.com/download?id=1"));
        assertViewStarted("https://example.com/download?id=1");
        // An ordinary local page stays in the WebView and starts nothing.
        assertFalse(swv.getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1:8501/index.html"));
        assertNull(act.getNextStartedActivity());
        // The arguments are URL, user agent, content disposition, MIME type and length, and only
        // the URL is checked.
        swv.getDownloadListener().onDownloadStart("https://example.com/a.pdf", "", "", "application/pdf", 1);
        assertViewStarted("https://example.com/a.pdf");
        Object bridge = swv.getJavascriptInterface("CetuBridge");
        // Called through reflection, so the test relies only on the method name and its String
        // parameter.
        bridge.getClass().getMethod("openExternal", String.class).invoke(bridge, "https://example.com/std");
        assertViewStarted("https://example.com/std");
    }

    @Test
    public void fileChooserHandsPickedUriOrNull() {
        // One slot per callback; an array is needed because a lambda can only capture effectively
        // final locals.
        Uri[][] got = new Uri[2][];
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        };
        ValueCallback<Uri[]> first = v -> got[0] = v;
        // Returning true tells the WebView that the client keeps the callback and will answer it
        // later.
        assertTrue(swv.getWebChromeClient().onShowFileChooser(wv, first, params));
        ShadowActivity.IntentForResult req = act.getNextStartedActivityForResult();
        // assertSame checks that the exact intent from createIntent was launched.
        assertSame(pick, req.intent);
        Uri picked = Uri.parse("content://media/1");
        // An OK result with data reaches the callback as a one-element array.
        act.receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got[0]);
        swv.getWebChromeClient().onShowFileChooser(wv, v -> got[1] = v, params);
        // A cancelled pick answers the second callback with null.
        act.receiveResult(act.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[1]);
    }

    /**
     * Fake PermissionRequest: granted stays null until grant or deny is called, and origin
     * defaults to the local page.
     */
    static class Req extends PermissionRequest {
        Boolean granted;
        String origin = "http://127.0.0.1:8501/";
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] r) { granted = true; }
        public void deny() { granted = false; }
    }

    @Test
    public void microphoneAskedThenGrantedOrDenied() {
        Req other = new Req();
        other.origin = "https://example.com/";
        // A request from another origin is denied at once, without asking Android for the
        // microphone.
        swv.getWebChromeClient().onPermissionRequest(other);
        assertFalse(other.granted);
        assertNull(act.getLastRequestedPermission());
        // Runs once with the user granting and once with the user denying.
        for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            if (answer == PackageManager.PERMISSION_DENIED) { stop(); start(); }  // 每个 Activity 一次只能有一个权限申请
            Req r = new Req();
            swv.getWebChromeClient().onPermissionRequest(r);
            ShadowActivity.PermissionsRequest asked = act.getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
            // The web request stays unanswered while the Android prompt is open.
            assertNull(r.granted);
            // Feeds the answer back with the request code and permission list the activity asked
            // with.
            app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{answer});
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, r.granted);
        }
        // Once RECORD_AUDIO is held, a new request is granted without any prompt.
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Req r = new Req();
        swv.getWebChromeClient().onPermissionRequest(r);
        assertTrue(r.granted);
    }

    @Test
    public void geolocationGrantedToPageOnlyAndConsoleLogged() {
        boolean[] allowed = new boolean[1];
        // The callback arguments are origin, allow and retain, and only the local page is allowed
        // location.
        swv.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:8501", (o, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
        swv.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", (o, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
        swv.getWebChromeClient().onConsoleMessage(new ConsoleMessage("hello", "index.html", 7, ConsoleMessage.MessageLevel.LOG));
        // Console messages are logged under the TaltaRex tag with their source file and line.
        assertTrue(ShadowLog.getLogsForTag("TaltaRex").stream().anyMatch(l -> l.msg.equals("JS: hello [index.html:7]")));
    }

    @Test
    public void backGoesBackInPageElseFinishes() {
        // Two history entries make canGoBack true.
        swv.pushEntryToHistory("http://127.0.0.1:8501/");
        swv.pushEntryToHistory("http://127.0.0.1:8501/index.html#projects");
        // The first back press goes back in the page instead of closing the activity.
        app.get().onBackPressed();
        assertEquals(1, swv.getGoBackInvocations());
        assertFalse(app.get().isFinishing());
        // The test expects the second press to finish the activity.
        app.get().onBackPressed();
        assertTrue(app.get().isFinishing());
    }
}

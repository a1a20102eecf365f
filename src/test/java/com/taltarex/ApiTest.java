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
    /**
     * Set to null when a test destroys the activity itself, so stop skips a second destroy.
     */
    private ActivityController<MainActivity> app;

    @Before public void start() { app = Robolectric.buildActivity(MainActivity.class).setup(); }
    @After public void stop() { if (app != null) app.destroy(); }

    /**
     * Read it right after the call it belongs to, since the next http call overwrites it.
     */
    static int lastStatus;

    /**
     * Sends one request and returns the body as UTF-8 text, whatever the status.
     */
    static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8501" + path).openConnection();
        c.setRequestMethod(method);
        // A null body sends nothing, while the empty string used for logout still opens the output
        // stream and writes zero bytes.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
        }
        lastStatus = c.getResponseCode();
        // HttpURLConnection throws from getInputStream on 4xx and 5xx, so error bodies such as the
        // 404 and 403 replies come from the error stream instead.
        InputStream is = lastStatus >= 400 ? c.getErrorStream() : c.getInputStream();
        return new String(is.readAllBytes(), "UTF-8");
    }

    static JSONObject api(String method, String path, String body) throws Exception {
        return new JSONObject(http(method, path, body));
    }

    @Test
    public void startServesPageAndStopsOnDestroy() throws Exception {
        // The test expects the WebView to be the first child of the content view.
        WebView wv = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:8501/", shadowOf(wv).getLastLoadedUrl());
        assertTrue(http("GET", "/", null).contains("TaltaRex"));
        assertEquals(200, lastStatus);
        app.destroy(); app = null;
        // Binding this address succeeds only once the server has released port 8501; otherwise the
        // constructor throws and the test fails.
        new ServerSocket(8501, 1, java.net.InetAddress.getByName("127.0.0.1")).close();
    }

    /**
     * Registration body used by many tests; logIn also sends it to login, where the role field is
     * extra.
     */
    static final String ZHANG = "{\"username\":\"张三\",\"password\":\"abc123\",\"role\":\"飞手\"}";

    @Test
    public void registerCreatesUser() throws Exception {
        JSONObject r = api("POST", "/api/register", ZHANG);
        assertTrue(r.getBoolean("ok"));
        assertEquals("飞手", r.getJSONObject("user").getString("role"));
    }

    @Test
    public void registerRules() throws Exception {
        // Tom is rejected because it is not 2 to 20 Chinese characters.
        assertEquals("请用真实中文姓名注册（2-20个汉字）", api("POST", "/api/register", "{\"username\":\"Tom\",\"password\":\"abc123\"}").getString("msg"));
        // A single character is under the 2-character minimum.
        assertFalse(api("POST", "/api/register", "{\"username\":\"张\",\"password\":\"abc123\"}").getBoolean("ok"));
        // abcdef has no digit, 123456 has no letter, and ab12 has both but only 4 characters, so
        // each gets the same password message.
        for (String pw : new String[]{"abcdef", "123456", "ab12"})
            assertEquals("密码须含英文和数字，至少6位", api("POST", "/api/register", "{\"username\":\"张三\",\"password\":\"" + pw + "\"}").getString("msg"));
        api("POST", "/api/register", ZHANG);
        // The second registration of the same name fails.
        assertEquals("用户名已存在", api("POST", "/api/register", ZHANG).getString("msg"));
    }

    @Test
    public void loginThenMeThenLogout() throws Exception {
        assertEquals("未登录", api("GET", "/api/me", null).getString("msg"));
        api("POST", "/api/register", ZHANG);
        assertTrue(api("POST", "/api/login", "{\"username\":\"张三\",\"password\":\"abc123\"}").getBoolean("ok"));
        assertEquals("张三", api("GET", "/api/me", null).getJSONObject("user").getString("name"));
        // Logout ends the session, so me reports not logged in again.
        assertTrue(api("POST", "/api/logout", "").getBoolean("ok"));
        assertEquals("未登录", api("GET", "/api/me", null).getString("msg"));
    }

    @Test
    public void loginRules() throws Exception {
        api("POST", "/api/register", ZHANG);
        // A missing password is caught before the credentials are checked.
        assertEquals("请输入用户名和密码", api("POST", "/api/login", "{\"username\":\"张三\"}").getString("msg"));
        // abc124 differs from the registered password by one digit.
        assertEquals("用户名或密码错误", api("POST", "/api/login", "{\"username\":\"张三\",\"password\":\"abc124\"}").getString("msg"));
        // A failed login leaves no session behind.
        assertEquals("未登录", api("GET", "/api/me", null).getString("msg"));
    }

    /**
     * The server returns the SMS code in the response, which lets tests log in by phone without a
     * real message.
     */
    static String smsCode() throws Exception {
        return api("POST", "/api/sms/send", "{\"phone\":\"13800138000\"}").getString("code");
    }

    @Test
    public void smsSendAnswersSixDigitCode() throws Exception {
        assertTrue(smsCode().matches("\\d{6}"));
    }

    @Test
    public void phoneFormatRules() throws Exception {
        // Ten digits, a leading 2 and a trailing letter each fail the 11-digit format, and the
        // send and login endpoints word the error differently.
        for (String ph : new String[]{"1380013800", "23800138000", "1380013800a"}) {
            assertEquals("请输入正确的11位手机号", api("POST", "/api/sms/send", "{\"phone\":\"" + ph + "\"}").getString("msg"));
            assertEquals("手机号格式不正确", api("POST", "/api/login/phone", "{\"phone\":\"" + ph + "\"}").getString("msg"));
        }
    }

    @Test
    public void phoneLoginNeedsSmsCode() throws Exception {
        // No code has been sent and none is given, so the login is refused.
        assertEquals("验证码错误", api("POST", "/api/login/phone", "{\"phone\":\"13800138000\"}").getString("msg"));
        String code = smsCode();
        // The code was issued for 13800138000, so a different number can't use it.
        assertEquals("验证码错误", api("POST", "/api/login/phone", "{\"phone\":\"13800138001\",\"code\":\"" + code + "\"}").getString("msg"));
        assertTrue(api("POST", "/api/login/phone", "{\"phone\":\"13800138000\",\"code\":\"" + code + "\"}").getBoolean("ok"));
        // A code that has already logged in once is refused, so each code is good for one login.
        assertEquals("验证码错误", api("POST", "/api/login/phone", "{\"phone\":\"13800138000\",\"code\":\"" + code + "\"}").getString("msg"));
    }

    @Test
    public void phoneLoginCreatesThenFindsUser() throws Exception {
        // The first phone login for an unknown number creates the user with the given role.
        assertTrue(api("POST", "/api/login/phone", "{\"phone\":\"13800138000\",\"role\":\"测绘员\",\"code\":\"" + smsCode() + "\"}").getBoolean("ok"));
        assertEquals("13800138000", api("GET", "/api/me", null).getJSONObject("user").getString("phone"));
        api("POST", "/api/logout", "");
        // Logging in again with the same number finds that user; the new name shows up, while the
        // role set at creation is kept.
        JSONObject r = api("POST", "/api/login/phone", "{\"phone\":\"13800138000\",\"name\":\"王五\",\"code\":\"" + smsCode() + "\"}");
        assertEquals("王五", r.getJSONObject("user").getString("name"));
        assertEquals("测绘员", api("GET", "/api/me", null).getJSONObject("user").getString("role"));
    }

    @Test
    public void membershipStatus() throws Exception {
        JSONObject r = api("GET", "/api/membership/status", null);
        // Needs no login, and the status reports the membership as active.
        assertTrue(r.getJSONObject("membership").getBoolean("is_active"));
        assertEquals("CNY", r.getJSONObject("pricing").getString("currency"));
    }

    @Test
    public void caacVerifyNeedsPhoto() throws Exception {
        // A 5-character stub counts as no photo, while 100 characters is accepted.
        assertEquals("请上传无人机执照照片", api("POST", "/api/verify-caac", "{\"photo_base64\":\"iVBOR\"}").getString("msg"));
        assertTrue(api("POST", "/api/verify-caac", "{\"photo_base64\":\"" + "A".repeat(100) + "\"}").getBoolean("ok"));
    }

    /**
     * Ignores the register result, so it also works when the user already exists.
     */
    static void logIn() throws Exception {
        api("POST", "/api/register", ZHANG);
        api("POST", "/api/login", ZHANG);
    }

    @Test
    public void projectsNeedLogin() throws Exception {
        // Without a session, every list and item method answers not logged in, ahead of any id
        // lookup.
        for (String m : new String[]{"GET", "POST"}) assertEquals("未登录", api(m, "/api/projects", "{}").getString("msg"));
        for (String m : new String[]{"GET", "PUT", "DELETE"}) assertEquals("未登录", api(m, "/api/projects/proj_0", "{}").getString("msg"));
    }

    @Test
    public void projectsCreateListOpenEditDelete() throws Exception {
        logIn();
        JSONObject p = api("POST", "/api/projects", "{\"name\":\"一号测区\"}").getJSONObject("project");
        String id = p.getString("id");
        assertFalse(p.getString("created_at").isEmpty());
        // Lengths can't be negative, so a sum of 0 means tasks, members and reports all start
        // empty.
        assertEquals(0, p.getJSONArray("tasks").length() + p.getJSONArray("members").length() + p.getJSONArray("reports").length());
        // With only one project, index 0 is the one just created.
        assertEquals(id, api("GET", "/api/projects", null).getJSONArray("projects").getJSONObject(0).getString("id"));
        assertEquals("一号测区", api("GET", "/api/projects/" + id, null).getJSONObject("project").getString("name"));
        assertEquals("二号测区", api("PUT", "/api/projects/" + id, "{\"name\":\"二号测区\"}").getJSONObject("project").getString("name"));
        assertEquals("二号测区", api("GET", "/api/projects/" + id, null).getJSONObject("project").getString("name"));
        assertTrue(api("DELETE", "/api/projects/" + id, null).getBoolean("ok"));
        assertEquals(0, api("GET", "/api/projects", null).getJSONArray("projects").length());
    }

    @Test
    public void unknownProjectId() throws Exception {
        logIn();
        // proj_0 names no project here, so all three methods give the same not-found message.
        assertEquals("工程不存在", api("GET", "/api/projects/proj_0", null).getString("msg"));
        assertEquals("工程不存在", api("PUT", "/api/projects/proj_0", "{\"name\":\"x\"}").getString("msg"));
        assertEquals("工程不存在", api("DELETE", "/api/projects/proj_0", null).getString("msg"));
    }

    @Test
    public void unknownApiPath() throws Exception {
        // An unmatched /api path still answers in JSON with a msg field.
        assertEquals("Not found", api("GET", "/api/nothing", null).getString("msg"));
    }

    @Test
    public void dataKeptAcrossRestart() throws Exception {
        logIn();
        api("POST", "/api/projects", "{\"name\":\"一号测区\"}");
        // Rebuilding the activity restarts the server; the test logs in again and still finds the
        // project, so users and projects outlive the restart.
        app.destroy();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(api("POST", "/api/login", "{\"username\":\"张三\",\"password\":\"abc123\"}").getBoolean("ok"));
        assertEquals(1, api("GET", "/api/projects", null).getJSONArray("projects").length());
    }

    @Test
    public void staticMissingFileAndDotDot() throws Exception {
        http("GET", "/nothing.js", null);
        assertEquals(404, lastStatus);
        // A path that climbs above the root with .. is refused with 403 instead of being served.
        http("GET", "/../index.html", null);
        assertEquals(403, lastStatus);
    }
}

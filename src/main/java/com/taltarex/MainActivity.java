package com.taltarex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "TaltaRex";
    /**
     * loadDb resolves this name against getFilesDir() and saveDb opens it with openFileOutput, so
     * both use the same file.
     */
    private static final String DB_FILE = "cetu_data.json";  // 写入应用私有目录 files/

    // 远程API基址（用于代理标准文件搜索等）
    private static final String REMOTE_API_BASE = System.getProperty("remote.api.base", "https://remote-api.example");

    // WebView文件上传回调（支持<input type="file">触发文件选择）
    private static final int FILE_CHOOSER_REQ = 51001;
    /**
     * Held from onShowFileChooser until onActivityResult. WebView expects one answer per callback,
     * either URIs or null, so an older callback is answered with null before it is replaced.
     */
    private ValueCallback<Uri[]> fileUploadCallback;
    // 浏览器录音权限（navigator.mediaDevices.getUserMedia）需运行时授权
    private static final int AUDIO_PERM_REQ = 51002;
    /**
     * Holds the WebView request that waits on the RECORD_AUDIO runtime dialog. Only one is kept: a
     * newer request denies the older one.
     */
    private PermissionRequest pendingPermissionRequest;

    /**
     * Stays null if the constructor throws; onDestroy checks for that before calling stop().
     */
    private LocalServer server;
    /**
     * The whole data store, with top-level "users" and "projects" arrays that arr() creates on
     * demand. It is null until loadDb succeeds.
     */
    private JSONObject db;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        try {
            server = new LocalServer(8501);
            // The routes use db directly, so it is loaded before start(). If loading throws, the
            // catch below skips start() and the page gets no server.
            server.loadDb();
            server.start();
            Log.d(TAG, "Server started on port 8501");
        } catch (Exception e) {
            Log.e(TAG, "Server start failed", e);
        }

        // Built in code and later set as the entire content view, so the activity has no layout
        // besides this view.
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);        // localStorage
        s.setAllowFileAccess(true);          // 访问本地文件
        s.setAllowContentAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebView.setWebContentsDebuggingEnabled(true);

        // WebViewClient：处理导航和下载
        webView.setWebViewClient(new WebViewClient() {
            // A URL that ends in ".apk" or contains "download" anywhere goes to ACTION_VIEW, and
            // returning true cancels the in-WebView load. If no app can handle it, the error is
            // logged and false lets the WebView load the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 下载链接用外部浏览器处理
                if (url != null && (url.endsWith(".apk") || url.contains("download"))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (Exception e) {
                        Log.e(TAG, "open download fail: " + e.getMessage());
                    }
                }
                return false; // 让WebView自己处理
            }
            // This older overload only logs. Nothing is shown to the user and no retry is made.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "WebView error: " + errorCode + " " + description + " url=" + failingUrl);
            }
        });

        // JS Bridge：openExternal(url) 用外部应用打开链接
        webView.addJavascriptInterface(new Object() {
            // Page scripts can call this as window.CetuBridge.openExternal(url). Only methods
            // marked @JavascriptInterface are exposed, and they run on a WebView background
            // thread, not the UI thread.
            @JavascriptInterface
            public void openExternal(String url) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception e) { Log.e(TAG, "openExternal fail: " + e.getMessage()); }
            }
        }, "CetuBridge");

        // DownloadListener：接住 WebView 里的 download 请求
        webView.setDownloadListener(new DownloadListener() {
            // Every download goes to ACTION_VIEW whatever its MIME type, size or
            // Content-Disposition; only the URL is used.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Log.e(TAG, "download start fail: " + e.getMessage());
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true marks the message as handled, so this Log.d line is the only record
            // of page console output.
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                Log.d(TAG, "JS: " + msg.message() + " [" + msg.sourceId() + ":" + msg.lineNumber() + "]");
                return true;
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Log.d(TAG, "Geolocation permission request from: " + origin);
                // Location is granted only to the local server's origin. retain=false means
                // WebView does not store the decision and asks again next time.
                callback.invoke(origin, isLocalOrigin(Uri.parse(origin)), false);
            }
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // 浏览器录音(getUserMedia audio)必须先拿到 Android 运行时 RECORD_AUDIO 权限
                Log.d(TAG, "Permission request: " + request.getOrigin() + " resources=" + Arrays.toString(request.getResources()));
                // Requests from other origins are denied here first, so pages the user navigates
                // to never reach the grant or runtime-dialog paths.
                if (!isLocalOrigin(request.getOrigin())) { request.deny(); return; }
                boolean requestingAudio = false;
                for (String res : request.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) { requestingAudio = true; break; }
                }
                // If audio is requested and the app lacks RECORD_AUDIO, the request is parked and
                // the system dialog shown; onRequestPermissionsResult then grants or denies it.
                // Otherwise, with the permission already held or no audio requested, every
                // requested resource is granted at once. A failed grant falls back to deny.
                if (requestingAudio && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // 先申请 Android 运行时权限，回调里再 grant/deny PermissionRequest
                    if (pendingPermissionRequest != null) { try { pendingPermissionRequest.deny(); } catch (Exception e) {} }
                    pendingPermissionRequest = request;
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERM_REQ);
                    return;
                }
                // 本应用页面：权限已有（或非录音请求）直接放行，不做二次弹窗
                try { request.grant(request.getResources()); } catch (Exception e) { Log.e(TAG, "grant permission failed: " + e.getMessage()); try { request.deny(); } catch (Exception ed) {} }
            }
            // Returning true tells WebView the app will answer filePathCallback. On the false path
            // the callback has already been answered with null.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // 系统文件选择器（支持 <input type="file">）
                if (fileUploadCallback != null) { fileUploadCallback.onReceiveValue(null); }
                // Any earlier callback was answered with null just above, so WebView is never left
                // waiting on two pickers.
                fileUploadCallback = filePathCallback;
                try {
                    // createIntent follows the input's accept types. If it throws, or no app
                    // handles it, a generic ACTION_GET_CONTENT picker for any type is tried.
                    Intent intent = fileChooserParams.createIntent();
                    startActivityForResult(intent, FILE_CHOOSER_REQ);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "file chooser fail: " + e.getMessage());
                    // 兜底：用系统通用文件选择器
                    try {
                        Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
                        fallback.addCategory(Intent.CATEGORY_OPENABLE);
                        fallback.setType("*/*");
                        startActivityForResult(Intent.createChooser(fallback, "选择文件"), FILE_CHOOSER_REQ);
                        return true;
                    } catch (Exception e2) {
                        // Both intents failed. The field is cleared and the callback gets null, so
                        // the page's file input is released.
                        fileUploadCallback = null;
                        filePathCallback.onReceiveValue(null);
                        return false;
                    }
                }
            }
        });

        setContentView(webView);
        // The root path is mapped by serveStatic to the bundled asset www/index.html.
        webView.loadUrl("http://127.0.0.1:8501/");
    }

    @Override
    protected void onDestroy() {
        // Stopping the server frees port 8501, so a new instance of the activity can bind it
        // again.
        if (server != null) server.stop();
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    // 系统应用返回（如选完文件回来）
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the single URI in data.getData() is passed back. A cancelled or empty result gives
        // null, which the page sees as no file chosen.
        if (requestCode == FILE_CHOOSER_REQ) {
            if (fileUploadCallback != null) {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
                fileUploadCallback.onReceiveValue(results);
                // Cleared after answering, so the next picker does not answer this callback a
                // second time.
                fileUploadCallback = null;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // RECORD_AUDIO 运行时权限回调。允许则 grant 浏览器录音，拒绝则 deny
        if (requestCode == AUDIO_PERM_REQ) {
            if (pendingPermissionRequest != null) {
                // An empty results array, for example after an interrupted dialog, counts as
                // denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                Log.d(TAG, "RECORD_AUDIO runtime permission: " + (granted ? "granted" : "denied"));
                try {
                    if (granted) { pendingPermissionRequest.grant(pendingPermissionRequest.getResources()); }
                    else { pendingPermissionRequest.deny(); }
                } catch (Exception e) { Log.e(TAG, "grant after runtime permission failed: " + e.getMessage()); }
                // Cleared whatever the outcome, so a later dialog result does not act on this
                // request again.
                pendingPermissionRequest = null;
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 定位、录音等权限只给本应用页面（127.0.0.1:8501），不给导航到的外部网站
    private static boolean isLocalOrigin(Uri origin) {
        return origin != null && "127.0.0.1".equals(origin.getHost()) && origin.getPort() == 8501;
    }

    // WebView内部返回键：优先后退网页历史，否则退出Activity
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // ==================== 本地服务器 ====================
    class LocalServer extends NanoHTTPD {
        // 当前登录用户（仅内存）
        private String currentUserName = null;
        // 已发出的短信验证码（手机号 → 验证码，仅内存，用一次即失效）
        private final Map<String, String> smsCodes = new ConcurrentHashMap<>();

        public LocalServer(int port) { super("127.0.0.1", port); }

        /**
         * /api/ paths are matched in order against exact path and method, and the first match
         * wins. Unmatched /api/ paths get "Not found" JSON; other paths are served from assets.
         * Handler errors become an ok:false body with HTTP 200, so clients must check "ok", not
         * the status code.
         */
        @Override
        public Response serve(IHTTPSession session) {
            String path = session.getUri();
            Method method = session.getMethod();
            Log.d(TAG, ">>> " + method + " " + path);

            try {
                if (path.startsWith("/api/")) {
                    String body = "";
                    // Only POST and PUT bodies are read. GET and DELETE handlers get "", which
                    // parseBody turns into an empty object.
                    if (method == Method.POST || method == Method.PUT) {
                        body = readPostBody(session);
                        Log.d(TAG, "    body length=" + body.length());
                    }
                    try {
                        if ("/api/login".equals(path) && method == Method.POST) return handleLogin(body);
                        if ("/api/register".equals(path) && method == Method.POST) return handleRegister(body);
                        if ("/api/login/phone".equals(path) && method == Method.POST) return handlePhoneLogin(body);
                        if ("/api/sms/send".equals(path) && method == Method.POST) return handleSmsSend(body);
                        if ("/api/logout".equals(path) && method == Method.POST) {
                            // Logout only clears the in-memory login; nothing on disk changes.
                            currentUserName = null;
                            return jsonOk(new JSONObject().put("ok", true));
                        }
                        // The login name is looked up again on each call. If the user record is
                        // gone, the session counts as expired.
                        if ("/api/me".equals(path) && method == Method.GET) {
                            if (currentUserName == null) return jsonErr("未登录");
                            JSONArray users = arr("users");
                            for (int i = 0; i < users.length(); i++) {
                                JSONObject u = users.getJSONObject(i);
                                if (u.optString("name").equals(currentUserName)) {
                                    return jsonOk(new JSONObject().put("ok", true).put("user", new JSONObject()
                                        .put("name", u.optString("name"))
                                        .put("role", u.optString("role", ""))
                                        .put("phone", u.optString("phone", ""))));
                                }
                            }
                            return jsonErr("登录已失效，请重新登录");
                        }
                        if ("/api/membership/status".equals(path) && method == Method.GET) return handleMembershipStatus();
                        if ("/api/verify-caac".equals(path) && method == Method.POST) return handleCaacVerify(body);
                        // This check runs before every project route, including /api/projects
                        // itself, and applies to any path starting with "/api/projects".
                        if (path.startsWith("/api/projects") && currentUserName == null) return jsonErr("未登录");
                        if ("/api/projects".equals(path) && method == Method.GET) return handleGetProjects();
                        if ("/api/projects".equals(path) && method == Method.POST) return handleCreateProject(body);
                        // "/api/projects/" is 14 characters, so substring(14) is the id:
                        // "/api/projects/proj_42" becomes "proj_42". The length check rules out an
                        // empty id. Other methods on an id fall through to "Not found".
                        if (path.startsWith("/api/projects/") && path.length() > 14) {
                            String pid = path.substring(14);
                            if (method == Method.GET) return handleGetProject(pid);
                            if (method == Method.PUT) return handleUpdateProject(pid, body);
                            if (method == Method.DELETE) return handleDeleteProject(pid);
                        }
                        // 代理到远程API的规范文件搜索端点
                        if ("/api/standards/search".equals(path) && method == Method.GET) return proxyRemote(path, session);
                        // "/api/standards/" is 15 characters, so length > 15 needs a non-empty
                        // suffix. Both standards routes forward the same path to proxyRemote.
                        if (path.startsWith("/api/standards/") && path.length() > 15 && method == Method.GET) return proxyRemote(path, session);
                        return jsonErr("Not found");
                    } catch (Exception e) {
                        Log.e(TAG, "Route error " + path, e);
                        return jsonErr("Server error: " + e.getMessage());
                    }
                }
                // Every non-API request, whatever the method, is answered from bundled assets.
                return serveStatic(path);
            } catch (Exception e) {
                Log.e(TAG, "Fatal error " + path, e);
                return jsonErr("Fatal: " + e.getMessage());
            }
        }

        /**
         * Reads exactly Content-Length bytes in chunks of up to 4096. Capping each read at len -
         * read means bytes past the body are never taken, and the loop stops early if the stream
         * ends. A missing or non-numeric length, or any I/O error, gives "".
         */
        private String readPostBody(IHTTPSession session) {
            try {
                // 按Content-Length读取请求体
                String lenStr = session.getHeaders().get("content-length");
                if (lenStr == null || lenStr.isEmpty()) return "";
                int len = Integer.parseInt(lenStr);
                if (len <= 0) return "";
                InputStream is = session.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n, read = 0;
                while (read < len) {
                    n = is.read(buf, 0, Math.min(buf.length, len - read));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    read += n;
                }
                return new String(out.toByteArray(), "UTF-8");
            } catch (Exception e) {
                Log.e(TAG, "readPostBody failed", e);
                return "";
            }
        }

        /**
         * "/" becomes "/index.html", then "www" is prefixed: "/css/a.css" becomes "www/css/a.css".
         * Paths containing ".." get 403, and a missing asset throws IOException, which gives 404.
         * The file is fully buffered so the response carries an exact length.
         */
        private Response serveStatic(String p) {
            try {
                String file = p.equals("/") ? "/index.html" : p;
                if (file.contains("..")) return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Forbidden");
                String assetPath = "www" + file;
                InputStream is = getAssets().open(assetPath);
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tmp = new byte[8192]; int n;
                while ((n = is.read(tmp)) != -1) buf.write(tmp, 0, n);
                is.close();
                byte[] data = buf.toByteArray();
                return newFixedLengthResponse(Response.Status.OK, getMimeType(file), new ByteArrayInputStream(data), data.length);
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found: " + p);
            }
        }

        // ==================== 认证 ====================

        private Response handleLogin(String body) throws Exception {
            // Scans users for an exact match on both name and password. On success it sets the
            // shared login and returns name, role and phone but not the password. Phone-created
            // users have an empty password, and the empty check here rejects them.
            JSONObject b = parseBody(body);
            String name = b.optString("username", "");
            String pass = b.optString("password", "");
            Log.d(TAG, "login user=" + name);
            if (name.isEmpty() || pass.isEmpty()) return jsonErr("请输入用户名和密码");
            JSONArray users = arr("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (u.optString("name").equals(name) && u.optString("password").equals(pass)) {
                    currentUserName = name;
                    JSONObject respUser = new JSONObject();
                    respUser.put("name", u.optString("name"));
                    respUser.put("role", u.optString("role", ""));
                    respUser.put("phone", u.optString("phone", ""));
                    Log.d(TAG, "login OK");
                    return jsonOk(new JSONObject().put("ok", true).put("user", respUser));
                }
            }
            Log.d(TAG, "login FAIL");
            return jsonErr("用户名或密码错误");
        }

        // ==================== 会员 ====================

        private Response handleMembershipStatus() {
            // 简化版：返回长期会员状态
            JSONObject membership = new JSONObject();
            // Every field is fixed, and nothing is read from the store or the login state, so all
            // callers get the same answer.
            try {
                membership.put("plan", "pro");
                membership.put("expire_at", "2099-12-31T00:00:00");
                membership.put("days_remaining", 26800);
                membership.put("source", "admin");
                membership.put("is_active", true);

                JSONObject pricing = new JSONObject();
                pricing.put("monthly", 2900);
                pricing.put("yearly", 28800);
                pricing.put("currency", "CNY");

                return jsonOk(new JSONObject()
                    .put("ok", true)
                    .put("membership", membership)
                    .put("pricing", pricing));
            } catch (Exception e) {
                return jsonErr("server error");
            }
        }

        private Response handleRegister(String body) throws Exception {
            JSONObject b = parseBody(body);
            String u = b.optString("username", ""), p = b.optString("password", "");
            String role = b.optString("role", "");
            Log.d(TAG, "register user=" + u + " role=" + role + " passLen=" + p.length());
            // 真实中文姓名校验：2-20个汉字
            if (!u.matches("[\\u4e00-\\u9fa5]{2,20}")) return jsonErr("请用真实中文姓名注册（2-20个汉字）");
            if (!p.matches("(?=.*[A-Za-z])(?=.*\\d).{6,}")) return jsonErr("密码须含英文和数字，至少6位");
            JSONArray users = arr("users");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).optString("name").equals(u)) { Log.d(TAG, "register DUPLICATE"); return jsonErr("用户名已存在"); }
            }
            JSONObject newUser = new JSONObject();
            newUser.put("name", u); newUser.put("password", p); newUser.put("role", role); newUser.put("phone", ""); newUser.put("display_name", u);
            users.put(newUser);
            saveDb();
            JSONObject respUser = new JSONObject();
            respUser.put("name", u); respUser.put("role", role); respUser.put("phone", "");
            Log.d(TAG, "register OK");
            return jsonOk(new JSONObject().put("ok", true).put("user", respUser));
        }

        /**
         * The phone must be "1" followed by 10 digits. smsCodes.remove(key, value) removes the
         * entry only if the stored code equals the given one. A correct code is used up; a wrong
         * one leaves it for another try. A user is matched by phone and logged in under their
         * stored name, while the reply's "name" carries display_name.
         */
        private Response handlePhoneLogin(String body) throws Exception {
            JSONObject b = parseBody(body);
            String phone = b.optString("phone", ""), name = b.optString("name", ""), role = b.optString("role", "");
            Log.d(TAG, "phoneLogin phone=" + phone);
            if (!phone.matches("1\\d{10}")) return jsonErr("手机号格式不正确");
            if (!smsCodes.remove(phone, b.optString("code", ""))) return jsonErr("验证码错误");
            JSONArray users = arr("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (u.optString("phone").equals(phone)) {
                    if (!name.isEmpty()) u.put("display_name", name);
                    currentUserName = u.optString("name");
                    saveDb();
                    return jsonOk(new JSONObject().put("ok", true).put("user",
                        new JSONObject().put("name", u.optString("display_name", u.optString("name"))).put("role", u.optString("role", "")).put("phone", phone)));
                }
            }
            // No user has this phone, so one is created. Name and display_name default to the
            // phone number when no name is given, and the password is "".
            JSONObject newUser = new JSONObject();
            newUser.put("phone", phone); newUser.put("name", name.isEmpty() ? phone : name); newUser.put("display_name", name.isEmpty() ? phone : name);
            newUser.put("password", ""); newUser.put("role", role != null ? role : "");
            users.put(newUser);
            currentUserName = newUser.optString("name");
            saveDb();
            return jsonOk(new JSONObject().put("ok", true).put("user",
                new JSONObject().put("name", name.isEmpty() ? phone : name).put("role", role != null ? role : "").put("phone", phone)));
        }

        /**
         * nextInt(999999) yields 0 to 999998, padded to six digits: 4821 becomes "004821". Sending
         * again for the same phone replaces the stored code, and the code is also returned in the
         * reply.
         */
        private Response handleSmsSend(String body) throws Exception {
            JSONObject b = parseBody(body);
            String phone = b.optString("phone", "");
            Log.d(TAG, "smsSend phone=" + phone);
            if (!phone.matches("1\\d{10}")) return jsonErr("请输入正确的11位手机号");
            String code = String.format("%06d", new SecureRandom().nextInt(999999));
            smsCodes.put(phone, code);
            return jsonOk(new JSONObject().put("ok", true).put("code", code));
        }

        /**
         * Only the length of photo_base64 is checked. Any value of 100 or more characters
         * succeeds, and cert_name is a constant.
         */
        private Response handleCaacVerify(String body) throws Exception {
            JSONObject b = parseBody(body);
            String photo = b.optString("photo_base64", "");
            Log.d(TAG, "caacVerify photoLen=" + photo.length());
            if (photo.length() < 100) return jsonErr("请上传无人机执照照片");
            return jsonOk(new JSONObject().put("ok", true).put("cert_name", "verified"));
        }

        // ==================== 工程管理 ====================

        private Response handleGetProjects() throws Exception {
            // Returns every stored project; they are not filtered by the logged-in user.
            return jsonOk(new JSONObject().put("ok", true).put("projects", arr("projects")));
        }

        /**
         * The request body becomes the project as-is. id is "proj_" plus epoch milliseconds and
         * created_at is local time, both replacing any values the client sent. Missing tasks,
         * members and reports arrays start empty.
         */
        private Response handleCreateProject(String body) throws Exception {
            JSONObject p = parseBody(body);
            p.put("id", "proj_" + System.currentTimeMillis());
            p.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            if (!p.has("tasks")) p.put("tasks", new JSONArray());
            if (!p.has("members")) p.put("members", new JSONArray());
            if (!p.has("reports")) p.put("reports", new JSONArray());
            arr("projects").put(p);
            saveDb();
            return jsonOk(new JSONObject().put("ok", true).put("project", p));
        }

        /**
         * Linear scan that returns the first project with a matching id.
         */
        private Response handleGetProject(String id) throws Exception {
            JSONArray projects = arr("projects");
            for (int i = 0; i < projects.length(); i++) {
                JSONObject p = projects.getJSONObject(i);
                if (p.optString("id").equals(id)) return jsonOk(new JSONObject().put("ok", true).put("project", p));
            }
            return jsonErr("工程不存在");
        }

        /**
         * Shallow merge: each top-level key in the body replaces the project's value, including
         * id, and nested arrays are replaced whole. An empty body gives names() == null, and the
         * unchanged project is still saved and returned.
         */
        private Response handleUpdateProject(String id, String body) throws Exception {
            JSONObject updates = parseBody(body);
            JSONArray projects = arr("projects");
            for (int i = 0; i < projects.length(); i++) {
                JSONObject p = projects.getJSONObject(i);
                if (p.optString("id").equals(id)) {
                    JSONArray keys = updates.names();
                    if (keys != null) for (int j = 0; j < keys.length(); j++) p.put(keys.getString(j), updates.get(keys.getString(j)));
                    saveDb();
                    return jsonOk(new JSONObject().put("ok", true).put("project", p));
                }
            }
            return jsonErr("工程不存在");
        }

        /**
         * Rebuilds the array without any entry whose id matches, so duplicates are all removed. If
         * the length did not change, nothing matched and an error is returned.
         */
        private Response handleDeleteProject(String id) throws Exception {
            JSONArray projects = arr("projects");
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < projects.length(); i++) if (!projects.getJSONObject(i).optString("id").equals(id)) remaining.put(projects.getJSONObject(i));
            if (remaining.length() == projects.length()) return jsonErr("工程不存在");
            db.put("projects", remaining);
            saveDb();
            return jsonOk(new JSONObject().put("ok", true));
        }

        // ==================== 远程代理 ====================
        // 将本地 API 请求转发到远程 API
        // 路由: /api/standards/* → REMOTE_API_BASE/api/standards/*

        private Response proxyRemote(String path, IHTTPSession session) {
            HttpURLConnection conn = null;
            try {
                String qs = session.getQueryParameterString();
                String remoteUrl = REMOTE_API_BASE + path + (qs != null && !qs.isEmpty() ? "?" + qs : "");
                Log.d(TAG, "proxyRemote -> " + remoteUrl);
                URL url = new URL(remoteUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                conn.setRequestProperty("User-Agent", "TaltaRex-Android");
                conn.setRequestProperty("Accept", "application/json");

                int code = conn.getResponseCode();
                // getErrorStream can return null when the error reply has no body; that case is
                // answered just below.
                InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
                if (is == null) return jsonErr("远程服务错误 " + code);

                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tmp = new byte[8192]; int n;
                while ((n = is.read(tmp)) != -1) buf.write(tmp, 0, n);
                is.close();
                String respBody = new String(buf.toByteArray(), "UTF-8");
                Log.d(TAG, "proxyRemote <<< " + code + " " + respBody.substring(0, Math.min(respBody.length(), 200)));
                Response.Status st = Response.Status.lookup(code);
                return newFixedLengthResponse(st != null ? st : Response.Status.OK, "application/json; charset=utf-8", respBody);
            } catch (Exception e) {
                Log.e(TAG, "proxyRemote failed " + path, e);
                return jsonErr("远程服务不可达: " + e.getMessage());
            } finally {
                // Runs on success and failure alike, releasing the connection after each proxied
                // call.
                if (conn != null) conn.disconnect();
            }
        }

        // ==================== 工具 ====================

        private JSONObject parseBody(String body) {
            try {
                if (body.isEmpty()) return new JSONObject();
                return new JSONObject(body);
            } catch (Exception e) {
                Log.e(TAG, "parseBody fail: " + body.substring(0, Math.min(body.length(), 100)), e);
                return new JSONObject();
            }
        }

        /**
         * Stores a missing array in db and returns the live array, so put() on the result changes
         * db directly. Handlers rely on this before calling saveDb.
         */
        private JSONArray arr(String key) throws Exception {
            if (!db.has(key)) db.put(key, new JSONArray());
            return db.getJSONArray(key);
        }

        /**
         * Rewrites the whole file with the serialized store on each change. Any exception reaches
         * serve's route catch and becomes "Server error".
         */
        private void saveDb() throws Exception {
            FileOutputStream fos = openFileOutput(DB_FILE, MODE_PRIVATE);
            fos.write(db.toString().getBytes("UTF-8"));
            fos.close();
        }

        /**
         * Reads the file in one buffer sized to its length. If the text is not valid JSON the
         * constructor throws, and onCreate's catch skips starting the server.
         */
        private void loadDb() throws Exception {
            File f = new File(getFilesDir(), DB_FILE);
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                byte[] data = new byte[(int) f.length()];
                fis.read(data); fis.close();
                db = new JSONObject(new String(data, "UTF-8"));
            } else {
                db = new JSONObject();
            }
        }

        /**
         * Only the first 200 characters are logged; the full JSON is sent with HTTP 200.
         */
        private Response jsonOk(JSONObject json) {
            String s = json.toString();
            Log.d(TAG, "    <<< " + s.substring(0, Math.min(s.length(), 200)));
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", s);
        }

        /**
         * Errors also use HTTP 200, with ok:false and msg. If building the JSONObject throws, the
         * body is built by string concatenation instead.
         */
        private Response jsonErr(String msg) {
            try {
                String s = new JSONObject().put("ok", false).put("msg", msg).toString();
                Log.d(TAG, "    <<< ERR " + s);
                return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", s);
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8",
                    "{\"ok\":false,\"msg\":\"" + msg + "\"}");
            }
        }

        /**
         * Chosen by file suffix after "/" has become "/index.html". Both ".jpg" and ".jpeg" map to
         * image/jpeg, and unknown suffixes get application/octet-stream.
         */
        private String getMimeType(String p) {
            if (p.endsWith(".html")) return "text/html; charset=utf-8";
            if (p.endsWith(".css")) return "text/css; charset=utf-8";
            if (p.endsWith(".js")) return "application/javascript; charset=utf-8";
            if (p.endsWith(".json")) return "application/json; charset=utf-8";
            if (p.endsWith(".png")) return "image/png";
            if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
            if (p.endsWith(".gif")) return "image/gif";
            if (p.endsWith(".svg")) return "image/svg+xml";
            if (p.endsWith(".woff2")) return "font/woff2";
            if (p.endsWith(".woff")) return "font/woff";
            if (p.endsWith(".ico")) return "image/x-icon";
            return "application/octet-stream";
        }
    }
}

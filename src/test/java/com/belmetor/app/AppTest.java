/*
 * Drives the app the way its page does. It posts Capacitor messages into MainActivity's real
 * bridge, and reads the answers from the scripts that the Recorder shadow captures instead of
 * running. Tests cover the plugin methods, ListenService capture started from the intents the
 * plugin sends, the Overlay window and its BelmetorNative interface, and Api calls against a local
 * HttpServer. The static js list and ListenService.instance persist between tests, so reset clears
 * them before each one. Most helpers idle the main looper through replies, so posted work has run
 * before assertions.
 */
package com.belmetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.*;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.*;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** The jobs as the page calls them, through MainActivity's real Capacitor bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTest.Recorder.class, AppTest.NoServiceWorker.class })
public class AppTest {

    // Copy-on-write lets the polling loops iterate while scripts are being appended.
    static final List<String> js = new CopyOnWriteArrayList<>();
    // Twenty characters long. The tests expect links carrying tokens like this to be accepted, and
    // a link carrying "short" to be ignored.
    static final String TOKEN = "abcdefghij0123456789";
    final Context c = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> app;
    MainActivity a;
    // Per-test counter. JUnit makes a new instance for each test, so callback ids start at "1"
    // every time.
    int ids;

    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        /**
         * The script is recorded instead of run, and the callback is never called.
         */
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) { js.add(script); }
    }

    /** No WebView provider here, so no service-worker controller either. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Stub controller whose settings are null and whose client setter does nothing, so
            // bridge startup can proceed without a WebView provider.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Before
    public void reset() {
        js.clear();
        // A ListenService left from an earlier test would otherwise receive captions and be
        // reported by running().
        ListenService.instance = null;
    }

    void launch(String link) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        // Gives the bridge a current WebView package before the activity is created.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup runs create, start and resume. The link arrives as an ACTION_VIEW intent; "" is
        // used when no link matters.
        app = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        a = app.get();
    }

    /** Posts the page's message (options with ' for "); returns its callback id. */
    String send(String method, String options) {
        // Every single quote becomes a double quote, so options cannot contain apostrophes. For
        // example, send("setToken", "{'token':'t1'}") as the first call posts
        // {"type":"message","callbackId":"1","pluginId":"Belmetor","methodName":"setToken","options":{"token":"t1"}}.
        String id = String.valueOf(++ids);
        ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
                ("{'type':'message','callbackId':'" + id + "','pluginId':'Belmetor','methodName':'" + method
                        + "','options':" + options + "}").replace('\'', '"'));
        return id;
    }

    /** What reached the page for a callback id: a call's answer, or a listener's events. */
    List<JSONObject> replies(String id) throws Exception {
        // Idling first runs posted main-thread work, so its replies are recorded before the scan.
        // Many callers pass "" just for this idle, since no reply carries an empty callback id.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> r = new ArrayList<>();
        for (String s : js) {
            if (s.startsWith("window.Capacitor.fromNative(") && s.contains("\"callbackId\":\"" + id + "\"")) {
                // Drops the 28-character prefix "window.Capacitor.fromNative(" and the closing
                // parenthesis, leaving the JSON argument.
                r.add(new JSONObject(s.substring(28, s.length() - 1)));
            }
        }
        return r;
    }

    JSONObject answer(String id) throws Exception {
        // Polls for about five seconds. If nothing arrived, get(0) throws and the test fails.
        for (int i = 0; i < 500 && replies(id).isEmpty(); i++) Thread.sleep(10);
        return replies(id).get(0);
    }

    JSONObject call(String method, String options) throws Exception { return answer(send(method, options)); }

    /** Calls a method that asks for permissions, and denies them as the system does. */
    JSONObject denied(String method, String options) throws Exception {
        // Remembers the last request, so the loop below can detect the new one this call makes.
        ShadowActivity.PermissionsRequest r, last = shadowOf(a).getLastRequestedPermission();
        // Clears the activity's pending-request flag, so a new permission request is accepted
        // after an earlier one that never got a result.
        org.robolectric.util.ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false);
        String id = send(method, options);
        while ((r = shadowOf(a).getLastRequestedPermission()) == last) replies(id);
        // Answers the request with -1, permission denied, for both entries, as the system would.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] { -1, -1 });
        return answer(id);
    }

    void grantMic() {
        // Grants both permissions that the capture paths request.
        shadowOf(a.getApplication()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS");
    }

    Intent opened() throws Exception {
        // Idles so a start made by a posted task is recorded, then returns the next started
        // activity.
        replies("");
        return shadowOf(a).getNextStartedActivity();
    }

    // --- The start and the plugin's methods

    @Test
    public void startsWithThePluginLoadedAndAnswersInfo() throws Exception {
        launch("https://service.example");
        System.out.println("Opened " + a.getBridge().getWebView().getUrl() + " with the plugin "
                + a.getBridge().getPlugin("Belmetor").getInstance().getClass().getName());
        grantMic();
        call("setToken", "{'token':'t1'}");
        // After setToken and a granted microphone, info reports that token and mic true. Logout
        // then empties the stored token.
        JSONObject info = call("info", "{}").getJSONObject("data");
        assertEquals("t1", info.getString("token"));
        assertTrue(info.getBoolean("mic"));
        call("logout", "{}");
        assertEquals("", Store.token(a));
    }

    @Test
    public void aSignInLinkStoresTheTokenAndTellsThePage() throws Exception {
        launch("belmetor://auth#token=" + TOKEN);
        String auth = send("addListener", "{'eventName':'auth'}");
        // The auth listener is added after launch, yet its first event still carries the token
        // from the launch link's fragment.
        assertEquals(TOKEN, answer(auth).getJSONObject("data").getString("token"));
        // Only the query-form link is accepted: the token too short and the https link are
        // ignored. That leaves the stored token at TOKEN + "2" and two auth events in all.
        for (String link : new String[] { "belmetor://auth?token=" + TOKEN + "2", "belmetor://auth?token=short",
                "https://auth/?token=" + TOKEN + "3" }) {
            app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        assertEquals(TOKEN + "2", Store.token(a));
        assertEquals(2, replies(auth).size());
    }

    @Test
    public void askMicAnswersWhetherItIsGranted() throws Exception {
        launch("");
        // A denied askMic still resolves, reporting mic false rather than rejecting.
        assertFalse(denied("askMic", "{}").getJSONObject("data").getBoolean("mic"));
        grantMic();
        assertTrue(call("askMic", "{}").getJSONObject("data").getBoolean("mic"));
    }

    @Test
    public void opensTheBrowserAndTheSystemScreens() throws Exception {
        launch("");
        call("login", "{}");
        assertTrue(opened().getDataString().startsWith(Store.DEFAULT_API + "/auth/start?redirect=https%3A%2F%2F"));
        call("openUrl", "{'url':'https://x.example/a'}");
        assertEquals("https://x.example/a", opened().getDataString());
        call("overlaySettings", "{}");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened().getAction());
        call("accessibilitySettings", "{}");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, opened().getAction());
    }

    @Test
    public void copiesSharesAndMails() throws Exception {
        launch("");
        call("copy", "{'text':'hola'}");
        assertEquals("hola", c.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        call("share", "{'text':'hola'}");
        // Share starts a chooser that wraps the send intent; the text is read from its
        // EXTRA_INTENT.
        assertEquals("hola", opened().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        call("email", "{'body':'b'}");
        assertEquals(Intent.ACTION_SENDTO, opened().getAction());
        shadowOf(a.getApplication()).checkActivities(true); // no mail app, only the system's chooser
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        // With no activity for SENDTO, email falls back to the chooser, which carries the body
        // "b".
        call("email", "{'body':'b'}");
        assertEquals("b", opened().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    // --- Capture

    ListenService started(String options) throws Exception {
        grantMic();
        assertTrue(call("start", options).getBoolean("success"));
        // The plugin only asks for the service to start. This builds a ListenService from that
        // intent and runs create and startCommand, so each call makes a new current instance.
        return Robolectric.buildService(ListenService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1).get();
    }

    static Bundle heard(String text) {
        Bundle b = new Bundle();
        // Shaped like recognizer results, with a single alternative.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(c.getSystemService(WindowManager.class))).getViews();
    }

    long overlays() throws Exception {
        replies("");
        // Counts the WebViews among the added windows, which is how the overlay shows up.
        return windows().stream().filter(v -> v instanceof WebView).count();
    }

    @Test
    public void startWithoutTheMicrophoneTakesOnlyCaptions() throws Exception {
        launch("");
        // Denied permissions with the default sources give the "no-mic" error and start no
        // service. With "subs" only, start succeeds even when denied.
        assertEquals("no-mic", denied("start", "{}").getJSONObject("error").getString("message"));
        assertNull(shadowOf(a).getNextStartedService());
        assertTrue(denied("start", "{'sources':'subs'}").getBoolean("success"));
    }

    @Test
    public void recognizedSpeechBecomesTheState() throws Exception {
        launch("");
        String events = send("addListener", "{'eventName':'state'}");
        started("{'lang':'en-US','sources':'mic'}");
        assertTrue(ListenService.running());
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        sr.triggerOnPartialResults(heard("hello"));
        // Partial results update lastState at once. The check relies on the fixed key order of
        // publish.
        assertTrue(ListenService.lastState.contains("\"text\":\"hello\",\"final\":false"));
        sr.triggerOnResults(heard("hello world"));
        List<JSONObject> r = replies(events);
        String last = r.get(r.size() - 1).getJSONObject("data").toString();
        // The final result reaches the state listener as its last event, with the lang and sources
        // given to start.
        assertTrue(last, last.contains("\"lang\":\"en-US\",\"sources\":\"mic\",\"text\":\"hello world\",\"final\":true"));
    }

    @Test
    public void captionsReachOnlyAServiceCapturingThem() throws Exception {
        launch("");
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        e.getText().add("on screen");
        started("{'sources':'mic'}");
        Robolectric.setupService(CaptionService.class).onAccessibilityEvent(e);
        // A mic-only service ignores captions. The next started call replaces the instance with a
        // service capturing "subs".
        assertFalse(ListenService.lastState.contains("on screen"));
        started("{'sources':'subs'}");
        Robolectric.setupService(CaptionService.class).onAccessibilityEvent(e);
        assertTrue(ListenService.lastState.contains("\"text\":\"on screen\",\"final\":true,\"from\":\"subs\""));
    }

    @Test
    public void theNotificationsStopAndThePluginsStopEndCapture() throws Exception {
        launch("");
        ListenService s = started("{}");
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(a.getString(R.string.notif_title), n.extras.getString(Notification.EXTRA_TITLE));
        // Runs the notification's stop action through onStartCommand. The following idle executes
        // the teardown that stopAll posted.
        s.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
        replies("");
        assertFalse(ListenService.running());
        assertTrue(ListenService.lastState.contains("\"listening\":false"));
        assertTrue(shadowOf(s).isStoppedBySelf());
        started("{}");
        // The plugin's stop call ends a second capture the same way.
        call("stop", "{}");
        replies("");
        assertFalse(ListenService.running());
    }

    @Test
    public void theOverlayShowsWhileAwayWhenWantedAndAllowed() throws Exception {
        launch("");
        String resume = send("addListener", "{'eventName':'resume'}");
        started("{}");
        call("setUiLang", "{'lang':'de'}");
        app.pause();
        // Without overlay permission, pausing during capture adds no window.
        assertEquals(0, overlays());
        ShadowSettings.setCanDrawOverlays(true);
        app.resume().pause();
        // With the permission, pause shows one overlay loaded with the language set by setUiLang.
        assertEquals(1, overlays());
        assertTrue(shadowOf((WebView) windows().get(windows().size() - 1)).getLastLoadedUrl().endsWith("overlay.html?lang=de"));
        app.resume();
        // Resuming hides it and sends the page a resume event.
        assertEquals(0, overlays());
        assertFalse(replies(resume).isEmpty());
        call("setOverlayWanted", "{'on':false}");
        app.pause();
        // Once the overlay is no longer wanted, pausing shows nothing, while showOverlay still
        // shows it directly.
        assertEquals(0, overlays());
        call("showOverlay", "{}");
        assertEquals(1, overlays());
    }

    // --- The overlay window and the backend client

    final Overlay o = new Overlay(c);
    WebView web;
    WindowManager.LayoutParams lp;

    void show() {
        o.show();
        // The last added window is the overlay's WebView. lp is its live layout params, so later
        // changes are visible through it.
        web = (WebView) windows().get(windows().size() - 1);
        lp = (WindowManager.LayoutParams) web.getLayoutParams();
    }

    /** Calls BelmetorNative as the overlay page's script does. */
    void overlayPage(String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("BelmetorNative");
        // Invokes every declared method with that name. Arguments must match the parameter types,
        // for example boxed floats for size. setAccessible allows a non-public interface class.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) { m.setAccessible(true); m.invoke(bridge, args); }
        }
        replies("");
    }

    String evaluated(String prefix) throws Exception {
        // Idles and polls up to 500 times, 10 ms apart, and returns the first recorded script with
        // the prefix, or null.
        for (int i = 0; i < 500; i++, Thread.sleep(10), replies("")) {
            for (String s : js) if (s.startsWith(prefix)) return s;
        }
        return null;
    }

    @Test
    public void showsThePageClampedAtItsPlaceAndPushesStateOnceLoaded() throws Exception {
        // Stored places out of range are clamped: x 99999 becomes the screen width minus the
        // window width, and y -40 becomes 0.
        Store.put(c, "ovX", "99999");
        Store.put(c, "ovY", "-40");
        show();
        assertEquals(c.getResources().getDisplayMetrics().widthPixels - lp.width, lp.x);
        assertEquals(0, lp.y);
        assertTrue(new String(c.getAssets().open("public/overlay.html").readAllBytes()).contains("belmetorState ="));
        o.push("{\"text\":\"hola\"}");
        // A push before the page finishes loading sends no script. The state goes out once
        // onPageFinished runs.
        assertTrue(js.isEmpty());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(List.of("window.belmetorState&&window.belmetorState({\"text\":\"hola\"})"), js);
    }

    @Test
    public void theOverlayPageButtonsDoWhatTheySay() throws Exception {
        // A running service, so the page's stop can be checked against running().
        Robolectric.buildService(ListenService.class).create().startCommand(0, 1);
        show();
        int x = lp.x, y = lp.y;
        View.OnTouchListener touch = shadowOf(web).getOnTouchListener();
        touch.onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Without dragStart, a move leaves the window where it is.
        touch.onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 40, 0));
        assertEquals(x, lp.x);
        overlayPage("dragStart");
        // After dragStart, the window follows the change since the last move: from (30,40) to
        // (35,50) gives +5 and +10. The new place is kept across close and show.
        touch.onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 35, 50, 0));
        touch.onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 35, 50, 0));
        overlayPage("close");
        assertFalse(o.visible());
        show();
        assertEquals(x + 5, lp.x);
        assertEquals(y + 10, lp.y);
        overlayPage("focusable", true);
        // focusable true clears FLAG_NOT_FOCUSABLE, so the page can take keyboard input.
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        overlayPage("size", 100f, 50f);
        // Sizes are in dp, so 100 becomes 100 × density pixels.
        assertEquals((int) (100 * c.getResources().getDisplayMetrics().density), lp.width);
        overlayPage("copy", "texto");
        assertEquals("texto", c.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        overlayPage("openApp");
        assertEquals(MainActivity.class.getName(), shadowOf((android.app.Application) c).getNextStartedActivity().getComponent().getClassName());
        overlayPage("stop");
        assertFalse(ListenService.running());
    }

    @Test
    public void callsTheApiWithTheTokenAndAnswersThePage() throws Exception {
        List<String> got = new ArrayList<>();
        // Port 0 picks a free port. The handler records the path, Authorization header and body,
        // and replies 201 "done".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", h -> {
            got.add(h.getRequestURI() + " " + h.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(h.getRequestBody().readAllBytes()));
            h.sendResponseHeaders(201, 4);
            h.getResponseBody().write("done".getBytes());
            h.close();
        });
        server.start();
        try {
            Store.setApi(c, "http://127.0.0.1:" + server.getAddress().getPort());
            Store.setToken(c, "tok");
            show();
            overlayPage("call", "7", "/api/echo", "{\"a\":1}");
            // The reply script carries the call id, the status and the body text, and the request
            // carried the stored token as a Bearer header.
            assertEquals("window.belmetorReply&&window.belmetorReply(\"7\",201,\"done\")", evaluated("window.belmetorReply"));
            assertEquals(List.of("/api/echo Bearer tok {\"a\":1}"), got);
            // The test expects this call never to reach the server, since got still has one entry
            // at the end.
            overlayPage("call", "8", "/other", "");
            Store.setApi(c, "http://127.0.0.1:1");
            js.clear();
            overlayPage("call", "9", "/api/echo", "");
            // Nothing listens on port 1, so the page gets code 0 with an empty string.
            assertEquals("window.belmetorReply&&window.belmetorReply(\"9\",0,\"\")", evaluated("window.belmetorReply"));
            assertEquals(1, got.size());
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Shows a small floating WebView above other apps through WindowManager with
 * TYPE_APPLICATION_OVERLAY, loading a bundled asset page through WebViewAssetLoader. show() builds
 * and attaches the window, hide() tears it down, and push() delivers state JSON, queuing it until
 * the page has finished loading. The page talks back through the "BelmetorNative" bridge: API
 * requests run on a single background thread and their replies are posted to the main thread,
 * while window changes such as focus, size and close are also posted there. Dragging is started by
 * the page but done natively, and the position is stored as ovX/ovY in Store.
 */
package com.belmetor.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The floating window: WebView over a WindowManager with TYPE_APPLICATION_OVERLAY
 *  (SYSTEM_ALERT_WINDOW). */
final class Overlay {

    private final Context ctx;
    /**
     * JavascriptInterface methods run on a WebView background thread, so every window or view
     * change they make is posted through this main-thread handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so bridge API calls run one at a time in order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private WindowManager wm;
    private WebView web;
    private WindowManager.LayoutParams lp;
    private boolean ready = false;
    /**
     * Holds only the newest state pushed before the page is ready; earlier ones are overwritten.
     */
    private String queued;
    /**
     * Volatile because dragStart() sets it on the bridge thread and the touch listener reads it on
     * the main thread.
     */
    private volatile boolean dragging = false;
    private float lastX, lastY;

    Overlay(Context ctx) { this.ctx = ctx; }

    boolean visible() { return web != null; }

    void show() {
        // show() is idempotent; the window is created only once until hide().
        if (web != null) return;
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Width is the screen width minus 16dp, capped at 380dp: at density 3 on a 1080 px screen
        // this is min(1032, 1140) = 1032 px, and the height is 900 px.
        int w = (int) Math.min(dm.widthPixels - 16 * dm.density, 380 * dm.density);
        int h = (int) (300 * dm.density);
        lp = new WindowManager.LayoutParams(w, h,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        // Saved positions are strings; without them the window is centred horizontally (24 px in
        // the example above) and placed 80dp from the top.
        lp.x = (int) Float.parseFloat(Store.get(ctx, "ovX", String.valueOf((dm.widthPixels - w) / 2)));
        lp.y = (int) Float.parseFloat(Store.get(ctx, "ovY", String.valueOf((int) (80 * dm.density))));
        clamp();

        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(ctx)).build();
        web = new WebView(ctx);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return loader.shouldInterceptRequest(r.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Navigation within the asset host stays in the overlay; every other link opens in
                // an outside app.
                if ("appassets.androidplatform.net".equals(u.getHost())) return false;
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
            @Override public void onPageFinished(WebView v, String url) {
                ready = true;
                // A queued push wins; otherwise the service's last state is replayed so a freshly
                // shown overlay is not blank.
                String push = queued != null ? queued : ListenService.lastState;
                if (push != null && !push.isEmpty()) push(push);
            }
        });
        // Dragging starts when the page calls dragStart(); native then moves the window
        // and saves its position when the gesture ends.
        web.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the window itself moves under the
                    // finger.
                    lastX = e.getRawX(); lastY = e.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragging && lp != null) {
                        // Moves by the finger's delta since the last event, e.g. raw x going from
                        // 100 to 130 adds 30 to lp.x.
                        lp.x += (int) (e.getRawX() - lastX);
                        lp.y += (int) (e.getRawY() - lastY);
                        clamp(); update();
                    }
                    // Tracking continues even when not dragging, so a drag started mid-gesture
                    // does not jump.
                    lastX = e.getRawX(); lastY = e.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging && lp != null) {
                        // The position is saved only when a drag ends, not on every move.
                        Store.put(ctx, "ovX", String.valueOf(lp.x));
                        Store.put(ctx, "ovY", String.valueOf(lp.y));
                    }
                    dragging = false;
                    break;
            }
            return false; // WebView still handles button taps
        });
        web.addJavascriptInterface(new Bridge(), "BelmetorNative");
        web.loadUrl("https://appassets.androidplatform.net/assets/public/overlay.html?lang="
                + Uri.encode(Store.get(ctx, "uiLang", "")));
        // If the window manager refuses the view, the WebView is destroyed and visible() reports
        // false.
        try { wm.addView(web, lp); } catch (Exception e) { web.destroy(); web = null; }
    }

    void hide() {
        if (web == null) return;
        try { wm.removeView(web); } catch (Exception ignored) {}
        web.destroy();
        web = null;
        // Resetting these makes the next show() wait for its own page load before pushing.
        ready = false;
        queued = null;
    }

    void push(String json) {
        if (web == null) return;
        if (!ready) { queued = json; return; }
        // The JSON is inserted as a JavaScript expression, and the call is skipped when the page
        // defines no belmetorState function.
        web.evaluateJavascript("window.belmetorState&&window.belmetorState(" + json + ")", null);
    }

    private void clamp() {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Window sizes of zero or below, such as the WRAP_CONTENT or MATCH_PARENT constants, are
        // not pixels, so 48dp is assumed for the vertical limit.
        int h = lp.height > 0 ? Math.min(lp.height, dm.heightPixels) : (int) (48 * dm.density);
        // Keeps the window fully on screen: with width 1032 on a 1080 px screen, x is held between
        // 0 and 48.
        lp.x = Math.max(0, Math.min(lp.x, dm.widthPixels - Math.min(lp.width, dm.widthPixels)));
        lp.y = Math.max(0, Math.min(lp.y, dm.heightPixels - h));
    }

    private void update() {
        if (web != null) { try { wm.updateViewLayout(web, lp); } catch (Exception ignored) {} }
    }

    private final class Bridge {
        @JavascriptInterface public void call(String id, String endpoint, String body) {
            // Only endpoints starting with "/api/" are forwarded; others are dropped without any
            // reply.
            if (endpoint == null || !endpoint.startsWith("/api/")) return;
            io.execute(() -> {
                // An empty body is passed as null.
                Api.Res res = Api.call(ctx, endpoint, body == null || body.isEmpty() ? null : body, 90_000);
                // JSONObject.quote produces valid JavaScript string literals for the id and body;
                // a null body is sent as an empty string.
                String js = "window.belmetorReply&&window.belmetorReply(" + JSONObject.quote(id) + ","
                        + res.code + "," + JSONObject.quote(res.body == null ? "" : res.body) + ")";
                // The web check is needed because the overlay may have been hidden while the
                // request was running.
                main.post(() -> { if (web != null) web.evaluateJavascript(js, null); });
            });
        }
        @JavascriptInterface public void focusable(boolean on) {
            main.post(() -> {
                if (lp == null) return;
                // Clearing FLAG_NOT_FOCUSABLE lets the window take key focus, so the page can use
                // the keyboard; setting it again releases focus to the app below.
                lp.flags = on ? (lp.flags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                              : (lp.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                update();
            });
        }
        @JavascriptInterface public void close() { main.post(Overlay.this::hide); }
        @JavascriptInterface public void openApp() {
            ctx.startActivity(new Intent(ctx, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
        @JavascriptInterface public void stop() {
            ListenService s = ListenService.instance;
            if (s != null) main.post(s::stopAll);
        }
        @JavascriptInterface public void copy(String text) {
            main.post(() -> ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Belmetor", text)));
        }
        @JavascriptInterface public void dragStart() { dragging = true; }
        /**
         * The page reports its size in dp; width is capped at the screen width and height at 80%
         * of the screen height, e.g. h=400 at density 3 on a 2400 px screen gives min(1920, 1200)
         * = 1200 px.
         */
        @JavascriptInterface public void size(float w, float h) {
            main.post(() -> {
                if (lp == null) return;
                DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                lp.width = (int) Math.min(dm.widthPixels, w * dm.density);
                lp.height = (int) Math.min(dm.heightPixels * 0.8f, h * dm.density);
                clamp(); update();
            });
        }
    }
}

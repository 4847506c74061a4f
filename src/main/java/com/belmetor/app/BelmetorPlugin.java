/*
 * Exposes native Android features to the web layer through Capacitor: sign-in, microphone and
 * notification permissions, starting and stopping the foreground capture service, the floating
 * overlay, and the system share, mail, clipboard and settings screens. Each plugin method reads
 * its arguments from the PluginCall and resolves or rejects it, often right after launching an
 * activity rather than when it returns. The token and preferences go through Store, which Overlay
 * also reads. Service control goes through the static ListenService.instance, so those calls do
 * nothing while it is null, and service state reaches the page as "state" events.
 */
package com.belmetor.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/** Bridge between the WebView side and the native capture service. */
@CapacitorPlugin(
    name = "Belmetor",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
    }
)
public class BelmetorPlugin extends Plugin {

    @Override
    public void load() {
        // The listener lives in a static field of the service, so each load() replaces it and only
        // the latest plugin instance gets updates; a JSON string that JSObject cannot parse is
        // dropped.
        ListenService.listener = json -> {
            // Forwards state updates from the running service to the web side.
            try { notifyListeners("state", new JSObject(json)); } catch (Exception ignored) {}
        };
        // Covers a cold start through the auth link; handleOnNewIntent covers links that arrive
        // while the activity already exists.
        takeToken(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        takeToken(intent);
    }

    /** Receives `belmetor://auth#token=...` (or ?token=). */
    private void takeToken(Intent intent) {
        // Only intents whose data URI has scheme "belmetor" and host "auth" are handled; anything
        // else returns before the intent is touched.
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !"belmetor".equals(uri.getScheme()) || !"auth".equals(uri.getHost())) return;
        String frag = uri.getFragment();
        String token = null;
        if (frag != null) {
            // Scans the fragment's key=value pairs, and a later token pair overwrites an earlier
            // one, e.g. "a=1&token=XYZ" gives "XYZ" after Uri.decode of the text past the
            // six-character prefix.
            for (String kv : frag.split("&")) {
                if (kv.startsWith("token=")) token = Uri.decode(kv.substring(6));
            }
        }
        // The query parameter is only a fallback, used when the fragment has no token.
        if (token == null) token = uri.getQueryParameter("token");
        // Clearing happens before the length check, so a rejected link is also consumed.
        intent.setData(null); // consume so it isn't re-processed on next resume
        // Missing tokens and tokens shorter than 20 characters are ignored without saving or
        // notifying.
        if (token == null || token.length() < 20) return;
        Store.setToken(getContext(), token);
        JSObject ev = new JSObject();
        ev.put("token", token);
        // The final true asks Capacitor to retain the event until a listener consumes it, so a
        // page that registers late still receives the token.
        notifyListeners("auth", ev, true);
    }

    @PluginMethod
    public void login(PluginCall call) {
        // Browser sign-in; the token comes back through takeToken().
        String redir = "https://service.example/app-auth?pkg=" + getContext().getPackageName();
        // The redirect is URL-encoded as a single query value; the call resolves at once and the
        // token arrives later as the "auth" event.
        String url = Store.api(getContext()) + "/auth/start?redirect=" + Uri.encode(redir);
        open(url);
        call.resolve();
    }

    @PluginMethod
    public void setToken(PluginCall call) {
        // A missing "token" argument stores an empty string, which is the same value logout()
        // writes.
        Store.setToken(getContext(), call.getString("token", ""));
        call.resolve();
    }

    @PluginMethod
    public void logout(PluginCall call) {
        ListenService s = ListenService.instance;
        // Stops the service before the token is cleared.
        if (s != null) s.stopAll();
        Store.setToken(getContext(), "");
        call.resolve();
    }

    @PluginMethod
    public void info(PluginCall call) {
        Context c = getContext();
        JSObject r = new JSObject();
        r.put("token", Store.token(c));
        r.put("api", Store.api(c));
        r.put("flavor", "web");
        r.put("version", "1.1.0-web");
        r.put("pkg", c.getPackageName());
        r.put("listening", ListenService.running());
        r.put("overlayAllowed", Settings.canDrawOverlays(c));
        // A stored "0" means the overlay is off; any other value, including the "1" default when
        // the key is absent, means on.
        r.put("overlayWanted", !"0".equals(Store.get(c, "ovWanted", "1")));
        r.put("subsEnabled", subsEnabled());
        r.put("mic", getPermissionState("microphone") == PermissionState.GRANTED);
        r.put("sdk", Build.VERSION.SDK_INT);
        // Whatever state JSON the service last published, passed through unchanged.
        r.put("state", ListenService.lastState);
        call.resolve(r);
    }

    private boolean subsEnabled() {
        if (!"web".equals("web")) return false;
        // Settings.Secure holds the enabled accessibility services as component names; the check
        // is a substring match on this package plus the CaptionService class.
        String enabled = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return enabled != null && enabled.contains(getContext().getPackageName() + "/com.belmetor.app.CaptionService");
    }

    @PluginMethod
    public void askMic(PluginCall call) {
        // With the microphone already granted, no dialog appears and the result is reported
        // straight away.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            afterAskMic(call);
            return;
        }
        requestPermissionForAliases(new String[] { "microphone", "notifications" }, call, "afterAskMic");
    }

    @PermissionCallback
    private void afterAskMic(PluginCall call) {
        JSObject r = new JSObject();
        r.put("mic", getPermissionState("microphone") == PermissionState.GRANTED);
        call.resolve(r);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Asks for both aliases when the microphone is missing, or on Android 13+ when
        // notifications were never answered; a notification denial alone does not block starting.
        if (getPermissionState("microphone") != PermissionState.GRANTED
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && getPermissionState("notifications") == PermissionState.PROMPT)) {
            requestPermissionForAliases(new String[] { "microphone", "notifications" }, call, "afterPerms");
            return;
        }
        reallyStart(call);
    }

    @PermissionCallback
    private void afterPerms(PluginCall call) {
        // Even without the microphone the start continues when "sources" is exactly "subs"; every
        // other value, including the "mic" default, rejects with "no-mic".
        if (getPermissionState("microphone") != PermissionState.GRANTED
                && !"subs".equals(call.getString("sources", "mic"))) {
            call.reject("no-mic");
            return;
        }
        reallyStart(call);
    }

    private void reallyStart(PluginCall call) {
        Context c = getContext();
        if (getPermissionState("microphone") != PermissionState.GRANTED
                && !"subs".equals(call.getString("sources", "mic"))) {
            call.reject("no-mic");
            return;
        }
        // Defaults are "es-ES" and "mic"; the overlay is always off at start because handleOnPause
        // shows it once the app leaves the foreground.
        Intent i = new Intent(c, ListenService.class)
                .putExtra("lang", call.getString("lang", "es-ES"))
                .putExtra("sources", call.getString("sources", "mic"))
                .putExtra("overlay", false);
        try {
            c.startForegroundService(i);
            call.resolve();
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            call.reject(String.valueOf(e.getMessage()));
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        ListenService s = ListenService.instance;
        if (s != null) s.stopAll();
        call.resolve();
    }

    @PluginMethod
    public void overlaySettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // needs FLAG_ACTIVITY_NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    @PluginMethod
    public void setOverlayWanted(PluginCall call) {
        // Stored as "1"/"0" strings; the key is read by info() and handleOnPause().
        Store.put(getContext(), "ovWanted", call.getBoolean("on", true) ? "1" : "0");
        call.resolve();
    }

    @PluginMethod
    public void showOverlay(PluginCall call) {
        ListenService s = ListenService.instance;
        if (s != null) s.setOverlay(call.getBoolean("on", true));
        call.resolve();
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        ListenService s = ListenService.instance;
        // When the app goes to the background with the service running and the overlay not turned
        // off, the floating window takes over.
        if (s != null && !"0".equals(Store.get(getContext(), "ovWanted", "1"))) s.setOverlay(true);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        ListenService s = ListenService.instance;
        // Back in the foreground the floating window is hidden, and the page gets fresh permission
        // and accessibility flags, which may have changed in the settings screens opened above.
        if (s != null) s.setOverlay(false);
        JSObject r = new JSObject();
        r.put("subsEnabled", subsEnabled());
        r.put("overlayAllowed", Settings.canDrawOverlays(getContext()));
        r.put("mic", getPermissionState("microphone") == PermissionState.GRANTED);
        notifyListeners("resume", r);
    }

    @PluginMethod
    public void accessibilitySettings(PluginCall call) {
        getContext().startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        call.resolve();
    }

    @PluginMethod
    public void setUiLang(PluginCall call) {
        Store.put(getContext(), "uiLang", call.getString("lang", ""));
        call.resolve();
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        open(call.getString("url", "https://service.example"));
        call.resolve();
    }

    @PluginMethod
    public void copy(PluginCall call) {
        ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("Belmetor", call.getString("text", "")));
        call.resolve();
    }

    @PluginMethod
    public void email(PluginCall call) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_SUBJECT, call.getString("subject", ""));
        i.putExtra(Intent.EXTRA_TEXT, call.getString("body", ""));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ACTION_SENDTO with "mailto:" only matches mail apps; if none can take it, the fallback
        // is a generic share chooser that carries the body but not the subject.
        try { getContext().startActivity(i); }
        catch (Exception e) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, call.getString("body", ""));
            getContext().startActivity(Intent.createChooser(send, "Belmetor").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }

    @PluginMethod
    public void share(PluginCall call) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, call.getString("text", ""));
        getContext().startActivity(Intent.createChooser(send, "Belmetor").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        call.resolve();
    }

    // Any URL goes to the system ACTION_VIEW handler; an unparseable or unhandled URL throws from
    // startActivity.
    private void open(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
    }
}

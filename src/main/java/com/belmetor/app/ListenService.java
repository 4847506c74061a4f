/*
 * Runs a foreground service that captures text from speech recognition, from CaptionService
 * captions, or from both, chosen by the sources string. Every change is rebuilt into one JSON
 * state by publish. Static fields let other classes see the current instance, the latest state and
 * one listener. onStartCommand sets listening and starts the first recognition round, and each
 * final result or silence error starts the next round. stopAll clears listening at once and posts
 * the teardown to the main thread; the notification's stop action reaches it through
 * onStartCommand.
 */
package com.belmetor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Foreground capture: speech recognition ("mic") and on-screen captions ("subs", from
 *  CaptionService). Each state change goes to lastState, the listener and the overlay. */
public class ListenService extends Service implements RecognitionListener {

    /**
     * Set on every non-stop start command. It is cleared only by the same instance's onDestroy, so
     * a newer instance is never cleared when an older one is destroyed.
     */
    static volatile ListenService instance;
    /**
     * JSON of the latest publish. It stays after the service ends, so after a stop it holds
     * "listening":false.
     */
    static volatile String lastState;
    /**
     * Single consumer. publish copies it into a local before the null check, so a concurrent reset
     * to null cannot cause a null call.
     */
    static volatile Consumer<String> listener;

    /**
     * Action set on the notification's stop intent. onStartCommand sends it to stopAll instead of
     * starting capture.
     */
    private static final String STOP = "com.belmetor.app.STOP";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because stopAll may clear it from a non-main thread while callbacks read it.
     */
    private volatile boolean listening;
    /**
     * Defaults apply until a start intent carries "sources". Sources are tested with contains, so
     * a value containing both "mic" and "subs" enables both kinds of capture.
     */
    private String lang = "es-ES", sources = "mic", text = "", from;
    private boolean fin;
    private int error;
    private SpeechRecognizer sr;
    private Overlay overlay;

    static boolean running() {
        ListenService s = instance;
        return s != null && s.listening;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled before instance is assigned, so a stop intent never makes this the current
        // instance.
        if (intent != null && STOP.equals(intent.getAction())) {
            stopAll();
            return START_NOT_STICKY;
        }
        instance = this;
        // lang and sources are replaced together only when "sources" is present; otherwise the
        // earlier values are kept.
        if (intent != null && intent.hasExtra("sources")) {
            lang = intent.getStringExtra("lang");
            sources = intent.getStringExtra("sources");
        }
        // From Android Q on, the foreground type is passed: microphone when "mic" is captured,
        // special use otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification(), sources.contains("mic")
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, notification());
        }
        // listening must be true before listen() runs, or listen would return at once. The error
        // is reset so the new state starts clean.
        listening = true;
        error = 0;
        publish();
        listen();
        if (intent != null && intent.getBooleanExtra("overlay", false)) overlay(true);
        return START_NOT_STICKY;
    }

    private Notification notification() {
        // Called on each start. Creating a channel whose id already exists does not add a second
        // channel.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "listen", getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW));
        // The stop action targets this service, so pressing it arrives as a start command with the
        // STOP action.
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, ListenService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "listen")
                .setSmallIcon(R.drawable.ic_stat_belmetor)
                .setContentTitle(getString(R.string.notif_title))
                .setContentText(getString(R.string.notif_text))
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, getString(R.string.notif_stop), stop).build())
                .build();
    }

    /** Starts (or restarts) one recognition round while capturing the microphone. */
    private void listen() {
        if (!listening || !sources.contains("mic")) return;
        // One recognizer is created lazily and reused for every round, until onDestroy destroys
        // it.
        if (sr == null) {
            sr = SpeechRecognizer.createSpeechRecognizer(this);
            sr.setRecognitionListener(this);
        }
        // Partial results are enabled, so onPartialResults updates the text while a phrase is
        // still spoken.
        sr.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true));
    }

    /** Caption text from CaptionService; taken only while capturing "subs". */
    void caption(String t) {
        if (listening && sources.contains("subs")) heard(t, true, "subs");
    }

    /**
     * Clearing error lets fresh text hide an earlier recognizer error.
     */
    private void heard(String t, boolean isFinal, String source) {
        text = t; fin = isFinal; from = source; error = 0;
        publish();
    }

    /**
     * Key order is fixed. "from" is left out while still null, because org.json removes a key put
     * with null. "error" appears only when nonzero. For example, after a partial "hello" in en-US:
     * {"listening":true,"lang":"en-US","sources":"mic","text":"hello","final":false,"from":"mic"}.
     */
    private void publish() {
        JSONObject o = new JSONObject();
        try {
            o.put("listening", listening).put("lang", lang).put("sources", sources)
                    .put("text", text).put("final", fin).put("from", from);
            if (error != 0) o.put("error", error);
        } catch (JSONException ignored) {}
        lastState = o.toString();
        Consumer<String> l = listener;
        if (l != null) l.accept(lastState);
        // The same string goes to lastState, the listener and the overlay, so all three see the
        // same state.
        if (overlay != null) overlay.push(lastState);
    }

    /** Shows (where the overlay permission is granted) or hides the floating window. */
    void setOverlay(boolean on) { main.post(() -> overlay(on)); }

    private void overlay(boolean on) {
        if (!on) {
            if (overlay != null) overlay.hide();
        } else if (Settings.canDrawOverlays(this)) {
            // Created on the first show and reused after a hide. Nothing is shown while the
            // overlay permission is missing.
            if (overlay == null) overlay = new Overlay(this);
            overlay.show();
        }
    }

    /** Ends capture; the plugin calls it from its own thread. */
    void stopAll() {
        // Cleared on the calling thread, so running(), caption and listen stop at once. The window
        // and service calls below wait for the main thread.
        listening = false;
        main.post(() -> {
            overlay(false);
            publish();
            // The notification is removed before stopSelf; onDestroy then releases the recognizer
            // and the instance.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        });
    }

    @Override
    public void onDestroy() {
        if (sr != null) { sr.destroy(); sr = null; }
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void heard(Bundle results, boolean isFinal) {
        // Only the first alternative is used. Missing, empty or blank results leave the previous
        // text in place.
        List<String> r = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (r != null && !r.isEmpty() && !r.get(0).isEmpty()) heard(r.get(0), isFinal, "mic");
    }

    @Override public void onPartialResults(Bundle partial) { heard(partial, false); }

    @Override public void onResults(Bundle results) {
        heard(results, true);
        // Starting a new round after each final result keeps recognition going until listening is
        // cleared.
        listen();
    }

    @Override public void onError(int e) {
        // No match and speech timeout mean silence, so recognition restarts without publishing
        // anything.
        if (e == SpeechRecognizer.ERROR_NO_MATCH || e == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            listen();
            return;
        }
        // Other errors are published and end the recognition rounds, until the next start command
        // resets error and calls listen again.
        error = e;
        publish();
    }

    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onEvent(int eventType, Bundle params) {}
}

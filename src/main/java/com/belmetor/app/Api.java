/*
 * Sends one HTTP request to the backend address from Store.api plus an endpoint, and returns the
 * status code and body text as a Res. When Store.token is not empty, it adds that token as a
 * Bearer header. Any exception becomes code 0 with a null body.
 */
package com.belmetor.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Backend client: HTTP to Store.api(ctx) + endpoint with the stored token. */
final class Api {

    /**
     * Plain result pair. body is the decoded text, empty when the response had no stream, and null
     * only together with code 0.
     */
    static final class Res {
        final int code;
        final String body;
        Res(int code, String body) { this.code = code; this.body = body; }
    }

    /** GET when body is null, else POST of body as JSON; code 0 when no response came. */
    static Res call(Context c, String endpoint, String body, int timeoutMs) {
        HttpURLConnection h = null;
        try {
            // The endpoint is appended as is, so it must start with any slash it needs.
            h = (HttpURLConnection) new URL(Store.api(c) + endpoint).openConnection();
            h.setConnectTimeout(timeoutMs);
            h.setReadTimeout(timeoutMs);
            String token = Store.token(c);
            if (!token.isEmpty()) h.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                h.setRequestMethod("POST");
                h.setDoOutput(true);
                h.setRequestProperty("Content-Type", "application/json");
                // try-with-resources closes the request stream before getResponseCode, so the
                // whole JSON body has been written first.
                try (OutputStream out = h.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = h.getResponseCode();
            // From status 400 up, the reply is on the error stream, and getInputStream would throw
            // there. getErrorStream may be null, which is why the null check follows.
            InputStream in = code >= 400 ? h.getErrorStream() : h.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (in) {
                    byte[] b = new byte[8192];
                    // The loop copies in 8 KB chunks until read returns -1.
                    for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                }
            }
            return new Res(code, new String(buf.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Timeouts, refused connections and bad URLs all end here.
            return new Res(0, null);
        } finally {
            // Runs on both the return and the exception path, so the connection is released either
            // way.
            if (h != null) h.disconnect();
        }
    }

    private Api() {}
}

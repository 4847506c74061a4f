/*
 * Takes text from accessibility events and hands it to ListenService.instance.caption. It uses the
 * event's own text list, or the source node's text when that list is empty. Events are dropped
 * when no ListenService instance exists or no text is found; caption does further filtering.
 */
package com.belmetor.app;

import android.accessibilityservice.AccessibilityService;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/** Accessibility service that passes on-screen caption text to a running ListenService
 *  capturing "subs". */
public class CaptionService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        ListenService s = ListenService.instance;
        if (s == null) return;
        // Joins the event's text parts with spaces; for example, "on" and "screen" become "on
        // screen".
        CharSequence t = TextUtils.join(" ", e.getText());
        if (TextUtils.isEmpty(t)) {
            AccessibilityNodeInfo n = e.getSource();
            t = n == null ? null : n.getText();
        }
        if (!TextUtils.isEmpty(t)) s.caption(t.toString());
    }

    @Override
    public void onInterrupt() {}
}

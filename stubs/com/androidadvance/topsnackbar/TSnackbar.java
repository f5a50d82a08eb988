// Stand-in for TSnackbar (com.androidadvance:topsnackbar, not served by any registry here): a message shown at the top for a while.
package com.androidadvance.topsnackbar;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TSnackbar {
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final long SHORT_DURATION_MS = 1500;
    private static final long LONG_DURATION_MS = 2750;

    private final FrameLayout parent;
    private final TextView messageView;
    private final long durationMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hide = this::hide;

    private TSnackbar(FrameLayout parent, CharSequence text, int duration) {
        this.parent = parent;
        this.durationMs = duration == LENGTH_LONG ? LONG_DURATION_MS : SHORT_DURATION_MS;
        float density = parent.getResources().getDisplayMetrics().density;
        int padH = Math.round(16 * density);
        int padV = Math.round(14 * density);
        messageView = new TextView(parent.getContext());
        messageView.setText(text);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setBackgroundColor(0xFF323232);
        messageView.setPadding(padH, padV, padH, padV);
        messageView.setElevation(8 * density);
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        FrameLayout parent = findFrameLayout(view);
        if (parent == null) {
            throw new IllegalArgumentException("No FrameLayout found at or above the given view.");
        }
        return new TSnackbar(parent, text, duration);
    }

    private static FrameLayout findFrameLayout(View view) {
        if (view instanceof FrameLayout) {
            return (FrameLayout) view;
        }
        ViewParent p = view == null ? null : view.getParent();
        while (p != null && !(p instanceof FrameLayout)) {
            p = p.getParent();
        }
        return (FrameLayout) p;
    }

    /**
     * With no action button in the stub, this recolors the message text; in TSnackbar it colors
     * the action text only.
     */
    public TSnackbar setActionTextColor(int color) {
        messageView.setTextColor(color);
        return this;
    }

    /**
     * Returns the message TextView itself, whereas TSnackbar returns its snackbar layout
     * containing the text and action views.
     */
    public View getView() {
        return messageView;
    }

    public void show() {
        if (messageView.getParent() == null) {
            parent.addView(messageView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        handler.removeCallbacks(hide);
        handler.postDelayed(hide, durationMs);
    }

    private void hide() {
        ViewParent p = messageView.getParent();
        if (p instanceof ViewGroup) {
            ((ViewGroup) p).removeView(messageView);
        }
    }
}

// Stand-in for Flurry analytics (com.flurry.android), which no registry here serves: it keeps the
// session state, tells the listener when a session starts, and logs events instead of sending them.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static String sApiKey;
    private static boolean sLogEnabled;
    private static FlurryAgentListener sListener;
    private static boolean sSessionActive;

    public static synchronized boolean isSessionActive() {
        return sSessionActive;
    }

    public static synchronized void onStartSession(Context context) {
        if (sSessionActive) {
            return;
        }
        sSessionActive = true;
        final FlurryAgentListener listener = sListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSessionStarted();
                }
            });
        }
    }

    public static synchronized void onEndSession(Context context) {
        sSessionActive = false;
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }

    public static class Builder {
        private boolean mLogEnabled;
        private boolean mCaptureUncaughtExceptions = true;
        private FlurryAgentListener mListener;

        public Builder withLogEnabled(boolean logEnabled) {
            mLogEnabled = logEnabled;
            return this;
        }

        /** Kept only: the stand-in never captures crashes. */
        public Builder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            mCaptureUncaughtExceptions = captureUncaughtExceptions;
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            mListener = listener;
            return this;
        }

        public void build(Context context, String apiKey) {
            synchronized (FlurryAgent.class) {
                sApiKey = apiKey;
                sLogEnabled = mLogEnabled;
                sListener = mListener;
            }
        }
    }
}

// Stand-in for Flurry analytics (com.flurry.android), which no registry here serves: it keeps the
// session state, tells the listener when a session starts, and logs events instead of sending them.
// Once built, it tracks sessions from the activities as the SDK does: the app's first activity
// started starts one, and a new one starts when the app comes back after more than 10 s away.
package com.flurry.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static String sApiKey;
    private static boolean sLogEnabled;
    private static FlurryAgentListener sListener;
    private static boolean sSessionActive;

    private static final long CONTINUE_SESSION_MILLIS = 10 * 1000;
    private static Application sApplication;
    private static final Set<Activity> sStartedActivities = new HashSet<>();
    /** When the app's last started activity stopped, on the system clock; 0 before. */
    private static long sAwaySince;

    private static final Application.ActivityLifecycleCallbacks SESSIONS = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            synchronized (FlurryAgent.class) {
                if (sStartedActivities.isEmpty() && sAwaySince != 0
                        && SystemClock.elapsedRealtime() - sAwaySince > CONTINUE_SESSION_MILLIS) {
                    sSessionActive = false;
                }
                sStartedActivities.add(activity);
            }
            onStartSession(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            synchronized (FlurryAgent.class) {
                if (sStartedActivities.remove(activity) && sStartedActivities.isEmpty()) {
                    sAwaySince = SystemClock.elapsedRealtime();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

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
                Application application = (Application) context.getApplicationContext();
                if (application != sApplication) {
                    // A new process: no session and no activity started yet.
                    sApplication = application;
                    sSessionActive = false;
                    sStartedActivities.clear();
                    sAwaySince = 0;
                    application.registerActivityLifecycleCallbacks(SESSIONS);
                }
            }
        }
    }
}

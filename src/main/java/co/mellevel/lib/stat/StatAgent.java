/*
 * Sends analytics events to Flurry at once while a session is live, and queues them otherwise.
 * Queued events go first into an in-memory list, then, after a 2-second debounce, into the SQLite
 * cache through StatDbUtils. A session counts as live only after Flurry's onSessionStarted
 * callback, and only until a pause outlasts the 10-second and 30-second windows that onPause and
 * onResume track. On resume, and on session start while in the foreground, the memory list is
 * flushed and the stored rows are replayed on a single-thread executor, which shuts down 10
 * seconds after its last task. init must run first, on a thread with a Looper, because the queue
 * and flush paths post to mHandler.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.os.Handler;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatAgent {

    private static final boolean DEBUG = false;
    private static final String TAG = "StatAgent";
    private static final Object EXECUTOR_LOCK = new Object();

    private static final long UMENG_SESSION_DEFAULT_CONTINUED_MILLIS = 30 * 1000; // 在 30 秒内间隔恢复数据并保持 Session 连续计数
    private static final long FLURRY_SESSION_CONTINUED_MILLIS = 10 * 1000; // 在 10 秒内间隔恢复数据并保持 Session 连续计数
    /**
     * How long the executor stays alive after its last task before shutdownExecutorServiceRunnable
     * stops it.
     */
    private static final long EXECUTOR_SERVICE_STAY_ALIVE_TIME = 10 * 1000;

    /**
     * Events waiting for the debounced write to the database. Changes are also guarded by
     * synchronizing on the list, so that copy-then-clear happens as one step.
     */
    private static final List<StatItem> STAT_ITEM_CACHE_LIST = new CopyOnWriteArrayList<>();

    private static Handler mHandler;
    private static ExecutorService sExecutorService;

    public static final String FLURRY_API_KEY = "FLURRY_API_KEY";

    private static volatile boolean isOnForegroundNow = false;

    private static volatile boolean isFlurrySessionStarted = false;
    private static volatile long sActivityPausedTimeStamp = 0;
    private static volatile long sFlurrySessionPausedTimeStamp = 0;

    /**
     * new Handler() binds to the looper of the calling thread, and all debounce and shutdown
     * runnables run there.
     */
    public static void init(Context context) {
        ProductTypeManager.init(context);
        StatDbHelper.initInstance(context);
        mHandler = new Handler();
    }

    public static void setFlurryApiKey(final Context context, String apiKey) {
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withCaptureUncaughtExceptions(false)
                .withListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        // This callback is the only place the session flag becomes true. Until
                        // Flurry calls it, every event is queued.
                        isFlurrySessionStarted = true;
                        sFlurrySessionPausedTimeStamp = 0;
                        if (isOnForegroundNow) {
                            checkStatItemsToReport(context.getApplicationContext());
                        }
                    }
                })
                .build(context.getApplicationContext(), apiKey);

        FlurryStats.setFlurryApiKey(apiKey);
    }

    /**
     * Checking 10 seconds after a pause stamped at 100000: at 112000 the elapsed 12000 is more
     * than 10000, so the Flurry flag is cleared for good. The 30-second activity check only
     * returns false and leaves the flag as it is.
     */
    private synchronized static boolean isStatSessionStarted(boolean checkActivityPauseStamp) {
        if (sFlurrySessionPausedTimeStamp != 0 && System.currentTimeMillis() - sFlurrySessionPausedTimeStamp > FLURRY_SESSION_CONTINUED_MILLIS) {
            isFlurrySessionStarted = false;
        }

        if (checkActivityPauseStamp && sActivityPausedTimeStamp != 0 && System.currentTimeMillis() - sActivityPausedTimeStamp > UMENG_SESSION_DEFAULT_CONTINUED_MILLIS) {
            return false;
        }

        return isFlurrySessionStarted;
    }

    public static void onResume(Context context) {
        isOnForegroundNow = true;

        // Passes false so that a long activity pause alone does not block the flush. Only the
        // 10-second Flurry window decides here.
        if (isStatSessionStarted(false)) {
            sFlurrySessionPausedTimeStamp = 0;

            // skip reporting when resumed within 2 seconds of the last pause
            if (System.currentTimeMillis() - sActivityPausedTimeStamp > 2000) {
                checkStatItemsToReport(context);
            }
        }

        // Cleared after the check so that the 30-second activity test in
        // isStatSessionStarted(true) stops applying once the app is in the foreground.
        sActivityPausedTimeStamp = 0;
    }

    public static void onPause(Context context) {
        isOnForegroundNow = false;
        sFlurrySessionPausedTimeStamp = System.currentTimeMillis();
        sActivityPausedTimeStamp = System.currentTimeMillis();
    }

    private static void addStatItemToDB(StatItem statItem) {
        synchronized (STAT_ITEM_CACHE_LIST) {
            STAT_ITEM_CACHE_LIST.add(statItem);
        }

        try {
            // Each new item pushes the database write 2 seconds further out, so a burst of events
            // becomes a single insert batch. If init was never called, mHandler is null, the
            // exception is swallowed, and the item stays only in memory.
            mHandler.removeCallbacks(dbStatRunnable);
            mHandler.postDelayed(dbStatRunnable, 2000);
        } catch (NullPointerException e) {
        }
    }

    private static void checkStatItemsToReport(final Context context) {
        // Cancels the pending database write, because the memory list is drained here instead.
        mHandler.removeCallbacks(dbStatRunnable);

        try {
            List<StatItem> copyItemList;
            synchronized (STAT_ITEM_CACHE_LIST) {
                copyItemList = new ArrayList<>(STAT_ITEM_CACHE_LIST);
                STAT_ITEM_CACHE_LIST.clear();
            }

            for (StatItem item : copyItemList) {
                // StatItem.report goes back through onEvent. If the session has ended, the item is
                // queued again instead of sent.
                item.report(context);
            }
        } catch (Exception e) {
        }

        synchronized (EXECUTOR_LOCK) {
            // The executor may have been shut down and nulled by shutdownExecutorServiceRunnable,
            // so it is created again whenever needed.
            if (sExecutorService == null || sExecutorService.isShutdown() || sExecutorService.isTerminated()) {
                sExecutorService = Executors.newSingleThreadExecutor();
            }

            sExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    // Runs on the worker thread, and Handler calls are allowed from any thread.
                    // This stops a shutdown that was scheduled earlier from cutting this task
                    // short.
                    mHandler.removeCallbacks(shutdownExecutorServiceRunnable);

                    List<StatItem> statItems = StatDbUtils.getStatItemList();
                    for (StatItem item : statItems) {
                        // Rows are replayed in id order and each is deleted right after it is
                        // reported. The loop stops at the first row found while no session is
                        // live, so the rows left stay in the table for the next flush.
                        if (isStatSessionStarted(true)) {
                            item.report(context);
                            StatDbUtils.deleteStatItem(item);
                        } else {
                            break;
                        }
                    }

                    // 每次保持线程10秒，有新的统计，就重置定时
                    mHandler.postDelayed(shutdownExecutorServiceRunnable, EXECUTOR_SERVICE_STAY_ALIVE_TIME);
                }
            });
        }

    }

    ////==============Simple=====================================
    public static void onEvent(final Context context, final String eventId) {
        if (isStatSessionStarted(true)) {
            FlurryStats.onFlurryEvent(eventId, "");
            printEventDetails(eventId, null);
        } else {
            StatItem statItem = new StatItem();
            statItem.eventId = eventId;

            addStatItemToDB(statItem);
        }
    }

    ////==============Params=====================================
    public static void onEvent(final Context context, final String eventId, final String events) {
        if (isStatSessionStarted(true)) {
            FlurryStats.onFlurryEvent(eventId, events);
            printEventDetails(eventId, null);
        } else {
            // The whole params string is stored under the single key "params". After a replay it
            // reaches Flurry as a key-value map, not as the plain string.
            Map<String, String> map = new HashMap<>();
            map.put("params", events);

            StatItem statItem = new StatItem();
            statItem.eventId = eventId;
            statItem.convertMapToValue(map);

            addStatItemToDB(statItem);
        }
    }

    ////==============Key Value=====================================
    public static void onEvent(final Context context, final String eventId, final String key, final String value) {
        // Wraps the pair in a one-entry map and takes the map path.
        Map<String, String> keyValueMap = new HashMap<>();
        keyValueMap.put(key, value);

        onEvent(context, eventId, keyValueMap);
    }

    ////==============Key Value Pairs=====================================
    public static void onEvent(final Context context, final String eventId, final Map<String, String> keyValueMap) {
        if (isStatSessionStarted(true)) {
            FlurryStats.onFlurryEvent(eventId, keyValueMap);
            printEventDetails(eventId, keyValueMap);
        } else {
            StatItem statItem = new StatItem();
            statItem.eventId = eventId;
            statItem.convertMapToValue(keyValueMap);

            addStatItemToDB(statItem);
        }
    }

    ////==============Value=====================================
    public static void onEventValue(final Context context, final String eventId, final Map<String, String> map, final int value) {
        // Adds "_value" to the caller's map, so the caller sees this entry after the call.
        map.put("_value", String.valueOf(value));

        if (isStatSessionStarted(true)) {
            FlurryStats.onFlurryEvent(eventId, map);
            printEventDetails(eventId, map);
        } else {
            StatItem statItem = new StatItem();
            statItem.eventId = eventId;
            statItem.convertMapToValue(map);

            addStatItemToDB(statItem);
        }
    }

    private static void printEventDetails(String eventId, Map<String, String> eventPropertyMap) {
    }


    /**
     * Nulls the field after shutdown so the next flush or write creates a new executor.
     */
    private static Runnable shutdownExecutorServiceRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (EXECUTOR_LOCK) {
                if (sExecutorService != null && !sExecutorService.isShutdown()) {
                    sExecutorService.shutdown();
                    sExecutorService = null;
                }
            }
        }
    };

    private static final Runnable dbStatRunnable = new Runnable() {
        @Override
        public void run() {
            AddStatRunnable runnable;
            // Copy and clear happen under the same lock addStatItemToDB uses, so no item is added
            // between the two steps and lost.
            synchronized (STAT_ITEM_CACHE_LIST) {
                runnable = new AddStatRunnable(STAT_ITEM_CACHE_LIST);
                STAT_ITEM_CACHE_LIST.clear();
            }

            synchronized (EXECUTOR_LOCK) {
                if (sExecutorService == null || sExecutorService.isShutdown() || sExecutorService.isTerminated()) {
                    sExecutorService = Executors.newSingleThreadExecutor();
                }

                sExecutorService.submit(runnable);
            }
        }
    };

    private static class AddStatRunnable implements Runnable {

        private List<StatItem> statList;

        AddStatRunnable(List<StatItem> statItemList) {
            // Takes its own snapshot, because the shared list is cleared right after construction.
            statList = new ArrayList<>(statItemList);
        }

        @Override
        public void run() {
            mHandler.removeCallbacks(shutdownExecutorServiceRunnable);
            for (StatItem item : statList) {
                // The item's id is not stored. SQLite gives each row a new id.
                StatDbUtils.insertStatItem(item.eventId, item.eventValue);
            }
            // Pushes the executor shutdown back, so it happens 10 seconds after the latest task
            // ends.
            mHandler.postDelayed(shutdownExecutorServiceRunnable, EXECUTOR_SERVICE_STAY_ALIVE_TIME);
        }

    }

}

package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import co.mellevel.lib.fb.util.Util;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.VpnData;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.flurry.android.FlurryAgent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad library keeps its placements and ads in static fields, and the remote config stand-in its
 * values, which Robolectric keeps from one test to the next: each test starts from a fresh
 * process state here.
 */
public class AdTestSupport {

    /**
     * A free user whose ad placements are not built yet, no remote ad config, and the Activity the
     * placements are built with.
     */
    public static Activity freshStart() throws Exception {
        // The framework's clock (DateUtils.isToday) starts at 1970 in Robolectric; the ad code
        // compares it with System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Field placements = AdLoader.class.getDeclaredField("adPlacements");
        placements.setAccessible(true);
        placements.set(null, null);
        AdConfigManager.existAdMap.clear();
        // Glide keeps the Application of the test that first loaded an image.
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
        VpnData.user = null;
        // as the app's start does (AppUtils.initAnalytics)
        FirebaseConfigManager.updateOnlineConfig(RuntimeEnvironment.getApplication(), 0);
        remoteConfig("com_config", "");
        remoteConfig("home_ad_config", "");
        remoteConfig("ad_load_error_limits", "");
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Sets a remote config value, as a fetch would.
     */
    public static void remoteConfig(String key, String json) {
        Map<String, Object> values = new HashMap<>();
        values.put(key, json);
        FirebaseConfigManager.updateOnlineConfig(values);
    }

    public static void installFacebook() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
    }

    /**
     * Runs the main looper until the condition holds: ads answer 0.3 s after a load, and images
     * come from Glide's threads.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
        }
        fail("not reached in 10 s");
    }

    /**
     * Starts a stat session, so StatAgent logs each event at once instead of queueing it; the
     * Flurry key is the manifest's, as AppUtils gives it.
     */
    public static void startStatSession() {
        StatAgent.init(RuntimeEnvironment.getApplication());
        StatAgent.setFlurryApiKey(RuntimeEnvironment.getApplication(), Util.getMetaData(RuntimeEnvironment.getApplication(), "FLURRY_API_KEY"));
        FlurryAgent.onEndSession(RuntimeEnvironment.getApplication());
        FlurryAgent.onStartSession(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
    }

    /**
     * The events logged since startStatSession whose name or parameters hold part.
     */
    public static List<String> statEvents(String part) {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            if (item.type == Log.INFO && item.msg.startsWith("event ") && item.msg.contains(part)) {
                events.add(item.msg.substring("event ".length()));
            }
        }
        return events;
    }
}

/*
 * Serves in-house "home" ads described by the remote config "home_ad_config". load runs loadAd on
 * a single-thread executor, which drops entries for installed apps and entries shown too often,
 * makes a weighted random pick, and copies the pick into fields before image loading starts on the
 * UI thread. registerViewForInteraction wires clicks that open the installed app, the store
 * listing or a browser, and it records an impression that raises a per-content show count in
 * "ad.prefs" within a 24-hour window. isLoaded waits for the picked entry's images. init clears
 * the state, and reload runs init then load unless setDisplayingAd has marked the ad as displayed.
 */
package co.mellevel.lib.ad.native_ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeNativeAd extends BaseNativeAd {

    /**
     * Single worker for loadAd, guarded by executorLock. It is created on demand and shut down by
     * shutdownExecutorRunnable 10 seconds after a load task ends, unless the next task cancels
     * that first.
     */
    private ExecutorService executorService;
    private String adId;
    private View adView;

    private String pkgName;
    private String iconImageName;
    private String bigImageName;
    private String contentId;

    private String adClickUrl;
    /**
     * Impression cap per entry, read from each config entry's show_times (default 2) while loadAd
     * filters.
     */
    private int showTimesLimit = 2;
    private Handler mHandler;
    /**
     * loading and loaded are written on the executor thread and read by callers on other threads,
     * hence volatile.
     */
    private volatile boolean loading = false;
    private volatile boolean loaded = false;
    private final Object executorLock = new Object();
    private static final String PIC_DIR = "/pic/";
    /**
     * While true, load and reload do nothing and isLoaded reports true. It is set only through
     * setDisplayingAd.
     */
    private boolean displayingAd = false;
    /**
     * 24 hours in milliseconds (86,400,000): the length of the show-count window kept in ad.prefs.
     */
    private static final long HOME_AD_TIME_INTERVAL_LIMIT = 24 * 60 * 60 * 1000;
    /**
     * Taken from the picked entry's layout_type, with -1 when absent. It is added to stats only
     * for a HomeFullAd.
     */
    public int layoutType;
    /**
     * From use_track_url (default true). When the app is not installed, true sends the click
     * through Util.viewTrackedApp with adClickUrl, and false through Util.viewApp with the package
     * name.
     */
    private boolean mUseTrackUrl = true;

    /**
     * Posted with a 10-second delay when each load task ends and removed when the next starts.
     * Nulling the field makes loadAd build a fresh executor.
     */
    private Runnable shutdownExecutorRunnable = new Runnable() {
        public void run() {
            synchronized (executorLock) {
                if (executorService != null && !executorService.isShutdown()) {
                    executorService.shutdown();
                    executorService = null;
                }
            }
        }
    };

    public HomeNativeAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
        // new Handler() takes the looper of the constructing thread, which must have one; the idle
        // shutdown runs on that thread.
        mHandler = new Handler();
        init();
    }

    /**
     * The root view gets the click listener directly, and its descendants get it through
     * registerAdViewClick. Each call records one impression.
     */
    @Override
    public void registerViewForInteraction(View view) {
        this.adView = view;
        this.adView.setOnClickListener(adViewClickListener);
        registerAdViewClick(this.adView);
        reportImpressionStat();
    }

    /**
     * Sends the show event and counts the impression for contentId in ad.prefs; loadAd drops an
     * entry once that count reaches its show_times. With show_times 2, two impressions in one
     * window exclude the entry until the window expires.
     */
    private void reportImpressionStat() {
        onAdDisplayedStat(this);
        Map<String, String> map = new HashMap<>();
        map.put("placement", getPlacementName());
        map.put("content_id", contentId);
        map.put("stat", getPlacementName() + "/" + contentId);

        if (this instanceof HomeFullAd && layoutType != -1) {
            map.put("layout_type", String.valueOf(layoutType));
        }

        // With home_app_type metadata "2002" the event becomes sdk2002_home_app_show; without it
        // the name is used as written.
        String homeAppType = Util.getMetaData(context, "home_app_type");
        String eventName;
        if (!TextUtils.isEmpty(homeAppType)) {
            eventName = "sdk1011_home_app_show".replace("1011", homeAppType);
        } else {
            eventName = "sdk1011_home_app_show";
        }

        StatAgent.onEvent(context, eventName, map);

        if (!TextUtils.isEmpty(contentId)) {
            SharedPreferences sp = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
            // A missing start time reads as 0, so the very first impression opens a new window.
            long firstShowTime = sp.getLong("pref_home_ad_show_time", 0);
            int showTimes = sp.getInt(contentId, 0);
            showTimes++;
            // The first show after the window has expired starts a new window at now, in which it
            // is the only show: the old window's counts are cleared, as loadAd does.
            if (System.currentTimeMillis() - firstShowTime > HOME_AD_TIME_INTERVAL_LIMIT) {
                sp.edit().clear().putLong("pref_home_ad_show_time", System.currentTimeMillis())
                        .putInt(contentId, 1).apply();
            } else {
                sp.edit().putInt(contentId, showTimes).apply();
            }
        }
    }

    /**
     * Only the listed views and their descendants get touch listeners, and the root itself gets
     * none. Unlike the single-view form, no click listener is set on the root here.
     */
    @Override
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        this.adView = view;
        for (View clickableView : clickableViews) {
            registerAdViewClick(clickableView);
        }
        reportImpressionStat();
    }

    /**
     * Empties the loaded ad so load can pick again, and it also drops any listener. contentId is
     * kept, which lets loadAd skip the entry it picked last. The error listener from
     * setAdErrorListener calls this too.
     */
    private void init() {
        this.pkgName = null;
        this.iconImageName = null;
        this.bigImageName = null;
        this.adDescription = null;

        this.iconBitmap = null;
        this.imageBitmap = null;

        iconUrl = null;
        imageUrl = null;
        callAction = null;
        adClickUrl = null;
        loading = false;
        loaded = false;

        adTitle = null;

        iconBitmapReadyListener = null;
        imageBitmapReadyListener = null;

        bigImageLoaded = false;
        iconImageLoaded = false;
        layoutType = -1;
        adListener = null;
        showTimesLimit = 2;
        mUseTrackUrl = true;
    }

    /**
     * Routes a click by the picked entry. An installed pkgName launches the app, a pkgName that is
     * not installed opens the store listing, and an empty pkgName opens adClickUrl in a browser.
     * With neither set, the click is ignored and no stat is sent.
     */
    private View.OnClickListener adViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(pkgName) && TextUtils.isEmpty(adClickUrl)) {
                return;
            }

            if (!TextUtils.isEmpty(pkgName) && Util.isAppInstalled(context, pkgName)) {
                // 跳转到 APP
                PackageManager pm = context.getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(pkgName);
                // getLaunchIntentForPackage gives null when the package has no launchable
                // activity; then nothing opens, but the stats below still go out.
                if (intent != null) {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else if (!TextUtils.isEmpty(pkgName)) {
                // 跳转到 Google Play 商店
                SharedPreferences sp = Util.getPres(context);
                // Records the click time under the package name and the content id under pkgName +
                // "_id" in Util's prefs.
                sp.edit().putLong(pkgName, System.currentTimeMillis())
                        .putString(pkgName + "_id", contentId).apply();
                if (mUseTrackUrl) {
                    Util.viewTrackedApp(context, adClickUrl);
                } else {
                    Util.viewApp(context, pkgName);
                }
            } else {
                // 跳转到浏览器
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adClickUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            onClickStat(HomeNativeAd.this);
            Map<String, String> map = new HashMap<>();
            map.put("placement", getPlacementName());
            map.put("content_id", contentId);
            map.put("stat", getPlacementName() + "/" + contentId);

            if (HomeNativeAd.this instanceof HomeFullAd && layoutType != -1) {
                map.put("layout_type", String.valueOf(layoutType));
            }

            String homeAppType = Util.getMetaData(context, "home_app_type");
            String eventName;
            if (!TextUtils.isEmpty(homeAppType)) {
                eventName = "sdk1011_home_app_click".replace("1011", homeAppType);
            } else {
                eventName = "sdk1011_home_app_click";
            }

            StatAgent.onEvent(context, eventName, map);

            if (adListener != null) {
                adListener.onClick();
            }
        }
    };

    /**
     * Walks the view tree depth first. Each view other than the root gets a touch listener that
     * sets the click listener on press. The touch listener runs before the view's own touch
     * handling and returns false, so the click listener is already in place when that same press
     * becomes a click.
     */
    private void registerAdViewClick(final View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0, N = vg.getChildCount(); i < N; i++) {
                registerAdViewClick(vg.getChildAt(i));
            }
        }
        // The root ad view already has the click listener set directly
        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        view.setOnClickListener(adViewClickListener);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Mirror of registerAdViewClick: descendants get an inert touch listener and lose their click
     * listener, and the root is left to unregisterView.
     */
    private void unregisterAdViewClick(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0, N = vg.getChildCount(); i < N; i++) {
                unregisterAdViewClick(vg.getChildAt(i));
            }
        }
        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            view.setOnClickListener(null);
        }
    }

    @Override
    public void unregisterView() {
        // The descendants are walked while adView still names the root, so the root check in
        // unregisterAdViewClick holds. adView is nulled last.
        if (this.adView != null) {
            this.adView.setOnClickListener(null);
            unregisterAdViewClick(this.adView);
            this.adView = null;
        }
    }

    /**
     * A displayed ad keeps its state, so reload does nothing until setDisplayingAd(false).
     */
    @Override
    public void reload() {
        if (displayingAd) {
            return;
        }
        init();
        load();
    }

    public void setDisplayingAd(boolean displayingAd) {
        this.displayingAd = displayingAd;
        // Also mirrored into the shared AdConfigManager.fullAdDisplaying flag.
        AdConfigManager.fullAdDisplaying = displayingAd;
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public String getPlatform() {
        return "native_home";
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public void load() {
        if (displayingAd) {
            return;
        }

        // Once an entry has been picked, load does nothing until init clears loaded, as reload
        // does. The load stats go out on every call that starts a task, even if no entry ends up
        // picked.
        if (!loaded) {
            // Set before the task runs, so isLoading is true at once; the task sets it back to
            // false when it ends.
            loading = true;
            loadAd();
            Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
            HashMap<String, String> param = new HashMap<>();
            param.put("country", Util.getCountryCode(context));
            StatAgent.onEvent(context, "sdk100_ad_user", param);
            Util.reportAdLoadStat(context);
        }
    }

    private void loadAd() {
        synchronized (executorLock) {
            // A null or shut-down executor is replaced, so a load after the idle shutdown still
            // runs.
            if (executorService == null || executorService.isShutdown()) {
                executorService = Executors.newSingleThreadExecutor();
            }
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // Cancels a pending idle shutdown; a new one is posted when this task ends.
                    mHandler.removeCallbacks(shutdownExecutorRunnable);
                    SharedPreferences sp = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
                    long firstShowTime = sp.getLong("pref_home_ad_show_time", 0);
                    // An expired window drops all show counts, so every entry becomes eligible
                    // again.
                    if (System.currentTimeMillis() - firstShowTime > HOME_AD_TIME_INTERVAL_LIMIT) {
                        sp.edit().clear().apply();
                    }
                    JSONObject homeAdJson = FirebaseConfigManager.getFirebaseConfigs("home_ad_config");
                    if (homeAdJson != null) {
                        try {
                            deleteUnusedPicFiles(homeAdJson);
                            String placeName = getPlacementName();
                            JSONArray arr = null;
                            // Entries come from the array named after the placement when present,
                            // else from home_ad. A missing array throws, and the catch ends the
                            // task with nothing loaded.
                            if (!TextUtils.isEmpty(placeName) && homeAdJson.has(placeName)) {
                                arr = homeAdJson.getJSONArray(placeName);
                            } else {
                                arr = homeAdJson.getJSONArray("home_ad");
                            }
                            JSONArray showArr = new JSONArray();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                String pkgName = obj.optString("app_pkg_name");

                                // Apps that are already installed are never offered.
                                if (!TextUtils.isEmpty(pkgName) && Util.isAppInstalled(
                                        context, pkgName)) {
                                    continue;
                                }

                                String contentId = obj.optString("content_id");
                                showTimesLimit = obj.optInt("show_times", 2);
                                // Entries without a content_id are never capped. The others stay
                                // while their count in ad.prefs is below their own show_times.
                                if (TextUtils.isEmpty(contentId) ||
                                        sp.getInt(contentId, 0) < showTimesLimit) {
                                    showArr.put(obj);
                                }
                            }

                            // With no eligible entry the task ends early, with the same cleanup as
                            // the normal end below.
                            if (showArr.length() == 0) {
                                loading = false;
                                mHandler.postDelayed(shutdownExecutorRunnable, 10000);
                                return;
                            }

                            int ratioSum = 0;
                            JSONArray validArr = new JSONArray();
                            for (int i = 0; i < showArr.length(); i++) {
                                JSONObject obj = showArr.getJSONObject(i);

                                // contentId survives init, so the entry picked last time is
                                // skipped and a reload moves on to another one. If it was the only
                                // eligible entry, validArr is empty and nothing loads.
                                if (TextUtils.equals(contentId, obj.optString("content_id"))) {
                                    continue;
                                }

                                // A missing ratio counts as 100.
                                int ratio = obj.optInt("ratio", 100);
                                ratioSum += ratio;
                                validArr.put(obj);
                            }

                            // Weighted pick. With ratios 100 and 50, ratioSum is 150 and randomNum
                            // is in [0, 149]. The first entry wins when randomNum < 100. If every
                            // ratio is 0, the first entry is taken. If validArr is empty, nothing
                            // is loaded.
                            Random random = new Random(System.currentTimeMillis());
                            // 生成随机数
                            int randomNum = 0;
                            if (ratioSum > 0) {
                                randomNum = random.nextInt(ratioSum);
                            }
                            int currentRatio = 0;

                            for (int i = 0; i < validArr.length(); i++) {
                                JSONObject obj = validArr.getJSONObject(i);
                                int ratio = obj.optInt("ratio", 100);
                                currentRatio = currentRatio + ratio;

                                // In the example the running totals are 100 then 150, so randomNum
                                // 120 fails the first entry and takes the second.
                                if (randomNum < currentRatio || ratioSum == 0) {
                                    loadResource(obj);
                                    // loaded is set before the images arrive; isLoaded also waits
                                    // on the image flags.
                                    loaded = true;
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadIconImage();
                                            loadBigImage();
                                        }
                                    });
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    // Reached after a pick, after an empty validArr, after an exception, or when
                    // the config is missing. The executor then shuts down after 10 idle seconds.
                    loading = false;
                    mHandler.postDelayed(shutdownExecutorRunnable, 10000);
                }
            });
        }
    }

    /**
     * Copies the picked entry into the fields that the getters, the click listener and the stats
     * read. optString gives an empty string for an absent key.
     */
    private void loadResource(JSONObject jsonObject) {
        this.pkgName = jsonObject.optString("app_pkg_name");
        this.iconImageName = jsonObject.optString("icon_name");
        this.bigImageName = jsonObject.optString("image_name");
        this.adTitle = jsonObject.optString("ad_name");
        this.adDescription = jsonObject.optString("ad_desc");
        this.iconUrl = jsonObject.optString("icon_url");
        this.imageUrl = jsonObject.optString("image_url");
        this.callAction = jsonObject.optString("action");
        this.adClickUrl = jsonObject.optString("ad_click");
        this.contentId = jsonObject.optString("content_id");
        this.layoutType = jsonObject.optInt("layout_type", -1);
        this.mUseTrackUrl = jsonObject.optBoolean("use_track_url", true);
    }

    @Override
    public boolean isLoaded() {
        // A displayed ad is reported ready regardless of its images.
        if (displayingAd) {
            return true;
        }

        if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(imageUrl)) {
            return false;
        }

        // The readiness check applies to a HomeFullAd, to any entry with an icon, and to a big
        // image that is not yet decoded or is at least 0.85 as wide as tall. A non-full ad with
        // only a loaded big image that is narrower, such as 600x800 (0.75), is reported not
        // loaded.
        if (this instanceof HomeFullAd
                || !TextUtils.isEmpty(iconUrl)
                || !bigImageLoaded
                || imageBitmap == null
                || (float) imageBitmap.getWidth() / imageBitmap.getHeight() >= 0.85f) {
            // Ready when an entry was picked and every image that has a URL has finished loading.
            boolean isLoaded = loaded
                    && (TextUtils.isEmpty(imageUrl) || bigImageLoaded)
                    && (TextUtils.isEmpty(iconUrl) || iconImageLoaded);
            // Fires the event once a day: "last_home_ad_loaded" keeps the time it last fired.
            if (isLoaded && !DateUtils.isToday(Util.getPres(context).getLong("last_home_ad_loaded", 0))) {
                StatAgent.onEvent(context, "sdk101_home_app_ready_to_show");
                Util.getPres(context).edit().putLong("last_home_ad_loaded", System.currentTimeMillis()).apply();
            }

            return isLoaded;
        } else {
            return false;
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isIpSensitive() {
        return false;
    }

    /**
     * True when the picked entry names a package that is now installed.
     */
    public boolean isAdInstallSuccess() {
        return !TextUtils.isEmpty(pkgName) && Util.isAppInstalled(context, pkgName);
    }

    /**
     * Uses the cached file in the cache dir's pic folder when it exists. Otherwise it creates the
     * folder, hands the path to loadIconBitmap and makes sure an error listener exists.
     */
    private void loadIconImage() {
        if (TextUtils.isEmpty(iconImageName) || TextUtils.isEmpty(iconUrl)) {
            return;
        }

        String filePath = context.getCacheDir().getPath() + PIC_DIR;
        final String iconImagePath = filePath + iconImageName;
        File iconImageFile = new File(iconImagePath);
        if (iconImageFile.exists()) {
            iconImageLoaded = true;
            iconBitmap = BitmapFactory.decodeFile(iconImagePath);
        } else {
            new File(filePath).mkdirs();
            loadIconBitmap(iconImagePath);
            setAdErrorListener();
        }
    }

    /**
     * Installs a default listener only when none is set. Its onError resets state with init, so
     * after an image failure the ad reads as not loaded until a new load.
     */
    private synchronized void setAdErrorListener() {
        if (adListener == null) {
            adListener = new AdListenerAdapter() {
                @Override
                public void onError() {
                    super.onError();
                    init();
                }
            };
        }
    }

    private void loadBigImage() {
        if (TextUtils.isEmpty(bigImageName) || TextUtils.isEmpty(imageUrl)) {
            return;
        }

        String filePath = context.getCacheDir().getPath() + PIC_DIR;
        final String bigImagePath = filePath + bigImageName;
        File imageFile = new File(bigImagePath);
        if (imageFile.exists()) {
            try {
                // If decodeFile runs out of memory, the image stays unloaded and an event names
                // the file. That keeps isLoaded false while imageUrl is set.
                imageBitmap = BitmapFactory.decodeFile(bigImagePath);
                bigImageLoaded = true;
            } catch (OutOfMemoryError error) {
                bigImageLoaded = false;
                StatAgent.onEvent(context, "load_big_image_file_exception", bigImageName);
            }
        } else {
            new File(filePath).mkdirs();
            loadImageBitmap(bigImagePath);
            setAdErrorListener();
        }
    }

    /**
     * Gathers entries from every array in the config, not just this placement, and keeps the icon
     * and image names of entries whose app is not installed. A file in the pic folder whose name
     * contains none of the kept names is deleted. A missing folder leaves listFiles null, and then
     * nothing happens.
     */
    private void deleteUnusedPicFiles(JSONObject configJson) {
        JSONArray findArr = new JSONArray();
        Iterator iterator = configJson.keys();
        while (iterator.hasNext()) {
            JSONArray array = configJson.optJSONArray((String) iterator.next());
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        // Items that are not objects are added too; getJSONObject fails on them
                        // below, and the catch skips them.
                        findArr.put(array.get(i));
                    } catch (JSONException e) {
                        // do nothing
                    }
                }
            }
        }

        File picDir = new File(context.getCacheDir().getPath() + PIC_DIR);
        File[] picFiles = picDir.listFiles();
        List<String> fileNames = new ArrayList<>();
        if (picFiles != null && picFiles.length > 0) {
            for (int i = 0; i < findArr.length(); i++) {
                try {
                    JSONObject obj = findArr.getJSONObject(i);
                    String pkgName = obj.optString("app_pkg_name");
                    if (!TextUtils.isEmpty(pkgName) && Util.isAppInstalled(context, pkgName)) {
                        continue;
                    }

                    String iconName = obj.optString("icon_name");
                    String imageName = obj.optString("image_name");
                    // indexOf keeps the list free of duplicates.
                    if (!TextUtils.isEmpty(iconName) &&  fileNames.indexOf(iconName) == -1) {
                        fileNames.add(iconName);
                    }
                    if (!TextUtils.isEmpty(imageName) && fileNames.indexOf(imageName) == -1) {
                        fileNames.add(imageName);
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }

            for (File file : picFiles) {
                String fileName = file.getName();
                boolean found = false;
                for (String record : fileNames) {
                    // Matching is by substring, so a kept name a.png also keeps a file named
                    // xa.png.bak.
                    if (fileName.contains(record)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    file.delete();
                }
            }
        }
    }

}

/*
 * Collects app-wide helpers: startup wiring, connectivity and package queries, country lookup,
 * promo date checks, share and Facebook intents, simple view animations and event logging. initApp
 * is the entry point and runs its steps in a fixed order: ad lifecycle callbacks, analytics,
 * VpnAgent init and prepare, ads, then VIP setup. VIP setup reads the first-launch time from
 * PrefsUtil's file under the same key that AdHelper hands to AdConfigManager. Event logging
 * attaches the network country from getCountryCode to every event, and the promo check uses that
 * same lookup to exclude listed countries.
 */
package free.vpn.unblock.proxy.vpnmonster.util;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.helper.NotificationHelper;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.engine.VipAgent;

import com.crashlytics.android.core.CrashlyticsCore;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.activity.AdLifecycleCallbacks;
import free.vpn.unblock.proxy.vpnmonster.activity.AppContext;
import free.vpn.unblock.proxy.vpnmonster.activity.MainActivity;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class AppUtils {
	public static void initApp(Context context) {
		// The cast requires context to be the Application object itself; any other context throws
		// ClassCastException here.
		AdLifecycleCallbacks.register((Application) context);

		initAnalytics(context);
		// VpnAgent must be initialized before getInstance is used, both for prepare and for the
		// intent and name setup further down.
		VpnAgent.init(context);
		VpnAgent.getInstance().prepare();
		// AdHelper itself skips this step for VIP users, so ads stay off for them.
		AdHelper.initAds(context);
		// Uses the same preference key that AdHelper passes to AdConfigManager.init. If nothing is
		// stored, the value reads as 0.
		VipAgent.init(context, PrefsUtil.getLong2(context, "first_launch_millis"));
		// The purchase screen's variant (1 = A, 2 = B) is drawn once for the install and kept.
		if (PrefsUtil.getInt2(context, "show_vip_product_type") == 0) {
			// nextInt(2) yields 0 or 1, so the stored value is 1 or 2. The check above depends on
			// a missing key reading as 0.
			PrefsUtil.putInt2(context, "show_vip_product_type", new Random().nextInt(2) + 1);
		}

		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// VpnAgent receives a PendingIntent, with request code 0 and flags 0, that opens
		// MainActivity in a new task.
		VpnAgent.getInstance().setConfigIntent(PendingIntent.getActivity(context, 0, intent, 0));
		NotificationHelper.setNotificationActivityClass(MainActivity.class);
		VpnAgent.getInstance().setVpnName(context.getString(R.string.app_name));
	}

	private static void initAnalytics(Context context) {
		StatAgent.init(context);
		// Remote config, whose values fall back to the assets "<key>.default" (the ad placements)
		FirebaseConfigManager.updateOnlineConfig(context, 0);
		// The Flurry key comes from the manifest meta-data entry FLURRY_API_KEY.
		StatAgent.setFlurryApiKey(context, Util.getMetaData(context, "FLURRY_API_KEY"));
		Fabric.with(context, new CrashlyticsCore.Builder()
				.disabled(false)
				.build());
	}

	/**
	 * The flag and area come from the check_flag and check_area preferences, each empty if never
	 * set. VpnAgent picks the node from these together with the VIP status.
	 */
	public static VpnNode getRecommendedNode(Context context) {
		String flag = PrefsUtil.getString2(context, "check_flag");
		String area = PrefsUtil.getString2(context, "check_area");
		return VpnAgent.getRecommendedNode(flag, area, VpnData.isVipUser());
	}

	public static Drawable getFlagDrawable(Context context, String country) {
		try {
			// Builds a resource name such as flag_us from country "US" and looks it up by name.
			// getIdentifier returns 0 when no such drawable exists. The exception from loading id
			// 0, or from a null country, is caught, and the method returns null.
			int id = context.getResources().getIdentifier(String.format("flag_%s", country.toLowerCase(Locale.US)), "drawable", context.getApplicationInfo().packageName);
			return ContextCompat.getDrawable(context, id);
		} catch (Exception ex) {
			Logger.logError("tag", ex.getMessage());
		}
		return null;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when the service is unavailable or there is no active network.
		if (cm == null) return false;

		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		if (context == null) return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;

		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only an active Wi-Fi network counts; mobile data or any other active type returns false.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
	}

	public static int getVersionCode(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 marks a package that could not be found, so isVersionAtLeast then returns false
			// for any positive version.
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "1.0";
		}
	}

	/**
	 * 检测目标应用是否安装
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		// Any Throwable from the lookup, including NameNotFoundException for an absent package,
		// leaves applicationInfo null and gives false.
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
		} catch (Throwable e) {
		}
		if (applicationInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	public static Intent getShareIntent(Context context) {
		String shareContent = context.getString(R.string.settings_share_content);
		String shareUrl = getPlayStoreUrl(context);
		// The message is the share text, a CRLF line break, then the Play Store link built from
		// this app's package name.
		String shareMessage = shareContent + "\r\n" + shareUrl;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, shareContent);
		intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}

	public static String getPlayStoreUrl(Context context) {
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}

	public static int dpToPx(Context context, float dp) {
		// The cast truncates. For example, 1.5 dp at density 1.5 gives 2.25, which becomes 2.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object value = info.metaData.get(key);
			// String.valueOf turns the null of a missing key into the text "null" rather than an
			// empty string.
			return String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getProcessName(Context context, int pid) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans the running processes for the given pid. Returns null when the list is unavailable
		// or no entry matches.
		List<ActivityManager.RunningAppProcessInfo> processInfoList = manager.getRunningAppProcesses();
		if (processInfoList == null) return null;

		for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
			if (processInfo.pid == pid) {
				return processInfo.processName;
			}
		}
		return null;
	}

	public static void fadeIn(View view) {
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		// Both fades last 480 ms. The view is made visible first so the fade from alpha 0 can be
		// seen.
		animation.setDuration(480);

		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	public static void fadeOut(View view) {
		AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(480);

		// The view is set INVISIBLE, which keeps its layout space, before the fade-out animation
		// starts.
		view.setVisibility(View.INVISIBLE);
		view.startAnimation(animation);
	}

	public static String getCountryCode() {
		// Uses the application singleton rather than a caller's context. An empty network country
		// gives "??"; otherwise the code is upper-cased, so "us" becomes "US".
		AppContext context = AppContext.getInstance();
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String code = manager.getNetworkCountryIso();
		if (TextUtils.isEmpty(code)) {
			code = "??";
		} else {
			code = code.toUpperCase(Locale.US);
		}
		return code;
	}

	public static boolean isVersionAtLeast(Context context, int version) {
		return AppUtils.getVersionCode(context) >= version;
	}

	public static boolean isInPromoPeriod() {
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is 0-based, so 11 is December, and the day test admits the 16th to the
		// 26th. For example, December 20 passes and December 27 fails, provided the country is not
		// excluded.
		return isAllowedPromoCountry() && month == 11 && day > 15 && day < 27;
	}

	private static boolean isAllowedPromoCountry() {
		String country = AppUtils.getCountryCode();
		// Compares against upper-case codes to match getCountryCode's output. An unknown country
		// ("??") is allowed.
		return !country.equals("SA")
				&& !country.equals("AE")
				&& !country.equals("EG")
				&& !country.equals("IR")
				&& !country.equals("TR")
				&& !country.equals("MY");
	}

	public static boolean isNetflixNode(VpnNode node) {
		// Matches any area that contains "netflix" in any letter case, such as "US Netflix".
		return node != null
				&& !TextUtils.isEmpty(node.getArea())
				&& node.getArea().toLowerCase(Locale.US).contains("netflix");
	}

	/**
	 * Unlike getCountryCode, this returns the network ISO unchanged, without upper-casing. When
	 * that is empty, it falls back to the country of the first system locale, taken from
	 * LocaleList on Android N and later.
	 */
	public static String getCountryIso(Context context) {
		String countryIso = "";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			countryIso = tm.getNetworkCountryIso();
			if (!TextUtils.isEmpty(countryIso)) return countryIso;
		}

		Locale locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) locale = LocaleList.getDefault().get(0);
		else locale = Locale.getDefault();
		countryIso = locale.getCountry();
		return countryIso;
	}

	public static Intent getFacebookIntent(Context context, String url) {
		// Uses the Facebook app's page link when its package is installed, otherwise the mobile
		// site. In both cases url is appended as the page path.
		if (AppUtils.isAppInstalled(context, "com.facebook.katana")) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + url));
		} else {
			// open via browser
			return new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/" + url));
		}

	}

	public static void logEvent(Context context, String tag) {
		// Passing null params still sends the country parameter.
		logEventWithParams(context, tag, null);
	}

	public static void logEventWithParams(Context context, String tag, Map<String, String> params) {
		Map<String, String> eventParams = new HashMap<>();
		eventParams.put("country", AppUtils.getCountryCode());
		if (params != null) {
			// putAll runs after the country is set, so a caller's own "country" entry replaces it.
			eventParams.putAll(params);
		}
		Logger.logInfo("SWAY", "statistics: " + tag + " / params: " + eventParams);
		StatAgent.onEvent(context, tag, eventParams);
	}

	public static Animation createZoomInAnimation() {
		// Scales from 0 to full size around a pivot at 40% of the width and the bottom edge. It
		// starts 1 s after being launched and lasts 1 s, and fillAfter keeps the final full size.
		ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF,
				0.4f, Animation.RELATIVE_TO_SELF, 1);
		scale.setStartOffset(1000);
		scale.setFillAfter(true);
		scale.setDuration(1000);

		return scale;
	}
}

/*
 * Gathers device, network and app details for reports and support mail, and reads the app's
 * manifest meta-data and signing certificate. getPhoneInfo calls the private version, network and
 * country helpers and packs their answers into one JSON object, which getMailSuffix then turns
 * into plain text lines. Every method is static and keeps no state, so each call asks the
 * platform's system services or package manager afresh.
 */
package co.mellevel.lib.fb.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    public static JSONObject getPhoneInfo(Context context) throws JSONException {

        final TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = teleMgr.getNetworkOperatorName();

        JSONObject phoneInfo = new JSONObject();
        final String packageName = context.getPackageName();
        phoneInfo.put("country", getCountry(context));
        phoneInfo.put("app_package_name", packageName);
        phoneInfo.put("app_version", getVersionName(context));
        phoneInfo.put("network_type", getNetWorkType(context));
        // getNetworkOperatorName may return null, and an empty string is stored instead so the
        // "operator_name" key is always present.
        if (operatorName == null) {
            operatorName = "";
        }
        phoneInfo.put("operator_name", operatorName);
        phoneInfo.put("dev_model", Build.MANUFACTURER + " " + Build.MODEL);
        phoneInfo.put("sys_version", "Android " + Build.VERSION.RELEASE);
        phoneInfo.put("sys_language", Locale.getDefault().toString());
        return phoneInfo;
    }

    /**
     * Returns this app's installed versionName, or "1.0" when the package manager cannot find its
     * own package.
     */
    private static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "1.0";
    }

    /**
     * Reports "Wifi" whenever a Wi-Fi network is connected, even if mobile data is connected too.
     * Otherwise it returns the mobile generation from getMobileNetWorkType. It returns
     * "No_Network" when neither network is connected or its lookup returns null.
     */
    private static String getNetWorkType(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfoNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfoNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        String netWorkType = "No_Network";
        if (wifiInfoNet != null && wifiInfoNet.isConnected()) {
            netWorkType = "Wifi";
        } else if (mobileInfoNet != null && mobileInfoNet.isConnected()) {
            netWorkType = getMobileNetWorkType(mContext);
        }

        return netWorkType;
    }

    /**
     * Maps the radio technology code to a generation label. Any code not listed, such as
     * NETWORK_TYPE_UNKNOWN or a newer technology, falls through to "Unknown_Mobile_Type".
     */
    private static String getMobileNetWorkType(Context mContext) {
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        int networkType = manager.getNetworkType();
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
        }

        return "Unknown_Mobile_Type";
    }

    /**
     * Returns the current network's ISO country code in upper case, so "us" becomes "US". A null
     * context or a null code gives "". Upper-casing uses Locale.US so the result does not depend
     * on the device language.
     */
    public static String getCountry(Context context) {
        String country = "";
        if (context == null)
            return country;
        TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        country = teleMgr.getNetworkCountryIso();
        return (country != null) ? country.toUpperCase(Locale.US) : "";
    }

    /**
     * Reads the integer meta-data "app_type" from the manifest, and Bundle.getInt gives 0 when the
     * key is absent. Any failure, including a missing meta-data bundle, is logged and gives -1.
     */
    public static int getAppType(Context context) {
        try {
            final String packageName = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            return appInfo.metaData.getInt("app_type");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // When no view has focus, a fresh unattached View stands in so that getWindowToken can
        // still be called without a null dereference.
        if (null == view) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 获取 meta-data 数据
     */
    public static String getMetaData(Context context, String name) {
        // Returns the meta-data value converted with String.valueOf, so an integer entry 101 comes
        // back as "101". It returns null when the key is absent or any lookup throws, including
        // when the app declares no meta-data at all.
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData.get(name) != null) {
                return String.valueOf(appInfo.metaData.get(name));
            }
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * Hashes the first signing certificate that gives a non-empty encoding with SHA-1 and returns
     * the Base64 text trimmed, because Base64.DEFAULT appends a line break. It returns "-" when no
     * certificate yields a digest or any step throws.
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static String getAppSignature(Context context) {
        try {
            final String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signature.toByteArray());
                final String encode = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                if (!TextUtils.isEmpty(encode)) {
                    return encode.trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }

    /**
     * Builds a text block to append to support mail. It starts with a dashed separator line,
     * followed by "key: value" lines for country, app version, operator, network type, system
     * version, device model and language. The last line has no trailing newline, and a uid of 0
     * leaves out the user_id line. If getPhoneInfo throws, only the separator line is returned.
     */
    public static String getMailSuffix(Context context, int uid) {
        String mailSuffix = "--------------------------\n";
        try {
            JSONObject phoneInfo = Util.getPhoneInfo(context);
            mailSuffix += "country: " + phoneInfo.optString("country") + "\n";
            mailSuffix += "app_version: " + phoneInfo.optString("app_version") + "\n";
            if (uid != 0) {
                mailSuffix += "user_id: " + uid + "\n";
            }
            mailSuffix += "operator_name: " + phoneInfo.optString("operator_name") + "\n";
            mailSuffix += "network_type: " + phoneInfo.optString("network_type") + "\n";
            mailSuffix += "sys_version: " + phoneInfo.optString("sys_version") + "\n";
            mailSuffix += "dev_model: " + phoneInfo.optString("dev_model") + "\n";
            mailSuffix += "sys_language: " + phoneInfo.optString("sys_language");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mailSuffix;
    }
}

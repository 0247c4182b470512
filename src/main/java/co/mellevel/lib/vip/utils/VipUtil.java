/*
 * Provides static helpers for the VIP module. They convert dp to pixels and find the foreground
 * app, using a hidden process-state field on Android 5.0 and later. They read manifest meta-data
 * and version names and test for an executable su binary through "ls -l". They read the network
 * country and build package-scoped broadcast actions. Each helper is independent and keeps no
 * state between calls.
 */
package co.mellevel.lib.vip.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/**
 * 相应vip模块的小部件
 */
public class VipUtil {

    /**
     * 获取dp换算成像素px
     *
     * @param context 上下文
     * @param dp      dp
     * @return px
     */
    public static int getPixel(Context context, int dp) {
        // applyDimension multiplies by the display density and the cast truncates. For example, 15
        // dp at density 1.5 gives 22.5, returned as 22.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * 获取当前前台应用
     *
     * @param context 上下文
     * @return 应用包名
     */
    public static String getCurrentApp(Context context) {
        // Lollipop and later take the process-list route. Older releases still get the top task
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return getCurrentAppNew(context);
        else
            return getCurrentAppOld(context);
    }

    /**
     * 5.0之前获取
     *
     * @param context 上下文
     * @return 包名
     */
    private static String getCurrentAppOld(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asking for one task returns only the most recent one, whose top activity is taken as the
        // foreground app.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (null == list || list.size() == 0) {
            return null;
        }
        return list.get(0).topActivity.getPackageName();
    }

    /**
     * 5.0之后获取
     *
     * @param context 上下文
     * @return 包名
     */
    private static String getCurrentAppNew(Context context) {
        @SuppressWarnings("JavaReflectionMemberAccess")
        Field processStateField = null;
        try {
            // processState is not public, so it is looked up by reflection. If the field cannot be
            // found, the method returns "" instead of null.
            processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        if (processStateField == null) {
            return "";
        }

        ActivityManager.RunningAppProcessInfo foregroundInfo = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null && processes.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only processes that are foreground with no specific importance reason are
                // checked for the top process state.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {

                    Integer state = null;
                    try {
                        // getInt on a non-public field can throw IllegalAccessException. In that
                        // case state stays null and the process is skipped.
                        state = processStateField.getInt(process);
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    // 2: 处于顶层的进程状态
                    if (state != null && state == 2) {
                        foregroundInfo = process;
                        break;
                    }
                }
            }
        }

        // A process can host several packages, and only the first listed one is returned. If no
        // process matched, the result is null.
        return foregroundInfo != null && foregroundInfo.pkgList.length > 0 ? foregroundInfo.pkgList[0] : null;
    }

    /**
     * 获取Manifest 中 application 节点的meta-data数据值
     *
     * @param context 上下文
     * @param key     要查找的key
     * @return key对应的value
     */
    public static String getMetaData(Context context, String key) {
        try {
            String pkgName = context.getPackageName();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            // If the key is absent, get returns null and String.valueOf turns it into the text
            // "null". If metaData itself is null, the catch returns "".
            Object obj = info.metaData.get(key);
            return String.valueOf(obj);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return "";
        }
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getVersionName(Context context) {
        return getVersionName(context, context.getPackageName());
    }

    public static String getVersionName(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed is reported as version "1.0".
            return "1.0";
        }
    }

    public static boolean isRoot() {
        // Each of the two usual su locations is checked: first that the file exists, then that its
        // permission bits allow running it.
        String binPath = "/system/bin/su";
        String xBinPath = "/system/xbin/su";
        if (new File(binPath).exists() && isExecutable(binPath))
            return true;
        if (new File(xBinPath).exists() && isExecutable(xBinPath))
            return true;
        return false;
    }

    private static boolean isExecutable(String filePath) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("ls -l " + filePath);
            // 获取返回内容
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String str = in.readLine();
            // The first line of "ls -l" starts with the mode string. Index 3 is the owner execute
            // slot, so "-rwsr-xr-x" gives 's' (setuid and executable) and counts as runnable.
            if (str != null && str.length() >= 4) {
                char flag = str.charAt(3);
                if (flag == 's' || flag == 'x')
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                // The child process is destroyed on every path, including the early return true
                // from inside the try.
                p.destroy();
            }
        }
        return false;
    }

    public static String getCountry(Context context) {
        if (context == null) {
            return "";
        }

        String countryCode = "";

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkCountryIso gives the country of the registered network, so it may be empty
        // without a network. This method returns it unchanged.
        countryCode = telephonyManager.getNetworkCountryIso();

        if (countryCode == null) {
            return "";
        }
        return countryCode;
    }

    public static String getCountryCode(Context context) {
        if (context == null) {
            return "??";
        }

        String countryCode;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        countryCode = telephonyManager.getNetworkCountryIso();
        // Only a two-letter code is accepted and upper-cased with Locale.US, so "de" becomes "DE".
        // Anything else, including an empty string, yields "??".
        if (countryCode != null && countryCode.length() == 2) {
            return countryCode.toUpperCase(Locale.US);
        }

        return "??";
    }

    public static String getVipAction(Context context, String action) {
        // Prefixing the package name keeps the action unique to this app. For example,
        // "vip_order_verified" becomes "<package>.vipsdk.vip_order_verified".
        return context.getPackageName() + ".vipsdk." + action;
    }
}

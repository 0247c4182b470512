/*
 * Reads the integer "app_type" from the application's manifest metadata once, in init. It maps
 * that number to an AppType and keeps the result in a static field that getAppType returns. Before
 * init runs, the value is NotFound (0).
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ProductTypeManager {

    public final static int APP_TYPE_NOT_FOUND = 0;
    public final static int APP_TYPE_MASTER = 101;
    public final static int APP_TYPE_PRO = 102;
    public final static int APP_TYPE_SNAP = 103;
    public final static int APP_TYPE_TURBO = 104;
    public final static int APP_TYPE_ROBOT = 105;
    public final static int APP_TYPE_MONSTER = 107;

    private static AppType sAppType = AppType.NotFound;

    public static void init(Context context) {
        // Uses the application context, so the caller's context is not needed after this call.
        initAppType(context.getApplicationContext());
    }

    public static int getAppType() {
        return sAppType.intValue();
    }

    public enum AppType {
        NotFound(APP_TYPE_NOT_FOUND),
        Master(APP_TYPE_MASTER),
        Pro(APP_TYPE_PRO),
        Snap(APP_TYPE_SNAP),
        Turbo(APP_TYPE_TURBO),
        Robot(APP_TYPE_ROBOT),
        Monster(APP_TYPE_MONSTER);

        /**
         * The -1 is always replaced, because every constant passes its value to the constructor.
         */
        private int intValue = -1;

        AppType(int value) {
            intValue = value;
        }

        public int intValue() {
            return intValue;
        }

        /**
         * Only 0 maps to NotFound, and any unlisted value falls back to Master. A metadata bundle
         * that is missing makes getAppType(Context) return -1, which gives Master.
         */
        public static AppType parseType(int value) {
            switch (value) {
                case 0:
                    return NotFound;
                case APP_TYPE_MASTER:
                    return Master;
                case APP_TYPE_PRO:
                    return Pro;
                case APP_TYPE_SNAP:
                    return Snap;
                case APP_TYPE_TURBO:
                    return Turbo;
                case APP_TYPE_ROBOT:
                    return Robot;
                case APP_TYPE_MONSTER:
                    return Monster;
                default:
                    return Master;
            }
        }
    }

    private static void initAppType(Context context) {
        int type = getAppType(context);
        sAppType = AppType.parseType(type);
    }

    private static int getAppType(Context context) {
        int type = -1;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Bundle.getInt returns 0 for a missing key, so a bundle without "app_type" gives
            // NotFound. A null metaData throws here and leaves -1, which parseType turns into
            // Master.
            type = bundle.getInt("app_type");
        } catch (Throwable e) {
            // metadata missing or unreadable: keep -1
        }
        return type;
    }

}

/*
 * Chooses the AppHelper implementation for the app type that ProductTypeManager reports, creating
 * a new instance on each call.
 */
package co.mellevel.lib.helper;

import co.mellevel.lib.stat.ProductTypeManager;

public class HelperFactory {

    public static AppHelper getAppHelper() throws AppTypeNotFoundException {
        int appType = ProductTypeManager.getAppType();
        return getAppHelper(appType);
    }

    private static AppHelper getAppHelper(int appType) throws AppTypeNotFoundException {
        // 0 is treated as a missing "app_type" manifest entry and raises AppTypeNotFoundException.
        if (appType == 0) {
            throw new AppTypeNotFoundException("Necessary meta-data config for 'app_type' is not found in app's Manifest.xml, please check");
        }

        switch (appType) {
            case 101:
                return new MasterHelper();
            case 102:
                return new MasterProHelper();
            case 105:
                return new RobotHelper();
            case 103:
                return new SnapHelper();
            case 107:
                return new MonsterHelper();
            // Any other nonzero type code falls back to MasterHelper.
            default:
                return new MasterHelper();
        }
    }
}

/*
 * Picks the VIP helper from the app type that ProductTypeManager reports. Three known codes map to
 * dedicated helpers, zero counts as missing manifest configuration and raises
 * AppTypeNotFoundException, and any other value gets the simple implementation. Each call builds a
 * new helper object.
 */
package co.mellevel.lib.vip.engine;

import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.vip.impl.VipMasterHelper;
import co.mellevel.lib.vip.impl.VipMonsterHelper;
import co.mellevel.lib.vip.impl.VipProHelper;
import co.mellevel.lib.vip.impl.VipSimpleImpl;
import co.mellevel.lib.vip.interfaces.VipInterface;

// Factory class to get the requested helper implementation
public class VipFactory {

    /**
     * @return the default implementation according to the configured app type
     */
    public static VipInterface getVipHelper() throws AppTypeNotFoundException {
        return getVipHelper(ProductTypeManager.getAppType());
    }

    private static VipInterface getVipHelper(int appType) throws AppTypeNotFoundException {
        // Zero is handled before the switch, so it never reaches the default branch; for example
        // 101 gives VipMasterHelper while 105 gives VipSimpleImpl.
        if (appType == 0) {
            throw new AppTypeNotFoundException("Necessary meta-data config for" +
                    " 'app_type' is not found in app's Manifest.xml, please check");
        }
        switch (appType) {
            case 101:
                return new VipMasterHelper();
            case 102:
                return new VipProHelper();
            case 107:
                return new VipMonsterHelper();
            default:
                return new VipSimpleImpl();
        }
    }
}

package co.mellevel.lib.utils;

import android.content.Context;

/**
 * Holds whether ads are to be blocked while the VPN runs.
 */
public class AdTools {
    private static AdTools instance;
    private boolean blockMode;

    public static synchronized AdTools getInstance(Context context) {
        if (instance == null) {
            instance = new AdTools();
        }
        return instance;
    }

    public void enableBlockMode(boolean enable) {
        blockMode = enable;
    }
}

package co.mellevel.lib.rate;

import android.content.Context;

import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;

/**
 * Decides about the rate prompt. The app counts successful connections in connect_success_times
 * and stores that count in click_rate_count when a star is tapped; the prompt is due after each
 * connection until a star has been tapped (a Later leaves it due), and not after that.
 */
public class RateManager {

    /**
     * A full-screen ad may take the scene only when the rate prompt is not due in it.
     */
    public static boolean allowFullAd(Context context, String scene) {
        return PrefsUtil.getInt2(context, "click_rate_count") > 0;
    }

    /**
     * Null when the prompt is not due, so the scene can show something else.
     */
    public static RateDialogFragment getRateFragment(Context context, String scene) {
        if (allowFullAd(context, scene)) {
            return null;
        }
        return forceGetRateFragment(context, scene);
    }

    /**
     * A prompt whenever the user asks for it, e.g. from the menu.
     */
    public static RateDialogFragment forceGetRateFragment(Context context, String scene) {
        return new RateDialogFragment();
    }
}

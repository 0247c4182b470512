/*
 * Reads the remote JSON vip_purchase_config.json to decide three purchase-screen switches by
 * country: free trial, guide and price-off. Each country test compares array entries
 * case-insensitively against getCountryIso, so "us" and "US" match. A missing config, a missing
 * array or no match leaves trial and guide allowed. Price-off defaults to off and also needs a
 * valid date window.
 */
package free.vpn.unblock.proxy.vpnmonster.util;

import android.content.Context;

import co.mellevel.lib.stat.config.FirebaseConfigManager;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipConfigChecker {

  /**
   * Returns false when the user's country is listed in "no_trial_countries".
   */
  public static boolean isTrialAllowed(Context context) {
    boolean result = true;
    JSONObject json = FirebaseConfigManager.getOnlineJson("vip_purchase_config.json");
    if (json != null) {
      final JSONArray array = json.optJSONArray("no_trial_countries");
      String countryIso = AppUtils.getCountryIso(context);
      if (array != null) {
        for (int i = 0; i < array.length(); i++) {
          String data = array.optString(i);
          if (data.equalsIgnoreCase(countryIso)) {
            result = false;
            break;
          }
        }
      }
    }
    return result;
  }

  public static boolean isGuideAllowed(Context context) {
    boolean result = true;
    JSONObject json = FirebaseConfigManager.getOnlineJson("vip_purchase_config.json");
    if (json != null) {
      final JSONArray array = json.optJSONArray("no_guide_countries");
      String countryIso = AppUtils.getCountryIso(context);
      if (array != null) {
        for (int i = 0; i < array.length(); i++) {
          String data = array.optString(i);
          // An entry "all" turns the guide off for every country.
          if (data.equalsIgnoreCase("all")
          || data.equalsIgnoreCase(countryIso)) {
            result = false;
            break;
          }
        }
      }
    }
    return result;
  }

  public static boolean isPriceOffActive(Context context) {
    boolean result = false;
    JSONObject json = FirebaseConfigManager.getOnlineJson("vip_purchase_config.json");
    // An empty object is treated the same as no config, leaving price-off off.
    if (json != null && json.length() > 0) {
      final JSONObject config = json.optJSONObject("price_off");
      if (config != null && config.length() > 0) {
        final JSONArray array = config.optJSONArray("no_off_countries");
        String countryIso = AppUtils.getCountryIso(context);
        if (array != null) {
          for (int i = 0; i < array.length(); i++) {
            String data = array.optString(i);
            // A country match returns false at once, before any date field is read.
            if (data.equalsIgnoreCase("all")
                    || data.equalsIgnoreCase(countryIso)) {
              return false;
            }
          }
        }

        // check date range
        String startStr = config.optString("start_date");
        // start_date must be exactly 8 characters in year, month, day order; a missing value comes
        // back empty from optString and fails here.
        if (startStr.length() != 8) {
          Logger.logError("VIP", "vip_config: start date format error!");
          return false;
        }
        // A missing last_days reads as 0 and also ends with false.
        final int lastDays = config.optInt("last_days");
        if (lastDays <= 0) {
          Logger.logError("VIP", "vip_config: last days must at least 1 day!");
          return false;
        }
        Calendar calendar = Calendar.getInstance();
        int year = Integer.valueOf(startStr.substring(0, 4));
        int month = Integer.valueOf(startStr.substring(4, 6));
        int dayOfMonth = Integer.valueOf(startStr.substring(6, 8));
        // Month is 1-based here and 0-based in Calendar: "20181201" becomes Dec 1 2018.
        calendar.set(year, month - 1, dayOfMonth, 0, 0, 0);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(calendar.getTimeInMillis());
        // The window runs from midnight on the start day, in the device's time zone, to the same
        // time lastDays later, inclusive at both ends. For example, "20181201" with last_days 7
        // covers Dec 1 00:00 through Dec 8 00:00.
        end.add(Calendar.DAY_OF_MONTH, lastDays);
        result = calendar.getTimeInMillis() <= System.currentTimeMillis()
                && System.currentTimeMillis() <= end.getTimeInMillis();
      }
    }
    return result;
  }
}

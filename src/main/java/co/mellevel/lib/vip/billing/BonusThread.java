/*
 * Submits a bonus amount for one action to the server on its own thread. On a parsed reply it adds
 * the returned data and time to the current user, saves the user, broadcasts an order-verified
 * intent and notifies a listener on the constructing thread. When no user is loaded, or the
 * request throws anything but a JSON syntax error, the bonus is kept as an "action,amount" string
 * in a set in the shared billing preferences, with amounts summed per action.
 * checkPendingBonusToVerify later turns that set into one new submission and clears it.
 */
package co.mellevel.lib.vip.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.utils.ThreadPoolManager;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.lib.vip.engine.VipFactory;
import co.mellevel.lib.vip.interfaces.VipInterface;
import co.mellevel.lib.vip.module.VpnBonus;
import co.mellevel.lib.vip.utils.VipUtil;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 奖金线程类
 1.一个线程，向服务器提交奖励
 2.如果提交失败，然后在偏好中记录该数字
 3.用户数据未准备好时，不启动线程，只在偏好中记录奖励
 4.checkPendingBonusToVerify 汇总偏好中记录的奖励并重新提交
 */
public class BonusThread extends Thread {

    private static final String TAG = "BonusThread";
    private static final boolean DEBUG = false;

    private static final String PREF_KEY_BONUS_SET_TO_VERIFY = "key_bonus_set_to_verify";

    private Context context;
    protected String action;
    private Map<String, Object> extra;
    private Handler handler;
    private GetBonusListener listener;
    /**
     * Overwritten by the constructor; start launches the thread only for a positive value.
     */
    private int amount = -1;

    public BonusThread(Context context, String action, Map<String, Object> extra, GetBonusListener listener, int amount) {
        this.context = context.getApplicationContext();
        this.action = action;
        this.extra = extra;
        // The no-argument Handler binds to the constructing thread's Looper, so the object must be
        // built on a thread that has one, and onGetBonus later runs there.
        handler = new Handler();
        this.listener = listener;
        this.amount = amount;
    }

    /**
     * With no user, the bonus is only recorded and run never executes. With a user, only a
     * positive amount launches run; zero or negative amounts are dropped without a record.
     */
    @Override
    public synchronized void start() {
        if (VpnData.user == null) {
            addVerifyingBonus();
        } else if (amount > 0) {
            super.start();
        }
    }

    private void addVerifyingBonus() {
        // A new HashSet is written back rather than the set getStringSet returned, which must not
        // be modified in place.
        Set<String> bonusRecords = context.getSharedPreferences(OrderManager.PREF_FILE_BILLING, Context.MODE_PRIVATE).getStringSet(PREF_KEY_BONUS_SET_TO_VERIFY, new HashSet<>());

        if (bonusRecords.isEmpty()) {
            Set<String> set = new HashSet<>(bonusRecords);
            set.add(action + "," + amount);
            context.getSharedPreferences(OrderManager.PREF_FILE_BILLING, Context.MODE_PRIVATE).edit()
                    .putStringSet(PREF_KEY_BONUS_SET_TO_VERIFY, set).apply();
        } else {
            Set<String> newSet = new HashSet<>();
            boolean added = false;
            // A record under the same action is merged by adding, so a stored "act,50" plus a new
            // 30 becomes "act,80". Records that do not split into two parts, records under other
            // actions, and same-action records with an unreadable number are copied unchanged.
            for (String record : bonusRecords) {
                String[] parts = record.split(",");
                if (parts.length == 2) {
                    if (TextUtils.equals(action, parts[0])) {
                        try {
                            // 将当前奖励累加到已记录的数量上
                            newSet.add(action + "," + (Integer.parseInt(parts[1]) + amount));
                            added = true;
                            continue;
                        } catch (Exception e) {
                        }
                    }
                }
                newSet.add(record);
            }
            // A bonus under an action with no record yet gets its own record.
            if (!added) {
                newSet.add(action + "," + amount);
            }
            context.getSharedPreferences(OrderManager.PREF_FILE_BILLING, Context.MODE_PRIVATE).edit()
                    .putStringSet(PREF_KEY_BONUS_SET_TO_VERIFY, newSet).apply();
        }
    }

    @Override
    public void run() {
        VpnBonus bonus = null;
        try {
            JSONObject json = new JSONObject();
            // Relies on VpnData.user, which start checked. Keys from extra are written after the
            // fixed fields and replace any field with the same name.
            json.put("uid", VpnData.user.mVpnId);
            json.put("token", VpnData.user.userToken);
            json.put("user_id", VpnData.user.mRealId);
            json.put("amount", amount);
            json.put("action", action);
            json.put("package_name", context.getPackageName());
            if (extra != null) {
                Set<String> keys = extra.keySet();
                for (String k : keys) {
                    json.put(k, extra.get(k));
                }
            }

            String apiBonus = VipFactory.getVipHelper().getVipMethodUrl(VipInterface.Method.BONUS);

            String ret = HttpsClient.getInstance().post(apiBonus, json);

            // An empty reply leaves bonus null, so nothing is credited, recorded or reported.
            if (!TextUtils.isEmpty(ret)) {
                Gson gson = new Gson();
                bonus = gson.fromJson(ret, VpnBonus.class);

                VpnData.user.addRemain(bonus.getBonusBytes(), bonus.getBonusSeconds());
                sendVerifiedBroadcast(context);
            }
        } catch (Exception e) {
            // A malformed reply is dropped, while any other exception records the amount for
            // checkPendingBonusToVerify.
            if (!(e instanceof JsonSyntaxException)) {
                addVerifyingBonus();
            }
        }

        // Past this point bonus is non-null: the user is saved with the added remainder, and the
        // listener is called through the handler.
        if (bonus == null) return;
        VpnUtils.saveUser(context, VpnData.user);
        final VpnBonus notifyBonus = bonus;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetBonus(notifyBonus);
                }
            }
        });
    }

    //发送订单已验证的广播
    private void sendVerifiedBroadcast(Context context) {
        Intent intent = new Intent(VipUtil.getVipAction(context, "vip_order_verified"));
        context.sendBroadcast(intent);
    }

    //检查是否有检查调用失败的奖金从服务器中，如果有，然后收集所有金额进行补救处理。
    static void checkPendingBonusToVerify(Context context) {
        // Without a user nothing is read or cleared, so the records wait for a later call.
        if (VpnData.user == null) {
            return;
        }

        String action = null;
        int amount = 0;
        Set<String> reports = context.getSharedPreferences(OrderManager.PREF_FILE_BILLING, Context.MODE_PRIVATE).getStringSet(PREF_KEY_BONUS_SET_TO_VERIFY, null);
        if (reports != null && !reports.isEmpty()) {
            // All readable amounts are summed, but action takes its value from whichever two-part
            // record the set yields last. For example, records "a,10" and "b,20" become one
            // submission of 30 under a or b.
            for (String record : reports) {
                String[] parts = record.split(",");
                if (parts.length == 2) {
                    action = parts[0];
                    try {
                        amount += Integer.parseInt(parts[1]);
                    } catch (Exception e) {
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(action)) {
            // The set is removed before resubmitting; if the new request throws, run records the
            // total again.
            context.getSharedPreferences(OrderManager.PREF_FILE_BILLING, Context.MODE_PRIVATE).edit()
                    .remove(PREF_KEY_BONUS_SET_TO_VERIFY).apply();

            // extra and listener are null, so the retry sends only the fixed fields and notifies
            // no one.
            ThreadPoolManager.getInstance().addTask(new BonusThread(context, action, null, null, amount));
        }
    }

    public interface GetBonusListener {
        void onGetBonus(VpnBonus bonus);
    }
}

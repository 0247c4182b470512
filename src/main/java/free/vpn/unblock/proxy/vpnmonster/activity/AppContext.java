/*
 * Installs MultiDex and, only in the app's main process, records a static instance and initialises
 * ProductTypeManager. If the user has already agreed to the privacy policy, it also runs
 * AppUtils.initApp. It holds foreground, start-time and ready values that other code sets and
 * reads.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.content.Context;
import android.os.Process;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import co.mellevel.lib.stat.ProductTypeManager;

import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;
import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;

public class AppContext extends MultiDexApplication {

    private static AppContext instance;
    private boolean foreground = true;
    private long startTime = 0L;
    private boolean ready = false;


    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = AppUtils.getProcessName(this, Process.myPid());
        // Other processes return here, so getInstance stays null in them and no initialisation
        // runs.
        if (!TextUtils.equals(processName, getPackageName())) {
            return;
        }

        instance = this;

        ProductTypeManager.init(instance);
        // Users who have not yet agreed skip initApp here; AgreePrivacyActivity calls it once they
        // accept.
        if (PrefsUtil.getBoolean2(this, "agree_privacy")) {
            AppUtils.initApp(this);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }
}

package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.duapps.ad.base.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the DU ad SDK's DuNativeAd, under the name the project imports (com.duapps.ad.e),
 * with its obfuscated members: a(c) setMobulaAdListener, c() load, a() isAdLoaded, a(View[, List])
 * registerViewForInteraction, b() unregisterView, d() destroy, e() getTitle, f() getShortDesc,
 * j() getCallToAction, g() getIconUrl, h() getImageUrl, i() getRatings, k() getInctRank.
 * c() answers later on the main thread: a placeholder ad for a pid registered through
 * com.duapps.ad.base.a, no fill for any other.
 */
public class e {
    private static final long LOAD_MILLIS = 300;

    private final Context context;
    private final int pid;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private c listener;
    private boolean loaded;
    private final List<View> clickViews = new ArrayList<>();

    public e(Context context, int pid, int cacheSize) {
        this.context = context;
        this.pid = pid;
    }

    public void a(c listener) {
        this.listener = listener;
    }

    public void c() {
        loaded = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loaded = a.isRegistered(pid);
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onAdLoaded(e.this);
                } else {
                    listener.onError(e.this, new a_2(a_2.NO_FILL_ERROR_CODE));
                }
            }
        }, LOAD_MILLIS);
    }

    public boolean a() {
        return loaded;
    }

    public void a(View view) {
        a(view, Collections.singletonList(view));
    }

    public void a(View view, List<View> clickableViews) {
        b();
        clickViews.addAll(clickableViews);
        for (View clickView : clickViews) {
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(e.this);
                    }
                }
            });
        }
    }

    public void b() {
        for (View clickView : clickViews) {
            clickView.setOnClickListener(null);
        }
        clickViews.clear();
    }

    public void d() {
        b();
        listener = null;
        loaded = false;
    }

    public String e() {
        return loaded ? "DU test ad" : null;
    }

    public String f() {
        return loaded ? "A placeholder ad from the DU ad stand-in." : null;
    }

    public String j() {
        return loaded ? "Get" : null;
    }

    public String g() {
        return loaded ? "android.resource://" + context.getPackageName() + "/drawable/standin_ad_icon" : null;
    }

    public String h() {
        return loaded ? "android.resource://" + context.getPackageName() + "/drawable/standin_ad_image" : null;
    }

    public float i() {
        return 4.5f;
    }

    public float k() {
        return 0;
    }
}

// Stand-in for Fabric (io.fabric.sdk.android), which no registry here serves: it keeps and logs the
// kits it is given and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric sInstance;

    private final List<Kit> mKits;

    private Fabric(List<Kit> kits) {
        mKits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(Arrays.asList(kits));
            Log.i("Fabric", "kits " + sInstance.mKits);
        }
        return sInstance;
    }
}

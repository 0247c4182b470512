/*
 * Callback that receives a native ad together with its icon bitmap.
 */
package co.mellevel.lib.ad.native_ad;

import android.graphics.Bitmap;

public interface IconBitmapReadyListener {
    void iconBitmapReady(BaseNativeAd ad, Bitmap iconBitmap);
}

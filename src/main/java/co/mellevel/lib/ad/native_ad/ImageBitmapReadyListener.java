/*
 * Callback that receives a native ad together with its main image bitmap.
 */
package co.mellevel.lib.ad.native_ad;

import android.graphics.Bitmap;

public interface ImageBitmapReadyListener {
    void imageBitmapReady(BaseNativeAd ad, Bitmap imageBitmap);
}

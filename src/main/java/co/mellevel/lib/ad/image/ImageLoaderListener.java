/*
 * Callback pair through which ImageAgent.loadImage reports a decoded Bitmap or a failure.
 */
package co.mellevel.lib.ad.image;

import android.graphics.Bitmap;

public interface ImageLoaderListener {

    void imageLoaded(Bitmap bitmap);

    void imageLoadError(Exception exception);
}

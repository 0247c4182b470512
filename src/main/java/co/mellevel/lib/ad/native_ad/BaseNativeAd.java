/*
 * Holds a native ad's text, rating, image URLs and bitmaps, and fetches its icon and main image
 * through ImageAgent, handing each bitmap to an optional ready listener. Subclasses fill the text
 * and URL fields after their own network load and then call loadIconBitmap and loadImageBitmap.
 * For HomeNativeAd instances the two loads share the iconImageLoaded and bigImageLoaded flags:
 * whichever image arrives second fires adListener.onLoaded, either failure fires onError, and a
 * successful image can be written to a save path. Other subclasses get a bundled placeholder
 * drawable when a load fails, and their adListener is not called from here.
 */
package co.mellevel.lib.ad.native_ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.image.ImageAgent;
import co.mellevel.lib.ad.image.ImageLoaderListener;
import co.mellevel.lib.stat.StatAgent;

import java.io.FileOutputStream;
import java.util.List;

public abstract class BaseNativeAd extends BaseAd {
    public Bitmap iconBitmap;
    public Bitmap imageBitmap;
    public String adTitle;
    public String adDescription;
    public String callAction;
    /**
     * Stays 0 until a subclass copies a rating in.
     */
    public float rating = 0;
    public String iconUrl;
    public String imageUrl;
    IconBitmapReadyListener iconBitmapReadyListener;
    ImageBitmapReadyListener imageBitmapReadyListener;
    /**
     * Written by the image callbacks and read by the other image's callback, hence volatile; for
     * HomeNativeAd both must be true before onLoaded fires.
     */
    volatile boolean bigImageLoaded = false;
    volatile boolean iconImageLoaded = false;


    public abstract void registerViewForInteraction(View clickView);

    public abstract void registerViewForInteraction(View clickView, List<View> assetViews);

    public abstract void unregisterView();

    public void setIconBitmapReadyListener(final IconBitmapReadyListener listener) {
        iconBitmapReadyListener = listener;
    }

    public void setImageBitmapReadyListener(final ImageBitmapReadyListener listener) {
        imageBitmapReadyListener = listener;
    }

    /**
     * Same as loadIconBitmap(null), so no file is written.
     */
    void loadIconBitmap() {
        loadIconBitmap(null);
    }

    void loadIconBitmap(final String savePath) {
        // With a null or empty iconUrl nothing is requested and no listener is ever told anything.
        if (!TextUtils.isEmpty(iconUrl)) {
            ImageAgent.loadImage(context.getApplicationContext(), iconUrl, new ImageLoaderListener() {

                @Override
                public void imageLoaded(Bitmap bitmap) {
                    iconBitmap = bitmap;
                    iconImageLoaded = true;
                    if (iconBitmapReadyListener != null) {
                        iconBitmapReadyListener.iconBitmapReady(BaseNativeAd.this, bitmap);
                    }

                    // Only HomeNativeAd gets the stat, the file save and the joint onLoaded; other
                    // subclasses stop after the ready listener.
                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        StatAgent.onEvent(context, "sdk101_home_app_pic_load_success");
                        if (!TextUtils.isEmpty(savePath)) {
                            try (FileOutputStream fos = new FileOutputStream(savePath)) {
                                // The format follows the path's ending: "/x/a.png" gives PNG,
                                // "/x/a.webp" gives WEBP, anything else, such as "a.jpg", gives
                                // JPEG, all at quality 100.
                                if (savePath.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } else if (savePath.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                                // Any failure while opening, compressing or flushing is swallowed,
                                // so the load still counts as a success below.
                                fos.flush();
                            } catch (Exception ign) {

                            }
                        }

                        // Fires only if the main image has already arrived; otherwise the image
                        // callback fires it when it finishes.
                        if (bigImageLoaded && adListener != null) {
                            adListener.onLoaded();
                        }
                    }
                }

                @Override
                public void imageLoadError(Exception e) {
                    // Cleared so that a later main-image success does not treat the ad as fully
                    // loaded.
                    iconImageLoaded = false;
                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        // The error stat is sent only when the exception carries a non-empty
                        // message; onError is called either way.
                        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                            StatAgent.onEvent(context, "sdk101_home_app_pic_load_error", e.getMessage());
                        }
                        if (adListener != null) {
                            adListener.onError();
                        }

                    } else {
                        // Non-home ads fall back to the bundled icon and notify the icon listener
                        // as if loaded, while iconImageLoaded stays false.
                        iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ad_load_icon);
                        if (iconBitmapReadyListener != null) {
                            iconBitmapReadyListener.iconBitmapReady(BaseNativeAd.this, iconBitmap);
                        }
                    }
                }
            });
        }
    }

    void loadImageBitmap() {
        loadImageBitmap(null);
    }

    /**
     * Mirrors loadIconBitmap for imageUrl, with the two flags swapped: success sets bigImageLoaded
     * and checks iconImageLoaded.
     */
    void loadImageBitmap(final String savePath) {
        if (!TextUtils.isEmpty(imageUrl)) {

            ImageAgent.loadImage(context.getApplicationContext(), imageUrl, new ImageLoaderListener() {

                @Override
                public void imageLoaded(Bitmap bitmap) {
                    imageBitmap = bitmap;
                    bigImageLoaded = true;
                    if (imageBitmapReadyListener != null) {
                        imageBitmapReadyListener.imageBitmapReady(BaseNativeAd.this, bitmap);
                    }

                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        StatAgent.onEvent(context, "sdk101_home_app_pic_load_success");

                        if (!TextUtils.isEmpty(savePath)) {
                            try (FileOutputStream fos = new FileOutputStream(savePath)) {
                                if (savePath.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } else if (savePath.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                                fos.flush();
                            } catch (Exception ign) {

                            }
                        }

                        if (iconImageLoaded && adListener != null) {
                            adListener.onLoaded();
                        }
                    }
                }

                @Override
                public void imageLoadError(Exception e) {
                    bigImageLoaded = false;
                    if (BaseNativeAd.this instanceof HomeNativeAd) {
                        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                            StatAgent.onEvent(context, "sdk101_home_app_pic_load_error", e.getMessage());
                        }

                        if (adListener != null) {
                            adListener.onError();
                        }
                    } else {
                        // If decoding the default image runs out of memory, the error is swallowed
                        // and the image listener is not called.
                        try {
                            imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.native_ad_default_image);
                            if (imageBitmapReadyListener != null) {
                                imageBitmapReadyListener.imageBitmapReady(BaseNativeAd.this, imageBitmap);
                            }
                        } catch (OutOfMemoryError ignored) {
                        }
                    }
                }
            });
        }
    }
}

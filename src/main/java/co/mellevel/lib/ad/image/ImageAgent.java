/*
 * Loads remote images with Glide in one of two ways. It can deliver a decoded Bitmap to an
 * ImageLoaderListener, or bind the image straight into an ImageView with an optional placeholder.
 * The RequestManager is built from the caller's Activity, Fragment or Context, so Glide ties each
 * request to that host's lifecycle. Every call only starts an asynchronous request and returns
 * before the image is ready.
 */
package co.mellevel.lib.ad.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Static helpers. Each public overload only picks which Glide.with call builds the RequestManager,
 * then hands off to the private loadImage or displayImage.
 */
public class ImageAgent {

    public static void loadImage(FragmentActivity activity, String url, ImageLoaderListener listener) {
        loadImage(Glide.with(activity), url, listener);
    }

    public static void loadImage(Fragment fragment, String url, ImageLoaderListener listener) {
        loadImage(Glide.with(fragment), url, listener);
    }

    public static void loadImage(android.app.Fragment fragment, String url, ImageLoaderListener listener) {
        loadImage(Glide.with(fragment), url, listener);
    }

    public static void loadImage(Activity activity, String url, ImageLoaderListener listener) {
        loadImage(Glide.with(activity), url, listener);
    }

    public static void loadImage(Context context, String url, ImageLoaderListener listener) {
        loadImage(Glide.with(context), url, listener);
    }

    /**
     * Requests the URL decoded as a Bitmap into an anonymous SimpleTarget. A null listener is
     * allowed: the load still runs, but its result and any failure are dropped. Both callbacks
     * come later from Glide, after this method has returned.
     */
    private static void loadImage(RequestManager requestManager, String url, ImageLoaderListener listener) {
        requestManager.load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                if (listener != null) {
                    listener.imageLoaded(resource);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // The base target's failure handling runs first, then the listener hears the
                // exception Glide supplied.
                super.onLoadFailed(e, errorDrawable);
                if (listener != null) {
                    listener.imageLoadError(e);
                }
            }
        });
    }

    public static void displayImage(android.app.Fragment fragment, String url, ImageView imageView, int placeHolderResId) {
        displayImage(Glide.with(fragment), url, imageView, placeHolderResId);
    }

    public static void displayImage(Fragment fragment, String url, ImageView imageView, int placeHolderResId) {
        displayImage(Glide.with(fragment), url, imageView, placeHolderResId);
    }

    public static void displayImage(FragmentActivity activity, String url, ImageView imageView, int placeHolderResId) {
        displayImage(Glide.with(activity), url, imageView, placeHolderResId);
    }

    public static void displayImage(Activity activity, String url, ImageView imageView, int placeHolderResId) {
        displayImage(Glide.with(activity), url, imageView, placeHolderResId);
    }

    /**
     * Only this overload guards against a null host and returns silently. The other overloads pass
     * their argument straight to Glide.with.
     */
    public static void displayImage(Context context, String url, ImageView imageView, int placeHolderResId) {
        if (context == null) return;
        displayImage(Glide.with(context), url, imageView, placeHolderResId);
    }

    /**
     * A placeholder id of zero or below means no placeholder. For example, 0 loads the bitmap with
     * nothing shown meanwhile, while a positive drawable id is shown in the ImageView until the
     * bitmap arrives.
     */
    private static void displayImage(RequestManager requestManager, String url, ImageView imageView, int placeHolderResId) {
        if (placeHolderResId <= 0) {
            requestManager.load(url).asBitmap().into(imageView);
        } else {
            requestManager.load(url).asBitmap().placeholder(placeHolderResId).into(imageView);
        }
    }
}

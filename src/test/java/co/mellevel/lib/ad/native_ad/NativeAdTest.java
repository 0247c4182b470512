/*
 * Loads a native ad for "connected_native" through the app's AdHelper and binds it into
 * NativeAdContainerView with the app's layout. It checks that title, description and cover image
 * reach the views, and that a click on the container reaches its click callback. The cover image
 * loads on Glide's threads after showAd, so the test waits for it before reading the views.
 */
package co.mellevel.lib.ad.native_ad;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.AdTestSupport;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.util.AdHelper;
import free.vpn.unblock.proxy.vpnmonster.view.NativeAdContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static co.mellevel.lib.ad.AdTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    @Test
    public void aNativeAdShowsItsTitleTextAndImageInTheAppsViewAndAClickReachesTheListener() throws Exception {
        final Activity activity = AdTestSupport.freshStart();
        // freshStart left no placements, so the app's ad setup runs before the placement is loaded
        // with the native_du type.
        AdHelper.initAds(activity);
        AdHelper.loadAdWithOptions(activity, false, "connected_native", "native_du");
        idleUntil(() -> AdLoader.getAd(activity, "connected_native") != null);
        final BaseNativeAd ad = (BaseNativeAd) AdLoader.getAd(activity, "connected_native");

        NativeAdContainerView view = new NativeAdContainerView(activity);
        view.setAdLayout(R.layout.layout_native_ad_view);
        final boolean[] clicked = {false};
        view.setOnAdViewClick(() -> clicked[0] = true);
        activity.setContentView(view);
        view.showAd("connected", ad);
        // showAd returns before the image is decoded; imageBitmap turns non-null once Glide
        // delivers it.
        idleUntil(() -> ad.imageBitmap != null);

        assertEquals("DU test ad", ((TextView) view.findViewById(R.id.textViewAppName)).getText().toString());
        assertEquals("A placeholder ad from the DU ad stand-in.", ((TextView) view.findViewById(R.id.textViewAppDesc)).getText().toString());
        ImageView cover = view.findViewById(R.id.imageViewAdPic);
        // The cover shows the very Bitmap the ad holds, which is 380 pixels wide.
        assertSame(ad.imageBitmap, ((BitmapDrawable) cover.getDrawable()).getBitmap());
        assertEquals(380, ad.imageBitmap.getWidth());

        // The click goes to the container itself, not to a child view.
        view.performClick();
        assertTrue(clicked[0]);
    }
}

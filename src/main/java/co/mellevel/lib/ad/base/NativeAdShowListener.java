/*
 * Callback that receives the BaseNativeAd being shown.
 */
package co.mellevel.lib.ad.base;

import co.mellevel.lib.ad.native_ad.BaseNativeAd;

public interface NativeAdShowListener {

    void nativeAdShow(BaseNativeAd baseNativeAd);
}

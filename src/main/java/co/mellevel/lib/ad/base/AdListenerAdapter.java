/*
 * Provides empty versions of every BaseAdListener callback, so a subclass overrides only the
 * events it needs.
 */
package co.mellevel.lib.ad.base;

public abstract class AdListenerAdapter implements BaseAdListener {
    @Override
    public void onLoaded() {

    }

    @Override
    public void onAdDisplayed() {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onClick() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onLeftApplication() {

    }

    @Override
    public void onAutoReload(BaseAd baseAd) {

    }
}

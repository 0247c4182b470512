package co.mellevel.lib.ad.base;

/**
 * Callbacks through which an ad reports its lifecycle events. AdListenerAdapter supplies empty
 * defaults for all of them.
 */
public interface BaseAdListener {
    void onLoaded();

    void onAdDisplayed();

    void onAutoReload(BaseAd baseAd);

    void onError();

    void onClick();

    void onClose();

    void onLeftApplication();
}

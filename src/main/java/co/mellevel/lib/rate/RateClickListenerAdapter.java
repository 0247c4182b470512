package co.mellevel.lib.rate;

/**
 * Callbacks of the rate prompt. Every method does nothing, so callers override only what they use.
 */
public class RateClickListenerAdapter {

    /**
     * The user chose to write feedback instead of rating in the store.
     */
    public void onFeedback() {
    }

    /**
     * The user tapped a star; star counts from 1 to 5.
     */
    public void onStarClick(int star) {
    }

    /**
     * The prompt closes. An embedded prompt relies on this to hand its container back.
     */
    public void onDismiss() {
    }
}

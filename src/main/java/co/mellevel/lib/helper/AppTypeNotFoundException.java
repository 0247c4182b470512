/*
 * Checked exception that HelperFactory throws when the reported app type is 0.
 */
package co.mellevel.lib.helper;

public class AppTypeNotFoundException extends Exception {
    public AppTypeNotFoundException() {
    }

    public AppTypeNotFoundException(String message) {
        super(message);
    }
}

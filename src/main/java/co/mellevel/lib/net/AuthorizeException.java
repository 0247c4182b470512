package co.mellevel.lib.net;

/**
 * The API server refused the app's credentials. Unchecked, so it leaves the activation and check
 * pipeline at once.
 */
public class AuthorizeException extends RuntimeException {
    public AuthorizeException(String msg) {
        super(msg);
    }
}

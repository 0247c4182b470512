/*
 * Authentication failure as an IOException; getServersFromApi catches it separately to clear saved
 * servers.
 */
package co.mellevel.lib.model;

import java.io.IOException;

public class AuthException extends IOException {
    public AuthException(String msg) {
        super(msg);
    }
}

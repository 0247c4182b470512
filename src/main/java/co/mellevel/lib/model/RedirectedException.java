/*
 * IOException subtype with only a message constructor, so callers can catch this case apart from
 * other I/O errors.
 */
package co.mellevel.lib.model;

import java.io.IOException;

public class RedirectedException extends IOException {
    public RedirectedException(String msg) {
        super(msg);
    }
}

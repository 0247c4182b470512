/*
 * IOException subtype holding just a message, letting callers handle this failure on its own.
 */
package co.mellevel.lib.model;

import java.io.IOException;

public class RespNotJsonException extends IOException {
    public RespNotJsonException(String msg) {
        super(msg);
    }
}

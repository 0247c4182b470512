/*
 * An IllegalStateException subtype that carries only a message.
 */
package co.mellevel.lib.vip.billing;

public class InvalidPurchaseException extends IllegalStateException {

    public InvalidPurchaseException(String s) {
        super(s);
    }
}

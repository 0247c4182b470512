/*
 * Maps the integer error codes handed to onError to short English messages. getMessage is a plain
 * switch over the five known codes, and any other code falls back to a generic text that carries
 * the number.
 */
package co.mellevel.lib;

/**
 * Messages of the error codes that VpnAgent hands to VpnListener.onError.
 */
public class VpnError {
    public static final int NO_SERVER = 2;
    public static final int START_FAILED = 3;
    public static final int PREPARE_FAILED = 4;
    public static final int NO_PERMISSION = 5;
    public static final int AUTHORIZE_FAILED = 7;

    public static String getMessage(int code) {
        switch (code) {
            case NO_SERVER:
                return "No server available";
            case START_FAILED:
                return "Failed to start the VPN service";
            case PREPARE_FAILED:
                return "Failed to prepare the VPN";
            case NO_PERMISSION:
                return "VPN permission not granted";
            case AUTHORIZE_FAILED:
                return "Failed to authorize the account";
            // Any code without a constant lands here, e.g. getMessage(6) returns "Unknown error
            // 6".
            default:
                return "Unknown error " + code;
        }
    }
}

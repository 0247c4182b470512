package com.mobvista.msdk;

/**
 * Stand-in for the Mobvista SDK (com.mobvista.msdk.MobVistaConstans).
 */
public class MobVistaConstans {
    public static boolean INIT_UA_IN = true;
}

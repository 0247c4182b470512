/*
 * Checks Security.verifyPurchase with a base64 public key, the signed text and a base64
 * SHA1withRSA signature built by PlayKeys. It returns true only when key, data and signature
 * match, returns false for an empty or null key or signature, and throws IOException for the key
 * text "null".
 */
package co.mellevel.lib.vip.billing;

import co.mellevel.lib.vip.PlayKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;

import static co.mellevel.lib.vip.PlayKeys.publicKey;
import static co.mellevel.lib.vip.PlayKeys.sign;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /**
     * A purchase-like JSON whose token t1 is swapped for t2 below to change the signed text.
     */
    private static final String DATA = "{\"productId\":\"vpn_sub_month\",\"purchaseToken\":\"t1\"}";

    @Test
    public void acceptsOnlyTheSignatureOfTheKeyOverTheSameData() throws Exception {
        KeyPair pair = PlayKeys.newPair();
        String signature = sign(pair, DATA);

        assertTrue(Security.verifyPurchase(publicKey(pair), DATA, signature));
        assertFalse(Security.verifyPurchase(publicKey(pair), DATA.replace("t1", "t2"), signature));
        // A second pair's key must fail on the same data and signature.
        assertFalse(Security.verifyPurchase(publicKey(PlayKeys.newPair()), DATA, signature));
        // A signature that is not valid base64 gives false rather than an exception.
        assertFalse(Security.verifyPurchase(publicKey(pair), DATA, "not a signature"));
    }

    @Test
    public void refusesWithoutKeyOrSignature() throws Exception {
        KeyPair pair = PlayKeys.newPair();
        // Empty and null keys return false, unlike the key text "null" below, which throws.
        assertFalse(Security.verifyPurchase("", DATA, sign(pair, DATA)));
        assertFalse(Security.verifyPurchase(null, DATA, sign(pair, DATA)));
        // An empty signature is refused even with the right key and data.
        assertFalse(Security.verifyPurchase(publicKey(pair), DATA, ""));
        // BillingManager reads a missing IAB_APPKEY meta-data as the text "null": not a key.
        try {
            Security.verifyPurchase("null", DATA, sign(pair, DATA));
            fail("an unusable key must not verify");
        } catch (IOException expected) {
        }
    }
}

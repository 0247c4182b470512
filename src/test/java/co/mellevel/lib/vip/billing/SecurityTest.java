package co.mellevel.lib.vip.billing;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private static final String DATA = "{\"productId\":\"vpn_sub_month\",\"purchaseToken\":\"t1\"}";

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String sign(KeyPair pair, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private static String publicKey(KeyPair pair) {
        return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Test
    public void acceptsOnlyTheSignatureOfTheKeyOverTheSameData() throws Exception {
        KeyPair pair = keyPair();
        String signature = sign(pair, DATA);

        assertTrue(Security.verifyPurchase(publicKey(pair), DATA, signature));
        assertFalse(Security.verifyPurchase(publicKey(pair), DATA.replace("t1", "t2"), signature));
        assertFalse(Security.verifyPurchase(publicKey(keyPair()), DATA, signature));
        assertFalse(Security.verifyPurchase(publicKey(pair), DATA, "not a signature"));
    }

    @Test
    public void refusesWithoutKeyOrSignature() throws Exception {
        KeyPair pair = keyPair();
        assertFalse(Security.verifyPurchase("", DATA, sign(pair, DATA)));
        assertFalse(Security.verifyPurchase(null, DATA, sign(pair, DATA)));
        assertFalse(Security.verifyPurchase(publicKey(pair), DATA, ""));
        // BillingManager reads a missing IAB_APPKEY meta-data as the text "null": not a key.
        try {
            Security.verifyPurchase("null", DATA, sign(pair, DATA));
            fail("an unusable key must not verify");
        } catch (IOException expected) {
        }
    }
}

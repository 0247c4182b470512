package co.mellevel.lib.vip;

import android.util.Base64;

import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * A test's own Play key pair: the public half is what the app's IAB_APPKEY setting would hold, the
 * private half signs the purchases the test puts into the billing stand-in.
 */
public class PlayKeys {

    public static KeyPair newPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static String publicKey(KeyPair pair) {
        return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public static String sign(KeyPair pair, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /**
     * A subscription purchase of sku as the store would sign it.
     */
    public static Purchase purchase(KeyPair pair, String sku, String token) throws Exception {
        String json = new JSONObject().put("orderId", "GPA.0000-" + token)
                .put("packageName", RuntimeEnvironment.getApplication().getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", token)
                .put("autoRenewing", true).toString();
        return new Purchase(json, sign(pair, json));
    }
}

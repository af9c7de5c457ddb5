/*
 * Stand-in for the store-licensing library's signature check (not served by Maven Central):
 * SHA1withRSA over the signed data, with the X.509 public key, through java.security.
 */
package ru.pelrevel.full.hfpager.licensing;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class LicenseValidator {
    /**
     * Returns 0 when the signature verifies, 1 when it does not, 2 when the key, the data or the
     * signature cannot be read.
     */
    public static int verifySignature(String base64PublicKey, String signedData, String base64Signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(base64Signature, Base64.DEFAULT)) ? 0 : 1;
        } catch (Exception e) {
            return 2;
        }
    }
}

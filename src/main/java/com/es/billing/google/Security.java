/*
 * Verifies that purchase data came from the store by checking its base64 signature with the app's
 * public key. The key is decoded and parsed first: a key that cannot be parsed raises IOException,
 * while a signature that is malformed or does not match returns false.
 */
package com.es.billing.google;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks Play purchase signatures: SHA1withRSA over the purchase JSON, against the app's RSA
 * public key (base64 of its X.509 encoding).
 */
public class Security {
    /**
     * False when anything is missing or the signature does not match. An unreadable key throws
     * IOException.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws IOException {
        // Null or empty inputs return before any crypto API is touched.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key;
        try {
            key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (NoSuchAlgorithmException e) {
            // A platform without RSA cannot verify anything, so this surfaces as an unchecked
            // exception rather than a false result.
            throw new RuntimeException(e);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Bad base64 in the key throws IllegalArgumentException from Base64.decode and is
            // reported here like an invalid key spec.
            throw new IOException("Invalid public key: " + e.getMessage(), e);
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes must be the exact UTF-8 encoding of the JSON that was signed; any
            // re-serialization changes them and the check fails.
            verifier.update(signedData.getBytes("UTF-8"));
            // Bad base64 in the signature throws IllegalArgumentException, which the catch below
            // turns into false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}

/*
 * Checks that a string was signed with the private half of an RSA key that is given as Base64
 * text. verifyPurchase rejects null or empty arguments, parses the key with parsePublicKey and
 * passes it to verify, which checks a SHA1withRSA signature over the data.
 */
package com.telvavan.dialogoengkor;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    /**
     * Expects Base64 of an X.509 public-key encoding; decodable text that is not such a key
     * becomes an IOException, while text that is not valid Base64 makes Base64.decode throw
     * IllegalArgumentException, which is not caught here.
     */
    public static PublicKey parsePublicKey(String publicKeyString) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(publicKeyString, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // This won't happen in an Android device or emulator.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IOException("Invalid key specification: " + e);
        }
    }

    /**
     * An undecodable signature, an unusable key or a signature error gives false; only a missing
     * algorithm escapes, as a RuntimeException.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        // "RSASSA-PKCS1-v1_5" = "SHA1withRSA"
        Signature sig;
        byte[] signature_bytes;
        try {
            signature_bytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException exception) {
            return false;
        }
        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes() uses the default charset, UTF-8 on Android, so the signer must have
            // signed those same bytes.
            sig.update(signedData.getBytes());
            if (!sig.verify(signature_bytes)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            return false;
        } catch (SignatureException e) {
            return false;
        }
    }


    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // TextUtils.isEmpty is true for null as well as an empty string, so missing input returns
        // false before any key parsing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }

        PublicKey key = parsePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }
}

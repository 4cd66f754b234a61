/*
 * Checks that a purchase's signed JSON string matches its Base64 signature under an RSA public key
 * assembled from a stored table of text parts. verifyPurchase calls getDecodedKey, which builds
 * the key string once and caches it in static state. parsePublicKey then turns that Base64 X.509
 * text into a PublicKey, and verifySignature runs the SHA1withRSA check. Signature failures come
 * back as false, while a key that cannot be parsed surfaces as an unchecked exception.
 */
package com.galrelin.common.billing.util;

import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods for verifying in-app purchase signatures.
 */
public class PurchaseVerifier {
    private static final String TAG = "IABUtil/Security";

    /**
     * Cached key string, null until getDecodedKey first runs and then reused by every later call.
     */
    private static String sKey = null;

    // Public key in obfuscated form, decoded by getDecodedKey()
    private static String[] PK = null;

    /**
     * Verifies that the data was signed with the given signature.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     * @return true if the signature is valid
     */
    public static boolean verifyPurchase(String signedData, String signature) {

        String decodedKey = getDecodedKey();

        // Null or empty input returns false before any key parsing or crypto work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(decodedKey) ||
            TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        // Not caught here, so an undecodable key throws IllegalArgumentException out of
        // verifyPurchase.
        PublicKey key = parsePublicKey(decodedKey);
        {
            return verifySignature(key, signedData, signature);
        }
    }

    /**
     * Decodes Base64 into X.509 key bytes and builds an RSA key, rethrowing each failure unchecked
     * after logging.
     */
    public static PublicKey parsePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base642.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (BillingException e) {
            Log.e(TAG, "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns true only when the decoded signature verifies over the data bytes; algorithm, key,
     * signature or Base64 errors are logged and give false.
     */
    public static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes() uses the platform default charset, so non-ASCII JSON must be encoded the
            // same way the signer encoded it.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base642.decode(signature))) {
                Log.e(TAG, "Signature verification failed.");
                Log.e(TAG, "  PK =   " + publicKey.toString());
                Log.e(TAG, "  Data = " + signedData);
                Log.e(TAG, "  Sig =  " + signature);
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        } catch (BillingException e) {
            Log.e(TAG, "Base64 decoding failed.");
        }
        return false;
    }

	/**
	 * Takes the first eight characters of each PK entry and shifts each within the 95 printable
	 * ASCII codes 32..126 by amounts drawn from the matching mask byte.
	 */
	private static String getDecodedKey()
    {
        if (sKey == null)
        {
            if (PK == null)
            {
                PK = new String[] {
                "QKJBIjAN", "9cmrhkiG", "wg8FCREF", "|SX>>O9@", "oZ@=@eLB", "\\CL=kYH*",
                "agOUtelj", "hxR\\GmWW", "gcFF5,bj", "yAeNNADP", "eS<;DGVe", "q Xf/7XK",
                "#^ruPuo/", "L3?8s1dZ", "O\\pEVemY", " [ODkqim", "Q0+g++77", "[YN37tiH",
                "rg@_VUYH", "T%(sdUbM", "bJhVbqL`", "RidkiahD", ">Tc[JF80", "pn#VxuWy",
                "3%XNAVIs", ":&rD7fN9", ")7h\\MNE/", "iN4FESCU", "*;]LePTd", "+]0/meRm",
                "S,9^KoYQ", "5O]QW1yk", "?^>D71VI", ":5QR6mYh", "/$I4EL5*", "~kST6jbQ",
                "s5wTDQ*F", "ofpU.WHb", ")R^;QC7a", "?o6rLfg/", "B8FCIFLf", "H`Ra8MAg",
                "f9qjmq8N", "YYjuCLSO", "{rpkCSKv", "|t]zMW2/", "9Pj^S7rD", "?K>M.O5R",
                "/]V==SBA",
                };
            }

            // Read by index j, so it must be at least as long as PK.
            byte[] magicByte = {8, 19, 67, (byte) 185, (byte) 188, (byte) 202, 31, (byte) 139, 93, (byte) 163, 70, 92, 37, 23, (byte) 244, 77, 7, (byte) 222, 59, 60, (byte) 235, 54, 23, (byte) 130, 80, 88, 33, (byte) 243, 34, (byte) 218, 68, 116, 73, (byte) 186, (byte) 190, 37, (byte) 202, (byte) 208, 32, (byte) 234, 63, (byte) 201, (byte) 206, 48, 57, (byte) 213, (byte) 221, (byte) 152, (byte) 155, (byte) 147};

            sKey = new String();
            for (int j = 0; j < PK.length; j++)
            {
                String obfuscatedKeyPart = PK[j];
                byte b = magicByte[j];
                int k;
                for (k = 0; k < 8; k++)
                {
                    // The low bit of the mask selects whether the shifted mask is added or subtracted
                    boolean addNum = (b & 1) != 0;
                    // Arithmetic shift stored back, so the next character tests the next bit.
                    // Example: b = 6 subtracts 3, then adds 1, then changes nothing; b = -1 never
                    // reaches zero and adds 1 to every character.
                    final int shift = b = (byte)(b >> 1);
                    // Space becomes 0, so the printable range is 0..94.
                    byte c = (byte)(obfuscatedKeyPart.charAt(k) & 127);
                    c -= 32;
                    if (addNum) {
                        c = (byte)((c + Math.abs(shift)) % 95);
                    } else {
                        c -= Math.abs(shift);
                        // Wraps back into range, e.g. 3 - 5 = -2 becomes 93.
                        if (c < 0) {
                            c += 95;
                        }
                    }
                    c += 32;
                    sKey += (char)c;
                }
            }
        }
        return sKey;
    }
}

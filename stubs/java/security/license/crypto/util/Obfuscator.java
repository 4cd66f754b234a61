// Stand-in for the licence library's string obfuscator (security.license.crypto.util), which no
// package registry serves. Written from its one caller, PurchaseDatabase: built from a salt and a
// device id, it turns a string into a fixed text for that pair, so the same value looked up on
// the same device gives the same stored form.
package security.license.crypto.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Obfuscator {
    private final byte[] key;

    public Obfuscator(byte[] salt, String deviceId) {
        MessageDigest digest = sha256();
        digest.update(salt);
        digest.update(String.valueOf(deviceId).getBytes(StandardCharsets.UTF_8));
        key = digest.digest();
    }

    /** XORs the UTF-8 bytes with a SHA-256 key stream and gives them as Base64. */
    public String obfuscate(String original) {
        byte[] data = original.getBytes(StandardCharsets.UTF_8);
        byte[] block = null;
        for (int i = 0; i < data.length; i++) {
            if (i % 32 == 0) {
                MessageDigest digest = sha256();
                digest.update(key);
                digest.update((byte) (i / 32));
                block = digest.digest();
            }
            data[i] ^= block[i % 32];
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Computes MD5 over the strings fed in with update; digest returns 32 lower-case hex characters
 * and resets the digest for the next hash.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the strings fed in, as lower-case hex. digest() starts the next digest afresh.
 */
public final class Hasher {
    private MessageDigest md5;

    public Hasher() {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void update(String s) {
        md5.update(s.getBytes());
    }

    public String digest() {
        byte[] hash = md5.digest();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // OR-ing 0x100 forces three hex digits, so substring(1) keeps leading zeros: 0x0A
            // gives "10a", then "0a".
            hex.append(Integer.toHexString((hash[i] & 0xFF) | 0x100).substring(1));
        }
        return hex.toString();
    }
}

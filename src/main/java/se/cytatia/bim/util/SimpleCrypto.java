/*
 * Encrypts strings with a key derived from a seed: encrypt hashes the seed into an AES key,
 * encrypts the text's bytes and returns them as uppercase hex, and decrypt reverses each step with
 * the same seed. The public hex helpers also convert any text or byte array to and from hex.
 */
package se.cytatia.bim.util;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {

    public static String encrypt(String seed, String cleartext) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Seed and cleartext become bytes in the platform default charset, so encrypt and decrypt
        // must run under the same default for the text to come back unchanged.
        byte[] rawKey = deriveAesKey(seed.getBytes());
        byte[] result = encryptBytes(rawKey, cleartext.getBytes());
        return toHex(result);
    }

    public static String decrypt(String seed, String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] rawKey = deriveAesKey(seed.getBytes());
        // The input must be the even-length hex produced by encrypt; toByte ignores a trailing odd
        // digit.
        byte[] enc = toByte(encrypted);
        byte[] result = decryptBytes(rawKey, enc);
        return new String(result);
    }

    // The MD5 digest of the seed is used as the 128-bit AES key
    private static byte[] deriveAesKey(byte[] seed) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] thedigest = md.digest(seed);

        SecretKeySpec skc = new SecretKeySpec(thedigest, "AES");
        // getEncoded hands back the digest bytes, so the key is 16 bytes whether the seed has 3
        // characters or 300.
        return skc.getEncoded();
    }

    private static byte[] encryptBytes(byte[] rawKey, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        // "AES" alone leaves mode and padding to the provider's default, and decryptBytes asks for
        // the same name, so both sides need a provider with matching defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decryptBytes(byte[] rawKey, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }
    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    public static byte[] toByte(String hexString) {
        // An odd length drops the last character, so "0AF" gives the single byte 0x0A. Each pair
        // is parsed in base 16, so "FF" becomes 255 and byteValue narrows it to -1; a non-hex pair
        // throws NumberFormatException.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }

    public static String toHex(byte[] buf) {
        // A null array yields "" rather than an exception.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }
    private static void appendHex(StringBuffer sb, byte b) {
        String HEX = "0123456789ABCDEF";
        // The shift sign-extends negative bytes, but masking with 0x0f keeps only the nibble: -1
        // gives 15 twice, printed "FF", and 10 gives "0A".
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }

}

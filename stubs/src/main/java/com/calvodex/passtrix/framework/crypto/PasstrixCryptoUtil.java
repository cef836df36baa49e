// Stand-in for com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil, the host server's encryption helper: only the members this module calls.
// Plain JDK AES-256-GCM; the key is the SHA-256 of system property / env PAM360_CRYPTO_KEY, defaulting to a fixed stand-in constant.
package com.calvodex.passtrix.framework.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PasstrixCryptoUtil {
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKeySpec key() throws GeneralSecurityException {
        String secret = System.getProperty("PAM360_CRYPTO_KEY", System.getenv().getOrDefault("PAM360_CRYPTO_KEY", "pam360-standin-crypto-key"));
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    private static byte[] encryptBytes(byte[] plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return ByteBuffer.allocate(IV_LENGTH + plain.length + 16).put(iv).put(cipher.doFinal(plain)).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    private static byte[] decryptBytes(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    /** Base64 of IV + ciphertext; null stays null. */
    public static String encrypt(String plain) {
        return plain == null ? null : Base64.getEncoder().encodeToString(encryptBytes(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** IV + ciphertext of the whole stream; null stays null. */
    public static byte[] encrypt(InputStream in) throws IOException {
        return in == null ? null : encryptBytes(in.readAllBytes());
    }

    public static String decrypt(String encrypted) {
        return encrypted == null ? null : new String(decryptBytes(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    /** The bytes encrypt(InputStream) encrypted; null stays null. */
    public static byte[] decrypt(byte[] encrypted) {
        return encrypted == null ? null : decryptBytes(encrypted);
    }

    /** Reads the whole stream, refusing more than maxBytes. */
    public static byte[] safeToByteArray(InputStream in, long maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            total += n;
            if (total > maxBytes) {
                throw new IOException("Stream exceeds " + maxBytes + " bytes");
            }
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

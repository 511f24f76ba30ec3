/*
 * Encrypts and decrypts strings with AES in CBC mode, prefixing each cipher text with its own
 * random IV, so decryption needs only the text and the key text. Both directions derive the key
 * the same way, by hashing the key text, and share one Cipher instance that each call initialises
 * afresh.
 */
package com.fentatra.ECallMobile.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC with PKCS5 padding, as the server's TAES256PacketV1 packets and the secured prefs
 * use it. The key is the SHA-256 of the key text's UTF-8 bytes. Each message gets a fresh random
 * 16-byte IV, and the text form is Base64 (NO_WRAP) of IV followed by the cipher bytes.
 */
public class CryptLib {
    /**
     * AES block size in bytes, which is also the IV length and the unit that cipher text lengths
     * come in.
     */
    private static final int IV_LENGTH = 16;

    private final Cipher cipher;
    private final SecureRandom random = new SecureRandom();

    public CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    public String encryptPlainTextWithRandomIV(String plainText, String key) throws GeneralSecurityException {
        // A fresh IV on every call means the same plain text and key give different output each
        // time.
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // Layout: bytes 0 to 15 hold the IV and the rest hold the cipher bytes. For example, a
        // 5-byte plain text pads to 16 cipher bytes, making 32 bytes, which is 44 Base64
        // characters.
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Throws on text that is not such cipher text: not Base64 (IllegalArgumentException), too
     * short or not whole blocks, or a wrong key or padding (GeneralSecurityException).
     */
    public String decryptCipherTextWithRandomIV(String cipherText, String key) throws GeneralSecurityException {
        // DEFAULT decoding also accepts Base64 that has line breaks, not only the NO_WRAP form
        // produced above.
        byte[] in = Base64.decode(cipherText, Base64.DEFAULT);
        // At least one IV plus one cipher block, all in whole blocks: 32 bytes is the smallest
        // accepted input, and 40 bytes is rejected.
        if (in.length < 2 * IV_LENGTH || in.length % IV_LENGTH != 0) {
            throw new GeneralSecurityException("not AES cipher text");
        }
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(Arrays.copyOfRange(in, 0, IV_LENGTH)));
        // Starts after the IV, so the IV bytes are never fed to the cipher as data.
        byte[] decrypted = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) throws NoSuchAlgorithmException {
        // SHA-256 always yields 32 bytes, so a key text of any length becomes an AES-256 key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}

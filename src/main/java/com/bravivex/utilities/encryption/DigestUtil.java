package com.bravivex.utilities.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.LocalDate;

/**
 * Two-way scrambling of short texts such as stored passwords. A text is encrypted with AES-GCM
 * under a key derived by SHA-256 from a built-in phrase; the result is a random 12-byte IV
 * followed by the cipher text. {@link #scrambleString(String)} returns it as Base64 text, and
 * {@link #unscrambleString(String)} gives back the original text. The scheme is this project's
 * own: texts scrambled by any other scheme cannot be read.
 */
public class DigestUtil {

    private static final String KEY_PHRASE = "portfolioprecision/digest-util/2024";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Scrambles a text. Scrambling the same text twice gives different results, and each
     * unscrambles to the text.
     *
     * @param plain the text to scramble
     * @return printable Base64 text
     */
    public String scrambleString(String plain) {
        return Base64.getEncoder().encodeToString(encrypt(plain, KEY_PHRASE));
    }

    /**
     * Reverses {@link #scrambleString(String)}.
     *
     * @param scrambled the Base64 text made by scrambleString
     * @return the original text
     * @throws IllegalArgumentException if the text was not made by scrambleString
     */
    public String unscrambleString(String scrambled) {
        return decrypt(Base64.getDecoder().decode(scrambled.trim()), KEY_PHRASE);
    }

    /**
     * Unscrambles bytes made for one asset and date, such as an encrypted corporate action. The
     * key is derived from the built-in phrase together with the asset symbol, the date and the
     * salt.
     *
     * @param scrambled the IV and cipher text
     * @param assetSymbol the asset symbol the bytes were made for
     * @param date the date the bytes were made for
     * @param salt extra key text, may be empty
     * @return the original text
     * @throws IllegalArgumentException if the bytes were not made for this asset, date and salt
     */
    public String unscrambleString(byte[] scrambled, String assetSymbol, LocalDate date, String salt) {
        return decrypt(scrambled, keyPhrase(assetSymbol, date, salt));
    }

    /**
     * The key phrase for the bytes of one asset and date.
     */
    static String keyPhrase(String assetSymbol, LocalDate date, String salt) {
        return KEY_PHRASE + "|" + assetSymbol + "|" + date + "|" + salt;
    }

    /**
     * Encrypts a text under the key derived from a phrase; gives the IV followed by the cipher text.
     */
    static byte[] encrypt(String plain, String phrase) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(phrase), new GCMParameterSpec(TAG_BITS, iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.allocate(iv.length + body.length).put(iv).put(body).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot scramble: " + e.getMessage(), e);
        }
    }

    /**
     * Reverses {@link #encrypt(String, String)} for the same phrase.
     */
    static String decrypt(byte[] scrambled, String phrase) {
        if (scrambled == null || scrambled.length <= IV_LENGTH) {
            throw new IllegalArgumentException("cannot unscramble: value too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key(phrase), new GCMParameterSpec(TAG_BITS, scrambled, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(scrambled, IV_LENGTH, scrambled.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot unscramble: " + e.getMessage(), e);
        }
    }

    private static SecretKeySpec key(String phrase) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(phrase.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}

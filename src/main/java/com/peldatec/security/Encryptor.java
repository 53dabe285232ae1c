/*
 * Turns stored text into Base64 AES ciphertext and back, with one cached instance per pair of
 * numbers. getInstance builds an instance on first request and keeps it in a shared map. The
 * constructor hashes the pair into a 16-byte AES key that the instance holds for life. encrypt and
 * decrypt each build their own Cipher from that key, so threads sharing an instance never share a
 * Cipher. Text encrypted by one instance decrypts with any instance made from the same two
 * numbers.
 */
package com.peldatec.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts stored text (card numbers of payments) with AES under a key derived from
 * the two numbers the instance is made with. The cipher is deterministic (the same text always
 * gives the same encrypted text), because searches compare encrypted card numbers in SQL.
 * Encrypted text is Base64.
 */
public class Encryptor
{
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Maps "first:second" to its encryptor; it is read and written only inside the synchronized
     * getInstance.
     */
    private static final HashMap<String, Encryptor> instances = new HashMap<String, Encryptor>();

    private final SecretKeySpec key;

    private Encryptor(int first, int second)
    {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("Encryptor:" + first + ":" + second).getBytes(StandardCharsets.UTF_8));
            // The first 16 of the 32 digest bytes make a 128-bit AES key, and the same pair always
            // gives the same bytes.
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * The encryptor keyed by the two numbers; the same numbers give the same key.
     */
    public static synchronized Encryptor getInstance(int first, int second)
    {
        // The colon keeps pairs apart: 1 and 23 give "1:23", while 12 and 3 give "12:3".
        String id = first + ":" + second;
        Encryptor encryptor = instances.get(id);
        if (encryptor == null) {
            encryptor = new Encryptor(first, second);
            instances.put(id, encryptor);
        }
        return encryptor;
    }

    /**
     * The text encrypted (Base64); null stays null.
     */
    public String encrypt(String text)
    {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt", e);
        }
    }

    /**
     * The text that {@link #encrypt} made the given text from; null stays null.
     *
     * @throws IllegalArgumentException when the text was not encrypted with this key
     */
    public String decrypt(String encrypted)
    {
        if (encrypted == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Malformed Base64 makes the decoder throw IllegalArgumentException itself, before the
            // cipher runs and outside the catch below.
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot decrypt: not encrypted with this key", e);
        }
    }
}

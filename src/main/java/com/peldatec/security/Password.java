/*
 * Encodes a password one way for storage by hashing its UTF-8 bytes with SHA-256 and writing the
 * 32-byte digest as 44 Base64 characters. The same password always gives the same bytes, so a
 * stored form and an entered one can be compared as text.
 */
package com.peldatec.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Encodes passwords for storage: one way, so the stored form does not give the password back.
 */
public class Password
{
    /**
     * The password's stored form: its SHA-256 digest in Base64, as ASCII bytes (so that
     * {@code new String(bytes)} is the text stored in SysUser.userPwd).
     */
    public static byte[] encode(String password) throws NoSuchAlgorithmException
    {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encode(digest);
    }
}

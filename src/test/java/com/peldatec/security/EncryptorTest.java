/*
 * Checks that the Encryptor from getInstance(24, 11) changes the text, gives the same output every
 * time for the same text and the same two numbers, gives a different output when only the second
 * number changes, and decrypts its output back to the original.
 */
package com.peldatec.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class EncryptorTest
{
    @Test
    void encryptsDeterministicallyAndDecryptsBack()
    {
        Encryptor encryptor = Encryptor.getInstance(24, 11);
        String encrypted = encryptor.encrypt("4111111111111111");

        assertNotEquals("4111111111111111", encrypted);
        // the same text always gives the same encrypted text, also from another instance with the
        // same numbers, so stored card numbers can be compared in SQL
        assertEquals(encrypted, Encryptor.getInstance(24, 11).encrypt("4111111111111111"));
        // Only the second number differs here, so the test fails if that number plays no part in
        // the encryption.
        assertNotEquals(encrypted, Encryptor.getInstance(24, 12).encrypt("4111111111111111"));
        // Decrypting with the instance that encrypted shows the round trip gives back the exact
        // original text.
        assertEquals("4111111111111111", encryptor.decrypt(encrypted));
    }
}

/*
 * Pins down Signer: an HMAC-SHA1 over the concatenated values with Base64 output, plus a
 * query-string variant that chooses which values go in and a URL-encoded variant.
 */
package com.torvator.ruru.common.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SignerTest {

    private static final String SECRET = "a2V5"; // "key"

    @Test
    void signsTheValuesWithHmacSha1InBase64() {
        // HMAC-SHA1("key", "The quick brown fox jumps over the lazy dog")
        assertEquals("3nybhbi3iqa8ino29wqQcBydtNk=",
                Signer.calcSignature(Arrays.asList("The quick ", null, "brown fox ", "jumps over the lazy dog"), SECRET));
    }

    @Test
    void signsOnlyTheQueryValuesInOrderAndSkipsSignatureHashAndPairsWithoutValue() {
        String expected = Signer.calcSignature(Arrays.asList("1.50", "b", "sms"), SECRET);
        // From the query, the signature and hash pairs and the valueless flag are dropped, x=b=c
        // contributes b, and values are signed in query order. Reordering the same values gives a
        // different signature.
        assertEquals(expected, Signer.calcSignature("amount=1.50&signature=xyz&x=b=c&hash=abc&flag&way=sms", SECRET));
        assertFalse(expected.equals(Signer.calcSignature("way=sms&amount=1.50&x=b", SECRET)));
    }

    @Test
    void decodesTheValuesBeforeSigning() {
        // Values are URL-decoded first: %20 and %3A become a space and a colon.
        assertEquals(Signer.calcSignature(Collections.singletonList("2026-12-18 01:00:00"), SECRET),
                Signer.calcSignature("date=2026-12-18%2001%3A00%3A00", SECRET));
    }

    @Test
    void checksAndUrlEncodesSignatures() {
        String signature = Signer.calcSignature(Collections.singletonList("a"), SECRET);
        assertTrue(Signer.checkSignature(Collections.singletonList("a"), SECRET, signature));
        assertFalse(Signer.checkSignature(Collections.singletonList("b"), SECRET, signature));
        assertEquals(signature, java.net.URLDecoder.decode(Signer.calcSignatureUrlEncoded("p=a", SECRET), java.nio.charset.StandardCharsets.UTF_8));
        // The URL-encoded form contains no raw +, / or =, which plain Base64 output can hold.
        assertFalse(Signer.calcSignatureUrlEncoded("p=a", SECRET).matches(".*[+/=].*"));
    }
}

/*
 * Checks that CryptoUtils.encrypt and decrypt round-trip a URL under one package signature and
 * turn empty text into empty text. Under a different signature, decrypt hands the cipher text back
 * unchanged rather than failing.
 */
package com.pelrirex.videodownloader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.pelrirex.videodownloader.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void decryptReversesEncryptUnderTheSameSignature() {
        Launch.sign(app, "0123456789abcdef");
        String cipherText = CryptoUtils.encrypt("https://example.test/config", app);
        assertNotEquals("https://example.test/config", cipherText);
        assertEquals("https://example.test/config", CryptoUtils.decrypt(cipherText, app));
        // Empty input gives empty output, not cipher text.
        assertEquals("", CryptoUtils.encrypt("", app));
    }

    @Test
    public void decryptUnderAnotherSignatureGivesTheInputBack() {
        Launch.sign(app, "0123456789abcdef");
        String cipherText = CryptoUtils.encrypt("https://example.test/config", app);
        // Re-signing between the two calls is what makes decryption fall back to returning its
        // input.
        Launch.sign(app, "fedcba9876543210");
        assertEquals(cipherText, CryptoUtils.decrypt(cipherText, app));
    }
}

/*
 * Calls the static callbacks of MobileTogetherActivity directly, without starting any activity,
 * and checks the arrays they return. On success index 0 is null and the result sits at index 1. On
 * failure index 0 holds the error and there is no result. The Robolectric runner is what lets the
 * image callbacks use Bitmap on the host.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The static methods the engine calls back: results at index 1, errors at index 0. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallbacksTest {
    @Test
    public void hashesAreDigestsAndAnUnknownAlgorithmIsAnError() {
        Object[] sha = (Object[]) MobileTogetherActivity.CreateHashFromString("abc", "SHA-256");
        assertNull(sha[0]);
        // Only the first four digest bytes are compared, as hex; the SHA-256 of "abc" begins
        // ba7816bf.
        assertEquals("ba7816bf", String.format("%02x%02x%02x%02x", ((byte[]) sha[1])[0], ((byte[]) sha[1])[1], ((byte[]) sha[1])[2], ((byte[]) sha[1])[3]));
        // An unknown algorithm name gives an error at index 0 and no digest, rather than an
        // exception.
        Object[] unknown = (Object[]) MobileTogetherActivity.CreateHashFromBinary(new byte[] { 1 }, "NO-SUCH-HASH");
        assertNotNull(unknown[0]);
        assertNull(unknown[1]);
    }

    @Test
    public void textConversionsUseTheNamedEncodingAndReportAnUnknownOne() {
        Object[] bytes = (Object[]) MobileTogetherActivity.StringToHexBinary("é", "UTF-16BE");
        // UTF-16BE writes é (U+00E9) as two bytes, 0x00 then 0xE9, which shows the named encoding
        // was used and not the platform default.
        assertArrayEquals(new byte[] { 0, (byte) 0xe9 }, (byte[]) bytes[1]);
        assertEquals("é", ((Object[]) MobileTogetherActivity.HexBinaryToString((byte[]) bytes[1], "UTF-16BE"))[1]);
        // An unknown charset is reported at index 0 in both directions.
        assertNotNull(((Object[]) MobileTogetherActivity.StringToHexBinary("x", "no-such-charset"))[0]);
        assertNotNull(((Object[]) MobileTogetherActivity.HexBinaryToString(new byte[] { 1 }, "no-such-charset"))[0]);
    }

    @Test
    public void aesDecryptionNeedsTheRightKey() throws Exception {
        // A 16-byte ASCII key gives AES-128; the same IV array serves both encryption and
        // decryption.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII), iv = new byte[16];
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal("secret".getBytes(StandardCharsets.UTF_8));
        assertEquals("secret", new String(MobileTogetherActivity.AESDecrypt(sealed, key, iv), StandardCharsets.UTF_8));
        // A key of the same length but different bytes yields null, not wrong plaintext and not an
        // exception.
        assertNull(MobileTogetherActivity.AESDecrypt(sealed, "fedcba9876543210".getBytes(StandardCharsets.US_ASCII), iv));
    }

    @Test
    public void imageDimensionsAreReadAndUndecodableBytesAreAnError() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(3, 2, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        Object[] size = (Object[]) MobileTogetherActivity.getTransformImageDimensions(png.toByteArray());
        // For a 3 by 2 PNG the width and height come back as strings at 1 and 2 and the MIME type
        // at 3, with null at 0.
        assertArrayEquals(new Object[] { null, "3", "2", "image/png" }, size);
        Object[] bad = (Object[]) MobileTogetherActivity.getTransformImageDimensions(new byte[] { 1, 2, 3 });
        // Three bytes that decode as no image give this fixed message at index 0.
        assertEquals("Unknown error getting image dimensions!", bad[0]);
        // Recolouring undecodable bytes likewise reports an error and returns no image.
        Object[] recolored = (Object[]) MobileTogetherActivity.getChangedColorImage(new byte[] { 1, 2, 3 }, new int[] { 0, 0, 0 }, new int[] { 9, 9, 9 }, 100);
        assertNotNull(recolored[0]);
        assertNull(recolored[1]);
    }
}

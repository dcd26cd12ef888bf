/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS7 padding from the "BC" provider,
 * and passes the ciphertext around as Base64 text. Both directions build the same key:
 * getSignatureHash turns the app's signing certificate hash into decimal text, and padKey fills it
 * up to 16 characters from a fixed string. A failure to find the algorithm, provider or padding is
 * printed rather than thrown, and the input string comes back as it was passed in. RemoteConfig
 * uses decrypt to recover server addresses and request parameter names.
 */
package com.pelrirex.videodownloader.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    public static String encrypt(String text, Context context)
    {
        try {
            // The AES key is derived from the app's signing certificate hash
            String key = getSignatureHash(context) + "";
            key = padKey(key);
            byte[] keyBytes = key.getBytes();
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");

            // Only a zero-length string takes this early return, because the length test must also
            // hold. Whitespace-only text still goes through the cipher.
            if (text.trim().equalsIgnoreCase("") && text.length() == 0) {
                return "";
            }
            byte[] cipherText = null;
            try {
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                // getOutputSize reserves room for the padded result. For example, 5 bytes of text
                // pad to one 16-byte block, and exactly 16 bytes pad to 32, since PKCS7 always
                // adds at least one byte.
                cipherText = new byte[cipher.getOutputSize(text.getBytes().length)];
                int ctLength = cipher.update(text.getBytes(), 0, text.getBytes().length, cipherText, 0);
                // doFinal writes the final padded block after the bytes update already produced,
                // starting at offset ctLength.
                ctLength += cipher.doFinal(cipherText, ctLength);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                cipherText = null;
            } catch (BadPaddingException e) {
                e.printStackTrace();
                cipherText = null;
            } catch (ShortBufferException e) {
                e.printStackTrace();
                cipherText = null;
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                cipherText = null;
            }
            // Base64.DEFAULT wraps the output at 76 characters and ends it with a newline, so the
            // result can span several lines.
            text = Base64.encodeToString(cipherText, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return text;
    }

    public static String decrypt(String textResp, Context context)
    {
        try {

            if(!textResp.equals("") || !textResp.equals("0"))
            {
                // A malformed Base64 input throws IllegalArgumentException. The outer catch prints
                // it, and the method returns textResp unchanged.
                byte[] data = Base64.decode(textResp,Base64.DEFAULT);

                String key = getSignatureHash(context) + "";

                key = padKey(key);

                byte[] keyBytes = key.getBytes();

                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");

                byte[] text = null;
                try {
                    cipher.init(Cipher.DECRYPT_MODE, keySpec);
                    // The buffer can be larger than the real plaintext. ptLength counts only the
                    // bytes actually written, so the string built from it leaves out the removed
                    // padding.
                    text = new byte[cipher.getOutputSize(data.length)];
                    int ptLength = cipher.update(data, 0, data.length, text, 0);
                    ptLength += cipher.doFinal(text, ptLength);
                    textResp = new String(text, 0, ptLength, "UTF-8");
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (ShortBufferException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

        return textResp;
    }

    /**
     * Returns 0 when the package lookup fails. Otherwise it returns the hash code of the signature
     * the loop visits last.
     */
    public static  int getSignatureHash(final Context context)
    {
        int sig = 0;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Keeps the hash of the last signature
            for (final Signature signature : packageInfo.signatures) {
                sig = signature.hashCode();
            }
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sig;
    }

    // Pads the key to 16 characters for a 128-bit AES key
    public static String padKey(String key)
    {
        String padding = "efGeMUvRQOYMCR1y3byC+6Qtf9FopLQGsq70FzH6cUP+Lsmj2xeZlXzk0RoftKHiAQxX5Q1QpHJg\nFV2bBZ2IoIfPb1dck6qfcimp/gEEYPbsNvA5vSwWSWqwtGegsKoE\n";
        int index = 0;

        // An int in decimal has at most 11 characters, for example "-2147483648", so at least 5
        // padding characters are always appended. For instance, a 10-character hash gets the first
        // 6, and index never goes past 15.
        while(key.length() < 16)
        {
            key += padding.charAt(index);
            index ++;
        }

        return key;
    }
}

package com.brabelor.lib;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the ids that the SDK hands the offerwall server (AES-128/CBC/PKCS5 under the SDK's key)
 * as Base64; encrypt(text, true) gives the URL-safe form.
 */
public class AES_Util
{
    private static final byte[] KEY = "brabelor.sdk.key".getBytes();

    public static String encrypt(String text) throws Exception
    {
        return encrypt(text, false);
    }

    public static String encrypt(String text, boolean urlSafe) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(KEY));
        byte[] out = cipher.doFinal(text.getBytes("UTF-8"));
        return Base64.encodeToString(out, urlSafe ? Base64.NO_WRAP | Base64.URL_SAFE : Base64.NO_WRAP);
    }
}

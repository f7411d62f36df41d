/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex.
 */
package com.melnovio.netmaster.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class Md5Util {

	/**
	 * Returns null for null or empty input, the same value a failed digest produces.
	 */
	public static String md5(String content) {
        String result = null;
        if (!TextUtils.isEmpty(content))
        {
            try
            {
                result = digest(content.getBytes("UTF-8"), "MD5");
            }
            catch (UnsupportedEncodingException e)
            {
            }
        }
        return result;

	}
    
    private static String digest(byte[] content, String algorithm) {
        String result = null;
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance(algorithm);
            digest.reset();
            digest.update(content);
        }
        catch (Exception e)
        {
            return result;
        }
        byte[] ds = digest.digest();
        StringBuilder builder = new StringBuilder(ds.length * 2);
        for (byte b : ds)
        {
            int i = b & 0xff;
            // Each byte yields two hex digits, high nibble then low, so leading zeros are kept:
            // byte 0x0A becomes "0a", and a 16-byte MD5 digest becomes 32 characters.
            builder.append(Integer.toHexString(i >> 4));
            builder.append(Integer.toHexString(i & 0x0F));
        }
        result = builder.toString();
        return result;
    }
}

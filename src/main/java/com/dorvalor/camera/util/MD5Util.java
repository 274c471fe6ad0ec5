/*
 * Hashes text with MD5 and writes the 16-byte digest as hex, turning the two checked exceptions
 * into IllegalStateException.
 */
package com.dorvalor.camera.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests.
 */
public class MD5Util {

	/** Lower-case hex MD5 of the UTF-8 bytes of text (32 characters). */
	public static String getMD5String(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(32);
			for (byte b : digest) {
				// The mask undoes sign extension: byte 0xFF (-1) shifts to -1, which masks to 15,
				// so it gives "ff".
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

package com.melretor;

import java.io.UnsupportedEncodingException;

/**
 * Base64 text of strings and byte arrays, over java.util.Base64.
 */
public class Base64
{
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	/** Decodes Base64 bytes; line breaks in the text are skipped. */
	public static byte[] decode(byte[] data) {
		// The MIME decoder ignores line separators and any other character outside the Base64
		// alphabet, so wrapped text decodes.
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	/** Encodes the UTF-8 bytes of str. */
	public static String encode(String str) {
		// Base64 output is ASCII only, so reading it back with the platform charset gives the same
		// text.
		return new String(encode(str.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}

	/** Encodes the bytes of str in the given charset. */
	public static String encode(String str, String charset) throws UnsupportedEncodingException {
		return new String(encode(str.getBytes(charset)));
	}

	/** Decodes Base64 text and reads the bytes as a string in the given charset. */
	public static String decode(String str, String charset) throws UnsupportedEncodingException {
		// Base64 text is ASCII, so the platform charset is used only to get its bytes; charset
		// applies to the decoded bytes alone.
		return new String(decode(str.getBytes()), charset);
	}
}

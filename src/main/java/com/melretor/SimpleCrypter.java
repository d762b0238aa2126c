package com.melretor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the admin console's messages, which are encrypted with the password set by
 * WebEntryPoint.set_ComPassword.
 */
public class SimpleCrypter
{
	// Cipher: AES-256/GCM/NoPadding, key = SHA-256 of the UTF-8 password, message = Base64 of (12-byte IV + ciphertext + 16-byte tag), plain text UTF-8.
	public String Decrypt(String Password, String Message) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(Password.getBytes(StandardCharsets.UTF_8));
		// trim only drops whitespace at both ends; the Basic decoder rejects any inside.
		byte[] data = java.util.Base64.getDecoder().decode(Message.trim());
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// 128 is the tag length in bits, that is, the 16-byte tag at the end of data.
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(data, 0, 12)));
		// Example: 40 decoded bytes give 12 of IV, 28 to decrypt and 12 of plain text. A wrong
		// password or an altered message fails the tag check and throws.
		return new String(c.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}
}

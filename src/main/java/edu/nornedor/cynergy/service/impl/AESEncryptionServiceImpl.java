/*
 * Holds an enabled flag and a key, both set through the setters before encrypt or decrypt is
 * called. Each operation builds a new AES/CBC/PKCS5 Cipher through cipher, from the stored key and
 * the IV, so no cipher state is kept between calls.
 */
package edu.nornedor.cynergy.service.impl;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES encryption of strings. The key is given as Base64 text and cipher text is Base64 of a random
 * IV followed by the encrypted UTF-8 bytes. When not enabled, values pass through unchanged.
 */
public class AESEncryptionServiceImpl {

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String CHARSET = "UTF-8";
	private static final int IV_LENGTH = 16;

	private boolean enabled;
	private byte[] key;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setKey(String key) throws UnsupportedEncodingException {
		this.key = Base64.decodeBase64(key.getBytes(CHARSET));
	}

	public String encrypt(String value) throws GeneralSecurityException {
		if (!enabled || value == null) {
			return value;
		}
		byte[] iv = new byte[IV_LENGTH];
		// A new random IV for each call means equal plain texts give different cipher texts, and
		// decrypt still reverses them because the IV travels with each one.
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(bytes(value));
		// Arrays.copyOf puts the IV at the front and sizes the output in one step. For example,
		// "value" pads to one 16-byte block, so out holds 32 bytes and encodes to 44 Base64
		// characters.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return new String(Base64.encodeBase64(out), StandardCharsets.US_ASCII);
	}

	public String decrypt(String value) throws GeneralSecurityException {
		if (!enabled || value == null) {
			return value;
		}
		byte[] in = Base64.decodeBase64(bytes(value));
		// The first IV_LENGTH decoded bytes are read as the IV and the rest as the cipher text,
		// which is the layout encrypt writes.
		byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV_LENGTH)).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, ALGORITHM), new IvParameterSpec(iv));
		return cipher;
	}

	private static byte[] bytes(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}
}

/*
 * Wraps one AESEncryptionServiceImpl, enabled in the constructor, so callers set a key once and
 * then encrypt and decrypt strings through it.
 */
package edu.nornedor.cynergy;

import edu.nornedor.cynergy.service.impl.AESEncryptionServiceImpl;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Helper class for encryption and decryption of strings using AES algorithm
 */
public class EncryptionHelper {

	private AESEncryptionServiceImpl encryptionService = new AESEncryptionServiceImpl();

	public EncryptionHelper() {
		this.encryptionService.setEnabled(true);
	}

	/**
	 * Reports an unsupported key encoding by returning false rather than throwing, so callers
	 * should check the result before encrypting.
	 */
	public boolean setKey(String key) {
		try {
			encryptionService.setKey(key);
			return true;
		} catch (UnsupportedEncodingException e) {
			System.out.println(e.toString());
		}

		return false;
	}
	
	public String encrypt(String data) throws GeneralSecurityException {
		return encryptionService.encrypt(data);
	}
	
	public String decrypt(String data) throws GeneralSecurityException {
		return encryptionService.decrypt(data);
	}
	
}

/*
 * Checks that EncryptionHelper round-trips values with a 16-byte key given as Base64, and that a
 * 7-byte key fails when encrypt is called.
 */
package edu.nornedor.cynergy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.GeneralSecurityException;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class EncryptionHelperTest {

	@Test
	public void encryptsAndDecryptsWithAnAesKey() throws Exception {
		EncryptionHelper helper = new EncryptionHelper();
		// trim drops any line ending the Base64 encoder may append.
		assertTrue(helper.setKey(Base64.encodeBase64String(new byte[16]).trim()));
		for (String plain : new String[] { "netid=jdoe", "another secret value" }) {
			String cipher = helper.encrypt(plain);
			assertNotEquals(plain, cipher);
			assertEquals(plain, helper.decrypt(cipher));
		}
	}

	@Test
	public void keyOfWrongLengthFailsToEncrypt() throws Exception {
		EncryptionHelper helper = new EncryptionHelper();
		// The result of setKey is ignored here; the failure is expected from encrypt, as a
		// GeneralSecurityException.
		helper.setKey(Base64.encodeBase64String(new byte[7]).trim());
		try {
			helper.encrypt("value");
			fail("a 7-byte AES key was accepted");
		} catch (GeneralSecurityException expected) {
		}
	}
}

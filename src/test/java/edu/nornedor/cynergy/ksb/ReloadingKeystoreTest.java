/*
 * Checks that the signing key of the KSB security service follows its keystore file, but only once
 * the reload interval has passed. Two keystores with the same alias and password but different
 * subjects are made with the JDK keytool, and the host is started on the first. The file is then
 * swapped and the interval is waited out. The swaps are seen through Rice's signature service and
 * through the server certificate copied into generated client keystores. A file that cannot be
 * read as a keystore must leave the last good key and its aliases in place.
 */
package edu.nornedor.cynergy.ksb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Properties;

import org.junit.Test;
import org.kuali.rice.core.api.resourceloader.GlobalResourceLoader;
import org.kuali.rice.ksb.security.service.impl.DigitalSignatureServiceImpl;

import edu.nornedor.cynergy.ksb.security.admin.service.impl.ReloadingJavaSecurityManagementServiceImpl;
import standin.RiceHost;

public class ReloadingKeystoreTest {
	private static final String ALIAS = "cynergy";
	private static final String PASSWORD = "keystore-secret";

	@Test
	public void keystoreIsReloadedAfterTheIntervalAndABadFileKeepsTheOldKey() throws Exception {
		File dir = Files.createTempDirectory("keystore").toFile();
		File location = new File(dir, "rice.keystore");
		keytool(location, "CN=first");
		File second = new File(dir, "second.keystore");
		keytool(second, "CN=second");
		Properties config = new Properties();
		config.setProperty("keystore.file", location.getPath());
		config.setProperty("keystore.alias", ALIAS);
		config.setProperty("keystore.password", PASSWORD);
		// The keystore file, alias and password reach the host only through these configuration
		// properties, so they must be set before it starts.
		RiceHost.start(config, "classpath:standin/persistence-host-beans.xml", "classpath:edu/nornedor/cynergy/config/CynergySpringBeans.xml");

		ReloadingJavaSecurityManagementServiceImpl service = GlobalResourceLoader.getService("rice.ksb.javaSecurityManagementService");
		// The sleeps of 2100 ms below wait just past this 2 second interval.
		service.setReloadSeconds(2);
		File first = new File(dir, "first.keystore");
		// The file at location is overwritten later, so the first key is verified from this copy.
		Files.copy(location.toPath(), first.toPath());
		assertTrue(signedWith(first));

		// Right after the swap the interval has not passed, so the service must still sign with
		// the first key.
		replace(location, second);
		KeyStore client = service.generateClientKeystore("client1", "client-secret");
		assertTrue(signedWith(first));
		assertEquals("CN=first", subject(client));

		Thread.sleep(2100);
		assertTrue(signedWith(second));
		client = service.generateClientKeystore("client2", "client-secret");
		assertEquals("CN=second", subject(client));
		// The alias added for client1 is expected to be gone once the store is reloaded from the
		// new file.
		assertFalse(service.isAliasInKeystore("client1"));

		File broken = new File(dir, "broken.keystore");
		Files.write(broken.toPath(), "not a keystore".getBytes("ASCII"));
		replace(location, broken);
		Thread.sleep(2100);
		// This call follows the wait, so the service meets the unreadable file here and must keep
		// the second key.
		service.removeClientCertificate("client2");
		assertTrue(signedWith(second));
		assertFalse(service.isAliasInKeystore("client2"));
		assertTrue(service.isAliasInKeystore(ALIAS));
	}

	/** Signs through Rice's signature service and checks the signature with the certificate of the given keystore file. */
	private static boolean signedWith(File keystore) throws Exception {
		DigitalSignatureServiceImpl signatures = new DigitalSignatureServiceImpl();
		Signature signing = signatures.getSignatureForSigning();
		// The password bytes only serve as the payload; both sides must see the same bytes.
		signing.update(PASSWORD.getBytes("ASCII"));
		Signature verification = signatures.getSignatureForVerification(load(keystore).getCertificate(ALIAS));
		verification.update(PASSWORD.getBytes("ASCII"));
		return verification.verify(signing.sign());
	}

	/**
	 * Moves the modification time 2 seconds past its earlier value, so the change is seen even
	 * when the copy lands within the same second or the file system keeps coarse timestamps.
	 */
	private static void replace(File location, File replacement) throws Exception {
		long modified = location.lastModified();
		Files.copy(replacement.toPath(), location.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		location.setLastModified(modified + 2000);
	}

	private static String subject(KeyStore clientKeystore) throws Exception {
		// The client keystore holds the server certificate under the same alias; getName gives a
		// form such as "CN=first".
		return ((java.security.cert.X509Certificate) clientKeystore.getCertificate(ALIAS)).getSubjectX500Principal().getName();
	}

	private static KeyStore load(File keystore) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keystore)) {
			store.load(in, PASSWORD.toCharArray());
		}
		return store;
	}

	/**
	 * Makes a JKS file with one self-signed 2048-bit RSA key pair under ALIAS. Store and key share
	 * PASSWORD, and a nonzero exit code fails the test.
	 */
	private static void keytool(File keystore, String dname) throws Exception {
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
				"-storetype", "JKS", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-storepass", PASSWORD,
				"-keypass", PASSWORD).inheritIO().start();
		assertEquals(0, keytool.waitFor());
	}
}

/*
 * Runs an in-process Kerby KDC for the class, with a client principal and an HTTP service
 * principal exported to keytabs, plus a web login server for the service. The tests cover four
 * things: a GSS context set up between K5Client and K5Server, a failed login from a keytab that
 * lacks the principal, the web login flow that ends in a cookie, and a token made for another
 * session that earns no cookie. A fifth test pins the BitUtils masks.
 */
package edu.nornedor.cit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.security.auth.login.LoginException;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.nornedor.cit.cuwebauth2.BitUtils;
import edu.nornedor.cit.cuwebauth2.CUWebAuth2;
import edu.nornedor.cit.cuwebauth2.CUWebAuth2.ServerAuthenticationInfo;
import edu.nornedor.cit.gss.K5Client;
import edu.nornedor.cit.gss.K5Server;
import standin.WebLoginServer;

public class KerberosTest {
	private static final String REALM = "CYNERGY.TEST";
	private static final String CLIENT = "jdoe@" + REALM;
	private static final String SERVICE = "HTTP/localhost@" + REALM;
	private static SimpleKdcServer kdc;
	private static File clientKeytab;
	private static File serviceKeytab;
	private static WebLoginServer webLogin;

	@BeforeClass
	public static void startKdc() throws Exception {
		File dir = Files.createTempDirectory("kdc").toFile();
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcRealm(REALM);
		kdc.setKdcHost("127.0.0.1");
		kdc.setAllowUdp(false);
		// Binding port 0 picks a free port, and the socket is closed so that the KDC can bind that
		// port.
		try (ServerSocket free = new ServerSocket(0)) {
			kdc.setKdcTcpPort(free.getLocalPort());
		}
		kdc.init();
		kdc.start();
		// The JDK Kerberos code reads its settings from this file, which init wrote into the work
		// directory; the property must be set before any login.
		System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
		clientKeytab = new File(dir, "client.keytab");
		serviceKeytab = new File(dir, "service.keytab");
		kdc.createAndExportPrincipals(clientKeytab, CLIENT);
		kdc.createAndExportPrincipals(serviceKeytab, SERVICE);
		webLogin = new WebLoginServer(SERVICE, serviceKeytab.getPath());
	}

	@AfterClass
	public static void stopKdc() throws Exception {
		webLogin.stop();
		kdc.stop();
	}

	@Test
	public void clientAndServerEstablishAContextFromTheirKeytabs() throws Exception {
		K5Client client = new K5Client(CLIENT, clientKeytab.getPath());
		client.setServerPrincipal(SERVICE);
		K5Server server = new K5Server(SERVICE, serviceKeytab.getPath());
		client.createContext();
		server.createContext();
		// The client opens with no input token. Tokens then pass back and forth until both
		// contexts report established, and a null token means that side has nothing more to send.
		byte[] token = client.establishContext(null);
		while (!client.getGSSContext().isEstablished() || !server.getGSSContext().isEstablished()) {
			token = server.establishContext(token);
			if (token != null) {
				token = client.establishContext(token);
			}
		}
		// The acceptor sees the client as the source and the initiator sees the service as the
		// target.
		assertEquals(CLIENT, server.getGSSContext().getSrcName().toString());
		assertEquals(SERVICE, client.getGSSContext().getTargName().toString());
		client.dispose();
		server.dispose();
	}

	@Test
	public void keytabWithoutThePrincipalFailsTheLogin() throws Exception {
		// This principal was never exported to the client keytab, so the keytab login in
		// createContext throws LoginException.
		K5Client client = new K5Client("asmith@" + REALM, clientKeytab.getPath());
		client.setServerPrincipal(SERVICE);
		try {
			client.createContext();
			fail("logged in from a keytab without the principal");
		} catch (LoginException expected) {
		}
	}

	@Test
	public void webLoginGivesTheCookieForAWak2OfTheSession() throws Exception {
		String url = webLogin.base() + "/protected/report";
		ServerAuthenticationInfo info = CUWebAuth2.getServerAuthenticationInfo(url);
		assertEquals(SERVICE, info.serverPrincipal);
		assertEquals(webLogin.base() + "/return", info.returnUrl);
		assertTrue(info.sessionId.matches("[0-9a-f]+"));

		Cookie cookie = CUWebAuth2.getCUWL2Cookie(new K5Client(CLIENT, clientKeytab.getPath()), url);
		assertEquals("cuweblogin2", cookie.getName());
	}

	@Test
	public void wak2OfAnotherSessionGetsNoCookie() throws Exception {
		ServerAuthenticationInfo other = new ServerAuthenticationInfo();
		other.serverPrincipal = SERVICE;
		other.sessionId = webLogin.newSession();
		// The token is made for one new session but sent with the SID of another, so the server
		// still answers 200 but sets no cookie.
		String wa = CUWebAuth2.generateWAK2(new K5Client(CLIENT, clientKeytab.getPath()), webLogin.base() + "/protected", other);
		HttpClient http = new HttpClient();
		HeadMethod head = new HeadMethod(webLogin.base() + "/return");
		head.setQueryString(new NameValuePair[] { new NameValuePair("wa", wa), new NameValuePair("SID", webLogin.newSession()) });
		assertEquals(200, http.executeMethod(head));
		assertNull(head.getResponseHeader("Set-Cookie"));
	}

	@Test
	public void bitUtilsKeepTheHighByteAndTheHighNibble() {
		// Expected values: firstMask and topMask keep the high byte (0x8234 gives 0x8200), and
		// first gives the high four bits (0x85 gives 8). split turns -1, with all bits set, into
		// two nibbles of 15, so the sign does not spread into the high nibble.
		assertEquals((short) 0x8200, BitUtils.firstMask((short) 0x8234));
		assertEquals((char) 0x1200, BitUtils.topMask((char) 0x1234));
		assertEquals(8, BitUtils.first((byte) 0x85));
		assertArrayEquals(new byte[] { 15, 15 }, BitUtils.split((byte) -1));
	}
}

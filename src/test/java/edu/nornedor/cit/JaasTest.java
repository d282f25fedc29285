/*
 * Tests the JAAS configuration helpers. AppConfigurationText parses a block of the form name {
 * module flag options; ... }, prints it back through toString and parses that again, and
 * AppConfigurationEntryText parses a single line. DirectLoginConfiguration answers by exact
 * application name, and CompositeLoginConfiguration asks its configurations in turn. The last test
 * hands the composite to a real LoginContext and logs in with the Unix login module.
 */
package edu.nornedor.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.junit.Test;

import com.sun.security.auth.UnixPrincipal;

import edu.nornedor.cit.jaas.AppConfiguration;
import edu.nornedor.cit.jaas.AppConfigurationEntryText;
import edu.nornedor.cit.jaas.AppConfigurationText;
import edu.nornedor.cit.jaas.CompositeLoginConfiguration;
import edu.nornedor.cit.jaas.DirectLoginConfiguration;

public class JaasTest {
	private static final String UNIX = "com.sun.security.auth.module.UnixLoginModule";
	/**
	 * Covers the parser's cases: a quoted value with a space, a doubled quote inside quotes that
	 * reads as one quote ("a""b" gives a"b), a flag in mixed case, a blank line, a CRLF ending,
	 * module names that end in flag words, a value that keeps everything after the first '='
	 * (a=b=c gives b=c) and an empty value.
	 */
	private static final String TEXT = "cynergy {\n  com.sun.security.auth.module.Krb5LoginModule REQUIRED useKeyTab=true keyTab=\"/etc/my keys/cynergy.keytab\" principal=\"a\"\"b\";\n"
			+ "\n  " + UNIX + " Optional debug=false;\r\n  x.Sufficient sufficient a=b=c;\n  x.Requisite requisite empty=;\n};";

	@Test
	public void textConfigurationParsesAndPrintsBack() {
		AppConfiguration config = new AppConfigurationText(TEXT);
		assertEquals("cynergy", config.getApplicationName());
		AppConfigurationEntry[] entries = config.getAppConfigurationEntries();
		assertEquals(4, entries.length);
		assertEquals("com.sun.security.auth.module.Krb5LoginModule", entries[0].getLoginModuleName());
		assertEquals(LoginModuleControlFlag.REQUIRED, entries[0].getControlFlag());
		assertEquals("true", entries[0].getOptions().get("useKeyTab"));
		assertEquals("/etc/my keys/cynergy.keytab", entries[0].getOptions().get("keyTab"));
		assertEquals("a\"b", entries[0].getOptions().get("principal"));
		assertEquals(LoginModuleControlFlag.OPTIONAL, entries[1].getControlFlag());
		assertEquals(LoginModuleControlFlag.SUFFICIENT, entries[2].getControlFlag());
		assertEquals("b=c", entries[2].getOptions().get("a"));
		assertEquals(LoginModuleControlFlag.REQUISITE, entries[3].getControlFlag());
		assertEquals("", entries[3].getOptions().get("empty"));

		// After parsing, printing with toString and parsing again, the names, flags and options
		// must survive, including an entry with no options.
		AppConfiguration again = new AppConfigurationText(new AppConfigurationText("app {\n" + UNIX + " required debug=false;\nx.Y optional a=b;\nx.Z sufficient;\n};").toString());
		assertEquals("app", again.getApplicationName());
		assertEquals(UNIX, again.getAppConfigurationEntries()[0].getLoginModuleName());
		assertEquals(LoginModuleControlFlag.REQUIRED, again.getAppConfigurationEntries()[0].getControlFlag());
		assertEquals("false", again.getAppConfigurationEntries()[0].getOptions().get("debug"));
		assertEquals(LoginModuleControlFlag.OPTIONAL, again.getAppConfigurationEntries()[1].getControlFlag());
		assertEquals("b", again.getAppConfigurationEntries()[1].getOptions().get("a"));
		assertEquals("x.Z", again.getAppConfigurationEntries()[2].getLoginModuleName());
		assertEquals(LoginModuleControlFlag.SUFFICIENT, again.getAppConfigurationEntries()[2].getControlFlag());
		assertTrue(again.getAppConfigurationEntries()[2].getOptions().isEmpty());

		// A single entry line needs no trailing semicolon.
		AppConfigurationEntry line = new AppConfigurationEntryText("x.Line requisite k=v");
		assertEquals("x.Line", line.getLoginModuleName());
		assertEquals(LoginModuleControlFlag.REQUISITE, line.getControlFlag());
		assertEquals("v", line.getOptions().get("k"));
	}

	@Test
	public void badFlagsAndOptionsAreRejected() {
		try {
			new AppConfigurationEntryText("x.Y mandatory a=b");
			fail("accepted an unknown flag");
		} catch (RuntimeException expected) {
			// The error message must name the unknown flag.
			assertTrue(expected.getMessage().contains("mandatory"));
		}
		try {
			// An option token without '=' is rejected with ArrayIndexOutOfBoundsException, the
			// type this test expects.
			new AppConfigurationEntryText("x.Y required novalue");
			fail("accepted an option without '='");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void configurationsAnswerByNameAndServeALoginContext() throws Exception {
		AppConfiguration first = new AppConfigurationText("shared {\n" + UNIX + " required debug=false;\n};");
		AppConfiguration second = new AppConfigurationText("shared {\nx.Never required a=b;\n};");
		AppConfiguration other = new AppConfigurationText("other {\n" + UNIX + " required debug=false;\n};");
		DirectLoginConfiguration direct = new DirectLoginConfiguration(Arrays.asList(first, other));
		// Lookup returns the very array of the matching configuration and is case-sensitive.
		assertSame(first.getAppConfigurationEntries(), direct.getAppConfigurationEntry("shared"));
		assertNull(direct.getAppConfigurationEntry("Shared"));

		Configuration composite = new CompositeLoginConfiguration(new DirectLoginConfiguration(other), direct.addAppConfiguration(first));
		// When two configurations both know shared, the earlier one answers, so first's entries
		// win over second's x.Never entry.
		assertSame(first.getAppConfigurationEntries(), new CompositeLoginConfiguration(direct, new DirectLoginConfiguration(second))
				.getAppConfigurationEntry("shared"));
		assertNull(composite.getAppConfigurationEntry("unknown"));

		// A null subject and a null callback handler are enough because the Unix login module
		// takes the current user from the operating system, so this test needs a Unix-like host.
		LoginContext login = new LoginContext("shared", null, null, composite);
		login.login();
		assertEquals(System.getProperty("user.name"), login.getSubject().getPrincipals(UnixPrincipal.class).iterator().next().getName());
		login.logout();
	}
}

/* Starts Debian's prosody, a real XMPP server, on loopback port 5222 with the given accounts, for the Jabber deliverer. Not a stand-in: the host's part of starting an outside server. */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class XmppServer {
	public static final String DOMAIN = "localhost";

	/** Starts prosody for DOMAIN with the accounts (user name to password); it stops with the JVM. */
	public static void start(Map<String, String> accounts) throws Exception {
		if (listening()) {
			throw new IllegalStateException("port 5222 is taken by another server");
		}
		File dir = Files.createTempDirectory("prosody").toFile();
		File accountDir = new File(dir, "data/" + DOMAIN + "/accounts");
		accountDir.mkdirs();
		for (Map.Entry<String, String> account : accounts.entrySet()) {
			write(new File(accountDir, account.getKey() + ".dat"), "return {\n\t[\"password\"] = \"" + account.getValue() + "\";\n};\n");
		}
		File config = new File(dir, "prosody.cfg.lua");
		write(config, "run_as_root = true\npidfile = \"" + dir + "/prosody.pid\"\ndata_path = \"" + dir + "/data\"\n"
				+ "interfaces = { \"127.0.0.1\" }\nc2s_ports = { 5222 }\ns2s_ports = { }\n"
				+ "modules_enabled = { \"roster\"; \"legacyauth\"; \"disco\"; \"ping\" }\nmodules_disabled = { \"saslauth\" }\n"
				+ "c2s_require_encryption = false\nallow_unencrypted_plain_auth = true\nauthentication = \"internal_plain\"\n"
				+ "log = { info = \"" + dir + "/prosody.log\" }\nVirtualHost \"" + DOMAIN + "\"\n");
		final Process prosody = new ProcessBuilder("prosody", "-F", "--config", config.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "prosody.out")).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				prosody.destroy();
			}
		});
		for (int i = 0; i < 100 && !listening(); i++) {
			if (!prosody.isAlive()) {
				throw new IllegalStateException("prosody stopped: " + new String(Files.readAllBytes(new File(dir, "prosody.out").toPath())));
			}
			Thread.sleep(100);
		}
		if (!listening()) {
			throw new IllegalStateException("prosody did not open port 5222");
		}
	}

	private static boolean listening() {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 5222)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}

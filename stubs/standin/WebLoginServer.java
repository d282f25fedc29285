/* Stand-in for the CUWebAuth2 web-login server: an HTTP server on loopback that redirects to login with a session id, and sets the cuweblogin2 cookie only for a WAK2 that its service principal accepts for that session and host. */
package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;

import edu.nornedor.cit.cuwebauth2.CUWebAuth2;
import edu.nornedor.cit.cuwebauth2.K2Authenticator;
import edu.nornedor.cit.cuwebauth2.ServiceToken;
import edu.nornedor.cit.cuwebauth2.TypeTaggedTokenList;
import edu.nornedor.cit.gss.K5Server;

public class WebLoginServer extends LoopbackServer {
	private final String servicePrincipal;
	private final String serviceKeytab;
	private final SecureRandom random = new SecureRandom();
	private final Set<String> sessions = new HashSet<String>();

	public WebLoginServer(String servicePrincipal, String serviceKeytab) throws IOException {
		this.servicePrincipal = servicePrincipal;
		this.serviceKeytab = serviceKeytab;
	}

	/** Starts a login session as a redirect from a protected page does, and returns its hex id. */
	public synchronized String newSession() {
		String hex = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		sessions.add(hex);
		return hex;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		int status = 404;
		if (path.equals("/return") && query.containsKey("wa") && query.containsKey("SID")) {
			status = 200;
			if (accepts(query.get("wa"), query.get("SID"), exchange.getRequestHeaders().getFirst("Host"))) {
				exchange.getResponseHeaders().add("Set-Cookie", "cuweblogin2=" + new BigInteger(130, random).toString(32) + "; Path=/");
			}
		} else if (!path.equals("/return")) {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			if (cookie == null || !cookie.contains("cuweblogin2=")) {
				status = 302;
				exchange.getResponseHeaders().add("Location", base() + "/login?SID=" + newSession() + "&ReturnURL=" + base() + "/return&WAK0Service="
						+ servicePrincipal);
			} else {
				status = 200;
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	/** Decodes the WAK2 with the service's own context; the authenticator must name the session and this host. */
	private boolean accepts(String wa, String sid, String host) {
		synchronized (this) {
			if (!sessions.remove(sid)) {
				return false;
			}
		}
		try {
			K5Server service = new K5Server(servicePrincipal, serviceKeytab);
			service.createContext();
			try {
				TypeTaggedTokenList tokens = new TypeTaggedTokenList(CUWebAuth2.decodeWAK2Header(wa));
				K2Authenticator authenticator = ServiceToken.decode(service.getGSSContext(), tokens.getTokens().get(0).encode()).getAuthenticator();
				return authenticator.getSessionId() == Long.parseLong(sid, 16)
						&& authenticator.getHostname().equals("http://" + host.replaceFirst(":\\d+$", ""));
			} finally {
				service.dispose();
			}
		} catch (Exception e) {
			return false;
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] parts = pair.split("=", 2);
				values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
		}
		return values;
	}
}

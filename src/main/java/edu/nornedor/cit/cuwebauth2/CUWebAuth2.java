package edu.nornedor.cit.cuwebauth2;

import edu.nornedor.cit.gss.GSSClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.ietf.jgss.GSSException;

/**
 * Reads the login redirect, builds a WAK2 from a GSS token, then trades it for the cuweblogin2
 * cookie.
 */
public class CUWebAuth2 {
	
	/**
	 * Base64 output is plain ASCII, so this charset converts it to and from bytes without loss.
	 */
	public static final String STRING_ENCODING = "ASCII";

	private final static String SID_PARAM = "SID";

	private final static String RETURNURL_PARAM = "ReturnURL";

	private final static String WAK0SERVICE_PARAM = "WAK0Service";

	private final static String WAK2_PREFIX = "WA";

	private final static String WA_PARAM = "wa";

	private final static String CUWL2_COOKIE_NAME = "cuweblogin2";

	private final static Logger LOG = Logger.getLogger(CUWebAuth2.class);

	/**
	 * Each field stays null when the redirect lacks the matching query parameter.
	 */
	public static class ServerAuthenticationInfo {

		public String serverPrincipal;
		public String sessionId;
		public String returnUrl;

		@Override
		public String toString() {
			return ToStringBuilder.reflectionToString(this);
		}
	}

	/**
	 * Parses the query parameters of a <code>url</code>. Duplicate keys are not
	 * supported. Optionally converts the <code>Map</code> keys to lower case.
	 * Supports <code>key</code>-only query parameters (no =) by
	 * setting the value to <code>null</code>.
	 * 
	 * @param url
	 *            the URL whose query is parsed
	 * @param lowercaseKeys
	 *            whether the keys are converted to lower case
	 * @return the query parameters by key
	 */
	protected static Map<String, String> parseQueryParameters(String url,
			boolean lowercaseKeys) {
		// URI.create throws IllegalArgumentException on a malformed url. A url without a query
		// gives no parameters.
		URI uri = URI.create(url);
		// getQuery() returns the decoded query, so a percent-encoded & or = inside a value still
		// acts as a separator.
		String query = uri.getQuery();
		String[] params = query == null ? new String[0] : query.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			// Limit 2 keeps any further '=' in the value: "a=b=c" yields "b=c", and "a=" yields an
			// empty string rather than null.
			String[] parts = param.split("=", 2);
			String key = parts[0];
			if (lowercaseKeys) {
				key = key.toLowerCase();
			}
			String value = null;
			if (parts.length > 1) {
				value = parts[1];
			}
			// For a repeated key, or for keys that match once lowercased, the last value wins.
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Returns the {@link ServerAuthenticationInfo} contained in
	 * <code>url</code>'s redirect.
	 * 
	 * @param url
	 *            the CUWebAuth2 URL to parse into the
	 *            {@link ServerAuthenticationInfo}.
	 * @return the {@link ServerAuthenticationInfo} in the redirect from
	 *         <code>url</code>
	 * @throws HttpException
	 * @throws IOException
	 * @throws GSSException
	 * @throws LoginException
	 * @throws PrivilegedActionException
	 */
	public static ServerAuthenticationInfo getServerAuthenticationInfo(
			String url) throws HttpException, IOException,
			PrivilegedActionException, LoginException, GSSException {
		HttpClient hc = new HttpClient();
		HeadMethod hm = new HeadMethod(url);
		// Redirects are not followed, so the 302 itself and its Location header are read.
		hm.setFollowRedirects(false);
		hc.executeMethod(hm);

		// Asserts run only with -ea. Otherwise, a response without Location gives no parameters,
		// so every field of the info stays null.
		assert hm.getStatusCode() == 302 : "Did not receive a redirect (302) from the web server";

		Header location = hm.getResponseHeader("Location");
		LOG.debug("CUWA redirect Location header: " + location);

		ServerAuthenticationInfo info = new ServerAuthenticationInfo();
		Map<String, String> params = location == null ? new HashMap<String, String>()
				: parseQueryParameters(location.getValue(), true);
		// Keys were lowercased during parsing, so the names are lowercased here too.
		info.sessionId = params.get(SID_PARAM.toLowerCase());
		info.returnUrl = params.get(RETURNURL_PARAM.toLowerCase());
		info.serverPrincipal = params.get(WAK0SERVICE_PARAM.toLowerCase());
		LOG.debug("ServerAuthenticationInfo for " + url + ": " + info);

		return (info);
	}

	public static String encodeWAK2Header(byte[] k2bytes)
			throws UnsupportedEncodingException {
		// Base 64 encode the data
		byte[] base64ed = Base64.encodeBase64(k2bytes);
		// The result is "WA" followed by unchunked Base64. For example, 3 input bytes give 4
		// Base64 characters, 6 in all.
		String waString = WAK2_PREFIX + new String(base64ed, STRING_ENCODING);
		LOG.debug("Generated WAK2 of " + waString.length() + " characters");
		return (waString);
	}

	public static byte[] decodeWAK2Header(String wak2)
			throws UnsupportedEncodingException {
		// The first two characters are dropped without checking that they are the prefix.
		return (Base64.decodeBase64(wak2.substring(WAK2_PREFIX.length())
				.getBytes(STRING_ENCODING)));
	}

	/**
	 * Generates a <code>wa</code> WAK2 portion of the
	 * <code>CUWebAuth2</code> authentication protocol. The WAK2 can be used to
	 * access protected resources of a <code>CUWebAuth2</code> protected
	 * service.
	 * 
	 * @param client
	 *            the client used to generate the wa
	 * @param url
	 *            the service URL that contains the redirect sequence to
	 *            replicate (SSO)
	 * @param info
	 *            the server authentication info to use - parsed from the
	 *            redirect of a previous request to the server
	 * @return a WAK2 string that can be used in the wa parameter of a
	 *         CUWebAuth2 URL
	 * @throws GSSException
	 * @throws IOException
	 * @throws PrivilegedActionException
	 * @throws LoginException
	 */
	public static String generateWAK2(GSSClient client, String url,
			ServerAuthenticationInfo info) throws GSSException, IOException,
			LoginException, PrivilegedActionException {

		// A principal already set on the client takes precedence over the one from the redirect.
		if (client.getServerPrincipal() == null) {
			client.setServerPrincipal(info.serverPrincipal);
		}
		// The context is established first because the ServiceToken below takes both that context
		// and the returned token.
		client.createContext();
		byte[] gsstoken = client.establishContext(null);

		LOG.debug("Generating WAK2 with GSSClient: " + client);

		// Build the K2 token object
		String clientName = new KerberosPrincipal(client.getPrincipal())
				.toString();
		String serverName = new KerberosPrincipal(info.serverPrincipal)
				.toString();
		URL u = new URL(url);
		// Only scheme and host are kept; any port and path are dropped.
		String targetHost = u.getProtocol() + "://" + u.getHost();
		// the session ID is hexadecimal
		long sid = new BigInteger(info.sessionId, 16).longValue();
		// The sid above keeps only the low 64 bits of the hex value, so "1a" gives 26. A null
		// sessionId throws before this point.
		LOG.debug("Generating WAK2 with server info " + info + " to host "
				+ targetHost);
		ServiceToken k2token = new ServiceToken(client.getGSSContext(),
				gsstoken, new K2Authenticator(clientName, serverName, sid, K2Authenticator.UNSPECIFIED_ID,
						K2Authenticator.CURRENT_TIME, targetHost, null, null, null));

		// Request data
		TypeTaggedTokenList data = new TypeTaggedTokenList();
		data.getTokens().add(k2token);
		byte[] payload = data.encode();

		return (encodeWAK2Header(payload));
	}

	/**
	 * Returns a {@link Cookie} that can be used to make an authenticated
	 * request to the resource at <code>url</code>.
	 * 
	 * @param client
	 *            the client to generate the cookie from
	 * @param url
	 *            the CUWebAuth2 URL to generate the {@link Cookie} from
	 * @return the {@link Cookie} used to access the resource at
	 *         <code>url</code>
	 * @throws HttpException
	 * @throws IOException
	 * @throws PrivilegedActionException
	 * @throws LoginException
	 * @throws GSSException
	 */
	public static Cookie getCUWL2Cookie(GSSClient client, String url)
			throws HttpException, IOException, PrivilegedActionException,
			LoginException, GSSException {
		ServerAuthenticationInfo info = getServerAuthenticationInfo(url);

		// No session ID in the redirect, so there is no cookie to fetch
		if (info.sessionId == null) {
			return (null);
		}

		HttpClient hc = new HttpClient();
		HeadMethod hm = new HeadMethod(info.returnUrl);
		hm.setFollowRedirects(false);

		// setQueryString replaces any query already in returnUrl. The values are form-encoded, so
		// '+', '/' and '=' from the Base64 wa value are escaped.
		hm.setQueryString(new NameValuePair[] {
				new NameValuePair(WA_PARAM, generateWAK2(client, url, info)),
				new NameValuePair(SID_PARAM, info.sessionId) });
		hc.executeMethod(hm);

		// Extract the cuweblogin2 cookie from the cookies and return it.
		Cookie[] cookies = hc.getState().getCookies();
		// This client is new and follows no redirects, so its state holds only cookies set by the
		// response to this request.
		for (Cookie cookie : cookies) {
			LOG.debug("cookie: " + cookie.getName());
			if (CUWL2_COOKIE_NAME.equals(cookie.getName())) {
				LOG.debug("Found CUWL2 cookie: " + cookie.getName());
				return (cookie);
			}
		}
		LOG.debug("Response to authenticated request: "
				+ hm.getResponseBodyAsString());

		return (null);
	}

}

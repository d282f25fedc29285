/* Stand-in for the AIM network that the joustsim stand-in connects to: accounts with passwords, and an inbox per screen name. */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AimNetwork {
	private static final Map<String, String> passwords = new HashMap<String, String>();
	private static final Map<String, List<String>> inboxes = new HashMap<String, List<String>>();

	public static synchronized void addAccount(String screenName, String password) {
		passwords.put(screenName, password);
		inboxes.put(screenName, new ArrayList<String>());
	}

	public static synchronized boolean signOn(String screenName, String password) {
		return password != null && password.equals(passwords.get(screenName));
	}

	/** Delivers a message; false when the network has no such screen name. */
	public static synchronized boolean deliver(String from, String to, String text) {
		List<String> inbox = inboxes.get(to);
		if (inbox == null) {
			return false;
		}
		inbox.add(from + ": " + text);
		return true;
	}

	public static synchronized List<String> inbox(String screenName) {
		return new ArrayList<String>(inboxes.get(screenName));
	}
}

/* Stand-in for KCB's RecipientPreferenceService of the Rice host: only the members called, preferences held in memory. */
package standin;

import java.util.HashMap;
import java.util.Map;

import org.kuali.rice.kcb.bo.RecipientPreference;

public class KcbStandIn {
	private final Map<String, RecipientPreference> preferences = new HashMap<String, RecipientPreference>();

	public synchronized RecipientPreference getRecipientPreference(String recipientId, String key) {
		return preferences.get(recipientId + "|" + key);
	}

	public synchronized void saveRecipientPreference(RecipientPreference pref) {
		preferences.put(pref.getRecipientId() + "|" + pref.getProperty(), pref);
	}
}

/* Stand-in for the joustsim AIM client library (no registry serves it; the AIM service is gone): only what AIMDeliverer calls, working against standin.AimNetwork. */
package net.kano.joustsim.oscar;

import net.kano.joustsim.Screenname;

public interface AppSession {
	AimSession openAimSession(Screenname screenname);
}

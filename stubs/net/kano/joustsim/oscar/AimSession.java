/* Stand-in for the joustsim AIM client library (no registry serves it; the AIM service is gone): only what AIMDeliverer calls, working against standin.AimNetwork. */
package net.kano.joustsim.oscar;

import net.kano.joustsim.Screenname;

public class AimSession {
	private final Screenname screenname;

	AimSession(Screenname screenname) {
		this.screenname = screenname;
	}

	public AimConnection openConnection(AimConnectionProperties props) {
		return new AimConnection(screenname, props);
	}
}

/* Stand-in for the joustsim AIM client library (no registry serves it; the AIM service is gone): only what AIMDeliverer calls, working against standin.AimNetwork. */
package net.kano.joustsim.oscar.oscar.service.icbm;

import net.kano.joustsim.Screenname;

public class IcbmService {
	private final Screenname self;

	public IcbmService(Screenname self) {
		this.self = self;
	}

	public ImConversation getImConversation(Screenname buddy) {
		return new ImConversation(self, buddy);
	}
}

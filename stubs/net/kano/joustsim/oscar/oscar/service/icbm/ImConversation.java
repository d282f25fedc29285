/* Stand-in for the joustsim AIM client library (no registry serves it; the AIM service is gone): only what AIMDeliverer calls, working against standin.AimNetwork. */
package net.kano.joustsim.oscar.oscar.service.icbm;

import net.kano.joustsim.Screenname;
import standin.AimNetwork;

public class ImConversation {
	private final Screenname self;
	private final Screenname buddy;

	ImConversation(Screenname self, Screenname buddy) {
		this.self = self;
		this.buddy = buddy;
	}

	public void sendMessage(SimpleMessage message) throws ConversationException {
		if (!AimNetwork.deliver(self.getFormatted(), buddy.getFormatted(), message.getMessageBody())) {
			throw new ConversationException("Unknown screen name: " + buddy.getFormatted());
		}
	}
}

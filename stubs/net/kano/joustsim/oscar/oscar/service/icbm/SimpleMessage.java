/* Stand-in for the joustsim AIM client library (no registry serves it; the AIM service is gone): only what AIMDeliverer calls, working against standin.AimNetwork. */
package net.kano.joustsim.oscar.oscar.service.icbm;

public class SimpleMessage {
	private final String body;

	public SimpleMessage(String body) {
		this.body = body;
	}

	public String getMessageBody() {
		return body;
	}
}

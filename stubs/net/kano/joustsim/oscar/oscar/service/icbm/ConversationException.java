/* Stand-in for the joustsim AIM client library (no registry serves it; the AIM service is gone): only what AIMDeliverer calls, working against standin.AimNetwork. */
package net.kano.joustsim.oscar.oscar.service.icbm;

public class ConversationException extends Exception {
	public ConversationException(String message) {
		super(message);
	}
}

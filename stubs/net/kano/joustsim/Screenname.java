/* Stand-in for the joustsim AIM client library (no registry serves it; the AIM service is gone): only what AIMDeliverer calls, working against standin.AimNetwork. */
package net.kano.joustsim;

public class Screenname {
	private final String name;

	public Screenname(String name) {
		this.name = name;
	}

	public String getFormatted() {
		return name;
	}
}

/* Stand-in for the joustsim AIM client library (no registry serves it; the AIM service is gone): only what AIMDeliverer calls, working against standin.AimNetwork. */
package net.kano.joustsim.oscar;

import net.kano.joustsim.Screenname;
import net.kano.joustsim.oscar.oscar.service.icbm.IcbmService;
import standin.AimNetwork;

public class AimConnection {
	private final Screenname screenname;
	private final AimConnectionProperties props;
	private boolean online;

	AimConnection(Screenname screenname, AimConnectionProperties props) {
		this.screenname = screenname;
		this.props = props;
	}

	/** Goes online only when the network holds this password for the screen name. */
	public void connect() {
		online = AimNetwork.signOn(props.screenname.getFormatted(), props.password);
	}

	public boolean isOnline() {
		return online;
	}

	public IcbmService getIcbmService() {
		return new IcbmService(screenname);
	}

	public void disconnect(boolean onPurpose) {
		online = false;
	}
}

package edu.nornedor.cynergy.routemodule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.kuali.rice.kew.actionrequest.ActionRequestFactory;
import org.kuali.rice.kew.actionrequest.ActionRequestValue;
import org.kuali.rice.kew.api.exception.WorkflowException;
import org.kuali.rice.kew.engine.RouteContext;
import org.kuali.rice.kew.util.ResponsibleParty;

/**
 * A route module for KEW that runs in response to certain route nodes being executed.  Specifically,
 * this runs for route nodes with a value in the field &quot;name&quot; that matches either
 * &quot;routeToUser&quot; or &quot;routeToGroup&quot;.
 * <br/><br/>
 * For &quot;routeToUser&quot;, a route node would have a field &quot;value&quot;, which is the
 * principal name to route to and, optionally, &quot;,&quot; followed by &quot;A&quot;, &quot;K&quot;,
 * or &quot;F&quot;.  For example:
 * <br/><br/>
 * {@code <field name="value">key,K</field>
 * <field name="name">routeToUser</field>}
 * <br/><br/>
 * would route the document to the principal with principal name &quot;key&quot; with the
 * &quot;Acknowledge&quot; action.
 * <br/><br/>
 * Additionally, {@code CynergySingleRecipientRouteModule} can handle sending requests directly to a
 * KIM group if &quot;name&quot; is given the value &quot;routeToGroup&quot; and &quot;value&quot; is the
 * group name.
 */
public class CynergySingleRecipientRouteModule extends CynergyRouteNodeConfiguredRouteModuleBase {

	private static final String ROUTE_TO_USER_KEY = "routeToUser";
	private static final String ROUTE_TO_GROUP_KEY = "routeToGroup";
	
	private final Pattern ACTION_KEY_PATTERN = Pattern.compile("^(" + ROUTE_TO_USER_KEY + "|" + ROUTE_TO_GROUP_KEY + ")$");
	/**
	 * One name of word characters, hyphens or dots, with an optional ",A", ",K" or ",F". No
	 * slashes, spaces or second comma are allowed.
	 */
	private final Pattern ACTION_DATA_PATTERN = Pattern.compile("^[\\w\\-\\.]+(,(A|K|F))?$");
	
	public List<ActionRequestValue> findActionRequests(RouteContext context) throws Exception {
		List<ActionRequestValue> requests = new ArrayList<ActionRequestValue>();
		//create the factory for action requests at the current route node instance
		ActionRequestFactory arFactory = new ActionRequestFactory(context.getDocument(), context.getNodeInstance());
		//first, retrieve the configuration parameters for this active route node and validate them
		String[] actionParams = getAndValidateActionParameters(context, ACTION_KEY_PATTERN, ACTION_DATA_PATTERN);
		String actionKey = actionParams[0];
		String actionValueData = actionParams[1];
		String requestedAction;
		// try to parse the recipient name and requested action from the second param string
		if( actionValueData.indexOf(',') != -1) {
			// For "key,K" this gives "K" and the name "key". Unlike the document-content module
			// there is no "//" prefix to skip, so the cut starts at 0.
			requestedAction = StringUtils.substringAfter(actionValueData, ",");
			actionValueData = actionValueData.substring(0, actionValueData.indexOf(','));
		}
		else {
			// Without a suffix the request defaults to approve and the whole value is used as the
			// name.
			requestedAction = "A";
		}
		//If the above was successful, we can try finding the actual recipient to route to
		if(ROUTE_TO_USER_KEY.equals(actionKey)) {
			// Exactly one name is looked up; an unknown name throws from the helper.
			addUserRecipients(requests, arFactory, Collections.singletonList(actionValueData), requestedAction);
		}
		else if(ROUTE_TO_GROUP_KEY.equals(actionKey)) {
			addGroupRecipients(requests, arFactory, Collections.singletonList(actionValueData), requestedAction);
		}
		
		return requests;
	}

	/**
	 * Always false: the single request is built in one findActionRequests call.
	 */
	public boolean isMoreRequestsAvailable(RouteContext context) {
		return false;
	}
	
	public ResponsibleParty resolveResponsibilityId(String responsibilityId) throws WorkflowException {
		return null;
	}

}

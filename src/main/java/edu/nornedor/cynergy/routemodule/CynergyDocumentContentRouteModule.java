package edu.nornedor.cynergy.routemodule;

import java.util.ArrayList;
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
 * this runs for route nodes with a value in the field "name" that matches either
 * "routeToUsers" or "routeToGroups".
 * 
 * For "routeToUsers", a route node would have a field "value" which is a sequence of strings that 
 * define an XPath in the document that will select the username(s) of the users we want to route
 * the document to.  A "," followed either by "A", "K", or "F" defines the action request that
 * should be used (approve/acknowledge/FYI).  Note that the XPath currently supported is very
 * limited: it just a '/'-separated list of element names which specifies a route to a particular 
 * element, optionally followed by an '@' and an attribute name which specifies the attribute whose
 * value we are interested in (multiple values can be gotten if there are multiple elements in a 
 * path that are named the same way).  The path must start with "//" and may not contain wildcards.
 * When in doubt, use explicit paths.  For example:
 * <br/><br/>
 * {@code <field name="value">//key,K</field>
 * <field name="name">routeToUsers</field>}
 * <br/><br/>
 * would route the document with the "Acknowledge" action request to the principals whose principal
 * names are the contents of the "key" elements in the document.
 * <br/><br/>
 * Example using an attribute:
 * <br/><br/>
 * {@code <field name="value">//departments/department/chair/@netid,A</field><br/><field name="name">routeToUsers</field>}
 * <br/><br/>
 * would route the document to the principals whose principal names are the values of the "netid"
 * attribute on the "chair" elements found under "departments/department" in the document.
 * <br/><br/>
 * Similarly, "routeToGroups" works exactly the same, except that the value is supposed to be a set
 * of group names.
 * 
 */
public class CynergyDocumentContentRouteModule extends CynergyXMLParsingRouteModuleBase {

	private static final String ROUTE_TO_USERS_KEY = "routeToUsers";
	private static final String ROUTE_TO_GROUPS_KEY = "routeToGroups";
	
	private final Pattern ACTION_KEY_PATTERN = Pattern.compile("^(" + ROUTE_TO_USERS_KEY + "|" + ROUTE_TO_GROUPS_KEY + ")$");
	private final Pattern ACTION_DATA_PATTERN = Pattern.compile("^//[\\w\\-]+(/[\\w\\-]+)*(/@[\\w\\-]+)?(,(A|K|F))?$");
	
	public List<ActionRequestValue> findActionRequests(RouteContext context) throws Exception {
		List<ActionRequestValue> requests = new ArrayList<ActionRequestValue>();
		//create the factory for action requests at the current route node instance
		ActionRequestFactory arFactory = new ActionRequestFactory(context.getDocument(), context.getNodeInstance());
		//first, retrieve the configuration parameters for this active route node and validate them
		String[] actionParams = getAndValidateActionParameters(context, ACTION_KEY_PATTERN, ACTION_DATA_PATTERN);
		// Both entries are non-null and match the patterns, or the call above has already thrown.
		// So actionKey is always one of the two keys and one of the branches below always runs.
		String actionKey = actionParams[0];
		String actionValueData = actionParams[1];
		String requestedAction;
		// strip the leading "//" and split off the optional requested action
		if( actionValueData.indexOf(',') != -1) {
			// For "//key,K" this gives "K" and the path "key". substring(2) drops the leading
			// "//".
			requestedAction = StringUtils.substringAfter(actionValueData, ",");
			actionValueData = actionValueData.substring(2, actionValueData.indexOf(','));
		}
		else {
			// With no suffix the request defaults to approve, and only the leading "//" is
			// removed.
			requestedAction = "A";
			actionValueData = actionValueData.substring(2);
		}
		// The path passed on has neither "//" nor an action suffix, e.g.
		// "departments/department/chair/@netid".
		List<String> recipientNames = getRecipientNamesFromXml(actionValueData, context.getDocumentContent().getDocContent());
		//If the above was successful, we can now create the requested type of action requests
		if(ROUTE_TO_USERS_KEY.equals(actionKey)) {
			addUserRecipients(requests, arFactory, recipientNames, requestedAction);
		}
		else if(ROUTE_TO_GROUPS_KEY.equals(actionKey)) {
			addGroupRecipients(requests, arFactory, recipientNames, requestedAction);
		}
		return requests;
	}

	/**
	 * Always false: every request for the node comes from the single findActionRequests call.
	 */
	public boolean isMoreRequestsAvailable(RouteContext context) {
		return false;
	}
	
	public ResponsibleParty resolveResponsibilityId(String responsibilityId) throws WorkflowException {
		return null;
	}

}

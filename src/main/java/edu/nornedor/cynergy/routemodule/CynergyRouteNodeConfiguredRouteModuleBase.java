package edu.nornedor.cynergy.routemodule;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.kuali.rice.kew.actionrequest.ActionRequestFactory;
import org.kuali.rice.kew.actionrequest.ActionRequestValue;
import org.kuali.rice.kew.actionrequest.KimGroupRecipient;
import org.kuali.rice.kew.actionrequest.KimPrincipalRecipient;
import org.kuali.rice.kew.api.doctype.RouteNodeConfigurationParameterContract;
import org.kuali.rice.kew.api.doctype.RouteNodeContract;
import org.kuali.rice.kew.api.exception.WorkflowException;
import org.kuali.rice.kew.engine.RouteContext;
import org.kuali.rice.kew.routemodule.RouteModule;
import org.kuali.rice.kim.api.group.Group;
import org.kuali.rice.kim.api.group.GroupService;
import org.kuali.rice.kim.api.identity.IdentityService;
import org.kuali.rice.kim.api.identity.principal.Principal;
import org.kuali.rice.kim.api.services.KimApiServiceLocator;

/**
 * Base for route modules which run in response to a certain route node being executed and provide
 * action requests to users and groups based on the route node's configuration.
 * 
 */

public abstract class CynergyRouteNodeConfiguredRouteModuleBase implements RouteModule {
	
	/**
	 * Keys of the route node configuration parameters that hold the action name and the action
	 * data.
	 */
	private static final String ACTION_KEY_PARAM = "name";
	private static final String ACTION_VALUE_PARAM = "value";
	
	/**
	 * Gets the configuration parameters for this particular route node to get the name of the action
	 * we want and data necessary to determine the action recipients (users or groups).  This will
	 * also validate the retrieved parameters with a validation pattern.
	 * @param context the current context for routing
	 * @param allowedActions the pattern the action name must match
	 * @param allowedConfig the pattern the action data must match
	 * @return an array of strings where the first string is the name of the action that we want to run
	 * 			and the second string is the data associated with that action
	 * @throws WorkflowException thrown if either parameter is missing or its validation fails
	 */
	protected String[] getAndValidateActionParameters(RouteContext context, Pattern allowedActions, 
			Pattern allowedConfig) throws WorkflowException {
		String[] params = new String[2];
		//get the names/data from the configuration parameters for this route node
		RouteNodeContract routeNode = context.getNodeInstance().getRouteNode();
		String tempValue = null;
		// Parameters may come in any order. Each value is checked as soon as it is seen, so a
		// blank or non-matching value throws even if a later duplicate key would be valid. A later
		// valid duplicate overwrites an earlier one.
		for( RouteNodeConfigurationParameterContract configParam : routeNode.getConfigurationParameters() ) {
			if( ACTION_KEY_PARAM.equals(configParam.getKey() )) {
				//get the name of the action to be routed to
				tempValue = configParam.getValue();
				// A blank value is reported as missing, the same as an absent key.
				if( StringUtils.isBlank(tempValue)) {
					throw new WorkflowException("Could not find configuration parameter \"" + ACTION_KEY_PARAM + "\" for route node \"" + routeNode.getName() + "\"");
				}
				else if( !allowedActions.matcher(tempValue).matches() ) {
					throw new WorkflowException("Configuration parameter \"" + ACTION_KEY_PARAM + "\" for route node \"" + routeNode.getName() + "\" has an invalid value"); 
				}
				params[0] = tempValue;
			}
			else if( ACTION_VALUE_PARAM.equals(configParam.getKey()) ) {
				//get the data associated with the action we're routing
				tempValue = configParam.getValue();
				if( StringUtils.isBlank(tempValue)) {
					throw new WorkflowException("Could not find configuration parameter \"" + ACTION_VALUE_PARAM + "\" for route node \"" + routeNode.getName() + "\"");
				}
				else if( !allowedConfig.matcher(tempValue).matches() ) {
					throw new WorkflowException("Configuration parameter \"" + ACTION_VALUE_PARAM + "\" for route node \"" + routeNode.getName() + "\" has an invalid value");
				}
				params[1] = tempValue;
			}
		}
		// Presence is checked only after the loop because either key may come last. A node lacking
		// both reports the missing name parameter first.
		if(params[0] == null) {
			throw new WorkflowException("Could not find configuration parameter \"" + ACTION_KEY_PARAM + "\" for route node \"" + routeNode.getName() + "\"");
		}
		else if(params[1] == null) {
			throw new WorkflowException("Could not find configuration parameter \"" + ACTION_VALUE_PARAM + "\" for route node \"" + routeNode.getName() + "\"");
		}
		return params;
	}
	
	/**
	 * Helper method for adding action requests to users
	 * @param requests the list of requests to add the new requested recipient
	 * @param arFactory the factory to use for creating the new action request
	 * @param principalNames the principal names for retrieving users to send the request to
	 * @param requestedAction the requested action
	 * @throws WorkflowException thrown if a user cannot be found for a particular principal name
	 */
	protected void addUserRecipients(List<ActionRequestValue> requests, ActionRequestFactory arFactory,
			List<String> principalNames, String requestedAction) throws WorkflowException {
		// Looked up on each call rather than held in a field.
		IdentityService identityService = KimApiServiceLocator.getIdentityService();
		Principal principal;
		// Duplicate names yield duplicate requests, and an empty list yields none.
		for( String principalName : principalNames) {
			principal = identityService.getPrincipalByPrincipalName(principalName);
			// One unknown name aborts the whole call, but requests for names earlier in the list
			// have already been appended to requests.
			if( principal == null ) {
				throw new WorkflowException("Could not find user with principal name \"" + principalName + "\"");
			}
			requests.add(arFactory.createActionRequest(requestedAction, new KimPrincipalRecipient(principal), null, Boolean.TRUE, null));
		}
	}
	
	/**
	 * Helper method for adding requests to groups
	 * @param requests the list of requests to add the new requested recipient
	 * @param arFactory the arFactory used for creating the new request
	 * @param groupNames the group names for retrieving groups to send the request to
	 * @param requestedAction the action requested
	 * @throws WorkflowException thrown if the group does not exist in either the "PERMIT" or "KUALI"
	 * 	namespaces
	 */
	protected void addGroupRecipients(List<ActionRequestValue> requests, ActionRequestFactory arFactory,
			List<String> groupNames, String requestedAction) throws WorkflowException {
		GroupService groupService = KimApiServiceLocator.getGroupService();
		Group group;
		for( String groupName : groupNames) {
			// The PERMIT namespace is tried first, so a name present in both namespaces resolves
			// to the PERMIT group.
			group = groupService.getGroupByNamespaceCodeAndName("PERMIT", groupName);
			if(group == null) {
				group = groupService.getGroupByNamespaceCodeAndName("KUALI", groupName);
				if(group == null) {
					// As with users, requests for earlier groups stay in the list when this
					// throws.
					throw new WorkflowException("Could not find \"PERMIT\" or \"KUALI\" group with name \"" + groupName + "\"");
				}
			}
			requests.add(arFactory.createActionRequest(requestedAction, new KimGroupRecipient(group), null, Boolean.TRUE, null));
		}
	}
	
}

/*
 * Reads a document's XML from the path in the first argument, or from a default sample file, and
 * starts the Rice host. It then routes that content through two route module classes at three
 * nodes and prints one line per action request. Each node's RouteContext comes from
 * KewEngine.routeContext, given the document id, the node name, the content and name/value pairs.
 * print loads the module by class name and resolves each request's recipient through the KIM
 * services.
 */
package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.kuali.rice.kew.actionrequest.ActionRequestValue;
import org.kuali.rice.kew.engine.RouteContext;
import org.kuali.rice.kew.routemodule.RouteModule;
import org.kuali.rice.kim.api.services.KimApiServiceLocator;

import standin.KewEngine;
import standin.RiceHost;

/**
 * Routes one sample document through the route modules, the way KEW would at three route nodes,
 * and prints each action request.
 */
public class RouteExample {
	private static final String CONTENT_MODULE = "edu.nornedor.cynergy.routemodule.CynergyDocumentContentRouteModule";
	private static final String SINGLE_MODULE = "edu.nornedor.cynergy.routemodule.CynergySingleRecipientRouteModule";

	public static void main(String[] args) throws Exception {
		// The bytes are decoded as UTF-8, so the file must be in that encoding.
		String document = new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "example/sample-document.xml")), StandardCharsets.UTF_8);
		RiceHost.start(new Properties());
		// KEW loads a route module by the class name the document type gives for the node
		print(CONTENT_MODULE, KewEngine.routeContext("1", "Approvers", document, "name", "routeToUsers", "value", "//approvers/approver/@netid,K"));
		print(CONTENT_MODULE, KewEngine.routeContext("1", "Committee", document, "name", "routeToGroups", "value", "//committee/group"));
		print(SINGLE_MODULE, KewEngine.routeContext("1", "Student", document, "name", "routeToUser", "value", "bwong,F"));
	}

	private static void print(String routeModuleClass, RouteContext context) throws Exception {
		// Reflection needs a public no-argument constructor, and a fresh module instance is made
		// for each node.
		RouteModule module = (RouteModule) Class.forName(routeModuleClass).getDeclaredConstructor().newInstance();
		for (ActionRequestValue request : module.findActionRequests(context)) {
			// A request with a principal id is shown by principal name; any other request is taken
			// as a group request and shown by group name.
			String recipient = request.getPrincipalId() != null
					? "principal " + KimApiServiceLocator.getIdentityService().getPrincipal(request.getPrincipalId()).getPrincipalName()
					: "group " + KimApiServiceLocator.getGroupService().getGroup(request.getGroupId()).getName();
			System.out.println(context.getNodeInstance().getName() + ": " + request.getActionRequested() + " -> " + recipient);
		}
	}
}

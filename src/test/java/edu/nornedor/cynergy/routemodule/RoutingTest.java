package edu.nornedor.cynergy.routemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.kuali.rice.core.api.exception.RiceRuntimeException;
import org.kuali.rice.kew.actionrequest.ActionRequestValue;
import org.kuali.rice.kew.api.exception.WorkflowException;
import org.kuali.rice.kew.api.rule.RuleContract;
import org.kuali.rice.kew.api.rule.RuleResponsibility;
import org.kuali.rice.kew.engine.RouteContext;
import org.kuali.rice.kew.routemodule.RouteModule;
import org.kuali.rice.kew.rule.Rule;
import org.kuali.rice.kew.rule.RuleExpressionResult;

import edu.nornedor.cynergy.kew.helper.CynergyWorkflowRoutingHelper;
import standin.KewEngine;
import standin.RiceHost;

public class RoutingTest {

	/**
	 * Holds one approver outside the approvers element, used to show that //approver reaches it.
	 * The second group name carries surrounding spaces, yet it is expected to resolve like the
	 * first.
	 */
	private static final String APPROVALS = "<approval><approvers><approver netid='jdoe'/><approver netid='bwong'/></approvers>"
			+ "<other><approver netid='gfa1'/></other><committee><group>grad-committee</group><group> finance-approvers </group></committee></approval>";
	/**
	 * Holds a committee member with an empty netid, which must give no request, and a gfa element
	 * nested under x, which the single expected GFA request shows is not picked up.
	 */
	private static final String GSC = "<gsc-request><gfa netid='gfa1'/><committee><member netid='jdoe'/><member netid=''/>"
			+ "<member netid='asmith'/></committee><dgs netid='dgs1'/><x><gfa netid='asmith'/></x></gsc-request>";

	@BeforeClass
	public static void startHost() throws Exception {
		RiceHost.start(new Properties());
	}

	static RouteContext context(String nodeName, String content, String... keysAndValues) {
		// The document id is fixed; keysAndValues must come in pairs, key first.
		return KewEngine.routeContext("3001", nodeName, content, keysAndValues);
	}

	/** Each request as action:recipient id:annotation. */
	static String requests(RouteModule module, RouteContext context) throws Exception {
		List<String> found = new ArrayList<String>();
		for (ActionRequestValue request : module.findActionRequests(context)) {
			// A request carries either a principal or a group, so a missing principal id means a
			// group request.
			String recipient = request.getPrincipalId() != null ? "P" + request.getPrincipalId() : "G" + request.getGroupId();
			found.add(request.getActionRequested() + ":" + recipient + (request.getAnnotation() == null ? "" : ":" + request.getAnnotation()));
		}
		return found.toString();
	}

	@Test
	public void documentContentModuleRoutesToUsersAndGroupsNamedInTheDocument() throws Exception {
		CynergyDocumentContentRouteModule module = new CynergyDocumentContentRouteModule();
		// The value parameter is an XPath, a comma and an action code. The second call lists the
		// parameters in reverse order to show that order does not matter, and its wider path also
		// matches the approver under other.
		assertEquals("[K:P1001, K:P1003]", requests(module, context("Approvers", APPROVALS,
				"name", "routeToUsers", "value", "//approvers/approver/@netid,K")));
		assertEquals("[K:P1001, K:P1003, K:P1004]", requests(module, context("Approvers", APPROVALS,
				"value", "//approver/@netid,K", "name", "routeToUsers")));
		// PERMIT is tried before KUALI for each name; no suffix means approve
		assertEquals("[A:G2001, A:G2003]", requests(module, context("Committee", APPROVALS,
				"name", "routeToGroups", "value", "//committee/group")));
	}

	@Test
	public void singleRecipientModuleRoutesToTheNamedUserOrGroup() throws Exception {
		CynergySingleRecipientRouteModule module = new CynergySingleRecipientRouteModule();
		// A user value carries its action code after a comma; the group value has none and comes
		// out as approve.
		assertEquals("[F:P1001]", requests(module, context("Single", "<a/>", "name", "routeToUser", "value", "jdoe,F")));
		assertEquals("[A:G2004]", requests(module, context("Single", "<a/>", "name", "routeToGroup", "value", "ws-users")));
	}

	@Test
	public void gscRequestModuleRoutesEachNodeToItsApprovers() throws Exception {
		GSCRequestRouteModule module = new GSCRequestRouteModule();
		assertEquals("[A:P1004:Routing for GFA Approval]", requests(module, context("GFARouteNode", GSC)));
		assertEquals("[A:P1001:Routing for Committee Approval, A:P1002:Routing for Committee Approval]",
				requests(module, context("CommitteeRouteNode", GSC)));
		assertEquals("[A:P1005:Routing for DGS Approval]", requests(module, context("DGSRouteNode", GSC)));
		// A node the module does not know gives an empty list rather than an error.
		assertEquals("[]", requests(module, context("OtherNode", GSC)));
	}

	@Test
	public void routingHelperTurnsAPayloadIntoGroupThenUserResponsibilities() throws Exception {
		RouteContext context = context("Rule", "<a/>");
		String payload = "<workflow-routes><users><user netid='asmith' action-requested='F'/><user netid='nobody' action-requested='A'/></users>"
				+ "<groups><group permit='grad-committee' action-requested='A'/><group permit='no-such-group' action-requested='K'/></groups></workflow-routes>";
		// The expected list puts the group before the user. The recipients that cannot be found
		// are left out rather than failing the call.
		RuleExpressionResult result = CynergyWorkflowRoutingHelper.route(RULE, context, payload);
		assertTrue(result.isSuccess());
		List<String> found = new ArrayList<String>();
		for (RuleResponsibility r : result.getResponsibilities()) {
			found.add(r.getActionRequestedCd() + ":" + (r.getGroupId() != null ? "G" + r.getGroupId() : "P" + r.getPrincipalId()));
		}
		assertEquals("[A:G2001, F:P1002]", found.toString());
		// When no recipient in the payload can be found, the result is not a success.
		assertFalse(CynergyWorkflowRoutingHelper.route(RULE, context,
				"<workflow-routes><users><user netid='nobody' action-requested='A'/></users></workflow-routes>").isSuccess());
	}

	@Test
	public void unknownRecipientsAndBadNodeParametersFail() throws Exception {
		expectFailure(WorkflowException.class, new CynergyDocumentContentRouteModule(),
				context("N", "<r><approver netid='ghost'/></r>", "name", "routeToUsers", "value", "//approver/@netid"));
		expectFailure(WorkflowException.class, new CynergyDocumentContentRouteModule(),
				context("N", "<r><group>ghosts</group></r>", "name", "routeToGroups", "value", "//group"));
		// An unknown GFA netid surfaces as a runtime exception, not a WorkflowException.
		expectFailure(RiceRuntimeException.class, new GSCRequestRouteModule(),
				context("GFARouteNode", "<gsc-request><gfa netid='ghost'/></gsc-request>"));
		// A missing name, a missing value, and a name that belongs to the other module each fail
		// for the single recipient module.
		expectFailure(WorkflowException.class, new CynergySingleRecipientRouteModule(), context("N", "<a/>", "value", "jdoe"));
		expectFailure(WorkflowException.class, new CynergySingleRecipientRouteModule(), context("N", "<a/>", "name", "routeToUser"));
		expectFailure(WorkflowException.class, new CynergySingleRecipientRouteModule(),
				context("N", "<a/>", "name", "routeToUsers", "value", "jdoe"));
		// A path that finds nothing in the content fails too.
		expectFailure(WorkflowException.class, new CynergyDocumentContentRouteModule(),
				context("N", "<a/>", "name", "routeToUsers", "value", "approver/@netid,K"));
	}

	@Test
	public void blankGscNetidGivesNoRequest() throws Exception {
		// A netid of only whitespace counts as absent and yields no request.
		assertEquals("[]", requests(new GSCRequestRouteModule(), context("DGSRouteNode", "<gsc-request><dgs netid=' '/></gsc-request>")));
	}

	@Test
	public void routingHelperRejectsMissingRecipientsActionCodesKewDoesNotKnowAndPayloadsThatAreNotXml() throws Exception {
		RouteContext context = context("Rule", "<a/>");
		// Entries come in pairs, payload and then the exact message expected, so the loop steps by
		// two. A full word such as approve is rejected like an unknown code, while a blank code
		// gets its own message.
		String[] payloadsAndMessages = { "<workflow-routes><groups><group action-requested='A'/></groups></workflow-routes>", "Must provide a workgroup group",
				"<workflow-routes><groups><group permit='grad-committee' action-requested='approve'/></groups></workflow-routes>", "Valid action codes are [A, K, F]",
				"<workflow-routes><users><user netid='jdoe' action-requested='Z'/></users></workflow-routes>", "Valid action codes are [A, K, F]",
				"<workflow-routes><users><user netid='jdoe' action-requested=' '/></users></workflow-routes>", "Must provide a valid action requested code",
				"not xml", "Problem executing CynergyWorkflowRoutingHelper" };
		for (int i = 0; i < payloadsAndMessages.length; i += 2) {
			try {
				CynergyWorkflowRoutingHelper.route(RULE, context, payloadsAndMessages[i]);
				fail("accepted " + payloadsAndMessages[i]);
			} catch (WorkflowException expected) {
				assertEquals(payloadsAndMessages[i + 1], expected.getMessage());
			}
		}
	}

	/**
	 * The classes are compared for equality, so a subclass of the expected type fails. The
	 * AssertionError from fail is an Error, not an Exception, so it escapes the catch and fails
	 * the test.
	 */
	private static void expectFailure(Class<? extends Exception> type, RouteModule module, RouteContext context) {
		try {
			module.findActionRequests(context);
			fail("no " + type.getSimpleName());
		} catch (Exception e) {
			assertEquals(type, e.getClass());
		}
	}

	/** The rule KEW hands a rule expression; the helper only passes it into the result. */
	private static final Rule RULE = new Rule() {
		public RuleContract getDefinition() {
			return null;
		}

		public RuleExpressionResult evaluate(Rule rule, RouteContext context) {
			return null;
		}
	};
}

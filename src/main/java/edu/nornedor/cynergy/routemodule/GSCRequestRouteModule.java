package edu.nornedor.cynergy.routemodule;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.kuali.rice.core.api.exception.RiceRuntimeException;
import org.kuali.rice.kew.actionrequest.ActionRequestFactory;
import org.kuali.rice.kew.actionrequest.ActionRequestValue;
import org.kuali.rice.kew.actionrequest.KimPrincipalRecipient;
import org.kuali.rice.kew.api.exception.WorkflowException;
import org.kuali.rice.kew.engine.RouteContext;
import org.kuali.rice.kew.routeheader.DocumentContent;
import org.kuali.rice.kew.routemodule.RouteModule;
import org.kuali.rice.kew.util.ResponsibleParty;
import org.kuali.rice.kim.api.identity.IdentityService;
import org.kuali.rice.kim.api.identity.principal.Principal;
import org.kuali.rice.kim.api.services.KimApiServiceLocator;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * A route module for KEW that runs in response to certain route nodes being executed.  Specifically,
 * this runs only for the following route nodes: GFA route node, DGS route node, and Committee route
 * node.  If there are any changes to those route node names, this must be updated!
 * 
 * For the GFA route node, this looks for the &lt;gfa&gt; element and makes the document available
 * for approval in the Graduate Field Assistant's account.  For the DGS route node, this looks for
 * the &lt;dgs&gt; element and makes the document available for approval in the DGS's account.  For
 * both of these cases, the &lt;gfa&gt; or &lt;dgs&gt; element must have an attribute
 * &quot;netid&quot; containing the NetID of the approver.
 * For the Committee route node, this looks for the &lt;committee&gt; element and makes the document
 * available for approval in the account of each netID in the &quot;netid&quot; attribute of
 * enclosed &lt;member&gt; elements.
 * 
 */
public class GSCRequestRouteModule implements RouteModule {

	/**
	 * These must equal the route node names in the document type exactly. Any other node name
	 * yields an empty request list.
	 */
	private static final String GFA_ROUTE_NODE_NAME = "GFARouteNode";
	private static final String COMMITTEE_ROUTE_NODE_NAME = "CommitteeRouteNode";
	private static final String DGS_ROUTE_NODE_NAME = "DGSRouteNode";
	
	private static final String GFA_ELEMENT = "gfa";
	private static final String COMMITTEE_ELEMENT = "committee";
	private static final String MEMBER_ELEMENT = "member";
	private static final String DGS_ELEMENT = "dgs";
	
	public List<ActionRequestValue> findActionRequests(RouteContext context) throws Exception {
		//To differentiate between the route nodes, we just look for the route node name defined in the DocTypes
		List<ActionRequestValue> actionRequests = new ArrayList<ActionRequestValue>();
		ActionRequestFactory arFactory = new ActionRequestFactory(context.getDocument(), context.getNodeInstance());
		String routeNodeName = context.getNodeInstance().getRouteNode().getName();
		if(GFA_ROUTE_NODE_NAME.equals(routeNodeName)) {
			// get the GFA's NetID from the document content
			GSCRoutingParser gfaParser = new GSCRoutingParser(GFA_ELEMENT);
			// If the gfa element or its netid is missing or blank, no request is made and the list
			// stays empty; only an unknown netid throws. The DGS branch follows the same rule.
			performParsing(context.getDocumentContent(), gfaParser);
			// route to the GFA for approval
			if( StringUtils.isNotBlank(gfaParser.netid) ) {
				//actually generate the action requests
				Principal gfaPrincipal = KimApiServiceLocator.getIdentityService().getPrincipalByPrincipalName(gfaParser.netid);
				if( gfaPrincipal == null ) {
					// RiceRuntimeException is unchecked, unlike the WorkflowException used by the
					// other route modules here.
					throw new RiceRuntimeException("Could not find user with netid '" + gfaParser.netid + '\'');
				}
				actionRequests.add(arFactory.createActionRequest("A", new KimPrincipalRecipient(gfaPrincipal), null, Boolean.TRUE, "Routing for GFA Approval"));
			}
		}
		else if(COMMITTEE_ROUTE_NODE_NAME.equals(routeNodeName)) {
			// get the committee's NetIDs from the document
			GSCRoutingParser committeeParser = new GSCRoutingParser(COMMITTEE_ELEMENT, MEMBER_ELEMENT);
			performParsing( context.getDocumentContent(), committeeParser );
			//set the action request for each of the NetIDs in our list
			IdentityService identityService = KimApiServiceLocator.getIdentityService();
			Principal committeePrincipal;
			// Each member netid gets its own approve request. Duplicates give duplicate requests,
			// and no members give none.
			for( String netid : committeeParser.netids) {
				committeePrincipal = identityService.getPrincipalByPrincipalName(netid);
				if( committeePrincipal == null ) {
					throw new RiceRuntimeException("Could not find user with netid '" + netid + '\''); 
				}
				actionRequests.add(arFactory.createActionRequest("A", new KimPrincipalRecipient(committeePrincipal), null, Boolean.TRUE, "Routing for Committee Approval"));
			}
		}
		else if(DGS_ROUTE_NODE_NAME.equals(routeNodeName)) {
			// get the DGS NetID from the document content
			GSCRoutingParser dgsParser = new GSCRoutingParser(DGS_ELEMENT);
			performParsing(context.getDocumentContent(), dgsParser);
			// route to the DGS for approval
			if( StringUtils.isNotBlank(dgsParser.netid) ) {
				//actually generate the action requests
				Principal dgsPrincipal = KimApiServiceLocator.getIdentityService().getPrincipalByPrincipalName(dgsParser.netid);
				if( dgsPrincipal == null ) {
					throw new RiceRuntimeException("Could not find user with netid '" + dgsParser.netid + '\'');
				}
				actionRequests.add(arFactory.createActionRequest("A", new KimPrincipalRecipient(dgsPrincipal), null, Boolean.TRUE, "Routing for DGS Approval"));
			}
		}
		return actionRequests;
	}

	public boolean isMoreRequestsAvailable(RouteContext context) {
		return false;
	}
	
	public ResponsibleParty resolveResponsibilityId(String responsibilityId) throws WorkflowException {
		return null;
	}
	
	private void performParsing(DocumentContent documentContent, DefaultHandler2 parsingHandler) 
	{
		try {
			// A fresh factory is configured on each call. The handler, not the parser, carries the
			// results back to the caller.
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// do not resolve external entities or DTDs from the document content
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(documentContent.getDocContent())), parsingHandler);
		}
		catch(Exception e) {
			throw new RiceRuntimeException("Error parsing GSC Request document content", e);
		}
	}
	
	/**
	 * Collects netid attributes found beneath gsc-request. In single mode the child must be a
	 * direct child of the base element. In container mode it must be a direct child of a container
	 * that is itself a direct child of the base. State is never reset, so each instance serves one
	 * parse.
	 */
	private static final class GSCRoutingParser extends DefaultHandler2 {
		
		private static final String BASE_ELEMENT = "gsc-request";
		private static final String NETID_ATTRIBUTE = "netid";
		private final String CONTAINER_ELEMENT;
		private final String CHILD_ELEMENT;
		private final boolean SINGLE_RECIPIENT;
		
		private boolean insideBaseElement;
		private boolean insideContainerElement;
		/**
		 * Number of open elements below the base element; 0 means the next start tag is a direct
		 * child of it.
		 */
		private int depthFromBase = 0;
		private String netid;
		/**
		 * Only created in container mode; stays null for single-recipient parsers.
		 */
		private List<String> netids;
		
		private GSCRoutingParser(String childElementName) {
			CONTAINER_ELEMENT = null;
			CHILD_ELEMENT = childElementName;
			SINGLE_RECIPIENT = true;
		}
		
		private GSCRoutingParser(String containerElementName, String childElementName) {
			CONTAINER_ELEMENT = containerElementName;
			CHILD_ELEMENT = childElementName;
			SINGLE_RECIPIENT = false;
			netids = new ArrayList<String>();
		}
		
		/**
		 * localName can be empty when the parser is not namespace-aware, which is the
		 * SAXParserFactory default. In that case the prefix is cut from qName, e.g. "x:gfa"
		 * becomes "gfa".
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// get the actual element name without any namespace prefix
			String elementName = StringUtils.isNotBlank(localName)?localName:qName.indexOf(':')!=-1?qName.substring(qName.indexOf(':')+1):qName;
			// determine if we're inside the base element
			if(BASE_ELEMENT.equals(elementName)) {
				insideBaseElement = true;
			}
			else if(insideBaseElement) {
				// we're inside the base element OK, first see if we got a nested element
				if(SINGLE_RECIPIENT) {
					// the single recipient element must be a direct child of the base element
					if(depthFromBase == 0 && CHILD_ELEMENT.equals(elementName)) {
						// The no-namespace attribute is tried first, then the lookup by qualified
						// name. If several matching direct children exist, the last one wins.
						netid = attributes.getValue("", NETID_ATTRIBUTE);
						if(StringUtils.isBlank(netid)) {
							netid = attributes.getValue(NETID_ATTRIBUTE);
						}
					}
				}
				else {
					if( depthFromBase == 0 && CONTAINER_ELEMENT.equals(elementName) ) {
						//we found the container element
						insideContainerElement = true;
					}
					else if( depthFromBase == 1 && 
							insideContainerElement && 
							CHILD_ELEMENT.equals(elementName) ) {
						//we found one of the child elements
						netid = attributes.getValue("", NETID_ATTRIBUTE);
						if(StringUtils.isBlank(netid)) {
							netid = attributes.getValue(NETID_ATTRIBUTE);
						}
						// Members with a missing or blank netid are skipped without error.
						if(StringUtils.isNotBlank(netid)) {
							//add this NetID to the list if it's not blank
							netids.add(netid);
						}
					}
				}
				// Incremented after the checks, so they see the depth of the element's parent.
				depthFromBase++;
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// get the actual element name without any namespace prefix
			String elementName = StringUtils.isNotBlank(localName)?localName:qName.indexOf(':')!=-1?qName.substring(qName.indexOf(':')+1):qName;
			if(BASE_ELEMENT.equals(elementName)) {
				insideBaseElement = false;
			}
			else if(insideBaseElement) {
				// Decremented before the check, so the container's own end tag is seen at depth 0
				// and clears the flag.
				depthFromBase--;
				if(!SINGLE_RECIPIENT && depthFromBase == 0 && CONTAINER_ELEMENT.equals(elementName)) {
					insideContainerElement = false;
				}
			}
		}
	}
	
}

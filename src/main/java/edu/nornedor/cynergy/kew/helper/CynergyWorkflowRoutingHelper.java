package edu.nornedor.cynergy.kew.helper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.kuali.rice.kew.api.exception.WorkflowException;
import org.kuali.rice.kew.api.rule.RuleResponsibility;
import org.kuali.rice.kew.engine.RouteContext;
import org.kuali.rice.kew.rule.Rule;
import org.kuali.rice.kew.rule.RuleExpressionResult;
import org.kuali.rice.kew.rule.xmlrouting.WorkflowFunctionResolver;
import org.kuali.rice.kew.rule.xmlrouting.WorkflowNamespaceContext;
import org.kuali.rice.kim.api.group.Group;
import org.kuali.rice.kim.api.identity.Person;
import org.kuali.rice.kim.api.identity.principal.Principal;
import org.kuali.rice.kim.api.services.KimApiServiceLocator;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static helpers that turn a workflow-routes XML payload into rule responsibilities for groups and
 * principals.
 */
public class CynergyWorkflowRoutingHelper {

    private static final Logger LOG = Logger.getLogger(CynergyWorkflowRoutingHelper.class);
    private static final String ROUTE_XPATH_ROOT = "//workflow-routes/";
    private static final String GROUP_ROUTE_XPATH = ROUTE_XPATH_ROOT + "groups/group";
    private static final String PERMIT_ATTRIBUTE = "permit";
    private static final String USER_ROUTE_XPATH = ROUTE_XPATH_ROOT + "users/user";
    private static final String NETID_ATTRIBUTE = "netid";
    private static final String ACTION_REQUESTED_ATTRIBUTE = "action-requested";
    /**
     * Filled once by the static initializer below and shared by all callers.
     */
    private static final List<String> VALID_ACTION_REQUEST_CODES = new ArrayList<String>();

    /**
     * Route context parameter key under which one XPath instance is cached per route context.
     */
    private static final String XPATH_ROUTE_CONTEXT_KEY = "_xpathKey";

    /**
     * Route expressions are wrapped as wf:xstreamsafe('<path>'), so they need the wf namespace and
     * function resolver that getXPath(Document) installs.
     */
    public final static String XSTREAM_SAFE_PREFIX = "wf:xstreamsafe('";
    public final static String XSTREAM_SAFE_SUFFIX = "')";

    static {
        // Approve, acknowledge and FYI action request codes
        VALID_ACTION_REQUEST_CODES.add( "A" );
        VALID_ACTION_REQUEST_CODES.add( "K" );
        VALID_ACTION_REQUEST_CODES.add( "F" );
    }

    /**
     * <p>
     * This is a method for constructing a default xpath object, which will store functions mapped to the "wf" namespace. It can be used by other xpath implementations which would like the "wf" functions to work.
     * </p>
     * 
     * @return an XPath implementation configured with the {@link WorkflowFunctionResolver} and {@link WorkflowNamespaceContext}
     */
    public static final XPath getXPath( Document document ) {
        // The XPath may be the one cached in the current route context. Its namespace context and
        // resolver are therefore replaced on each call, and anyone holding that same instance sees
        // the new root document.
        XPath xpath = getXPath( RouteContext.getCurrentRouteContext() );
        xpath.setNamespaceContext( new WorkflowNamespaceContext() );
        WorkflowFunctionResolver resolver = new WorkflowFunctionResolver();
        resolver.setXpath( xpath );
        resolver.setRootNode( document );
        xpath.setXPathFunctionResolver( resolver );
        return xpath;
    }

    /**
     * Returns the xpath object stored in the parameters of the given route context, creating and storing one if absent.
     * Without a route context a new xpath object is returned.
     * 
     * @param routeContext the current route context, may be null
     * @return the xpath object
     */
    @SuppressWarnings("unchecked")
    public static final XPath getXPath( RouteContext routeContext ) {
        // Outside routing there is no context to cache in, so each call gets a new XPath.
        if ( routeContext == null ) {
            return XPathFactory.newInstance().newXPath();
        }
        else if ( !routeContext.getParameters().containsKey( XPATH_ROUTE_CONTEXT_KEY ) ) {
            // The first call for a context creates and stores the instance; later calls reuse it.
            routeContext.getParameters().put( XPATH_ROUTE_CONTEXT_KEY, XPathFactory.newInstance().newXPath() );
        }
        return (XPath) routeContext.getParameters().get( XPATH_ROUTE_CONTEXT_KEY );
    }

    /**
     * Full workflow XML payload sent through as part of remote application integration with access to workflow routing. Work group names and netids used for routing with <code>action-requested</code> defining
     * the type of responsibility (approval, fyi, etc) to be applied to the route.
     * 
     * @param rule The rule definition from which routing is derived
     * @param routeContext RouteContext object containing information about the document that is being routed, including a handle to the document object
     * @param remoteApplicationsRoutingXmlPayload A string version of workflow routing XML conforming to the Cynergy workflow config schema for remote application integration with workflow routing
     *        requirements
     * @return RuleExpressionResult object containing the results of the expression evaluation as well as the {@link RuleResponsibility} objects
     * @throws WorkflowException
     */
    public static RuleExpressionResult route( Rule rule, RouteContext routeContext, String remoteApplicationsRoutingXmlPayload ) throws WorkflowException {

        List<RuleResponsibility> routes = new ArrayList<RuleResponsibility>();

        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating( true );
            dbf.setNamespaceAware( true );
            // The schemaLanguage attribute makes validation use XML Schema rather than DTD.
            dbf.setAttribute( "http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema" );
            // Do not resolve external entities in the remote payload
            dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            DocumentBuilder db = dbf.newDocumentBuilder();
            // A null payload throws here and is rethrown as a generic WorkflowException by the
            // last catch.
            Document doc = db.parse( new InputSource( new ByteArrayInputStream( remoteApplicationsRoutingXmlPayload.getBytes() ) ) );

            // This binds the wf functions to this document before any expression runs.
            XPath xpath = getXPath( doc );

            // Get workgroup elements:
            String xpathToGroups = new StringBuffer( XSTREAM_SAFE_PREFIX ).append( GROUP_ROUTE_XPATH ).append( XSTREAM_SAFE_SUFFIX ).toString();
            NodeList groups = (NodeList) xpath.evaluate( xpathToGroups, doc, XPathConstants.NODESET );

            // Groups are processed before users, so group responsibilities come first in the list.
            if ( groups != null && groups.getLength() > 0 ) {
                routes = manageWorkGroupRouting( routes, groups );
            }

            // Get user (netid) elements:
            String xpathToUsers = new StringBuffer( XSTREAM_SAFE_PREFIX ).append( USER_ROUTE_XPATH ).append( XSTREAM_SAFE_SUFFIX ).toString();
            NodeList users = (NodeList) xpath.evaluate( xpathToUsers, doc, XPathConstants.NODESET );

            if ( users != null && users.getLength() > 0 ) {
                // Users are appended to the same list after the groups.
                routes = manageWorkflowUsersRouting( routes, users );
            }

        }
        catch ( ParserConfigurationException pce ) {
            LOG.error( "Problem obtaining the xml parser 'CynergyWorkflowRoutingHelper': " + pce.toString() );
            throw new WorkflowException( "Problem obtaining the xml parser in CynergyWorkflowRoutingHelper", pce );
        }

        catch ( XPathExpressionException x ) {
            LOG.error( "Problem with xpath expression in 'CynergyWorkflowRoutingHelper': " + x.toString() );
            throw new WorkflowException( "Problem with xpath expression in CynergyWorkflowRoutingHelper", x );
        }

        catch ( WorkflowException we ) {
            LOG.error( "Invalid routing payload passed to CynergyWorkflowRoutingHelper: " + remoteApplicationsRoutingXmlPayload );
            throw we;
        }

        catch ( Exception e ) {
            LOG.error( "Problem executing 'CynergyWorkflowRoutingHelper': " + e.toString() );
            throw new WorkflowException( "Problem executing CynergyWorkflowRoutingHelper", e );
        }

        // A payload whose names all resolve to nothing gives a false result rather than a true one
        // with no responsibilities.
        return routes.isEmpty() ? new RuleExpressionResult( rule, false ) : new RuleExpressionResult( rule, true, routes );
    }

    /**
     * Manages work group routing
     * 
     * @param routes List
     * @param groups NodeList
     * @return List
     * @throws WorkflowException
     */
    private static List<RuleResponsibility> manageWorkGroupRouting( List<RuleResponsibility> routes, NodeList groups ) throws WorkflowException {
        // Every group element needs both permit and an action-requested code of A, K or F. The first
        // element without either aborts the whole payload with an exception, discarding routes
        // already built.
        for ( int g = 0; g < groups.getLength(); g++ ) {
            Node groupNode = groups.item( g );
            NamedNodeMap attributes = groupNode.getAttributes();
            // Attribute values are trimmed. A missing attribute becomes null and counts as blank.
            String group = attributes.getNamedItem( PERMIT_ATTRIBUTE ) != null ? attributes.getNamedItem( PERMIT_ATTRIBUTE ).getNodeValue().trim() : null;
            String actionRequested = attributes.getNamedItem( ACTION_REQUESTED_ATTRIBUTE ) != null ? attributes.getNamedItem( ACTION_REQUESTED_ATTRIBUTE ).getNodeValue().trim()
                    : null;
            if ( !StringUtils.isBlank( group ) && VALID_ACTION_REQUEST_CODES.contains( actionRequested ) ) {
                LOG.info( "CynergyWorkflowRoutingHelper.manageWorkGroupRouting routing to [group:" + group + "] [action:" + actionRequested + "]" );
                // Groups are always looked up in the PERMIT namespace, by the permit attribute
                // value.
                RuleResponsibility responsibility = createResponsibilityForGroupName( "PERMIT", group, actionRequested );
                // An unknown group yields null and is skipped with a warning rather than failing
                // the route.
                if ( responsibility != null ) {
                    routes.add( responsibility );
                }
            }
            else {
                if ( StringUtils.isBlank( group ) ) {
                    throw new WorkflowException( "Must provide a workgroup group" );
                }
                else if ( StringUtils.isBlank( actionRequested ) ) {
                    throw new WorkflowException( "Must provide a valid action requested code" );
                }
                else if ( !VALID_ACTION_REQUEST_CODES.contains( actionRequested ) ) {
                    throw new WorkflowException( "Valid action codes are " + VALID_ACTION_REQUEST_CODES.toString() );
                }
            }
        }
        return routes;
    }

    /**
     * Manages workflow users routing
     * 
     * @param routes List
     * @param users NodeList
     * @return List
     * @throws WorkflowException
     */
    private static List<RuleResponsibility> manageWorkflowUsersRouting( List<RuleResponsibility> routes, NodeList users ) throws WorkflowException {
        // Same rules as group routing, with netid in place of permit. The netid is looked up as a
        // principal name, and unknown names are skipped.
        for ( int u = 0; u < users.getLength(); u++ ) {
            Node userNode = users.item( u );
            NamedNodeMap attributes = userNode.getAttributes();
            String netid = attributes.getNamedItem( NETID_ATTRIBUTE ) != null ? attributes.getNamedItem( NETID_ATTRIBUTE ).getNodeValue().trim() : null;
            String actionRequested = attributes.getNamedItem( ACTION_REQUESTED_ATTRIBUTE ) != null ? attributes.getNamedItem( ACTION_REQUESTED_ATTRIBUTE ).getNodeValue().trim() : null;
            if ( !StringUtils.isBlank( netid ) && VALID_ACTION_REQUEST_CODES.contains( actionRequested ) ) {
                LOG.info( "CynergyWorkflowRoutingHelper.manageWorkflowUsersRouting routing to [netid:" + netid + "] [action:" + actionRequested + "]" );
                RuleResponsibility resp = createResponsibilityForPrincipalName( netid, actionRequested );
                if ( resp != null ) {
                    routes.add( resp );
                }
            }
            else {
                if ( StringUtils.isBlank( netid ) ) {
                    throw new WorkflowException( "Must provide a netid" );
                }
                else if ( StringUtils.isBlank( actionRequested ) ) {
                    throw new WorkflowException( "Must provide a valid action requested code" );
                }
                else if ( !VALID_ACTION_REQUEST_CODES.contains( actionRequested ) ) {
                    throw new WorkflowException( "Valid action codes are " + VALID_ACTION_REQUEST_CODES.toString() );
                }
            }
        }
        return routes;
    }

    /**
     * Every responsibility built here gets id "0". The action code is stored as given.
     */
    private static RuleResponsibility createResponsibility( String ruleResponsibilityType, String actionRequested, String principalOrGroupId ) {
    	RuleResponsibility.Builder responsibility = RuleResponsibility.Builder.create();
  
    	responsibility.setId( "0" );
        responsibility.setActionRequestedCd( actionRequested );

        // "F" marks a principal responsibility, "G" a group responsibility
        if ( "F".equals( ruleResponsibilityType ) ) {
        	responsibility.setPrincipalId( principalOrGroupId );
        }
        else if ( "G".equals( ruleResponsibilityType ) ) {
        	responsibility.setGroupId( principalOrGroupId );
        }
        else {
            throw new IllegalArgumentException( "Must specify a rule responsibility type of \"F\" or \"G\"" );
        }
        return responsibility.build();
    }

    /**
     * The Principal, Person and Group overloads reduce their argument to an id and delegate to
     * createResponsibility.
     */
    public static RuleResponsibility createUserResponsibility( Principal principal, String actionRequested ) {
        return createResponsibilityForPrincipalId( principal.getPrincipalId(), actionRequested );
    }

    public static RuleResponsibility createUserResponsibility( Person person, String actionRequested ) {
        return createResponsibilityForPrincipalId( person.getPrincipalId(), actionRequested );
    }

    public static RuleResponsibility createGroupResponsibility( org.kuali.rice.kim.api.group.Group group, String actionRequested ) {
        return createResponsibilityForGroupId( group.getId(), actionRequested );
    }

    /**
     * Returns null, with a warning, when no principal has that name.
     */
    public static RuleResponsibility createResponsibilityForPrincipalName( String principalName, String actionRequested ) {
        Principal principal = KimApiServiceLocator.getIdentityService().getPrincipalByPrincipalName( principalName );
        if ( principal == null ) {
            LOG.warn( "Failed to route to non-existent principal name: '" + principalName + "'" );
            return null;
        }
        return createUserResponsibility( principal, actionRequested );
    }

    /**
     * Returns null, with a warning, when the namespace holds no group of that name.
     */
    public static RuleResponsibility createResponsibilityForGroupName( String nameSpace, String groupName, String actionRequested ) {
        Group group = KimApiServiceLocator.getGroupService().getGroupByNamespaceCodeAndName( nameSpace, groupName );
        if ( group == null ) {
            LOG.warn( "Failed to route to non-existent permit group: 'PERMIT:" + groupName + "'" );
            return null;
        }
        return createGroupResponsibility( group, actionRequested );
    }

    private static RuleResponsibility createResponsibilityForPrincipalId( String principalId, String actionRequested ) {
        return createResponsibility( "F", actionRequested, principalId );
    }

    private static RuleResponsibility createResponsibilityForGroupId( String groupId, String actionRequested ) {
        return createResponsibility( "G", actionRequested, groupId );
    }

}

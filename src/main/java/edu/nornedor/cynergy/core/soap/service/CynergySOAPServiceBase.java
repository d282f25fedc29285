package edu.nornedor.cynergy.core.soap.service;

import edu.nornedor.cynergy.core.web.service.CynergyWebServiceBase;

import java.util.Enumeration;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;

/**
 * Base class for SOAP web services that leverages CUWAL for authentication/authorization. Sub classes can customize with respect to required authorization group and whether to check against
 * the RICE document ID or document type without coding if desired.
 */
public abstract class CynergySOAPServiceBase extends CynergyWebServiceBase<WebServiceContext> {

	@Resource 
	private WebServiceContext context;
	
	protected CynergySOAPServiceBase(final String authorizationGroupNamespaceCode, final String authorizationGroupName, boolean useHttpHeaders) {
		super(authorizationGroupNamespaceCode, authorizationGroupName, useHttpHeaders, true);
	}
	
	protected CynergySOAPServiceBase(final String userHeader, final String delegatorHeader, final String authorizationGroupNamespaceCode, final String authorizationGroupName, boolean useHttpHeaders) {
		super(userHeader, delegatorHeader, authorizationGroupNamespaceCode, authorizationGroupName, useHttpHeaders, true);
	}
	
	protected final WebServiceContext getWebServiceContext() {
		return context;
	}
	
	@Override
	protected final HttpServletRequest getServletRequest(final WebServiceContext requestObj) throws Exception {
		HttpServletRequest req = (HttpServletRequest) requestObj.getMessageContext().get("HTTP.REQUEST");
		if (LOG.isDebugEnabled()) {
			LOG.debug("User principal from context: " + requestObj.getUserPrincipal());
			LOG.debug("HttpServletRequest remote user: " + req.getRemoteUser());
			Enumeration<?> e = req.getHeaderNames();
			if (e != null) {
				while (e.hasMoreElements()) {
					String s = (String) e.nextElement();
					// header values may carry credentials or session cookies, so only names are logged
					LOG.debug("Header '" + s + "'");
				}
			}
		}
		return req;
	}
	
	@Override
	protected final String getNetIdFromHeader(HttpServletRequest req, final WebServiceContext requestObj, String headerName, boolean isDelegator) throws Exception {
		String currentUser = req.getHeader(headerName);
		if (currentUser == null) {
			currentUser = req.getHeader(headerName.toUpperCase());
		}
		
		return currentUser;
	}

}

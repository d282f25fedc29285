package edu.nornedor.cynergy.core.rest.service;

import edu.nornedor.cynergy.core.web.service.CynergyWebServiceBase;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

import org.apache.cxf.phase.PhaseInterceptorChain;

/**
 * Base class for RESTful web services that leverages CUWAL for authentication/authorization. Sub classes can customize with respect to required authorization group and whether to check against
 * the RICE document ID or document type without coding if desired.
 */
public abstract class CynergyRESTServiceBase extends CynergyWebServiceBase<HttpHeaders> {
	
	protected CynergyRESTServiceBase(final String authorizationGroupNamespaceCode, final String authorizationGroupName, boolean useHttpHeaders) {
		super(authorizationGroupNamespaceCode, authorizationGroupName, useHttpHeaders, false);
	}
	
	protected CynergyRESTServiceBase(final String userHeader, final String delegatorHeader, final String authorizationGroupNamespaceCode, final String authorizationGroupName, boolean useHttpHeaders) {
		super(userHeader, delegatorHeader, authorizationGroupNamespaceCode, authorizationGroupName, useHttpHeaders, false);
	}
	
	@Override
	protected final HttpServletRequest getServletRequest(HttpHeaders requestObj) throws Exception {
		return (HttpServletRequest) PhaseInterceptorChain.getCurrentMessage().get("HTTP.REQUEST");
	}

	@Override
	protected final String getNetIdFromHeader(HttpServletRequest req, HttpHeaders requestObj, String headerName, boolean isDelegator) throws Exception {
		String currentUser = null;
		if (requestObj != null) {
			List<String> requestHeader = requestObj.getRequestHeader(headerName);
			if (requestHeader != null && requestHeader.size() > 0) {
				currentUser = requestHeader.get(0);
			}
			if (currentUser == null) {
				requestHeader = requestObj.getRequestHeader(headerName.toUpperCase());
				if (requestHeader != null && requestHeader.size() > 0) {
					currentUser = requestHeader.get(0);
				}
			}
		}
		
		return currentUser;
	}
}

package edu.nornedor.cynergy.core.web.service;

import edu.nornedor.cynergy.CynergyConstants;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.kuali.rice.core.api.exception.RiceIllegalArgumentException;
import org.kuali.rice.core.api.exception.RiceRuntimeException;
import org.kuali.rice.kew.doctype.bo.DocumentType;
import org.kuali.rice.kew.service.KEWServiceLocator;
import org.kuali.rice.kim.api.group.Group;
import org.kuali.rice.kim.api.identity.principal.Principal;
import org.kuali.rice.kim.api.services.KimApiServiceLocator;
import org.kuali.rice.krad.UserSession;
import org.kuali.rice.krad.util.KRADUtils;
import org.springframework.beans.factory.InitializingBean;

/**
 * Base class for web services that leverage CUWAL for authentication/authorization. Sub classes can customize with respect to identifying the name of the HTTP header that will carry the principal
 * name as well as the delegating principal if the service is being called by another an in delegation mode. They can also customize with respect to required authorization group and whether to check
 * against the RICE document ID or document type without coding if desired.
 */
public abstract class CynergyWebServiceBase<E> implements InitializingBean {

	protected final Logger LOG = Logger.getLogger(getClass());

	public static final String CUWAL_REMOTE_USER_HEADER = "remote_user";
	public static final String CUWAL_DELEGATOR_ID_HEADER = "cuwa_remote_user_1";

	private final String authorizationGroupName;
	private final String authorizationGroupNamespaceCode;
	private final String userHeader;
	private final String delegatorHeader;
	private final boolean useHttpHeaders;
	private final boolean useServletRequestToGetHeaders;

	protected CynergyWebServiceBase(final String authorizationGroupNamespaceCode, final String authorizationGroupName, boolean useHttpHeaders, boolean useServletRequestToGetHeaders) {
		this.userHeader = CUWAL_REMOTE_USER_HEADER;
		this.delegatorHeader = CUWAL_DELEGATOR_ID_HEADER;
		this.authorizationGroupNamespaceCode = StringUtils.isNotBlank(authorizationGroupNamespaceCode) ? authorizationGroupNamespaceCode : CynergyConstants.DEFAULT_GROUP_NAMESPACE;
		this.authorizationGroupName = authorizationGroupName;
		this.useHttpHeaders = useHttpHeaders;
		this.useServletRequestToGetHeaders = useServletRequestToGetHeaders;
	}

	protected CynergyWebServiceBase(final String userHeader, final String delegatorHeader, final String authorizationGroupNamespaceCode, final String authorizationGroupName, boolean useHttpHeaders,
			boolean useServletRequestToGetHeaders) {
		if (StringUtils.isBlank(userHeader)) {
			throw new IllegalArgumentException("userHeader cannot be blank");
		}
		if (StringUtils.isBlank(delegatorHeader)) {
			throw new IllegalArgumentException("delegatorHeader cannot be blank");
		}
		this.userHeader = userHeader;
		this.delegatorHeader = delegatorHeader;
		this.authorizationGroupNamespaceCode = StringUtils.isNotBlank(authorizationGroupNamespaceCode) ? authorizationGroupNamespaceCode : CynergyConstants.DEFAULT_GROUP_NAMESPACE;
		this.authorizationGroupName = authorizationGroupName;
		this.useHttpHeaders = useHttpHeaders;
		this.useServletRequestToGetHeaders = useServletRequestToGetHeaders;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}

	/**
	 * @return the useHttpHeaders
	 */
	protected final boolean isUseHttpHeaders() {
		return useHttpHeaders;
	}

	/**
	 * Sub classes use this method to obtain the servlet request of the current service so they can then read the header within using
	 * {@link #getNetIdFromHeader(HttpServletRequest, Object, String, boolean)}.
	 * 
	 * @param requestObj
	 * @return the current servlet request
	 * @throws Exception
	 */
	protected abstract HttpServletRequest getServletRequest(E requestObj) throws Exception;

	/**
	 * Reads the net ID from the given header of the current request.
	 * 
	 * @param req
	 *            servlet request
	 * @param requestObj
	 *            subclass-specific request object
	 * @param headerName name of header from which user net ID must be obtained
	 * @param isDelegator
	 * @return the net id or null if not found.
	 * @throws Exception
	 */
	protected abstract String getNetIdFromHeader(HttpServletRequest req, E requestObj, String headerName, boolean isDelegator) throws Exception;

	protected void performCustomCheckAuthorization(HttpServletRequest req, final E requestObj, final String docID, final String dType, final CynergyWebAuthData authData) throws Exception {
		// Provide noop implementation by default so clients can be flexible when implementing
	}

	/**
	 * Perform CynergyWebServiceBase-managed authentication and authorization checks.
	 * <p>
	 * The logic is as follows:
	 * <ol>
	 * <li>If the user principal isn't found, then an exception is thrown. The same applies to the delegator if one is given.
	 * <li>If the authorization group is non-blank, then if neither the user nor the delegator is found within it, then an exception is thrown
	 * <li>If the document id or document type is given, and the resolved doc type corresponds to a document type for which the KR-NS/Open Document permission exists but neither the user nor the
	 * delegator holds it, then an exception is thrown.
	 * <li>{@link #performCustomCheckAuthorization} is called; subclasses may reject the request there.
	 * <li>return the CynergyWebAuthData object with the user and delegator information included for subclasses
	 * </ol>
	 * 
	 * @param requestObj
	 *            subclass-specific request object
	 * @param docID
	 *            - the optional document id param if the caller wants to check for KR-NS OpenDocument permission. If not specified, only the authorization group membership is checked for
	 * @param dType
	 *            - the optional document type param if the caller wants to check for KR-NS OpenDocument permission. If not specified, only the authorization group membership is checked for
	 * @return the authorization data of the authenticated user and delegator
	 * @throws RiceRuntimeException
	 *             if unable to obtain the request data, or if the user is not authenticated or not authorized
	 */
	protected final CynergyWebAuthData checkAuthorization(final E requestObj, final String docID, final String dType) throws RiceIllegalArgumentException, RiceRuntimeException {
		String user = null;
		String delegator = null;
		Principal p = null;
		Principal dp = null;
		String applicationId = null;

		HttpServletRequest req = null;
		CynergyWebAuthData authData = null;

		try {
			if (useHttpHeaders) {
				// get the user ID from the incoming request
				if (useServletRequestToGetHeaders) {
					req = getServletRequest(requestObj);
					if (req == null) {
						throw new RiceRuntimeException("Could not obtain data from the request");
					}
				}
				user = getNetIdFromHeader(req, requestObj, userHeader, false);

				// if the delegator header is present and non-blank, then that value is the service calling on behalf of the user
				delegator = getNetIdFromHeader(req, requestObj, delegatorHeader, true);
				if (StringUtils.isNotBlank(delegator)) {
					if (LOG.isInfoEnabled()) {
						LOG.info("Called by service '" + delegator + "' delegating user '" + user + "'");
					}
				}
			} else {
				req = getServletRequest(requestObj);
				if (req == null) {
					throw new RiceRuntimeException("Could not obtain data from the request");
				}

				// Get the user via UserSession
				UserSession userSession = KRADUtils.getUserSessionFromRequest(req);
				if (userSession != null) {
					user = userSession.getPrincipalName();
				}
			}
		} catch (Exception e) {
			throw new RiceRuntimeException("Unexpected exception occurred during authorization", e);
		}

		if (user == null) {
			throw new RiceRuntimeException("User not authenticated");
		}

		p = KimApiServiceLocator.getIdentityService().getPrincipalByPrincipalName(user);
		if (p == null) {
			throw new RiceRuntimeException("User not authenticated");
		}

		// if a delegator is in place, then verify that it also exists as a user (TODO: should we verify that it's in some agent-specific authorization group?)
		if (StringUtils.isNotBlank(delegator)) {
			dp = KimApiServiceLocator.getIdentityService().getPrincipalByPrincipalName(delegator);
			if (dp == null) {
				throw new RiceRuntimeException("Delegator not authenticated");
			}
		}

		boolean authorized = true;

		if (StringUtils.isNotBlank(authorizationGroupName)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Checking authenticated id against group: " + authorizationGroupNamespaceCode + " - " + authorizationGroupName);
			}

			Group authorizationGroup = KimApiServiceLocator.getGroupService().getGroupByNamespaceCodeAndName(authorizationGroupNamespaceCode, authorizationGroupName);
			authorized = authorizationGroup != null && KimApiServiceLocator.getGroupService().isMemberOfGroup(p.getPrincipalId(), authorizationGroup.getId());

			// also check the delegator if there is one and only if the group was found
			if (!authorized && authorizationGroup != null && dp != null) {
				authorized = KimApiServiceLocator.getGroupService().isMemberOfGroup(dp.getPrincipalId(), authorizationGroup.getId());
			}
		}

		// if either the docID or doc type parameters are not null AND the group membership check succeeded, then check to see if the user can access documents of that type
		if (authorized && (docID != null || dType != null)) {
			// get the doc type from doc id or doc type
			String docTypeName = "";
			DocumentType docType = docID != null ? KEWServiceLocator.getDocumentTypeService().findByDocumentId(docID) : KEWServiceLocator.getDocumentTypeService().findByName(dType);
			if (docType == null) {
				throw new RiceRuntimeException("User " + user + " not authorized to open doc for non-existent document or doc type " + (docID != null ? docID : dType));
			}
			docTypeName = docType.getName();
			applicationId = docType.getApplicationId();

			// test for the opendoc permission using the template for this document type
			Map<String, String> permissionDetails = Collections.singletonMap("documentTypeName", docTypeName);
			if (KimApiServiceLocator.getPermissionService().isPermissionDefinedByTemplate("KR-NS", "Open Document", permissionDetails)) {
				authorized = KimApiServiceLocator.getPermissionService().hasPermissionByTemplate(p.getPrincipalId(), "KR-NS",
						"Open Document", permissionDetails);

				// also check the delegator if there is one
				if (!authorized && dp != null) {
					authorized = KimApiServiceLocator.getPermissionService().hasPermissionByTemplate(dp.getPrincipalId(), "KR-NS",
							"Open Document", permissionDetails);
				}
			}
		}

		if (!authorized) {
			throw new RiceRuntimeException("User " + user + " not authorized");
		}

		authData = new CynergyWebAuthData(p, dp, applicationId);

		// a sub class may still reject the request by throwing an exception from this extension point
		try {
			performCustomCheckAuthorization(req, requestObj, docID, dType, authData);
		} catch (Exception e) {
			throw new RiceRuntimeException(e);
		}
		return authData;
	}

	/**
	 * This class is returned by the checkAuthorization method. It will always return the user principal and will also return the delegator principal information if the call was in delegation mode or
	 * null otherwise.
	 * <p>
	 * The permissions and groups memberships have been verified for the specific context invoked. In some cases, the delegator must have permission to do something as well, but it is up to the caller
	 * to check that.
	 */
	public static final class CynergyWebAuthData {
		/**
		 * Principal of the end-user acting via the delegator
		 */
		public final Principal userPrincipal;

		/**
		 * if call was made in delegation mode, this will be the service making the call on behalf of the end-user; otherwise null
		 */
		public final Principal delegatorPrincipal;

		/**
		 * application id of the resolved document type, if any
		 */
		public final String applicationId;

		/**
		 * CynergyWebAuthData constructor.
		 * 
		 * @param userPrincipal
		 *            required
		 * @param delegatorPrincipal
		 *            optional
		 * @param applicationId
		 *            optional
		 */
		public CynergyWebAuthData(final Principal userPrincipal, final Principal delegatorPrincipal, final String applicationId) {
			super();
			if (userPrincipal == null) {
				throw new IllegalArgumentException("userPrincipal cannot be null");
			}

			this.userPrincipal = userPrincipal;
			this.delegatorPrincipal = delegatorPrincipal;
			this.applicationId = applicationId;
		}

	}
}

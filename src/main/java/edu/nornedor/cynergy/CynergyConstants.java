package edu.nornedor.cynergy;

public class CynergyConstants {
	
	/**
	 * Key under which the netID is stored
	 */
	public static final String NET_ID = "netID";
	
	/**
	 *  Internal name space for groups
	 */
	public static final String DEFAULT_GROUP_NAMESPACE = "KUALI";
	
	/**
	 *  Default name space for permits
	 */
	public static final String DEFAULT_PERMIT_NAMESPACE = "PERMIT";
	
	/**
	 * Identifies the key for the authorization parameter
	 */
	public static final String CYNERGY_AUTHORIZATION = "cynergy.authorization";
	
	/**
	 * Identifies the key for the explicit-only authorization parameter
	 */
	public static final String CYNERGY_AUTH_EXPLICIT_ONLY = "cynergy.auth.explicit.only";
	
	/**
	 * Identifies the key for the session created at attribute
	 */
	public static final String CREATED_AT = "createdAt";
	
	public static final String CYNERGY_SYSTEM_USER = "CuCynergyMgr";
	
	/**Technical Administrator role constants**/
	public static final String TECHNICAL_ADMINISTRATOR_ROLE_NS = "KR-SYS";
	public static final String TECHNICAL_ADMINISTRATOR_ROLE_NAME = "Technical Administrator";
	
	/**User Options Parameters Values **/
	
	public static final String PARAMETER_USR_OPTN_BLACKLIST="USER_OPTN_BLACKLIST";

	/**Delegation list options**/
	public static final String DELEGATION_LIST_DEFAULT = "Choose Shared Action List";
	public static final String DELEGATION_LIST_ALL = "All";
	public static final String DELEGATION_LIST_DELEGATOR = "Delegator or FO Only";
	public static final String DELEGATION_LIST_PRIMARY_DELEGATE = "Primary Delegate Only";
	
	/**
	 * Identifies the key for the last login time attribute
	 */
	public static final String LAST_LOGIN_TIME = "LAST_LOGIN_TIME";
	
	/**
	 * Name of Spring bean that implements LastLoginTimeService
	 */
	public static final String LAST_LOGIN_TIME_SERVICE_NAME = "lastLoginTimeService";
	
	public static final String CYNERGY_NAMESPACE_PREFIX = "https://workflow.example";
	public static final String CYNERGY_KEW_NAMESPACE = CYNERGY_NAMESPACE_PREFIX + "/kew/v2_x";
	public static final String CYNERGY_KIM_NAMESPACE = CYNERGY_NAMESPACE_PREFIX + "/kim/v2_x";
	
	public static final String CYNERGY_DASHBOARD_URL = "cynergy.dashboard.url";
	public static final String APP_RETURN_AFTER_ACTION_URL = "application.returnToAfterDocumentAction.url";
	
	/**
	 * Name of the development mode property
	 */
	public static final String CYNERGY_DEVELOPMENT_PARAM = "cynergy.development";
}

/* Stand-in for the KIM identity, group, permission and person services and KNS's business object authorization service of the Rice host: only the members the project calls, answered from HostData. */
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.kuali.rice.kim.api.group.Group;
import org.kuali.rice.kim.api.identity.Person;
import org.kuali.rice.kim.api.identity.entity.EntityDefault;
import org.kuali.rice.kim.api.identity.principal.Principal;
import org.kuali.rice.kns.document.MaintenanceDocument;
import org.kuali.rice.kns.document.authorization.MaintenanceDocumentRestrictions;
import org.kuali.rice.kns.document.authorization.MaintenanceDocumentRestrictionsBase;
import org.kuali.rice.krad.bo.BusinessObject;

public class KimStandIn {
	private Class<?> personImplementationClass;

	public void setPersonImplementationClass(Class<?> personImplementationClass) {
		this.personImplementationClass = personImplementationClass;
	}

	public Class<?> getPersonImplementationClass() {
		return personImplementationClass;
	}

	public Person getPersonByPrincipalName(String principalName) throws Exception {
		Principal principal = getPrincipalByPrincipalName(principalName);
		return principal == null ? null : (Person) personImplementationClass.getConstructor(Principal.class, EntityDefault.class, String.class)
				.newInstance(principal, EntityDefault.Builder.create(principal.getEntityId()).build(), "PERSON");
	}

	public Principal getPrincipalByPrincipalName(String principalName) {
		return principal(1, principalName);
	}

	public Principal getPrincipal(String principalId) {
		return principal(0, principalId);
	}

	public Group getGroupByNamespaceCodeAndName(String namespaceCode, String groupName) {
		return group(group(namespaceCode, groupName, null));
	}

	public Group getGroup(String groupId) {
		return group(group(null, null, groupId));
	}

	/** A principal row is id|name. */
	private static Principal principal(int field, String value) {
		for (String[] p : HostData.rows("principal")) {
			if (p[field].equals(value)) {
				Principal.Builder builder = Principal.Builder.create(p[1]);
				builder.setPrincipalId(p[0]);
				builder.setEntityId("entity-" + p[0]);
				builder.setActive(true);
				return builder.build();
			}
		}
		return null;
	}

	private static Group group(String[] g) {
		if (g == null) {
			return null;
		}
		Group.Builder builder = Group.Builder.create(g[1], g[2], "1");
		builder.setId(g[0]);
		builder.setActive(true);
		return builder.build();
	}

	/** A group row is id|namespace|name|member principal names. */
	public boolean isMemberOfGroup(String principalId, String groupId) {
		String[] g = group(null, null, groupId);
		// Only principals named directly on the group row count as members, whereas KIM's
		// isMemberOfGroup also counts members of nested groups.
		return g != null && members(g[3]).contains(principalName(principalId));
	}

	/** A permission row is template namespace|template name|detail key=value|principal names. */
	public boolean isPermissionDefinedByTemplate(String namespaceCode, String permissionTemplateName, Map<String, String> permissionDetails) {
		return permission(namespaceCode, permissionTemplateName, permissionDetails) != null;
	}

	public boolean hasPermissionByTemplate(String principalId, String namespaceCode, String permissionTemplateName,
			Map<String, String> permissionDetails) {
		String[] p = permission(namespaceCode, permissionTemplateName, permissionDetails);
		// Only a principal named on the permission row holds it, and the row's one detail must
		// match exactly; KIM instead grants permissions through roles and leaves matching the
		// details to the permission type service.
		return p != null && members(p[3]).contains(principalName(principalId));
	}

	/** The host's business objects hold no person properties, so the field values pass on as they are. */
	public Map<String, String> resolvePrincipalNamesToPrincipalIds(BusinessObject businessObject, Map<String, String> fieldValues) {
		return new HashMap<String, String>(fieldValues);
	}

	/** The host data holds no field permissions, so no field of a maintenance document is restricted. */
	public MaintenanceDocumentRestrictions getMaintenanceDocumentRestrictions(MaintenanceDocument document, Person user) {
		return new MaintenanceDocumentRestrictionsBase();
	}

	private static String[] group(String namespaceCode, String name, String id) {
		for (String[] g : HostData.rows("group")) {
			if (id != null ? g[0].equals(id) : g[1].equals(namespaceCode) && g[2].equals(name)) {
				return g;
			}
		}
		return null;
	}

	private static String[] permission(String namespaceCode, String templateName, Map<String, String> details) {
		for (String[] p : HostData.rows("permission")) {
			String[] detail = p[2].split("=", 2);
			if (p[0].equals(namespaceCode) && p[1].equals(templateName) && detail[1].equals(details.get(detail[0]))) {
				return p;
			}
		}
		return null;
	}

	private static String principalName(String principalId) {
		Principal principal = principal(0, principalId);
		return principal == null ? null : principal.getPrincipalName();
	}

	private static java.util.List<String> members(String names) {
		return Arrays.asList(names.split(","));
	}
}

/* Stand-in for KNS's WorkflowAttributePropertyResolutionService of the Rice host: only the members called, answers computed from the input. */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.kuali.rice.krad.datadictionary.DocumentValuePathGroup;
import org.kuali.rice.krad.datadictionary.RoutingTypeDefinition;
import org.kuali.rice.krad.document.Document;
import org.springframework.beans.BeanWrapperImpl;

public class AttributeResolutionStandIn {

	/** One qualifier map per document value path group: each routing attribute's name to the group's value at its position. */
	public List<Map<String, String>> resolveRoutingTypeQualifiers(Document document, RoutingTypeDefinition routingTypeDefinition) {
		List<Map<String, String>> qualifiers = new ArrayList<Map<String, String>>();
		for (DocumentValuePathGroup group : routingTypeDefinition.getDocumentValuePathGroups()) {
			Map<String, String> qualifier = new LinkedHashMap<String, String>();
			for (int i = 0; i < group.getDocumentValues().size(); i++) {
				qualifier.put(routingTypeDefinition.getRoutingAttributes().get(i).getQualificationAttributeName(), group.getDocumentValues().get(i));
			}
			qualifiers.add(qualifier);
		}
		return qualifiers;
	}

	public Object getPropertyByPath(Object object, String path) {
		return new BeanWrapperImpl(object).getPropertyValue(path);
	}
}

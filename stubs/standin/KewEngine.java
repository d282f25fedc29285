/* Stand-in for KEW's routing engine: builds, from Rice's real classes, what the engine hands a route module at a route node. */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.kuali.rice.kew.engine.RouteContext;
import org.kuali.rice.kew.engine.node.RouteNode;
import org.kuali.rice.kew.engine.node.RouteNodeConfigParam;
import org.kuali.rice.kew.engine.node.RouteNodeInstance;
import org.kuali.rice.kew.routeheader.DocumentRouteHeaderValue;
import org.kuali.rice.kew.routeheader.DocumentRouteHeaderValueContent;

public class KewEngine {

	/** A new current route context for the document content at a node with the given configuration parameters. */
	public static RouteContext routeContext(String documentId, String nodeName, String content, String... keysAndValues) {
		DocumentRouteHeaderValue document = new DocumentRouteHeaderValue();
		document.setDocumentId(documentId);
		document.setDocumentContent(new DocumentRouteHeaderValueContent(documentId));
		document.setDocContent(content);
		RouteNode node = new RouteNode();
		node.setRouteNodeName(nodeName);
		List<RouteNodeConfigParam> params = new ArrayList<RouteNodeConfigParam>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.add(new RouteNodeConfigParam(node, keysAndValues[i], keysAndValues[i + 1]));
		}
		node.setConfigParams(params);
		RouteNodeInstance instance = new RouteNodeInstance();
		instance.setRouteNode(node);
		RouteContext context = RouteContext.createNewRouteContext();
		context.setDocument(document);
		context.setNodeInstance(instance);
		return context;
	}
}

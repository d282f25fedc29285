/*
 * Route node service that can also map each given document id to its current route node names.
 */
package edu.nornedor.cynergy.kew.engine.node.service;

import java.util.List;
import java.util.Map;

import org.kuali.rice.kew.engine.node.service.RouteNodeService;

public interface BulkCurrentNodeNameRouteNodeService extends RouteNodeService {

	Map<String, String> getCurrentNodeNamesForDocuments(List<String> docIds);
}

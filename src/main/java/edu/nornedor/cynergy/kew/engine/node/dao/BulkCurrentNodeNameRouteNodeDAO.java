/*
 * Route node DAO that can also map many document ids to their current node names.
 */
package edu.nornedor.cynergy.kew.engine.node.dao;

import java.util.List;
import java.util.Map;

import org.kuali.rice.kew.engine.node.dao.RouteNodeDAO;

public interface BulkCurrentNodeNameRouteNodeDAO extends RouteNodeDAO {

	Map<String, String> getCurrentNodeNamesForDocuments(List<String> docIds);
}

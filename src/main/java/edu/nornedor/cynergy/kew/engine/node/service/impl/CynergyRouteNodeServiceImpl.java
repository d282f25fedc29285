/*
 * Answers bulk current-node-name requests with the DAO's bulk query when the injected DAO supports
 * it, and otherwise with one query per document. The DAO arrives only through setRouteNodeDAO, so
 * that call must come before any lookup.
 */
package edu.nornedor.cynergy.kew.engine.node.service.impl;

import edu.nornedor.cynergy.kew.engine.node.dao.BulkCurrentNodeNameRouteNodeDAO;
import edu.nornedor.cynergy.kew.engine.node.service.BulkCurrentNodeNameRouteNodeService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.kuali.rice.kew.engine.node.dao.RouteNodeDAO;
import org.kuali.rice.kew.engine.node.service.impl.RouteNodeServiceImpl;

public class CynergyRouteNodeServiceImpl extends RouteNodeServiceImpl implements BulkCurrentNodeNameRouteNodeService {

	/**
	 * Set only by setRouteNodeDAO, and null until then.
	 */
	private RouteNodeDAO routeNodeDAO;
	
	/** 
	 * @see edu.nornedor.cynergy.kew.engine.node.service.BulkCurrentNodeNameRouteNodeService#getCurrentNodeNamesForDocuments(java.util.List)
	 */
	public Map<String, String> getCurrentNodeNamesForDocuments(List<String> docIds) {
		// A null list gives an empty map, and an empty list also ends with an empty result on
		// either path.
		if (docIds == null) {
			return Collections.emptyMap();
		}
		if (routeNodeDAO instanceof BulkCurrentNodeNameRouteNodeDAO) {
			return ((BulkCurrentNodeNameRouteNodeDAO) routeNodeDAO).getCurrentNodeNamesForDocuments(docIds);
		}
		Map<String, String> currentNodeNames = new HashMap<String, String>(docIds.size() + 16, 1.0F);
		for (String docId : docIds) {
			// Names are joined with a comma and a space, so [A, B] becomes "A, B" and an empty
			// list becomes "". Repeated ids keep only one entry.
			currentNodeNames.put(docId, StringUtils.join(routeNodeDAO.getCurrentRouteNodeNames(docId), ", "));
		}
		return currentNodeNames;
	}
	
	/** 
	 * @see org.kuali.rice.kew.engine.node.service.impl.RouteNodeServiceImpl#setRouteNodeDAO(org.kuali.rice.kew.engine.node.dao.RouteNodeDAO)
	 */
	public void setRouteNodeDAO(RouteNodeDAO dao) {
		super.setRouteNodeDAO(dao);
		// Kept here so that getCurrentNodeNamesForDocuments can test whether the DAO offers the
		// bulk interface.
		this.routeNodeDAO = dao;
	}
}

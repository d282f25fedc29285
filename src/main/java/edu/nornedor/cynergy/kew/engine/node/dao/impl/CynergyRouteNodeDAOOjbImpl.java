package edu.nornedor.cynergy.kew.engine.node.dao.impl;

import edu.nornedor.cynergy.kew.engine.node.dao.BulkCurrentNodeNameRouteNodeDAO;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.QueryFactory;
import org.apache.ojb.broker.query.ReportQueryByCriteria;
import org.kuali.rice.kew.engine.node.RouteNodeInstance;
import org.kuali.rice.kew.engine.node.dao.impl.RouteNodeDAOOjbImpl;

/**
 * Route node DAO whose name lookups select only the node name column through OJB report queries.
 * It adds a bulk lookup of current node names for many documents at once.
 */
public class CynergyRouteNodeDAOOjbImpl extends RouteNodeDAOOjbImpl implements BulkCurrentNodeNameRouteNodeDAO {

    /**
     * Overrides superclass method, reading only the route node names with a single report query.
     * 
     * @see org.kuali.rice.kew.engine.node.dao.impl.RouteNodeDAOOjbImpl#getCurrentRouteNodeNames(java.lang.String)
     */
    public List<String> getCurrentRouteNodeNames(String documentId) {
        List<String> routeNodeNames = new ArrayList<String>();

        // Set up criteria where the documentId matches and where
        // no there is no other route node with this one as a previous node.
        // This will be an "active" node not followed by any other node.
        Criteria criteria = new Criteria();
        criteria.addEqualTo(DOCUMENT_ID, documentId);
        // Correlated subquery: it matches any node instance of the same document that lists the
        // outer instance as a previous node. NOT EXISTS then keeps only nodes with no successor.
        Criteria subCrit = new Criteria();
        subCrit.addEqualToField(DOCUMENT_ID, "parentQuery.documentId");
        subCrit.addEqualToField("previousNodeInstances.routeNodeInstanceId", "parentQuery.routeNodeInstanceId");
        ReportQueryByCriteria reportSubCrit = QueryFactory.newReportQuery(RouteNodeInstance.class, subCrit);
        reportSubCrit.setAttributes(new String[] { "routeNodeInstanceId" });
        criteria.addNotExists(reportSubCrit);

        // Query returning only the route node's name, read with jdbc types.
        ReportQueryByCriteria reportCrit = QueryFactory.newReportQuery(RouteNodeInstance.class, criteria);
        reportCrit.setAttributes(new String[] { "routeNode.routeNodeName" });
        // One JDBC type per selected attribute, in the same order as the attributes array.
        reportCrit.setJdbcTypes(new int[] { Types.VARCHAR });

        Iterator<Object[]> namesIter = this.getPersistenceBrokerTemplate()
                .getReportQueryIteratorByQuery(reportCrit);
        while (namesIter.hasNext()) {
            // Column 0 is the only selected attribute. Names come back in database row order,
            // since no ordering is set.
            routeNodeNames.add((String) namesIter.next()[0]);
        }

        return routeNodeNames;
    }

    /**
     * Overrides superclass method, reading only the route node names with a single report query.
     * 
     * @see org.kuali.rice.kew.engine.node.dao.impl.RouteNodeDAOOjbImpl#getActiveRouteNodeNames(java.lang.String)
     */
    public List<String> getActiveRouteNodeNames(String documentId) {
        List<String> routeNodeNames = new ArrayList<String>();

        // Set up criteria where the documentId matches and the node is active.
        Criteria criteria = new Criteria();
        criteria.addEqualTo(DOCUMENT_ID, documentId);
        // Unlike getCurrentRouteNodeNames, this relies on the active flag alone and does not check
        // for successor nodes.
        criteria.addEqualTo(ACTIVE, Boolean.TRUE);

        // Query returning only the route node's name, read with jdbc types.
        ReportQueryByCriteria reportCrit = QueryFactory.newReportQuery(RouteNodeInstance.class, criteria);
        reportCrit.setAttributes(new String[] { "routeNode.routeNodeName" });
        reportCrit.setJdbcTypes(new int[] { Types.VARCHAR });

        Iterator<Object[]> namesIter = this.getPersistenceBrokerTemplate()
                .getReportQueryIteratorByQuery(reportCrit);
        while (namesIter.hasNext()) {
            routeNodeNames.add((String) namesIter.next()[0]);
        }

        return routeNodeNames;
    }

    /**
     * Overrides superclass method, reading only the route node names with a single report query.
     * 
     * @see org.kuali.rice.kew.engine.node.dao.impl.RouteNodeDAOOjbImpl#getTerminalRouteNodeNames(java.lang.String)
     */
    public List<String> getTerminalRouteNodeNames(String documentId) {
        List<String> routeNodeNames = new ArrayList<String>();

        // Set up criteria where the documentId matches, the node is inactive and complete,
        // and no other route node has this one as a previous node.
        Criteria criteria = new Criteria();
        criteria.addEqualTo(DOCUMENT_ID, documentId);
        // Terminal means inactive and complete, with no node instance naming it as a predecessor.
        criteria.addEqualTo(ACTIVE, Boolean.FALSE);
        criteria.addEqualTo(COMPLETE, Boolean.TRUE);
        Criteria subCrit = new Criteria();
        subCrit.addEqualToField(DOCUMENT_ID, "parentQuery.documentId");
        subCrit.addEqualToField("previousNodeInstances.routeNodeInstanceId", "parentQuery.routeNodeInstanceId");
        ReportQueryByCriteria reportSubCrit = QueryFactory.newReportQuery(RouteNodeInstance.class, subCrit);
        reportSubCrit.setAttributes(new String[] { "routeNodeInstanceId" });
        criteria.addNotExists(reportSubCrit);

        // Query returning only the route node's name, read with jdbc types.
        ReportQueryByCriteria reportCrit = QueryFactory.newReportQuery(RouteNodeInstance.class, criteria);
        reportCrit.setAttributes(new String[] { "routeNode.routeNodeName" });
        reportCrit.setJdbcTypes(new int[] { Types.VARCHAR });

        Iterator<Object[]> namesIter = this.getPersistenceBrokerTemplate()
                .getReportQueryIteratorByQuery(reportCrit);
        while (namesIter.hasNext()) {
            routeNodeNames.add((String) namesIter.next()[0]);
        }

        return routeNodeNames;
    }

    /**
     * Bulk method for getting the route node names for a list of documents.
     * 
     * @see edu.nornedor.cynergy.kew.engine.node.dao.BulkCurrentNodeNameRouteNodeDAO#getCurrentNodeNamesForDocuments(java.util.List)
     */
    public Map<String, String> getCurrentNodeNamesForDocuments(List<String> docIds) {
        // Null or empty input returns an immutable empty map, so callers must not add to it.
        if (docIds == null || docIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // Active nodes are looked up first. Only documents with no active node go to the terminal
        // query, so a document never mixes active and terminal names.
        Map<String, String> finalResults = getActiveNodeNamesForDocuments(docIds);

        // Docs with terminal nodes are those which are not in the active node names map.
        List<String> terminalNodeDocs = new ArrayList<String>();
        for (String docId : docIds) {
            if (!finalResults.containsKey(docId)) {
                terminalNodeDocs.add(docId);
            }
        }
        // The terminal query adds to the active-node map and returns it. Documents found by
        // neither query are absent from the result.
        finalResults = getTerminalNodeNamesForDocuments(finalResults, terminalNodeDocs);
        return finalResults;
    }

    /**
     * Performs the bulk part of the getCurrentNodeNamesForDocuments method, looking for all documents with active route nodes.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getActiveNodeNamesForDocuments(List<String> docIds) {
        // Capacity of size + 16 with load factor 1.0 holds one entry per document without
        // rehashing, e.g. 100 ids give capacity 116.
        Map<String, String> searchResults = new HashMap<String, String>(docIds.size() + 16, 1.0F);

        // Query where the documentId is in the list and the active field is true.
        Criteria criteria = new Criteria();
        // One query covers every id in the list.
        criteria.addIn(DOCUMENT_ID, docIds);
        criteria.addEqualTo(ACTIVE, Boolean.TRUE);

        // Query returning the doc Id and route node's name, read with jdbc types.
        ReportQueryByCriteria reportCrit = QueryFactory.newReportQuery(RouteNodeInstance.class, criteria);
        reportCrit.setAttributes(new String[] { DOCUMENT_ID, "routeNode.routeNodeName" });
        reportCrit.setJdbcTypes(new int[] { Types.VARCHAR, Types.VARCHAR });

        Iterator<Object[]> namesIter = this.getPersistenceBrokerTemplate()
                .getReportQueryIteratorByQuery(reportCrit);

        while (namesIter.hasNext()) {
            // The row layout follows the attributes: [0] document id, [1] node name.
            Object[] nodeNameRow = namesIter.next();

            // If this is a new document add to the map.
            String nameStr = searchResults.get(nodeNameRow[0]);
            if (nameStr == null) {
                searchResults.put((String) nodeNameRow[0], (String) nodeNameRow[1]);
            }
            else {
                // Document already has a node name, so append this one comma-separated.
                searchResults.put((String) nodeNameRow[0], new StringBuilder(nameStr.length() + 20).append(nameStr)
                        .append(',').append(nodeNameRow[1]).toString());
            }
        }

        return searchResults;
    }

    /**
     * Performs the bulk part of the getCurrentNodeNamesForDocuments method, looking for all documents with terminal route nodes.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getTerminalNodeNamesForDocuments(Map<String, String> searchResults, List<String> docIds) {
        // Start out with an empty map in case the 1st bulk method does not return a Map but there
        // are still terminal nodes to process.
        if (searchResults == null) {
            searchResults = new HashMap<String, String>(docIds.size() + 16, 1.0F);
        }
        // When every document already has an active node, the query is skipped and the map is
        // returned as is.
        if (docIds == null || docIds.isEmpty()) {
            return searchResults;
        }

        // This is the same inactive, complete, successor-free test as getTerminalRouteNodeNames,
        // applied to all ids at once.
        Criteria criteria = new Criteria();
        criteria.addIn(DOCUMENT_ID, docIds);
        criteria.addEqualTo(ACTIVE, Boolean.FALSE);
        criteria.addEqualTo(COMPLETE, Boolean.TRUE);
        Criteria subCrit = new Criteria();
        subCrit.addEqualToField(DOCUMENT_ID, "parentQuery.documentId");
        subCrit.addEqualToField("previousNodeInstances.routeNodeInstanceId", "parentQuery.routeNodeInstanceId");
        ReportQueryByCriteria reportSubCrit = QueryFactory.newReportQuery(RouteNodeInstance.class, subCrit);
        reportSubCrit.setAttributes(new String[] { "routeNodeInstanceId" });
        criteria.addNotExists(reportSubCrit);

        // Query returning the doc Id and route node's name, read with jdbc types.
        ReportQueryByCriteria reportCrit = QueryFactory.newReportQuery(RouteNodeInstance.class, criteria);
        reportCrit.setAttributes(new String[] { DOCUMENT_ID, "routeNode.routeNodeName" });
        reportCrit.setJdbcTypes(new int[] { Types.VARCHAR, Types.VARCHAR });

        Iterator<Object[]> namesIter = this.getPersistenceBrokerTemplate()
                .getReportQueryIteratorByQuery(reportCrit);
        while (namesIter.hasNext()) {
            Object[] nodeNameRow = namesIter.next();

            // If this is a new document add to the map.
            String nameStr = searchResults.get(nodeNameRow[0]);
            // Entries merge into the passed-in map, which is mutated and returned rather than
            // copied.
            if (nameStr == null) {
                searchResults.put((String) nodeNameRow[0], (String) nodeNameRow[1]);
            }
            else {
                // Document already has a node name, so append this one comma-separated.
                searchResults.put((String) nodeNameRow[0], new StringBuilder(nameStr.length() + 20).append(nameStr)
                        .append(',').append(nodeNameRow[1]).toString());
            }
        }

        return searchResults;
    }

    /**
     * OJB attribute name of the document id.
     */
    private static final String DOCUMENT_ID = "documentId";

    /**
     * OJB attribute name of the active flag.
     */
    private static final String ACTIVE = "active";

    /**
     * OJB attribute name of the complete flag.
     */
    private static final String COMPLETE = "complete";

}

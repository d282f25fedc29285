/*
 * Runs OJB report queries over action-taken records that are marked current and match one action
 * type, and returns their latest action date, either for a single document or keyed by document id
 * for many. Both methods build the same criteria and ask for max(actionDate) as a timestamp
 * column. Rows are read through the inherited persistence broker template.
 */
package edu.nornedor.cynergy.kew.actiontaken.dao.impl;

import edu.nornedor.cynergy.kew.actiontaken.dao.BulkActionDateActionTakenDAO;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.QueryFactory;
import org.apache.ojb.broker.query.ReportQueryByCriteria;
import org.kuali.rice.kew.actiontaken.ActionTakenValue;
import org.kuali.rice.kew.actiontaken.dao.impl.ActionTakenDAOOjbImpl;
import org.kuali.rice.kew.api.action.ActionType;

public class CynergyActionTakenDAOOjbImpl extends ActionTakenDAOOjbImpl implements BulkActionDateActionTakenDAO {
    private static final Logger LOG = Logger.getLogger(CynergyActionTakenDAOOjbImpl.class);

    /**
     * Returns the greatest action date among current actions of the given type on one document, or
     * null when the query yields no date; actionType must be non-null because its code is read.
     */
    public Timestamp getLastActionTakenDate(String documentId, ActionType actionType) {
    	Criteria crit = new Criteria();
        crit.addEqualTo("documentId", documentId);
        crit.addEqualTo("actionTaken", actionType.getCode());
        crit.addEqualTo("currentIndicator", Boolean.TRUE);

        ReportQueryByCriteria reportCrit = QueryFactory.newReportQuery(ActionTakenValue.class, crit);
        reportCrit.setAttributes(new String[] { "max(actionDate)" });
        reportCrit.setJdbcTypes(new int[] { java.sql.Types.TIMESTAMP });

        Timestamp lastActionDate = null;
        Iterator<Object[]> dateIter = this.getPersistenceBrokerTemplate().getReportQueryIteratorByQuery(reportCrit);
        // An aggregate query without grouping yields a single row, so this loop just keeps that
        // row's value.
        while (dateIter.hasNext()) {
            Object[] dateRow = dateIter.next();
            lastActionDate = (Timestamp) dateRow[0];
        }
        return lastActionDate;
    }

	public Map<String, Timestamp> findLastActionDatesByDocIdsAndAction(List<String> documentIds, ActionType actionType) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("finding Action Taken by documentIds " + documentIds + " and action " + actionType);
		}

		Criteria crit = new Criteria();
		crit.addIn("documentId", documentIds);
		crit.addEqualTo("actionTaken", actionType.getCode());
		crit.addEqualTo("currentIndicator", Boolean.TRUE);

		ReportQueryByCriteria reportCrit = QueryFactory.newReportQuery(ActionTakenValue.class, crit);
		reportCrit.setAttributes(new String[] { "documentId", "max(actionDate)" });
		reportCrit.setJdbcTypes(new int[] { java.sql.Types.VARCHAR, java.sql.Types.TIMESTAMP });
		// max(actionDate) is an aggregate field so we have to group by document ID
		reportCrit.addGroupBy("documentId");

		// Each listed id adds at most one entry, so a capacity of size+16 at load factor 1.0
		// avoids rehashing: 10 ids give a 32-slot table that can hold 32 entries.
		Map<String, Timestamp> actionDatesMap = new HashMap<String, Timestamp>(documentIds.size() + 16, 1.0F);
		Iterator<Object[]> datesIter = this.getPersistenceBrokerTemplate().getReportQueryIteratorByQuery(reportCrit);
		while (datesIter.hasNext()) {
			Object[] actionDateRow = datesIter.next();

			// An id with no current action of this type returns no row and so gets no key. For
			// example, doc 1 approved at t1 and then t2 maps to t2, while an unapproved doc 2 is
			// absent.
			actionDatesMap.put((String) actionDateRow[0], (Timestamp) actionDateRow[1]);
		}

		return actionDatesMap;
	}    
}

/*
 * Answers the bulk approval-date lookup by passing the ids and the approve action type to the
 * configured action-taken DAO.
 */
package edu.nornedor.cynergy.kew.actiontaken.service.impl;

import edu.nornedor.cynergy.kew.actiontaken.dao.BulkActionDateActionTakenDAO;
import edu.nornedor.cynergy.kew.actiontaken.service.BulkActionDateActionTakenService;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.kuali.rice.kew.actiontaken.service.impl.ActionTakenServiceImpl;
import org.kuali.rice.kew.api.action.ActionType;

public class CynergyActionTakenServiceImpl extends ActionTakenServiceImpl implements BulkActionDateActionTakenService {

	
	public Map<String, Timestamp> getLastApprovedDates(List<String> documentIds) {
		// Returns an empty map for null or empty input, and also when the inherited DAO lacks the
		// bulk lookup, so callers get no dates instead of an exception.
		if (documentIds == null || documentIds.isEmpty() || !(getActionTakenDAO() instanceof BulkActionDateActionTakenDAO)) {
			return Collections.emptyMap();
		}
		
		return ((BulkActionDateActionTakenDAO)getActionTakenDAO()).findLastActionDatesByDocIdsAndAction(documentIds, ActionType.APPROVE);
	}

}

/*
 * Extends the action-taken DAO with one bulk lookup that returns, for each document id, the latest
 * date of a given action type.
 */
package edu.nornedor.cynergy.kew.actiontaken.dao;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.kuali.rice.kew.actiontaken.dao.ActionTakenDAO;
import org.kuali.rice.kew.api.action.ActionType;

public interface BulkActionDateActionTakenDAO extends ActionTakenDAO {
	
	public Map<String, Timestamp> findLastActionDatesByDocIdsAndAction(List<String> documentIds, ActionType actionType);
}

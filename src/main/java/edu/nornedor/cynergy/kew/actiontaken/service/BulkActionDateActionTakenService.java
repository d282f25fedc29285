/*
 * Extends the action-taken service with a bulk lookup of each document's latest approval date,
 * keyed by document id.
 */
package edu.nornedor.cynergy.kew.actiontaken.service;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.kuali.rice.kew.actiontaken.service.ActionTakenService;

public interface BulkActionDateActionTakenService extends ActionTakenService {
	
	public Map<String, Timestamp> getLastApprovedDates(List<String> documentIds);

}

package edu.nornedor.cynergy.web.struts.action;

import org.kuali.rice.kns.web.struts.action.KualiMaintenanceDocumentAction;

/**
 * Pass-through subclass of KualiMaintenanceDocumentAction.
 */
public class CynergyKualiMaintenanceDocumentAction extends KualiMaintenanceDocumentAction {
	
}

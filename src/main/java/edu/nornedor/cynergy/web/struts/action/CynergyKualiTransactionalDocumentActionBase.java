package edu.nornedor.cynergy.web.struts.action;

import org.kuali.rice.kns.web.struts.action.KualiTransactionalDocumentActionBase;

/**
 * Pass-through subclass of KualiTransactionalDocumentActionBase.
 */
public class CynergyKualiTransactionalDocumentActionBase extends KualiTransactionalDocumentActionBase {
	
}

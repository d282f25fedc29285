package edu.nornedor.cynergy.web.struts.form;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.kuali.rice.kns.web.struts.form.KualiMaintenanceForm;

/*
 * Request parameters starting with one of CYNERGY_PARAMETER_PREFIXES are always populated into the form.
 */
public class CynergyKualiMaintenanceForm extends KualiMaintenanceForm {

	private static final long serialVersionUID = -3844546814657299886L;
		
	public static final List<String> CYNERGY_PARAMETER_PREFIXES;
	static {
		CYNERGY_PARAMETER_PREFIXES = new ArrayList<String>();
		CYNERGY_PARAMETER_PREFIXES.add("methodToCall.addLine");
		CYNERGY_PARAMETER_PREFIXES.add("document.newMaintainableObject.add");
		CYNERGY_PARAMETER_PREFIXES.add("methodToCall.deleteLine");
		CYNERGY_PARAMETER_PREFIXES.add("document.newMaintainableObject.");
	}
	
	@Override
	public boolean shouldPropertyBePopulatedInForm(String requestParameterName, HttpServletRequest request) {
		for (String prefix : CynergyKualiMaintenanceForm.CYNERGY_PARAMETER_PREFIXES) {
			if (requestParameterName.startsWith(prefix)) {
				return true;
			}
		}
		return super.shouldPropertyBePopulatedInForm(requestParameterName, request);
	}
}

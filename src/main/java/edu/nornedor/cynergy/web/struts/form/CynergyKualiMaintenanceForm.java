package edu.nornedor.cynergy.web.struts.form;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.kuali.rice.kns.web.struts.form.KualiMaintenanceForm;
import org.kuali.rice.krad.util.KRADConstants;

/*
 * Request parameters starting with one of CYNERGY_PARAMETER_PREFIXES are always populated into the form, unless the
 * document's restrictions name the field of the new maintainable object; those are left to the parent's check.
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
			if (requestParameterName.startsWith(prefix) && (getAuthorizations() == null || !getAuthorizations().hasRestriction(
					StringUtils.removeStart(requestParameterName, KRADConstants.MAINTENANCE_NEW_MAINTAINABLE)))) {
				return true;
			}
		}
		return super.shouldPropertyBePopulatedInForm(requestParameterName, request);
	}
}

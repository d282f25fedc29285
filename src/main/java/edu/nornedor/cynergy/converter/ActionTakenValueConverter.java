/*
 * Writes a KEW ActionTakenValue as XStream child nodes holding its id, action code, formatted
 * date, and the initiator principal id of its document, which is looked up through the workflow
 * document service. Unmarshalling is not supported, and it returns null.
 */
package edu.nornedor.cynergy.converter;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.kuali.rice.core.api.util.RiceConstants;
import org.kuali.rice.kew.actiontaken.ActionTakenValue;
import org.kuali.rice.kew.api.KewApiServiceLocator;
import org.kuali.rice.kew.api.document.Document;

public class ActionTakenValueConverter implements Converter {

	public void marshal(Object object, HierarchicalStreamWriter writer, MarshallingContext context) {
		ActionTakenValue actionTakenValue = (ActionTakenValue) object;
		// The looked-up document supplies only the workflowId node, and if none is found, that
		// node stays empty.
		Document document = KewApiServiceLocator.getWorkflowDocumentService().getDocument(actionTakenValue.getDocumentId());
		if (actionTakenValue != null) {
			writer.startNode("actionTakenId");
			if (actionTakenValue.getActionTakenId() != null) {
				writer.setValue(actionTakenValue.getActionTakenId());
			}
			writer.endNode();

			// Unlike the other nodes, actionTaken is set from the action code without a null
			// check.
			writer.startNode("actionTaken");
			writer.setValue(actionTakenValue.getActionTaken());
			writer.endNode();
			
			writer.startNode("actionDate");
			if (actionTakenValue.getActionDate() != null) {
				// Dates are rendered with the default Rice date format, so readers must parse that
				// pattern.
				String stringDate = RiceConstants.getDefaultDateFormat().format(actionTakenValue.getActionDate());
				writer.setValue(stringDate);
			}
			writer.endNode();

			writer.startNode("workflowId");
			if (document != null) {
				writer.setValue(document.getInitiatorPrincipalId());
			}
			writer.endNode();
		}
	}
	
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// Nothing to do
		return null;
	}

	@SuppressWarnings("unchecked")
	public boolean canConvert(Class clazz) {
		return clazz.equals(ActionTakenValue.class);
	}

}

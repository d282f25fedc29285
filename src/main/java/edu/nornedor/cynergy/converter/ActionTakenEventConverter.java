/*
 * Writes a workflow ActionTakenEvent as XStream nodes: the document id, the application document
 * id and, when an action was taken, a nested node that ActionTakenValueConverter produces from a
 * value built here. Only marshalling is supported, and unmarshal returns null.
 */
package edu.nornedor.cynergy.converter;

import java.sql.Timestamp;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.kuali.rice.kew.actiontaken.ActionTakenValue;
import org.kuali.rice.kew.framework.postprocessor.ActionTakenEvent;

public class ActionTakenEventConverter implements Converter {

	public void marshal(Object object, HierarchicalStreamWriter writer, MarshallingContext context) {
		ActionTakenEvent actionTakenEvent = (ActionTakenEvent) object;
		writer.startNode("routeHeaderId");
		// The document id is dereferenced without a check, so every event marshalled here must
		// carry one.
		writer.setValue(actionTakenEvent.getDocumentId().toString());
		writer.endNode();

		// The appDocId node is written even when the event has none, leaving it empty, so readers
		// see the same elements each time.
		writer.startNode("appDocId");
		if (actionTakenEvent.getAppDocId() != null) {
			writer.setValue(actionTakenEvent.getAppDocId());
		}
		writer.endNode();
		
		if (actionTakenEvent.getActionTaken() != null) {
			// The event holds the API's ActionTaken; the value converter takes KEW's ActionTakenValue.
			ActionTakenValue actionTakenValue = new ActionTakenValue();
			actionTakenValue.setActionTakenId(actionTakenEvent.getActionTaken().getId());
			actionTakenValue.setActionDate(new Timestamp(actionTakenEvent.getActionTaken().getActionDate().getMillis()));
			actionTakenValue.setDocumentId(actionTakenEvent.getActionTaken().getDocumentId());
			actionTakenValue.setActionTaken(actionTakenEvent.getActionTaken().getActionTaken().getCode());
			writer.startNode("actionTakenValue");
			// Passing a new ActionTakenValueConverter makes it write the nested value instead of
			// whatever converter XStream has registered for that class.
			context.convertAnother(actionTakenValue, new ActionTakenValueConverter());
			writer.endNode();
		}
		
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// Nothing to do
		return null;
	}

	@SuppressWarnings("unchecked")
	public boolean canConvert(Class clazz) {
		return clazz.equals(ActionTakenEvent.class);
	}

}

package edu.nornedor.cynergy.routemodule;

import edu.nornedor.cynergy.core.xml.CynergyXMLStreamUtils;

import java.io.StringReader;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.kuali.rice.kew.api.exception.WorkflowException;

/**
 * Base class for route modules which parse the document content as XML in order to determine action
 * requests to create.
 * 
 */
public abstract class CynergyXMLParsingRouteModuleBase extends CynergyRouteNodeConfiguredRouteModuleBase {

	/**
	 * Gets principal or group names from the given XML string based on the path to the names.
	 * @param pathToRecipientNames path to the NetIDs for each action request to create. Elements in this path
	 * 			should be separated by '/', and a final '/' and a word starting with '@' can be used
	 * 			to get the names from attributes instead of from elements.
	 * @param xml the xml to parse
	 * @return a list of strings representing the NetIDs/group names of a recipient
	 * @throws WorkflowException if anything goes wrong in parsing the XML
	 */
	protected List<String> getRecipientNamesFromXml(String pathToRecipientNames, String xml) throws WorkflowException {
		List<String> recipientNames = null;
		//the path may end with "/@" and an attribute name, and that attribute holds the
		// value we're interested in
		String attributeName = null;
		XMLStreamReader xmlIn = null;
		try {
			// set up attribute pulling from elements
			if(pathToRecipientNames.indexOf('@') != -1) {
				// For "departments/department/chair/@netid" this gives attribute "netid" and path
				// "departments/department/chair". The route pattern allows '@' only once, right
				// after the last '/'.
				attributeName = pathToRecipientNames.substring(pathToRecipientNames.indexOf('@')+1);
				pathToRecipientNames = pathToRecipientNames.substring(0, pathToRecipientNames.lastIndexOf('/'));
			}
			// set up XML parsing
			XMLInputFactory xInFactory = XMLInputFactory.newInstance();
			// Coalescing delivers adjacent text and CDATA as one event, so a name is not split
			// across reads.
			xInFactory.setProperty("javax.xml.stream.isCoalescing", Boolean.TRUE);
			// DTDs and external entities are off, so document content cannot make the parser load
			// outside definitions.
			xInFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			xInFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xmlIn = xInFactory.createXMLStreamReader(new StringReader(xml));
			// actually do the pulling
			recipientNames = CynergyXMLStreamUtils.getRecipientNamesFromXml(pathToRecipientNames.split("/"), attributeName, xmlIn);
		}
		catch(Exception e) {
			// Any failure, including an unsupported factory property, surfaces as
			// WorkflowException.
			throw new WorkflowException("Error reading recipients from XML", e);
		}
		finally {
			// Close failures are swallowed so they cannot replace the result or the original
			// exception.
			if(xmlIn != null) {
				try {
					xmlIn.close();
				} catch (Exception e) {
					// failures while closing the reader are ignored
				}
			}			
		}
		return recipientNames;
	}
	
}

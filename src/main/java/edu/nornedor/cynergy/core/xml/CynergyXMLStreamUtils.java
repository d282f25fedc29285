package edu.nornedor.cynergy.core.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Helpers for pulling values out of XML with a StAX reader.
 */
public class CynergyXMLStreamUtils {

	/**
	 * Collects recipient names from the elements found at the given path. The path is a list of
	 * element names that must be nested directly inside each other; the first may appear at any
	 * depth, as with a leading "//". Each match gives the trimmed text of the last element, or the
	 * value of its attribute attributeName when that is given (elements without the attribute give
	 * nothing). Matches are returned in document order.
	 * @param path the element names, outermost first
	 * @param attributeName the attribute holding the name, or null to use the element text
	 * @param xmlIn the reader, positioned before the content to search
	 * @return the names found, possibly empty
	 * @throws XMLStreamException if the XML cannot be read
	 */
	public static List<String> getRecipientNamesFromXml(String[] path, String attributeName, XMLStreamReader xmlIn) throws XMLStreamException {
		List<String> recipientNames = new ArrayList<String>();
		List<String> openElements = new ArrayList<String>();
		StringBuilder text = null;
		int textDepth = 0;
		while (xmlIn.hasNext()) {
			switch (xmlIn.next()) {
			case XMLStreamConstants.START_ELEMENT:
				openElements.add(xmlIn.getLocalName());
				if (text == null && endsWithPath(openElements, path)) {
					if (attributeName == null) {
						text = new StringBuilder();
						textDepth = openElements.size();
					}
					else {
						String value = xmlIn.getAttributeValue(null, attributeName);
						if (value != null) {
							recipientNames.add(value.trim());
						}
					}
				}
				break;
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.CDATA:
				if (text != null) {
					text.append(xmlIn.getText());
				}
				break;
			case XMLStreamConstants.END_ELEMENT:
				if (text != null && openElements.size() == textDepth) {
					recipientNames.add(text.toString().trim());
					text = null;
				}
				openElements.remove(openElements.size() - 1);
				break;
			default:
				break;
			}
		}
		return recipientNames;
	}

	private static boolean endsWithPath(List<String> openElements, String[] path) {
		int offset = openElements.size() - path.length;
		if (offset < 0) {
			return false;
		}
		for (int i = 0; i < path.length; i++) {
			if (!path[i].equals(openElements.get(offset + i))) {
				return false;
			}
		}
		return true;
	}
}

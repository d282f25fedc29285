/*
 * Property editor that renders a KualiInteger as its long value with no grouping separators and no
 * fraction digits. For example, 1234567 becomes "1234567" rather than "1,234,567". A null value
 * yields null, and any other type raises FormatException.
 */
package edu.nornedor.cynergy.web.format;

import java.text.NumberFormat;

import org.kuali.rice.core.api.util.type.KualiInteger;
import org.kuali.rice.core.web.format.FormatException;
import org.kuali.rice.krad.web.bind.UifKualiIntegerCurrencyEditor;

/*
 * Shows KualiInteger values as plain whole numbers, without grouping separators.
 */
public class CynergyKualiIntegerEditor extends UifKualiIntegerCurrencyEditor {

	private static final long serialVersionUID = -4549009781965409910L;

    @Override
	public String getAsText() {
		Object obj = getValue();
		if (obj == null) {
			return null;
		}
        String textValue = null;
        try {
            // Uses the default locale's number format, so digits follow that locale even though
            // grouping is turned off.
            NumberFormat formatter = NumberFormat.getNumberInstance();

    		if (obj instanceof KualiInteger) {
    			formatter.setGroupingUsed(false);
    		    formatter.setMaximumFractionDigits(0);
    			textValue = formatter.format(((KualiInteger) obj).longValue());
    		} else {
    			throw new FormatException("Cannot use CynergyKualiIntegerEditor to format a non-KualiInteger value");
    		}
        } catch (IllegalArgumentException e) {
        	// A formatting failure is rethrown as FormatException, carrying the error.long key,
        	// the value's text and the cause.
        	throw new FormatException("formatting", "error.long", obj.toString(), e);
        } catch (ClassCastException e) {
        	throw new FormatException("formatting", "error.long", obj.toString(), e);
        }
		return textValue;
	}
}

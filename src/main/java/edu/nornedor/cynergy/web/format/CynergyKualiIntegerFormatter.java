/*
 * Formatter that turns a KualiInteger into its long value as plain digits, with grouping off and
 * no fractions. For example, 1234567 becomes "1234567". Null gives null, and other types raise
 * FormatException.
 */
package edu.nornedor.cynergy.web.format;

import java.text.NumberFormat;

import org.kuali.rice.core.api.util.type.KualiInteger;
import org.kuali.rice.core.web.format.FormatException;
import org.kuali.rice.core.web.format.KualiIntegerCurrencyFormatter;

public class CynergyKualiIntegerFormatter extends KualiIntegerCurrencyFormatter {
	
	private static final long serialVersionUID = 1L;

	@Override
	public Object format(Object obj) {
		
		// Null passes through as null rather than as an empty string.
		if (obj == null) {
			return null;
		}
        String textValue = null;
        try {
            NumberFormat formatter = NumberFormat.getNumberInstance();

    		if (obj instanceof KualiInteger) {
    			formatter.setGroupingUsed(false);
    		    formatter.setMaximumFractionDigits(0);
    			textValue = formatter.format(((KualiInteger) obj).longValue());
    		} else {
    			throw new FormatException("Cannot use CynergyKualiIntegerFormatter to format a non-KualiInteger value");
    		}
        } catch (IllegalArgumentException e) {
        	// Failures are rethrown as FormatException with the error.long key and the value's
        	// text.
        	throw new FormatException("formatting", "error.long", obj.toString(), e);
        } catch (ClassCastException e) {
        	throw new FormatException("formatting", "error.long", obj.toString(), e);
        }
		return textValue;
	}
}

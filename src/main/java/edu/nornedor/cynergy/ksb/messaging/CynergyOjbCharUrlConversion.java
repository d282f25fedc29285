/*
 * Converts between java.net.URL objects and their string form for an OJB field mapping. Values of
 * other types are returned unchanged.
 */
package edu.nornedor.cynergy.ksb.messaging;

import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.ojb.broker.accesslayer.conversions.ConversionException;
import org.apache.ojb.broker.accesslayer.conversions.FieldConversion;

/**
 * This class handles the conversion of mappings between URLs and VARCHAR fields
 * in database tables.
 * 
 *
 */
public class CynergyOjbCharUrlConversion implements FieldConversion {

	private static final long serialVersionUID = -6685215201933102753L;

	@Override
	public Object javaToSql(Object source) throws ConversionException {
		if(source instanceof URL) {
	       return source != null ? source.toString() : null;
	    }
	    return source;
	}

	@Override
	public Object sqlToJava(Object source) throws ConversionException {
		if(source instanceof String) {
			try {
	            // Blank strings, such as "" or "   ", become null instead of a URL.
	            if(!StringUtils.isNotBlank((String)source))
	                return null;

	            // A string with no known protocol, such as "example", makes the URL constructor
	            // throw MalformedURLException, which is rethrown wrapped in a RuntimeException.
	            return new URL((String)source);
	        } catch (final Throwable t) {
	            t.printStackTrace();
	            throw new RuntimeException("Could not convert String to URL", t);
	        }
		}
		return source;
	}
}

/*
 * Converts between CredentialsType enum values and their constant names for an OJB field mapping.
 * A value of any other type, in either direction, is returned unchanged.
 */
package edu.nornedor.cynergy.ksb.messaging;

import org.apache.commons.lang.StringUtils;
import org.apache.ojb.broker.accesslayer.conversions.ConversionException;
import org.apache.ojb.broker.accesslayer.conversions.FieldConversion;
import org.kuali.rice.core.api.security.credentials.CredentialsType;

/**
 * This class handles the conversion of mappings between CredentialsTypes and VARCHAR fields
 * in database tables.
 * 
 *
 */
public class CynergyOjbCharCredentialsTypeConversion implements FieldConversion {

	private static final long serialVersionUID = -1333903770456321209L;

	@Override
	public Object javaToSql(Object source) throws ConversionException {
		if(source instanceof CredentialsType) {
	       return source != null ? ((CredentialsType)source).name() : null;
	    }
	    return source;
	}

	@Override
	public Object sqlToJava(Object source) throws ConversionException {
		if(source instanceof String) {
			try {
	            // A blank or whitespace-only column value maps to null instead of an enum
	            // constant.
	            if(!StringUtils.isNotBlank((String)source))
	                return null;

	            // valueOf needs the exact constant name, case included; an unknown name throws
	            // IllegalArgumentException, which the catch below wraps in a RuntimeException.
	            return CredentialsType.valueOf((String)source);
	        } catch (final Throwable t) {
	            t.printStackTrace();
	            throw new RuntimeException("Could not convert String to CredentialsType", t);
	        }
		}
		return source;
	}
}

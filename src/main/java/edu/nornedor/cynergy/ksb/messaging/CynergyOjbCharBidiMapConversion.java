package edu.nornedor.cynergy.ksb.messaging;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.lang.StringUtils;
import org.apache.ojb.broker.accesslayer.conversions.ConversionException;
import org.apache.ojb.broker.accesslayer.conversions.FieldConversion;

/**
 * This class handles the conversion of mappings between BidiMaps and VARCHAR fields
 * in database tables.
 * 
 *
 */
public class CynergyOjbCharBidiMapConversion implements FieldConversion {

	private static final long serialVersionUID = 5767722584740670011L;

	@Override
	public Object javaToSql(Object source) throws ConversionException {
		// Serializes each entry as "key,value,;" and drops the final ';'. For example, {a=1, b=2}
		// becomes "a,1,;b,2,", and an empty map "". Keys and values must not contain ',' or ';'.
		if(source instanceof BidiMap) {//handle the proper map
	        if(source != null) {
	            //do "serialization"
	            StringBuilder mapStr = new StringBuilder(200);
	            for(final MapIterator mapIter = ((BidiMap)source).mapIterator(); mapIter.hasNext();) {
	                mapStr.append(mapIter.next()).append(',').append(mapIter.getValue()).append(',').append(';');
	            }
	            return StringUtils.chop(mapStr.toString());
	        }
	    }
	    return source;
	}

	@Override
	public Object sqlToJava(Object source) throws ConversionException {
		if(source instanceof String) {
			try {
	            final String sourceStr = (String)source;
	            // Blank or empty column values map to null, not to an empty map.
	            if(!StringUtils.isNotBlank(sourceStr))
	                return null;

	            final BidiMap bidiMap = new DualHashBidiMap();
	            // Starting at -1 makes the first key begin at index 0.
	            int semicolonIndex = -1;
	            do {
	                final int commaIndex = sourceStr.indexOf(',', semicolonIndex);
	                // The key runs from just after the previous ';' to the next ','. The value
	                // runs to the following ','. For "a,1,;b,2," this yields a=1, and then b=2
	                // starting after the ';' at index 4.
	                bidiMap.put(sourceStr.substring(semicolonIndex + 1, commaIndex), sourceStr.substring(commaIndex + 1, sourceStr.indexOf(',', commaIndex + 1)));
	                semicolonIndex = sourceStr.indexOf(';', semicolonIndex + 1);
	            } while(semicolonIndex > 0);

	            return bidiMap;
	        } catch (final Throwable t) {
	            t.printStackTrace();
	            throw new RuntimeException("Could not convert String to BidiMap", t);
	        }
		}
		return source;
	}
}

package edu.nornedor.cynergy.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Utils {

	private static final Logger LOG = Logger.getLogger(Utils.class);

	/**
	 * Splits on a literal comma or its URL-encoded form. Only uppercase "%2C" matches, so "%2c" is
	 * not split.
	 */
	private static final String SPLIT_REGEX = "(%2C|,)";
	private static final String USER_RECIPS_PARAM = "userRecipients";
	
	/**
	 * Null or empty input is returned unchanged. Blank pieces are dropped and the rest are not
	 * trimmed: {"a, b", "%2Cc,"} gives {"a", " b", "c"}.
	 */
	public static String[] parseCSVRecipients(String[] recipients) {
 	if (recipients != null && recipients.length > 0) {
 		LOG.debug("Handling recipients: "+StringUtils.join(recipients, " "));
 		 ArrayList<String> list = new ArrayList<String>(recipients.length);
 		  for (String user : recipients) {
 		  	LOG.debug("Handling user string: '"+user+"'");
 		  	String[] split = user.split(SPLIT_REGEX);
 		  	for (String component: split) {
 		  		if (StringUtils.isNotBlank(component)) { 
 		  			list.add(component); 
 		  		}
 		  	}
 		   }
 		  recipients = list.toArray(new String[list.size()]); 
 	 	}
		return recipients;
	} 
	
	/**
	 * wrapper class to allow us to override certain request parameters with our own values
	 */
	private static class ParamOverrideHttpServletRequestWrapper extends HttpServletRequestWrapper {
		private final Map<String, String[]> overrides;
		
		public ParamOverrideHttpServletRequestWrapper(HttpServletRequest request,
																									final Map<String, String[]> params) {
			super(request);
			this.overrides = params;
		}
	
		/**
		 * KEN reads the recipients with getParameter and splits them itself, so the overridden
		 * values are handed on joined with ','.
		 */
		@Override
		public String getParameter(final String key) {
			return overrides.containsKey(key) ? StringUtils.join(overrides.get(key), ',') : super.getParameter(key);
		}

		@Override
    public String[] getParameterValues(final String key) {
			// getParameterMap still returns the original request values.
			if (overrides.containsKey(key)) {
				LOG.debug("Returning overwritten parameter '"+key+"':"+StringUtils.join(overrides.get(key), " "));
				return overrides.get(key);
			} else {
		  	return super.getParameterValues(key);
			}
		}
	}
	
	/**
	 * Splits comma-separated values of the "userRecipients" parameter into separate values
	 * by wrapping the request with one that overrides that parameter.
	 */
	public static HttpServletRequest fixupCSVRecipientsHack(HttpServletRequest request) {
		final String[] vals = request.getParameterValues(USER_RECIPS_PARAM);
		LOG.debug(USER_RECIPS_PARAM+" values: "+StringUtils.join(vals, " "));
		
		// The request is wrapped only when the parameter is present. Otherwise the original object
		// is returned as is.
		if (vals != null && vals.length > 0) {
			LOG.debug("Fixing up user recipients");
			String[] csvusers = parseCSVRecipients(vals);
			final Map<String, String[]> overrides = new HashMap<String, String[]>(1);
			overrides.put(USER_RECIPS_PARAM, csvusers);
			request = new ParamOverrideHttpServletRequestWrapper(request, overrides);
		} else {
			LOG.debug("No "+USER_RECIPS_PARAM+" in request");
		}
		
		return request;
	}
}

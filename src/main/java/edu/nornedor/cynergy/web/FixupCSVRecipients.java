/*
 * Spring before-advice that replaces the first argument of an advised call with the request
 * returned by Utils.fixupCSVRecipientsHack.
 */
package edu.nornedor.cynergy.web;

import edu.nornedor.cynergy.utils.Utils;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.aop.MethodBeforeAdvice;

public class FixupCSVRecipients implements MethodBeforeAdvice {

	private static final Logger LOG = Logger.getLogger(FixupCSVRecipients.class);
	
	@Override
	public void before(Method method, Object[] args, Object target)
		throws Throwable 
	{
		LOG.debug("Entering method " + method);
		// The cast throws ClassCastException if the first argument is not an HttpServletRequest.
		HttpServletRequest request = (HttpServletRequest) args[0];
		LOG.debug ("Incoming request: " + request);
		// Writing into args changes the argument the target method receives.
		args[0] = Utils.fixupCSVRecipientsHack(request);
	}
}

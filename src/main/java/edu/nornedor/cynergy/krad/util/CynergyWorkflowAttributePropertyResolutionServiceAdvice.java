package edu.nornedor.cynergy.krad.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

/**
 * This is a method interceptor meant to be wrapped around the WorkflowAttributePropertyResolutionService
 * interface.  The only method which this interceptor will deal with is 
 * {@link WorkflowAttributePropertyResolutionService#resolveRoutingTypeQualifiers(org.kuali.rice.krad.workflow.xml.WorkflowAttributeDefinition)}
 * and it will only process the response of that method; the method invocation itself is not altered.
 * The returned list of qualifier sets is deduplicated before it is handed back.
 *
 */
public class CynergyWorkflowAttributePropertyResolutionServiceAdvice implements MethodInterceptor {
    private static final Logger LOG = Logger.getLogger(CynergyWorkflowAttributePropertyResolutionServiceAdvice.class);
    
    private static final String SERVICE_METHOD_NAME = "resolveRoutingTypeQualifiers";

    @Override
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        // Other service methods pass straight through with their results untouched.
        if ( SERVICE_METHOD_NAME.equals(invocation.getMethod().getName()) ) {
            Object result = invocation.proceed();
            // Non-List results, including null, are returned as they are.
            if ( (result instanceof List)  ) {
                List<Map<String,String>> qualifiers = (List<Map<String,String>>)result;
                // Maps are equal when their entries are equal, so qualifier sets with identical
                // key/value pairs collapse into one. The HashSet does not keep the original order.
                Set<Map<String,String>> deDuplicatedQualifiers = new HashSet<Map<String,String>>(qualifiers);
                if ( LOG.isDebugEnabled() ) {
                    LOG.debug("Number of qualifier sets before deduplication: " + qualifiers.size() + " -- after: " + deDuplicatedQualifiers.size());
                }
                // The caller still receives a List, but its order may differ from the one the
                // service returned.
                result = new ArrayList<Map<String,String>>(deDuplicatedQualifiers);
            }
            return result;
        } else {
            return invocation.proceed();
        }
    }

}

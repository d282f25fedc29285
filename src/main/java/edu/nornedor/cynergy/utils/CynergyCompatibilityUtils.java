/*
 * Looks up the Rice ConfigurationService by reflectively calling a static no-argument method named
 * getKualiConfigurationService. It tries CoreApiServiceLocator first and KRADServiceLocator
 * second, so either locator may be the one that declares it. The first non-null result is
 * returned. A reflection or invocation failure, or no result from either locator, ends in a
 * RuntimeException.
 */
package edu.nornedor.cynergy.utils;

import java.lang.reflect.Method;

import org.kuali.rice.core.api.CoreApiServiceLocator;
import org.kuali.rice.core.api.config.property.ConfigurationService;
import org.kuali.rice.krad.service.KRADServiceLocator;

public final class CynergyCompatibilityUtils {
    
    private static final String KUALI_CONFIGURATION_SERVICE_METHOD_NAME = "getKualiConfigurationService";
    
    public static ConfigurationService getKualiConfigurationService() {
        ConfigurationService configurationService = null;
        try {
            try {
                final Method locatorMethod = CoreApiServiceLocator.class.getMethod(
                        KUALI_CONFIGURATION_SERVICE_METHOD_NAME);
                // Passing null as the target works only for a static method.
                configurationService = (ConfigurationService)locatorMethod.invoke(null);
            } catch (NoSuchMethodException ex) {
                
            }
            
            // Also runs when the first locator has the method but it returned null.
            if (configurationService == null) {
                try {
                    final Method locatorMethod = KRADServiceLocator.class.getMethod(
                            KUALI_CONFIGURATION_SERVICE_METHOD_NAME);
                    configurationService = (ConfigurationService)locatorMethod.invoke(null);
                } catch (NoSuchMethodException ex) {
                    
                }
            }
        } catch (Exception e) {
            // Wraps errors such as IllegalAccessException or InvocationTargetException;
            // NoSuchMethodException never gets here because the inner catches absorb it.
            throw new RuntimeException("Could not obtain ConfigurationService", e);
        }
        
        // Reached when neither locator declares the method, or every call returned null.
        if (configurationService == null) {
            throw new RuntimeException("Could not obtain ConfigurationService");
        }
        
        return configurationService;
    }

}

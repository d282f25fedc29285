/*
 * Spring bean that checks its properties once they are set. When performOverride is true, it also
 * registers the configured data dictionary packages on the DataDictionaryService. It scans the
 * service type's public methods by reflection. It calls setAdditionalDictionaryFiles with a
 * one-entry map from namespace code to package list, and setBaselinePackages with the bare list,
 * for whichever of the two exist. The property checks run even when the override is off.
 */
package edu.nornedor.cynergy.utils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.kuali.rice.krad.service.DataDictionaryService;
import org.springframework.beans.factory.InitializingBean;

/**
 * Sets the data dictionary packages for the configured namespace on the data dictionary service,
 * using whichever package setter the service provides.
 */
public class CynergyDDOverrideUtil implements InitializingBean {

    /**
     * This setter receives a map keyed by namespace code.
     */
    public static final String NEW_PACKAGES_METHOD = "setAdditionalDictionaryFiles";
    /**
     * This setter receives the package list directly.
     */
    public static final String OLD_PACKAGES_METHOD = "setBaselinePackages";

    private DataDictionaryService dataDictionaryService;
    private String namespaceCode;
    private List<String> dataDictionaryPackages;
    /**
     * Defaults to false, so unless it is set the bean only checks its properties.
     */
    private boolean performOverride;

    public DataDictionaryService getDataDictionaryService() {
        return dataDictionaryService;
    }

    public void setDataDictionaryService(DataDictionaryService dataDictionaryService) {
        this.dataDictionaryService = dataDictionaryService;
    }

    public String getNamespaceCode() {
        return namespaceCode;
    }

    public void setNamespaceCode(String namespaceCode) {
        this.namespaceCode = namespaceCode;
    }

    public List<String> getDataDictionaryPackages() {
        return dataDictionaryPackages;
    }

    public void setDataDictionaryPackages(List<String> dataDictionaryPackages) {
        this.dataDictionaryPackages = dataDictionaryPackages;
    }

    public boolean isPerformOverride() {
        return performOverride;
    }

    public void setPerformOverride(boolean performOverride) {
        this.performOverride = performOverride;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (dataDictionaryService == null) {
            throw new IllegalStateException("Must specify a non-null data dictionary service");
        }
        if (StringUtils.isBlank(namespaceCode)) {
            throw new IllegalStateException("Must specify a non-blank namespace code");
        }
        // An empty list fails here even when performOverride is false.
        if (dataDictionaryPackages == null || dataDictionaryPackages.isEmpty()) {
            throw new IllegalStateException("Must specify a non-null and non-empty list of DD packages");
        }
        
        if (performOverride) {
            boolean ddUpdated = false;
            try {
                // Every method matching either name is invoked, overloads included, and both
                // setters are called if both exist; an argument of the wrong type throws
                // IllegalArgumentException, which is wrapped below.
                final Method[] ddMethods = DataDictionaryService.class.getMethods();
                for (Method ddMethod : ddMethods) {
                    if (NEW_PACKAGES_METHOD.equals(ddMethod.getName())) {
                        // Example: namespace "ABC" with packages [p1, p2] passes the map {ABC=[p1,
                        // p2]}.
                        ddMethod.invoke(dataDictionaryService, Collections.singletonMap(namespaceCode, dataDictionaryPackages));
                        ddUpdated = true;
                    } else if (OLD_PACKAGES_METHOD.equals(ddMethod.getName())) {
                        ddMethod.invoke(dataDictionaryService, dataDictionaryPackages);
                        ddUpdated = true;
                    }
                }

            } catch (Exception e) {
                // Wraps reflection failures, including an exception thrown by the setter itself,
                // which arrives as InvocationTargetException.
                throw new RuntimeException("Error adding custom data dictionary bean overrides", e);
            }
            // The service type declares neither setter name.
            if (!ddUpdated) {
                throw new RuntimeException("Could not find DD service method for performing overrides");
            }
        }
        
    }
  
}

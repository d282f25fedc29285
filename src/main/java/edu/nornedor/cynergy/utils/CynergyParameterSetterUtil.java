/*
 * Spring bean that, at initialization, ensures each configured parameter exists under the current
 * application id with the configured value and type. parametersToUpdate maps a key
 * "namespace;component;type;name" to a value, and parameterDescriptions gives the description
 * under the same key. A missing parameter, or one stored under a different application id, is
 * created with the ALLOW operator. One whose value or type code differs is updated, and a matching
 * one is left alone. All three fields are cleared afterwards.
 */
package edu.nornedor.cynergy.utils;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.kuali.rice.core.api.config.property.ConfigContext;
import org.kuali.rice.coreservice.api.parameter.EvaluationOperator;
import org.kuali.rice.coreservice.api.parameter.Parameter;
import org.kuali.rice.coreservice.api.parameter.ParameterType;
import org.kuali.rice.coreservice.framework.parameter.ParameterService;
import org.springframework.beans.factory.InitializingBean;

public class CynergyParameterSetterUtil implements InitializingBean {

    private ParameterService parameterService;
    private Map<String, String> parametersToUpdate;
    private Map<String, String> parameterDescriptions;

    @Override
    public void afterPropertiesSet() throws Exception {
        if (parameterService == null) {
            throw new IllegalStateException("Non-null parameterService has not been set");
        }

        // A null or empty map skips all further checks, including the descriptions check and the
        // application id lookup.
        if (parametersToUpdate != null && !parametersToUpdate.isEmpty()) {
            final Pattern semicolonPattern = Pattern.compile(";");
            // The property must be set, since it is dereferenced in the comparison below.
            final String appId = ConfigContext.getCurrentContextConfig().getProperty("application.id");

            // Checked only when there are parameters to process; every key also needs a non-blank
            // description.
            if (parameterDescriptions == null || parameterDescriptions.isEmpty()) {
                throw new RuntimeException("Cannot have null or empty parameterDescriptions map if parametersToUpdate map is non-empty");
            }

            for (Map.Entry<String, String> paramEntry : parametersToUpdate.entrySet()) {
                // Example: "NS;Comp;CONFG;NAME" gives [NS, Comp, CONFG, NAME]; split drops
                // trailing empty parts, so "NS;Comp;CONFG;" yields three and is rejected.
                final String[] paramKey = semicolonPattern.split(paramEntry.getKey());
                if (paramKey.length != 4) {
                    throw new RuntimeException("Invalid parameter key config");
                }
                final String newDescription = parameterDescriptions.get(paramEntry.getKey());
                if (StringUtils.isBlank(newDescription)) {
                    throw new RuntimeException("Could not find description for parameter \"" + paramEntry.getKey() + "\"");
                }
                // The lookup omits the type code, which is compared separately below.
                final Parameter currentParam = parameterService.getParameter(paramKey[0], paramKey[1],  paramKey[3]);
                // A parameter stored under another application id is not changed; a new one is
                // created for this application id instead.
                if (currentParam == null || !appId.equals(currentParam.getApplicationId())) {
                    final Parameter.Builder newParam = Parameter.Builder.create(appId, paramKey[0], paramKey[1], paramKey[3], ParameterType.Builder.create(paramKey[2]));
                    newParam.setValue(paramEntry.getValue());
                    newParam.setDescription(newDescription);
                    newParam.setEvaluationOperator(EvaluationOperator.ALLOW);
                    parameterService.createParameter(newParam.build());
                } else if (!paramEntry.getValue().equals(currentParam.getValue())
                           || !paramKey[2].equals(currentParam.getParameterType().getCode())) {
                    // Reached only when the value or type code differs; a changed description
                    // alone does not trigger an update. The builder starts from the stored
                    // parameter and changes only type, value and description.
                    final Parameter.Builder updatedParam = Parameter.Builder.create(currentParam);
                    updatedParam.setParameterType(ParameterType.Builder.create(paramKey[2]));
                    updatedParam.setValue(paramEntry.getValue());
                    updatedParam.setDescription(newDescription);
                    parameterService.updateParameter(updatedParam.build());
                }
            }
        }
        // Drops the service and both maps after the one-time run; calling afterPropertiesSet again
        // would then fail the null check at the top.
        parameterService = null;
        parametersToUpdate = null;
        parameterDescriptions = null;
    }

    public void setParameterService(final ParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setParametersToUpdate(final Map<String, String> parametersToUpdate) {
        this.parametersToUpdate = parametersToUpdate;
    }

    public void setParameterDescriptions(final Map<String, String> parameterDescriptions) {
        this.parameterDescriptions = parameterDescriptions;
    }

}

/* Stand-in for the Rice host's ParameterService: only the members called, parameters held in memory per application id. */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.kuali.rice.core.api.config.property.ConfigContext;
import org.kuali.rice.coreservice.api.parameter.Parameter;

public class ParameterStandIn {
	private final Map<String, Parameter> parameters = new LinkedHashMap<String, Parameter>();

	/** This application's parameter when there is one, else the one of another application. */
	public synchronized Parameter getParameter(String namespaceCode, String componentCode, String parameterName) {
		String key = "|" + namespaceCode + "|" + componentCode + "|" + parameterName;
		Parameter own = parameters.get(ConfigContext.getCurrentContextConfig().getProperty("application.id") + key);
		if (own != null) {
			return own;
		}
		for (Map.Entry<String, Parameter> parameter : parameters.entrySet()) {
			if (parameter.getKey().endsWith(key)) {
				return parameter.getValue();
			}
		}
		return null;
	}

	/** The parameter's "Y" or "N" value, or the default where there is no such parameter. */
	public Boolean getParameterValueAsBoolean(String namespaceCode, String componentCode, String parameterName, Boolean defaultValue) {
		Parameter parameter = getParameter(namespaceCode, componentCode, parameterName);
		return parameter == null ? defaultValue : Boolean.valueOf("Y".equals(parameter.getValue()));
	}

	public synchronized Parameter createParameter(Parameter parameter) {
		String key = key(parameter);
		if (parameters.containsKey(key)) {
			throw new IllegalStateException("parameter exists: " + key);
		}
		parameters.put(key, parameter);
		return parameter;
	}

	public synchronized Parameter updateParameter(Parameter parameter) {
		String key = key(parameter);
		if (!parameters.containsKey(key)) {
			throw new IllegalStateException("no such parameter: " + key);
		}
		parameters.put(key, parameter);
		return parameter;
	}

	/** Every parameter of every application, by application|namespace|component|name. */
	public synchronized Map<String, Parameter> all() {
		return new LinkedHashMap<String, Parameter>(parameters);
	}

	private static String key(Parameter parameter) {
		return parameter.getApplicationId() + "|" + parameter.getNamespaceCode() + "|" + parameter.getComponentCode() + "|" + parameter.getName();
	}
}

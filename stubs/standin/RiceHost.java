/* Stand-in for the start of the Rice host: Rice's own ConfigContext and GlobalResourceLoader, with a SpringResourceLoader over the stand-in services and any further bean files, which also backs KCB's service locator. */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.kuali.rice.core.api.config.property.ConfigContext;
import org.kuali.rice.core.api.resourceloader.GlobalResourceLoader;
import org.kuali.rice.core.framework.config.property.SimpleConfig;
import org.kuali.rice.core.framework.resourceloader.SpringResourceLoader;
import org.kuali.rice.kcb.service.GlobalKCBServiceLocator;

public class RiceHost {

	/** Starts the host once for this JVM with the given config properties and extra bean files. */
	public static synchronized void start(Properties config, String... springFiles) throws Exception {
		if (GlobalResourceLoader.isInitialized()) {
			return;
		}
		SimpleConfig riceConfig = new SimpleConfig();
		riceConfig.putProperty("application.id", "CYNERGY");
		riceConfig.putProperty("kew.mode", "LOCAL");
		riceConfig.putProperty("rice.custom.ojb.properties", "org/kuali/rice/core/ojb/RiceOJB.properties");
		riceConfig.putProperty("datasource.ojb.platform", "Oracle9i");
		riceConfig.putProperties(config);
		ConfigContext.init(riceConfig);
		List<String> files = new ArrayList<String>();
		files.add("classpath:standin/host-beans.xml");
		files.addAll(Arrays.asList(springFiles));
		SpringResourceLoader host = new SpringResourceLoader(new QName("CYNERGY", "host"), files, null);
		GlobalResourceLoader.addResourceLoader(host);
		GlobalResourceLoader.start();
		GlobalKCBServiceLocator.init(host.getContext());
	}
}

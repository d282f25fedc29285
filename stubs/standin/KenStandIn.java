/* Stand-in for the KEN services of the Rice host that the send-notification controllers call (its business object DAO and channel service): only the members called, answered from HostData. */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.kuali.rice.ken.bo.NotificationChannelBo;
import org.springframework.beans.BeanWrapperImpl;

public class KenStandIn {

	/** A ken row is business object class simple name|id|name|further properties; objects are found by name. */
	public Object findByPrimaryKey(Class clazz, Map primaryKeys) {
		for (Object bo : findAll(clazz)) {
			if (new BeanWrapperImpl(bo).getPropertyValue("name").equals(primaryKeys.get("name"))) {
				return bo;
			}
		}
		return null;
	}

	public Collection findAll(Class clazz) {
		List<Object> found = new ArrayList<Object>();
		for (String[] row : HostData.rows("ken")) {
			if (row[0].equals(clazz.getSimpleName())) {
				BeanWrapperImpl bo = new BeanWrapperImpl(clazz);
				bo.setPropertyValue("id", Long.valueOf(row[1]));
				bo.setPropertyValue("name", row[2]);
				for (String property : row[3].split(";")) {
					String[] nameAndValue = property.split("=", 2);
					bo.setPropertyValue(nameAndValue[0], nameAndValue[1]);
				}
				found.add(bo.getWrappedInstance());
			}
		}
		return found;
	}

	public Collection<NotificationChannelBo> getAllNotificationChannels() {
		return findAll(NotificationChannelBo.class);
	}
}

/*
 * Finds one Attachment through OJB by equality on its attachmentIdentifier field, using the
 * persistence broker template inherited from Rice's OJB attachment DAO.
 */
package edu.nornedor.cynergy.krad.dao.impl;

import edu.nornedor.cynergy.krad.dao.CynergyAttachmentDao;

import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.QueryByCriteria;
import org.kuali.rice.krad.bo.Attachment;
import org.kuali.rice.krad.dao.impl.AttachmentDaoOjb;

/**
 * OJB implementation of CynergyAttachmentDao.
 */
public class CynergyAttachmentDaoOjb extends AttachmentDaoOjb implements CynergyAttachmentDao {

	public Attachment getAttachmentByAttachmentId(String attachmentIdentifier) {
		Criteria crit = new Criteria();
		crit.addEqualTo("attachmentIdentifier", attachmentIdentifier);
		// getObjectByQuery yields null when no row matches, and callers get that null.
		return (Attachment) this.getPersistenceBrokerTemplate().getObjectByQuery(new QueryByCriteria(Attachment.class, crit));
	}
}

package edu.nornedor.cynergy.krad.dao;

import org.kuali.rice.krad.bo.Attachment;
import org.kuali.rice.krad.dao.AttachmentDao;

/**
 * Rice's attachment DAO with a lookup by the attachment's own identifier.
 */
public interface CynergyAttachmentDao extends AttachmentDao {

	/**
	 * Retrieve attachment by a given attachmentIdentifier
	 * @param attachmentIdentifier
	 * @return the attachment, or null if there is none
	 */
	public Attachment getAttachmentByAttachmentId(String attachmentIdentifier);
}

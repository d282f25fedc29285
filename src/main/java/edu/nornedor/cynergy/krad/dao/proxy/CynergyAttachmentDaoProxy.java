/*
 * Routes attachment lookups to one of two injected DAOs, the JPA one or the OJB one, chosen on
 * each call by getDao. Each lookup asks getDao about the Attachment class, then passes its
 * argument unchanged to the chosen DAO and returns that DAO's result.
 */
package edu.nornedor.cynergy.krad.dao.proxy;

import edu.nornedor.cynergy.krad.dao.CynergyAttachmentDao;

import org.kuali.rice.core.framework.persistence.jpa.OrmUtils;
import org.kuali.rice.krad.bo.Attachment;
import org.kuali.rice.krad.dao.AttachmentDao;

public class CynergyAttachmentDaoProxy implements CynergyAttachmentDao {
	  private CynergyAttachmentDao attachmentDaoJpa;
	    private CynergyAttachmentDao attachmentDaoOjb;

	    /**
	     * Picks the JPA DAO only when the class carries JPA annotations and JPA is enabled either
	     * globally or for the rice.krad module; in every other case the OJB DAO is used.
	     */
	    private CynergyAttachmentDao getDao(Class<?> clazz) {
	        return (OrmUtils.isJpaAnnotated(clazz) && (OrmUtils.isJpaEnabled() || OrmUtils.isJpaEnabled("rice.krad"))) ?
	                attachmentDaoJpa : attachmentDaoOjb;
	    }

	    @Override
	    public Attachment getAttachmentByNoteId(Long noteId) {
	        return getDao(Attachment.class).getAttachmentByNoteId(noteId);
	    }

	    @Override
	    public Attachment getAttachmentByAttachmentId(String attachmentIdentifier) {
	        return getDao(Attachment.class).getAttachmentByAttachmentId(attachmentIdentifier);
	    }
	    
	    

	    /**
	     * Takes the plain AttachmentDao type but casts it, so the injected bean must also
	     * implement CynergyAttachmentDao or a ClassCastException is thrown here.
	     */
	    public void setAttachmentDaoJpa(AttachmentDao attachmentDaoJpa) {
	        this.attachmentDaoJpa = (CynergyAttachmentDao) attachmentDaoJpa;
	    }

	    public void setAttachmentDaoOjb(AttachmentDao attachmentDaoOjb) {
	        this.attachmentDaoOjb = (CynergyAttachmentDao) attachmentDaoOjb;
	    }
}

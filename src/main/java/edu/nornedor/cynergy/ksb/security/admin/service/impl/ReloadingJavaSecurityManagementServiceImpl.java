package edu.nornedor.cynergy.ksb.security.admin.service.impl;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.kuali.rice.core.api.config.property.ConfigContext;
import org.kuali.rice.ksb.security.admin.service.impl.JavaSecurityManagementServiceImpl;

/**
 * Subclass of JavaSecurityManagementServiceImpl that reloads the keystore
 * from disk when the file has changed, checking at most once per reload interval.
 */
public class ReloadingJavaSecurityManagementServiceImpl extends JavaSecurityManagementServiceImpl {

	private static final Logger LOG = Logger.getLogger(ReloadingJavaSecurityManagementServiceImpl.class);

	// keep copies of the keystore and private key so they can be replaced w/o impacting other threads
	protected KeyStore keyStore;
	protected PrivateKey privateKey;
	
    // represents the last modified date of the key store file
    protected long keystoreLastModified = 0;
    /**
     * Zero means the first call is always past the interval and checks the file.
     */
    protected long lastLoadedMillis = 0;

    protected int reloadSeconds = 60 * 60; // reloadIfNecessary will reload from disk every 60 minutes by default
    
    /**
     * The interval is computed as seconds*1000 in int arithmetic, so keep values at or below
     * 2147483. The default 3600 gives 3,600,000 ms.
     */
    public void setReloadSeconds(int seconds) {
    	this.reloadSeconds = seconds;
    }

    /**
     * This method checks disk to see if an updated keystore is available
     * and loads it if the defined reload interval has elapsed.
     */
    protected synchronized void reloadIfNecessary() {
    	verifyConfiguration();
    	// if we have never loaded, load first!
    	long now = System.currentTimeMillis();
    	// lastLoadedMillis only moves on a successful load. Once the interval has passed, every
    	// call checks the file timestamp until a newer file loads.
    	if (now > (lastLoadedMillis+(reloadSeconds*1000))) {
    		LOG.info("Checking KSB keystore for update: "+getModuleKeyStoreLocation());
    		File keyStoreFile = new File(getModuleKeyStoreLocation());
    		// A missing file reports 0, which is never newer than the stored value, so nothing is
    		// loaded.
    		long newLastModified = keyStoreFile.lastModified();
    		if (newLastModified > keystoreLastModified) {
    			LOG.info("Reloading KSB keystore: "+getModuleKeyStoreLocation());
    			KeyStore tmpKeyStore = keyStore;
    			PrivateKey tmpPrivateKey = privateKey;
    			long tmpLastModified = keystoreLastModified;
    			try {
    				// The file timestamp is taken first: loadPrivateKey() reads the keystore through
    				// getModuleKeyStore(), which then finds nothing newer to load.
    				keystoreLastModified = newLastModified;
    				keyStore = loadKeyStore();
    				privateKey = loadPrivateKey();
    				lastLoadedMillis = now;
    			} catch (Exception e) {
    				LOG.error("Error loading updated keystore: "+getModuleKeyStoreLocation(), e);
    				// Restores the previous pair and timestamp, so the next call retries the load.
    				keyStore = tmpKeyStore;
    				privateKey = tmpPrivateKey;
    				keystoreLastModified = tmpLastModified;
    			}
    		}
    	}
    }

    // Spring bean lifecycle implementation

    @Override
    public void afterPropertiesSet() throws Exception {
        // Blank settings are filled from the current config before the first load, which depends
        // on them.
        if (StringUtils.isEmpty(getModuleKeyStoreLocation())) {
            setModuleKeyStoreLocation(ConfigContext.getCurrentContextConfig().getKeystoreFile());
        }
        if (StringUtils.isEmpty(getModuleKeyStoreAlias())) {
            setModuleKeyStoreAlias(ConfigContext.getCurrentContextConfig().getKeystoreAlias());
        }
        if (StringUtils.isEmpty(getModuleKeyStorePassword())) {
            setModuleKeyStorePassword(ConfigContext.getCurrentContextConfig().getKeystorePassword());
        }
        reloadIfNecessary();
    }

    // we override any methods that access the underlying keyStore and privateKey fields
    // so we can be sure they are up to date according to the desired refresh rate
    
    @Override
    protected synchronized void addClientCertificateToModuleKeyStore(String alias, Certificate clientCertificate) throws KeyStoreException {
        // Runs under the same lock as reloadIfNecessary, so the keystore cannot be swapped during
        // the update.
        reloadIfNecessary();
    	super.addClientCertificateToModuleKeyStore(alias, clientCertificate);
    }

    @Override
    public synchronized KeyStore generateClientKeystore(String alias, String clientPassphrase) throws GeneralSecurityException {
        reloadIfNecessary();
    	return super.generateClientKeystore(alias, clientPassphrase);
    }

    @Override
    public synchronized void removeClientCertificate(String alias) throws KeyStoreException {
        reloadIfNecessary();
    	super.removeClientCertificate(alias);
    }

    @Override
    public synchronized KeyStore getModuleKeyStore() {
        reloadIfNecessary();
        return keyStore;
    }

    @Override
    public synchronized PrivateKey getModulePrivateKey() {
        reloadIfNecessary();
        return privateKey;
    }

}

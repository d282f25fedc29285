package edu.nornedor.cit.gss;

import edu.nornedor.cit.jaas.AppConfiguration;
import edu.nornedor.cit.jaas.DirectLoginConfiguration;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Abstract base for one side of a Kerberos GSS-API exchange. Subclasses supply the credential and
 * the context, and options is a bitmask of the OPT_ flags.
 */
public abstract class GSSAgent {
  /**
   * Each flag is a single bit and they are combined with OR. For example, OPT_GSS_CONF |
   * OPT_GSS_INT gives 24.
   */
  public static final int OPT_NONE = 0;
  public static final int OPT_JAAS_LOGIN = 2;
  public static final int OPT_GSS_MUTUAL_AUTHN = 4;
  public static final int OPT_GSS_CONF = 8;
  public static final int OPT_GSS_INT = 16;

  public static final String K5_OID_STRING = "1.2.840.113554.1.2.2";
  // the OID for Krb5, which we use with GSSAPI 
  public final static Oid K5_OID;

  static {
    try {
      K5_OID = new Oid(K5_OID_STRING);
    } catch (GSSException gsse) {
      // can't happen, as the string above is hardcoded and *works*
      throw new RuntimeException("Could not construct K5 Oid", gsse);
    }
  }

  private static DirectLoginConfiguration DIRECT_CONFIG = null;

  /**
   * Creates one shared DirectLoginConfiguration on the first call and installs it as the JVM-wide
   * JAAS Configuration. Later calls return the same instance. This locks GSSAgent.class, the same
   * lock internalCreateContext uses.
   */
  public static final synchronized DirectLoginConfiguration getGlobalConfiguration() {
    if (DIRECT_CONFIG == null) {
      DIRECT_CONFIG = new DirectLoginConfiguration();
      Configuration.setConfiguration(DIRECT_CONFIG);
    }
    return DIRECT_CONFIG;
  }

  protected Logger LOG = Logger.getLogger(getClass());
  protected int options;
  protected AppConfiguration jaasConfig;
  protected LoginContext loginContext;
  protected String principal;
  protected GSSContext context;
  protected int iterations; // the current iteration # for the context

  public LoginContext getLoginContext() {
    return loginContext;
  }

  public void setOptions(int options) {
    this.options = options;
  }

  public int getOptions() {
    return options;
  }

  public void setJaasConfig(AppConfiguration cfg) {
    jaasConfig = cfg;
  }

  public String getPrincipal() {
    return principal;
  }

  public void setPrincipal(String principal) {
    this.principal = principal;
  }

  public GSSContext getGSSContext() {
    return context;
  }

  public int getIterations() {
    return iterations;
  }
  
  /**
   * Performs a JAAS login using the agent's own configuration.
   * @return the logged-in login context
   * @throws LoginException
   */
  public LoginContext jaasLogin() throws LoginException {
    LOG.info("Logging into JAAS with config:");
    LOG.info(jaasConfig);
    // A private Configuration that holds only this agent's entry. It is passed straight to the
    // LoginContext, so the global Configuration is left untouched.
    DirectLoginConfiguration jaasConfiguration = new DirectLoginConfiguration(jaasConfig);
    // A null Subject makes LoginContext create a fresh Subject to hold the login's credentials.
    loginContext = new LoginContext(jaasConfig.getApplicationName(), null, null, 
        jaasConfiguration);
    loginContext.login();
    return loginContext;
  }
  
  /**
   * Creates the credential used to create the GSS context.
   * @return the credential
   * @throws GSSException
   */
  protected abstract GSSCredential createCredential() throws GSSException;

  /**
   * Creates a GSS context given the particular implemented agent logic.
   * @throws GSSException
   */
  public abstract void createContext(GSSCredential cred) throws GSSException;

  /**
   * (Tries to) establish the context and return a token to be sent to the peer.
   * @return the token for the peer, or null if the context is already established
   * @throws GSSException
   */
  public abstract byte[] establishContext(byte[] token) throws GSSException;

  public void createContext() throws PrivilegedActionException, LoginException,
      GSSException {
    // With OPT_JAAS_LOGIN, the context is created inside doAsPrivileged, so the GSS layer can take
    // Kerberos credentials from the logged-in Subject. Without it, jaasConfig is registered in the
    // global Configuration under its application name instead.
    if ((options & OPT_JAAS_LOGIN) == OPT_JAAS_LOGIN) {
      loginContext = jaasLogin();
      if (loginContext == null) {
        throw new RuntimeException("JAAS login failed");
      }
      // create the context as the logged-in subject
      Subject.doAsPrivileged(loginContext.getSubject(),
      new PrivilegedExceptionAction<Object>() {
        public Object run() throws GSSException {
          internalCreateContext();
          return null;
        }
      }, null);
    } else {
      // Replaces any earlier entry that has the same application name.
      getGlobalConfiguration().addAppConfiguration(jaasConfig);
      internalCreateContext();
    }
  }

  /**
   * Serializes credential and context creation for every agent in the JVM. It also excludes
   * getGlobalConfiguration, which holds the same class lock.
   */
  protected void internalCreateContext() throws GSSException {
    synchronized (GSSAgent.class) {
      createContext(createCredential());
    }
  }

  /**
   * Disposes the context first, then logs out. Either may be null if creation never ran. An
   * exception from dispose means logout is skipped.
   */
  public void dispose() throws GSSException, LoginException {
    LOG.info("Disposing of agent...");
    if (context != null) {
      LOG.info("Disposing of context...");
      context.dispose();
    }
    if (loginContext != null) {
      LOG.info("Logging out of JAAS");
      loginContext.logout();
    }
  }

  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }
}

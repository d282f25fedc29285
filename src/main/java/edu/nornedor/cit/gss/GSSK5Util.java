package edu.nornedor.cit.gss;

import edu.nornedor.cit.jaas.AppConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * Kerberos 5 helpers for the GSS agents.
 */
public class GSSK5Util {
  public static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

  /**
   * A JAAS configuration with one Krb5LoginModule entry that logs the principal in from the keytab
   * without prompting and keeps the key, so it serves both initiators and acceptors.
   */
  public static AppConfiguration getKeyTabConfig(String name, String principal, String keytab) {
    Map<String, String> options = new LinkedHashMap<String, String>();
    options.put("useKeyTab", "true");
    options.put("keyTab", keytab);
    options.put("principal", principal);
    options.put("storeKey", "true");
    options.put("doNotPrompt", "true");
    return new AppConfiguration(name).add(new AppConfigurationEntry(KRB5_LOGIN_MODULE,
        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options));
  }
}

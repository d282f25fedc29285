/*
 * A GSS client that logs in through JAAS from a keytab, requesting confidentiality and integrity.
 */
package edu.nornedor.cit.gss;

public class K5Client extends GSSClient {
  public K5Client(String principal, String keytab) {
    setPrincipal(principal);
    setOptions(OPT_GSS_CONF | OPT_GSS_INT | OPT_JAAS_LOGIN);
    setJaasConfig(GSSK5Util.getKeyTabConfig("k5client-" + System.currentTimeMillis(), principal, keytab));
  }
}

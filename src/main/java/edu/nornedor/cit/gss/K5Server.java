/*
 * A GSS server that logs in through JAAS from a keytab, requesting confidentiality and integrity.
 */
package edu.nornedor.cit.gss;

public class K5Server extends GSSServer {

  public K5Server(String principal, String keytab) {
    setPrincipal(principal);
    setOptions(OPT_GSS_CONF | OPT_GSS_INT | OPT_JAAS_LOGIN);
    setJaasConfig(GSSK5Util.getKeyTabConfig("k5server-" + System.currentTimeMillis(), principal, keytab));
  }

}

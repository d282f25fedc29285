/*
 * Drives the initiating side of a Kerberos GSS-API handshake. createCredential obtains an
 * initiate-only credential, createContext aims a context at serverPrincipal and applies the option
 * bits, and establishContext is then called once per round, taking the peer's token and returning
 * the one to send back. serverPrincipal must be set before createContext, and createContext must
 * run before establishContext, which reads the context field it assigns.
 */
package edu.nornedor.cit.gss;

import org.apache.commons.codec.binary.Hex;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;

public class GSSClient extends GSSAgent {
  private String serverPrincipal;

  public String getServerPrincipal() {
    return serverPrincipal;
  }

  public void setServerPrincipal(String serverPrincipal) {
    this.serverPrincipal = serverPrincipal;
  }

  protected GSSCredential createCredential() throws GSSException {
    // acquire an initiate-only Kerberos credential for the principal, or the
    // default one when no principal is set
    GSSManager manager = GSSManager.getInstance();
    GSSName name = null;
    if (principal != null) {
      name = manager.createName(principal, null, K5_OID);
    }
    GSSCredential initiator = manager.createCredential(name,
        GSSCredential.DEFAULT_LIFETIME, K5_OID, GSSCredential.INITIATE_ONLY);
    return initiator;
  }

  public void createContext(GSSCredential cred) throws GSSException {
    GSSManager manager = GSSManager.getInstance();
    // create a GSSName from the server's principal name string
    GSSName serverName = manager.createName(serverPrincipal, null);

    // create a GSS context with the appropriate properties
    context = manager.createContext(serverName, K5_OID, cred,
        GSSContext.DEFAULT_LIFETIME);

    // Each request is read by masking the options word; for example 26 (2|8|16) gives
    // confidentiality and integrity true and mutual authentication false.
    boolean requestMutualAuth = (options & OPT_GSS_MUTUAL_AUTHN) == OPT_GSS_MUTUAL_AUTHN;
    boolean requestConf = (options & OPT_GSS_CONF) == OPT_GSS_CONF;
    boolean requestInteg = (options & OPT_GSS_INT) == OPT_GSS_INT;
    if (requestMutualAuth) {
      LOG.info("Requesting mutual authn");
    }
    // These requests are made before any initSecContext call, since a GSS context only honours
    // them before establishment starts.
    context.requestMutualAuth(requestMutualAuth);
    if (requestConf) {
      LOG.info("Requesting confidentiality");
    }
    context.requestConf(requestConf);
    if (requestInteg) {
      LOG.info("Requesting integry");
    }
    context.requestInteg(requestInteg);
  }

  /**
   * Null is returned both when the context was already established and when initSecContext has no
   * further token, so callers should check isEstablished rather than the result.
   */
  public byte[] establishContext(byte[] token) throws GSSException {
    // if context is established, do nothing, otherwise, perform additional
    // iteration
    if (context.isEstablished()) {
      return null;
    }
    // Only calls that reach initSecContext are counted; a call on an established context leaves
    // the count unchanged.
    iterations++;
    LOG.info("Context establishment iteration #" + iterations);
    // The first round has no peer token, so null becomes an empty array to give initSecContext a
    // defined buffer and length.
    if (token == null) {
      token = new byte[0];
    }
    token = context.initSecContext(token, 0, token.length);
    if (token != null) {
      LOG.info("Obtained token: " + String.valueOf(Hex.encodeHex(token)));
    } else {
      LOG.info("GSSAPI token was null");
    }
    LOG.info("Client mutual authn state: " + context.getMutualAuthState());
    if (context.isEstablished()) {
      LOG.info("Context established");
      LOG.info("Client is " + context.getSrcName());
      LOG.info("Server is " + context.getTargName());

      if (context.getMutualAuthState()) {
        LOG.info("Mutual authentication took place.");
      } else {
        LOG.info("Mutual authentication did not take place.");
      }
    } else {
      LOG.info("Context not established yet");
    }
    return token;
  }
}

/*
 * Drives the accepting side: an accept-only Kerberos credential builds an acceptor context, and
 * establishContext feeds each client token to acceptSecContext, returning any reply to send.
 */
package edu.nornedor.cit.gss;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;

public class GSSServer extends GSSAgent {
  protected GSSCredential createCredential() throws GSSException {
    GSSManager manager = GSSManager.getInstance();
    GSSName name = null;
    if (principal != null) {
      name = manager.createName(principal, null, K5_OID);
    }
    GSSCredential cred = manager.createCredential(name, GSSCredential.DEFAULT_LIFETIME,
        K5_OID, GSSCredential.ACCEPT_ONLY);
    return cred;
  }

  public void createContext(GSSCredential cred) throws GSSException {
    GSSManager manager = GSSManager.getInstance();
    context = manager.createContext(cred);
  }

  /**
   * The token is used as given, so every call, including the first, must carry a token received
   * from the client.
   */
  public byte[] establishContext(byte[] token) throws GSSException {
    if (context.isEstablished()) {
      return null;
    }
    iterations++;
    LOG.info("Context establishment iteration #" + iterations);
    // acceptSecContext returns null when it has no reply, which is passed back unchanged.
    token = context.acceptSecContext(token, 0, token.length);
    LOG.info("Server mutual authn state: " + context.getMutualAuthState());

    // Check if the context was established
    if (context.isEstablished()) {
      LOG.info("Context established");
      LOG.info("Client is " + context.getSrcName());
      LOG.info("Server is " + context.getTargName());
      
      if (context.getMutualAuthState()) {
        LOG.info("Mutual authentication took place.");
      } else {
        LOG.info("Mutual authentication did not take place");
      }
    }
    return token;

  }
}

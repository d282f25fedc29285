/*
 * Carries a K2Authenticator over a GSS context. The token's content is the context token followed
 * by the authenticator sealed with GSS wrap, each preceded by a two-byte length, and the whole is
 * tagged K2. encode does this on the initiating side, while decode accepts the context token,
 * unwraps the authenticator and parses it. Each public constructor gets its fields through one of
 * these two static methods.
 */
package edu.nornedor.cit.cuwebauth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

public class ServiceToken extends TypeTaggedToken {
	
	private static final Logger LOG = Logger.getLogger(ServiceToken.class);
	
	public static final String ID = "K2";
	public static final String K2AUTH_ID_BYTES = "K2";
	public static final String H1AUTH_ID_BYTES = "H1";
	public static final String T1AUTH_ID_BYTES = "t1";
	public static final String F1AUTH_ID_BYTES = "f1";
	public static final String K3AUTH_ID_BYTES = "k3";
	
	/**
	 * Kept so callers can go on using the same security context after the token is built or
	 * accepted.
	 */
	private GSSContext context;
	private byte[] gssICT;
	private K2Authenticator authenticator;
	
	public ServiceToken(GSSContext context, byte[] encoded) throws IOException, GSSException {
		this(decode(context, new ByteArrayInputStream(encoded)));
	}
	
	public ServiceToken(GSSContext context, InputStream stream) throws IOException, GSSException {
		this(decode(context, stream));
	}

	/**
	 * Copies the fields of a token that decode already built, which lets the stream and byte-array
	 * constructors return the decoded result as this instance.
	 */
	protected ServiceToken(ServiceToken token) {
		super(token.getId(), token.getContent());
		context = token.getContext();
		gssICT = token.getGssICT();
		authenticator = token.getAuthenticator();
	}

	public GSSContext getContext() {
		return context;
	}

	public byte[] getGssICT() {
		return gssICT;
	}

	public K2Authenticator getAuthenticator() {
		return authenticator;
	}
	
	public ServiceToken(GSSContext context, byte[] gssICT, K2Authenticator authenticator) throws IOException, GSSException {
		// The encoded bytes are parsed back into a TypeTaggedToken so the superclass receives the
		// id and the size-checked content.
		super(new TypeTaggedToken(encode(context, gssICT, authenticator)));
		this.context = context;
		this.gssICT = gssICT;
		this.authenticator = authenticator;
	}
	
	public static byte[] encode(GSSContext context, byte[] gssICT, K2Authenticator authenticator) throws IOException, GSSException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		LOG.debug("Writing GSS ICT");
		writeFixedLengthContent(gssICT, baos);
		byte[] authBytes = authenticator.encode();
		// QOP 0 with privacy requested, so wrap is asked to encrypt as well as integrity-protect
		// the authenticator.
		MessageProp msgProp = new MessageProp(0, true);
		authBytes = context.wrap(authBytes, 0, authBytes.length, msgProp);
		LOG.debug("wrapped authn: " + new String(authBytes));
		writeFixedLengthContent(authBytes, baos);
		byte[] content = baos.toByteArray();
		LOG.debug("Content length: " + content.length);
		TypeTaggedToken token = new TypeTaggedToken(ID, content);
		return token.encode();
	}

	public static ServiceToken decode(GSSContext context, byte[] bytes) throws IOException, GSSException, UnsupportedEncodingException{
		return decode(context, new ByteArrayInputStream(bytes));
	}

	/**
	 * Expects an acceptor context that is not yet established; a token whose tag is not K2 is
	 * rejected before the context is used.
	 */
	public static ServiceToken decode(GSSContext context, InputStream stream) throws IOException, GSSException, UnsupportedEncodingException{
		TypeTaggedToken token = new TypeTaggedToken(stream);
		if (!ID.equals(token.getId())) {
			throw new RuntimeException("Payload is not a ServiceToken");
		}
		LOG.debug("Reading Content length: " + token.getContent().length);
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(token.getContent()));
		byte[] gssict = readFixedLengthContent(input);
		byte[] enc_authenticator = readFixedLengthContent(input);
		// The two 2s are the length prefixes in front of each part; when assertions are enabled,
		// any bytes after the second part fail this check.
		assert gssict.length + enc_authenticator.length + 2 + 2 == token.getContent().length;
		// The context must be accepted and established before unwrap can be called.
		// The initiator wraps the authenticator before any reply could reach it, so it never asks
		// for mutual authentication and the acceptor has no reply token to return.
		context.acceptSecContext(gssict, 0, gssict.length);
		if (!context.isEstablished()) {
			throw new SecurityException("Could not authenticated service token");
		}
		MessageProp msgProp = new MessageProp(0, true);
		byte[] authenticator = context.unwrap(enc_authenticator, 0, enc_authenticator.length, msgProp);
		K2Authenticator k2authenticator = new K2Authenticator(authenticator);
		// The result comes from the encoding constructor, so its content is a fresh wrap made with
		// this context rather than the bytes that were read.
		return new ServiceToken(context, gssict, k2authenticator);
	}
	
}

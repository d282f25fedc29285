/*
 * Builds, writes and parses an authenticator record: a two-byte "K2" tag, then length-prefixed
 * initiator and target, then length-prefixed session and request ids (empty when unspecified),
 * then a four-byte timestamp, then a run of tagged components. The field constructor derives the
 * component map from hostname, permit request, flags and delegation credential. The stream
 * constructor works the other way: it reads the components first and then fills those fields from
 * the map. encode writes the header through constructK2Auth and then the components, in the layout
 * the stream constructor reads. Once either constructor finishes, the component map is
 * unmodifiable.
 */
package edu.nornedor.cit.cuwebauth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class K2Authenticator {
	
	public static final long UNSPECIFIED_ID = -1;
	public static final long CURRENT_TIME = -1;
	
	public static final String K2AUTH_ID = "K2";
	public static final String H1AUTH_ID = "H1";
	public static final String T1AUTH_ID = "t1";
	public static final String F1AUTH_ID = "f1";
	public static final String K3AUTH_ID = "k3";
	
	/**
	 * Fixed write order for the known components; any other tag read from a stream is written
	 * after these.
	 */
	private static final String[] COMPONENT_ORDER = new String[] {
		H1AUTH_ID, T1AUTH_ID, F1AUTH_ID, K3AUTH_ID,
	};
	
	/**
	 * encode uses this membership test to pick out tags that are not in COMPONENT_ORDER.
	 */
	private static final Set<String> KNOWN_COMPONENTS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(COMPONENT_ORDER)));
	
	private static long getEpochSeconds() {
		return System.currentTimeMillis() / 1000;
	}
	
	private String initiator;
	private String target;
	/**
	 * Both ids start unspecified, so the stream constructor can leave either one unset when its
	 * encoded length is zero.
	 */
	private long sessionId = UNSPECIFIED_ID;
	private long requestId = UNSPECIFIED_ID;
	private long timestamp;
	/**
	 * Keyed by the two-character tag, this map holds the same data as the typed fields below, and
	 * equals and hashCode compare through it rather than through those fields.
	 */
	private Map<String,TypeTaggedToken> components;
	private String hostname;
	private byte[] permitRequest;
	private String WAK2Flags;
	private byte[] delegationCred;
	
	public K2Authenticator(String initiator, String target,
	                       long sessionId, long requestId,
	                       long timestamp, String hostname,
	                       byte[] permitRequest, String WAK2Flags,
	                       byte[] delegationCred) throws UnsupportedEncodingException {
		this.initiator = initiator;
		this.target = target;
		this.sessionId = sessionId;
		this.requestId = requestId;
		// Passing CURRENT_TIME (-1) stamps the record with the current epoch seconds; for example,
		// 5,999 ms since the epoch becomes 5.
		if (timestamp == CURRENT_TIME) {
			timestamp = getEpochSeconds();
		}
		this.timestamp = timestamp;
		// At most one of the two ids may be set: passing both throws, while leaving both as
		// UNSPECIFIED_ID is accepted.
		if (sessionId != UNSPECIFIED_ID && requestId != UNSPECIFIED_ID) {
			throw new IllegalArgumentException("Either session id or request id must be specified, but not both");
		}
		this.hostname = hostname;
		this.permitRequest = permitRequest;
		this.WAK2Flags = WAK2Flags;
		this.delegationCred = delegationCred;
		Map<String,TypeTaggedToken> tmp = new HashMap<String,TypeTaggedToken>();
		// hostname is always stored as the H1 component, so it must be non-null; the other three
		// are added only when non-null, so absent ones are never encoded.
		tmp.put(H1AUTH_ID, new TypeTaggedToken(H1AUTH_ID, hostname.getBytes("ASCII")));
		if (permitRequest != null) {
			tmp.put(T1AUTH_ID, new TypeTaggedToken(T1AUTH_ID, permitRequest));
		}
		if (WAK2Flags != null) {
			tmp.put(F1AUTH_ID, new TypeTaggedToken(F1AUTH_ID, WAK2Flags.getBytes("ASCII")));
		}
		if (delegationCred != null) {
			tmp.put(K3AUTH_ID, new TypeTaggedToken(K3AUTH_ID, delegationCred));
		}
		components = Collections.unmodifiableMap(tmp);
	}
	
	public K2Authenticator(byte[] bytes) throws IOException {
		this(new ByteArrayInputStream(bytes));
	}
	
	public K2Authenticator(InputStream stream) throws IOException {
		DataInputStream input = new DataInputStream(stream);
		// The first two bytes must spell K2; anything else fails here, and a stream shorter than
		// two bytes throws EOFException, in both cases before any field is read.
		String id = new String(new byte[] {input.readByte(), input.readByte()}, "ASCII");
		if (!K2AUTH_ID.equals(id)) {
			throw new RuntimeException("Expected K2 auth id: " + id);
		}
		// Initiator and target are decoded with the platform default charset, which matches the
		// plain getBytes() calls in constructK2Auth.
		initiator = new String(TypeTaggedToken.readFixedLengthContent(input));
		target = new String(TypeTaggedToken.readFixedLengthContent(input));
		// An empty id field leaves sessionId at UNSPECIFIED_ID, and any length other than 8 is
		// rejected.
		byte[] buf = TypeTaggedToken.readFixedLengthContent(input);
		if (buf.length > 0) {
			if (buf.length != 8) {
				throw new RuntimeException("Invalid session id length; must be 8 bytes: " + buf.length);
			}
			sessionId = BitUtils.octet2long(buf);
		}
		buf = TypeTaggedToken.readFixedLengthContent(input);
		if (buf.length > 0) {
			if (buf.length != 8) {
				throw new RuntimeException("Invalid request id length; must be 8 bytes: " + buf.length);
			}
			requestId = BitUtils.octet2long(buf);
		}
		buf = new byte[4];
		input.readFully(buf);
		// The four stored bytes are placed after four zero bytes, so the decoded timestamp is
		// built only from the 32 bits that constructK2Auth wrote.
		timestamp = BitUtils.octet2long((byte) 0, (byte) 0, (byte) 0, (byte) 0,
				buf[0],buf[1],buf[2],buf[3]);
		// read in the components
		Map<String,TypeTaggedToken> tmp = new HashMap<String,TypeTaggedToken>();
		// Reads tagged components until the stream reports no bytes left; a repeated tag replaces
		// the earlier one, and unknown tags are kept so encode can write them back.
		while (input.available() > 0) {
			TypeTaggedToken t = new TypeTaggedToken(input);
			tmp.put(t.getId(), t);
		}
		// H1 is mandatory, while T1, f1 and k3 stay null when absent.
		TypeTaggedToken t = tmp.get(H1AUTH_ID);
		if (t == null) {
			throw new RuntimeException(H1AUTH_ID+" component is required");
		}
		hostname = new String(t.getContent(), "ASCII");
		t = tmp.get(T1AUTH_ID);
		if (t != null) {
			permitRequest = t.getContent();
		}
		t = tmp.get(F1AUTH_ID);
		if (t != null) {
			WAK2Flags = new String(t.getContent(), "ASCII");
		}
		t = tmp.get(K3AUTH_ID);
		if (t != null) {
			delegationCred = t.getContent();
		}
		components = Collections.unmodifiableMap(tmp); 
	}

	/**
	 * Writes the header, then the known components in COMPONENT_ORDER, then unknown tags in
	 * HashMap iteration order, which is not fixed; a record with only known tags always encodes in
	 * the same order.
	 */
	public byte[] encode() throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(constructK2Auth(initiator, target, sessionId, requestId, timestamp));
		for (String id : COMPONENT_ORDER) {
			TypeTaggedToken value = components.get(id);
			if (value != null) {
				output.write(value.encode());
			}
		}
		for (Map.Entry<String,TypeTaggedToken> entry : components.entrySet()) {
			if (!KNOWN_COMPONENTS.contains(entry.getKey())) {
				output.write(entry.getValue().encode());
			}
		}
		return output.toByteArray();
	}
	
	/**
	 * Each string or id field is written as a two-byte length followed by its bytes, so an
	 * unspecified id costs two zero bytes. A set id is its long2octet bytes, and the stream
	 * constructor requires exactly 8 of them.
	 */
	protected static byte[] constructK2Auth(String initiator,
			String target, long sessionId, long requestId, long timestamp)
			throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(K2AUTH_ID.getBytes("ASCII"));
		TypeTaggedToken.writeFixedLengthContent(initiator.getBytes(), output);
		TypeTaggedToken.writeFixedLengthContent(target.getBytes(), output);
		// UNSPECIFIED_ID is written as a zero length, which the stream constructor reads back.
		if (sessionId == UNSPECIFIED_ID) {
			output.write(BitUtils.short2pair((short) 0));
		} else {
			TypeTaggedToken.writeFixedLengthContent(BitUtils.long2octet(sessionId), output);
		}
		if (requestId == UNSPECIFIED_ID) {
			output.write(BitUtils.short2pair((short) 0));
		} else {
			TypeTaggedToken.writeFixedLengthContent(BitUtils.long2octet(requestId), output);
		}
		// Only the four bytes from int2quad are written, so the header ends with a 32-bit
		// timestamp.
		output.write(BitUtils.int2quad(BitUtils.bottom(timestamp)));
		return output.toByteArray();
	}

	public String getInitiator() {
		return initiator;
	}

	public String getTarget() {
		return target;
	}

	public long getSessionId() {
		return sessionId;
	}

	public long getRequestId() {
		return requestId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * The map is unmodifiable, so callers cannot add or remove components through it.
	 */
	public Map<String,TypeTaggedToken> getComponents() {
		return components;
	}

	public String getHostname() {
		return hostname;
	}

	public byte[] getPermitRequest() {
		return permitRequest;
	}

	public String getWAK2Flags() {
		return WAK2Flags;
	}

	public byte[] getDelegationCred() {
		return delegationCred;
	}
	
	/**
	 * Hashes the same fields that equals compares, so equal authenticators hash alike.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(getInitiator())
				.append(getTarget())
				.append(getSessionId())
				.append(getRequestId())
				.append(getTimestamp())
				.append(getComponents())
				.toHashCode();
	}
	
	/**
	 * Equality covers the header fields and the component map. Because TypeTaggedToken compares
	 * content bytes, two authenticators built separately from the same values are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof K2Authenticator)) {
			return false;
		}
		K2Authenticator a = (K2Authenticator) o;
		return new EqualsBuilder()
				.append(getInitiator(), a.getInitiator())
				.append(getTarget(), a.getTarget())
				.append(getSessionId(), a.getSessionId())
				.append(getRequestId(), a.getRequestId())
				.append(getTimestamp(), a.getTimestamp())
				.append(getComponents(), a.getComponents())
				.isEquals();
	}

}

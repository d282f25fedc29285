/*
 * Models a tag-length-value record: two ASCII bytes of id, a two-byte length written high byte
 * first, then that many content bytes, capped at TypeTaggedTokenList.MAX_TOKEN_SIZE. ServiceToken
 * and K2Authenticator reuse the static read and write helpers for the length-prefixed format of
 * their own fields.
 */
package edu.nornedor.cit.cuwebauth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class TypeTaggedToken {
	
	private static final Logger LOG = Logger.getLogger(TypeTaggedToken.class);
	
	protected String id;
	protected byte[] content;
	
	public TypeTaggedToken(byte[] encoded) throws IOException {
		this(new ByteArrayInputStream(encoded));
	}
	
	public TypeTaggedToken(InputStream is) throws IOException {
		DataInput input = new DataInputStream(is);
		// Exactly two bytes are read for the id, so ids given to the other constructors must be
		// two ASCII characters for encode output to read back.
		byte[] idBytes = new byte[] {
			input.readByte(),
			input.readByte()
		};
		id = new String(idBytes, "ASCII");
		content = readFixedLengthContent(input);
		init(id, content);
	}
	
	public TypeTaggedToken(String id, byte[] content) {
		init(id, content);
	}
	
	/**
	 * Shares the other token's array and skips init, so no size check happens here.
	 */
	public TypeTaggedToken(TypeTaggedToken token) {
		id = token.getId();
		content = token.getContent();
	}
	
	public String getId() {
		return id;
	}
	
	public byte[] getContent() {
		return content;
	}
	
	protected void init(String id, byte[] content) {
		this.id = id;
		// Content over 4095 bytes is refused; for example, a 4096-byte array throws here.
		if (content.length > TypeTaggedTokenList.MAX_TOKEN_SIZE) {
			throw new RuntimeException("Token content larger than " + TypeTaggedTokenList.MAX_TOKEN_SIZE + " bytes is considered corrupt");
		}
		this.content = content;
	}
	
	protected static byte[] readFixedLengthContent(DataInput input) throws IOException {
		byte b1 = input.readByte();
		byte b2 = input.readByte();
		// The two length bytes are placed after two zero bytes, and any value above 4095 is
		// rejected before an array is allocated.
		int length = BitUtils.quad2int((byte) 0x0, (byte) 0x0, b1, b2);
		LOG.debug("read length: " + length);
		if (length > TypeTaggedTokenList.MAX_TOKEN_SIZE) {
			throw new RuntimeException("Token content larger than " + TypeTaggedTokenList.MAX_TOKEN_SIZE + " bytes is considered corrupt: " + length);
		}
		byte[] content = new byte[length];
		// readFully waits until the whole length has arrived and throws EOFException if the stream
		// ends first.
		input.readFully(content);
		return content;
	}
	
	protected static void writeFixedLengthContent(byte[] content, OutputStream os) throws IOException {
		DataOutput output = new DataOutputStream(os);
		// The short from BitUtils.bottom is written by writeShort high byte first, which
		// readFixedLengthContent reads back as two bytes.
		short s = BitUtils.bottom(content.length);
		LOG.debug("wrote length: " + s);
		output.writeShort(s);
		output.write(content);
	}
	
	public byte[] encode() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(id.getBytes("ASCII"));
		writeFixedLengthContent(content, baos);
		return baos.toByteArray();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TypeTaggedToken)) {
			return false;
		}
		TypeTaggedToken t = (TypeTaggedToken) obj;
		// EqualsBuilder compares content arrays element by element, so tokens holding equal bytes
		// in separate arrays are equal; hashCode likewise hashes the array contents.
		return new EqualsBuilder()
				.append(getId(), t.getId())
				.append(getContent(), t.getContent())
				.isEquals();
	}

	@Override 
	public int hashCode() {
		return new HashCodeBuilder()
				.append(id)
				.append(content)
				.toHashCode();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("id", id)
				.append("content", String.valueOf(Hex.encodeHex((content))))
				.toString();
	}
}

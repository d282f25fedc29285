/*
 * Holds an ordered list of TypeTaggedTokens, encoded as a two-byte count followed by each token's
 * encoding back to back.
 */
package edu.nornedor.cit.cuwebauth2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class TypeTaggedTokenList {

	/**
	 * A shared cap: TypeTaggedToken applies it to content length, and this class applies it to the
	 * number of tokens in a list.
	 */
	public static final int MAX_TOKEN_SIZE = 4095;
	
	private List<TypeTaggedToken> tokens = new ArrayList<TypeTaggedToken>();
	
	public TypeTaggedTokenList() {
	}
	
	public TypeTaggedTokenList(byte[] encoded) throws IOException {
		this(new ByteArrayInputStream(encoded));
	}
	
	public TypeTaggedTokenList(InputStream is) throws IOException {
		DataInput input = new DataInputStream(is);
		// Here it is the token count, not a byte length, that is checked against MAX_TOKEN_SIZE.
		int length = BitUtils.quad2int((byte) 0, (byte) 0, input.readByte(), input.readByte());
		if (length > MAX_TOKEN_SIZE) {
			throw new RuntimeException("Token content larger than " + MAX_TOKEN_SIZE + " bytes is considered corrupt");
		}
		for (int i=0; i<length; i++) {
			// Reads from the raw stream rather than from input; DataInputStream keeps no buffer,
			// so reading resumes right after the count.
			tokens.add(new TypeTaggedToken(is));
		}
	}
	
	public TypeTaggedTokenList(List<TypeTaggedToken> tokens) {
		// Keeps the caller's own list, so later changes to it show up in getTokens and encode.
		this.tokens = tokens;
	}
	
	public List<TypeTaggedToken> getTokens() {
		return tokens;
	}

	public byte[] encode() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(baos);
		// The count is written with writeShort, matching the two bytes the stream constructor
		// reads.
		output.writeShort(BitUtils.bottom(tokens.size()));
		for (TypeTaggedToken token : tokens) {
			output.write(token.encode());
		}
		return baos.toByteArray();
	}
	
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}

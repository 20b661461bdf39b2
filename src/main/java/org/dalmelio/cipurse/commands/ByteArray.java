package org.dalmelio.cipurse.commands;

import java.util.Arrays;

/**
 * Command and reply bytes as passed between the command classes and the card handler. Two
 * ByteArrays are equal when their bytes are.
 */
public class ByteArray {

	private byte[] bytes = null;

	public ByteArray(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int size() {
		return bytes.length;
	}

	public byte getByte(int index) {
		return bytes[index];
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) other).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}

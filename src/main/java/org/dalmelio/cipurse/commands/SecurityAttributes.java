package org.dalmelio.cipurse.commands;

/**
 * Security attributes of a file: the two SMR bytes and the ART, one byte for always plus one per
 * key.
 */
public class SecurityAttributes {
	public byte[] SMR = new byte[2];
	public byte[] ART = new byte[1];

	/**
	 * A new array: key count (ART length - 1) || SMR || ART.
	 */
	public byte[] getSecurityAttributes() {
		byte[] attributes = new byte[1 + SMR.length + ART.length];
		attributes[0] = (byte) (ART.length - 1);
		System.arraycopy(SMR, 0, attributes, 1, SMR.length);
		System.arraycopy(ART, 0, attributes, 1 + SMR.length, ART.length);
		return attributes;
	}
}

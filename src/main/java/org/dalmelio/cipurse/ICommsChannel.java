package org.dalmelio.cipurse;

/**
 * The caller's card reader: sends one command APDU and returns the card's reply, status word last.
 */
public interface ICommsChannel {
	public byte[] transmit(byte[] command) throws CipurseException;
}

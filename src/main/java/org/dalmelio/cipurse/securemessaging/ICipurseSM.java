package org.dalmelio.cipurse.securemessaging;

import org.dalmelio.cipurse.CipurseException;

/**
 * Secure messaging done outside the library, such as in a SAM, for a key it holds.
 */
public interface ICipurseSM {
	/**
	 * Takes the plain GET CHALLENGE reply RP || rP || SW and returns the MUTUAL AUTHENTICATE data
	 * Cp || RT || rT.
	 */
	public byte[] processGetChallenge(byte keyNum, byte[] challengeReply, ICipurseSMKey key)
			throws CipurseException;

	/**
	 * Unwraps the GET CHALLENGE reply with the current session and returns the whole MUTUAL
	 * AUTHENTICATE command, wrapped under that session.
	 */
	public byte[] processGetChallenge(byte keyNum, byte[] wrappedChallengeReply, byte smiCommand, byte smiReply,
			ICipurseSMKey key) throws CipurseException;

	/**
	 * Checks the card's MUTUAL AUTHENTICATE reply; on success the new session starts.
	 */
	public boolean processMutualAuthenticate(byte[] reply) throws CipurseException;

	public byte[] wrapCommand(byte[] plainCommand, byte SMI) throws CipurseException;

	public byte[] unWrapCommand(byte[] smReply, byte SMI) throws CipurseException;
}

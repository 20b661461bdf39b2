/*
 * Stand-in for a SAM that holds one CIPURSE key, for the tests: it is both the caller's
 * ICipurseSMKey and its ICipurseSM, and does its work through the library's CipurseCrypto, one for
 * the running session and one for the authentication under way.
 */
package org.dalmelio.cipurse.stubs;

import java.util.Arrays;

import org.dalmelio.cipurse.CipurseException;
import org.dalmelio.cipurse.IAes;
import org.dalmelio.cipurse.ILogger;
import org.dalmelio.cipurse.crypto.CipurseCrypto;
import org.dalmelio.cipurse.securemessaging.ICipurseSM;
import org.dalmelio.cipurse.securemessaging.ICipurseSMKey;

public class SoftwareSam implements ICipurseSMKey, ICipurseSM {

	private final IAes aes;
	private final ILogger logger;
	private final byte[] key;
	private CipurseCrypto session = null;
	private CipurseCrypto authentication = null;
	/** The reply SMI when MUTUAL AUTHENTICATE went under the running session, else null. */
	private Byte mutualAuthReplySMI = null;

	public SoftwareSam(IAes aes, ILogger logger, byte[] key) {
		this.aes = aes;
		this.logger = logger;
		this.key = key;
	}

	public ICipurseSM getCipurseSM() {
		return this;
	}

	public byte[] processGetChallenge(byte keyNum, byte[] challengeReply, ICipurseSMKey key) throws CipurseException {
		authentication = new CipurseCrypto(aes, logger);
		mutualAuthReplySMI = null;
		byte[] RP = Arrays.copyOf(challengeReply, 16);
		byte[] rP = Arrays.copyOfRange(challengeReply, 16, 22);
		byte[] RTrT = authentication.getRandom(22);
		byte[] Cp = authentication.generateK0AndGetCp(this.key, RP, rP, Arrays.copyOf(RTrT, 16),
				Arrays.copyOfRange(RTrT, 16, 22));
		byte[] mutualAuth = Arrays.copyOf(Cp, Cp.length + RTrT.length);
		System.arraycopy(RTrT, 0, mutualAuth, Cp.length, RTrT.length);
		return mutualAuth;
	}

	public byte[] processGetChallenge(byte keyNum, byte[] wrappedChallengeReply, byte smiCommand, byte smiReply,
			ICipurseSMKey key) throws CipurseException {
		byte[] mutualAuth = processGetChallenge(keyNum, session.unwrapCommand(wrappedChallengeReply, smiReply), key);
		byte[] command = new byte[6 + mutualAuth.length];
		command[1] = (byte) 0x82;
		command[3] = keyNum;
		command[4] = (byte) mutualAuth.length;
		System.arraycopy(mutualAuth, 0, command, 5, mutualAuth.length);
		command[command.length - 1] = 0x10;
		mutualAuthReplySMI = smiReply;
		return session.wrapCommand(command, smiCommand);
	}

	public boolean processMutualAuthenticate(byte[] reply) throws CipurseException {
		if (mutualAuthReplySMI != null) {
			reply = session.unwrapCommand(reply, mutualAuthReplySMI);
		}
		if (reply.length != 18 || !authentication.verifyPICCResponse(Arrays.copyOf(reply, 16))) {
			return false;
		}
		session = authentication;
		return true;
	}

	public byte[] wrapCommand(byte[] plainCommand, byte SMI) throws CipurseException {
		return session.wrapCommand(plainCommand, SMI);
	}

	public byte[] unWrapCommand(byte[] smReply, byte SMI) throws CipurseException {
		return session.unwrapCommand(smReply, SMI);
	}
}

package org.dalmelio.cipurse.commands;

import org.dalmelio.cipurse.CipurseException;
import org.dalmelio.cipurse.IAes;
import org.dalmelio.cipurse.ICommsChannel;
import org.dalmelio.cipurse.ILogger;

/**
 * The public card handler that the command classes send through. While secureMessagingFlag is set,
 * each command is wrapped and its reply unwrapped with secureMessagingIndicator as the SMI byte.
 */
public class CipurseCardHandler extends CipurseSecureMessage {

	public boolean secureMessagingFlag = false;
	public short secureMessagingIndicator = 0;

	public CipurseCardHandler(ICommsChannel commsChannel, IAes aes, ILogger logger) throws CipurseException {
		super(commsChannel, aes, logger);
	}

	public ByteArray transmit(ByteArray command) throws CipurseException {
		if (secureMessagingFlag) {
			return new ByteArray(transmit(command.getBytes(), (byte) secureMessagingIndicator));
		}
		return new ByteArray(transmit(command.getBytes()));
	}
}

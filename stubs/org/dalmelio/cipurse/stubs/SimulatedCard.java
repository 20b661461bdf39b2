/*
 * Stand-in for a CIPURSE card in its reader (ICommsChannel), for the tests and the example. It
 * answers GET CHALLENGE and MUTUAL AUTHENTICATE with the card side of the authentication, unwraps
 * commands and wraps replies of a secure messaging session, keeps binary files by FID (EF 2FF7
 * holds the version bytes, CREATE FILE of an EF adds an empty one) for SELECT, READ BINARY and
 * UPDATE BINARY, and answers 9000 to every other command.
 */
package org.dalmelio.cipurse.stubs;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.dalmelio.cipurse.CipurseException;
import org.dalmelio.cipurse.IAes;
import org.dalmelio.cipurse.ICommsChannel;

public class SimulatedCard implements ICommsChannel {

	private static final byte[] SW_OK = { (byte) 0x90, 0x00 };

	/** Every command the card received, as plain commands after unwrapping. */
	public final List<byte[]> receivedCommands = new ArrayList<byte[]>();

	private final IAes aes;
	private final byte[][] keys;
	private final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
	private Integer selectedFID = null;
	private byte[] challenge = null;
	private byte[] frameKey = null;
	private byte[] nextFrameKey = null;

	/**
	 * Key number n is keys[n-1]; version is the content of EF 2FF7, such as 02 01.
	 */
	public SimulatedCard(IAes aes, byte[][] keys, byte[] version) {
		this.aes = aes;
		this.keys = keys;
		files.put(0x2FF7, version.clone());
	}

	/**
	 * A MUTUAL AUTHENTICATE under a session is answered under that session; its new session starts
	 * afterwards.
	 */
	public byte[] transmit(byte[] command) throws CipurseException {
		byte[] reply = (command[0] & 0x04) == 0 ? process(command) : processWrapped(command);
		if (nextFrameKey != null) {
			frameKey = nextFrameKey;
			nextFrameKey = null;
		}
		return reply;
	}

	private byte[] processWrapped(byte[] command) throws CipurseException {
		if (frameKey == null) {
			return status(0x6982);
		}
		int smi = command[5];
		int macLength = (smi & 0xc0) == 0 ? 0 : 8;
		int frameLength = 5 + (command[4] & 0xff) - macLength;
		byte[] key = frameKey;
		byte[] mac = Arrays.copyOf(nextFrame(Arrays.copyOf(command, frameLength)), macLength);
		if (!Arrays.equals(mac, Arrays.copyOfRange(command, frameLength, frameLength + macLength))) {
			frameKey = null;
			return status(0x6988);
		}
		byte[] content = Arrays.copyOfRange(command, 6, frameLength);
		if ((smi & 0x80) != 0) {
			content = cbc(Cipher.DECRYPT_MODE, key, content);
			int end = content.length - 1;
			while (content[end] == 0) {
				end--;
			}
			content = Arrays.copyOf(content, end);
		}
		int dataLength = content.length - (smi & 0x01);
		byte[] plain = new byte[4 + (dataLength > 0 ? 1 + dataLength : 0) + (smi & 0x01)];
		System.arraycopy(command, 0, plain, 0, 4);
		plain[0] &= ~0x04;
		if (dataLength > 0) {
			plain[4] = (byte) dataLength;
			System.arraycopy(content, 0, plain, 5, dataLength);
		}
		if ((smi & 0x01) != 0) {
			plain[plain.length - 1] = content[dataLength];
		}
		return wrapReply(process(plain), smi);
	}

	private byte[] wrapReply(byte[] reply, int smi) throws CipurseException {
		if ((smi & 0x0c) == 0) {
			nextFrame(reply);
			return reply;
		}
		byte[] sw = Arrays.copyOfRange(reply, reply.length - 2, reply.length);
		if (!Arrays.equals(sw, SW_OK)) {
			return sw;
		}
		byte[] body = Arrays.copyOf(reply, reply.length - 2);
		if ((smi & 0x08) != 0) {
			body = cbc(Cipher.ENCRYPT_MODE, frameKey, padM2(body));
		}
		byte[] mac = nextFrame(concat(body, sw));
		return concat(body, Arrays.copyOf(mac, 8), sw);
	}

	private byte[] process(byte[] command) throws CipurseException {
		receivedCommands.add(command);
		int offset = ((command[2] & 0xff) << 8) | (command[3] & 0xff);
		byte[] data = command.length > 5 ? Arrays.copyOfRange(command, 5, 5 + (command[4] & 0xff)) : new byte[0];
		byte[] file = selectedFID == null ? null : files.get(selectedFID);
		switch (command[1]) {
		case (byte) 0x84:
			challenge = new byte[22];
			new SecureRandom().nextBytes(challenge);
			return concat(challenge, SW_OK);
		case (byte) 0x82:
			return mutualAuthenticate(command[3], data);
		case (byte) 0xe0:
			if (data[1] == 0x01) {
				files.put(((data[5] & 0xff) << 8) | (data[6] & 0xff), new byte[0]);
			}
			return SW_OK;
		case (byte) 0xa4:
			if (command[2] == 0x04) {
				return SW_OK;
			}
			Integer fid = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
			if (!files.containsKey(fid)) {
				return status(0x6a82);
			}
			selectedFID = fid;
			return SW_OK;
		case (byte) 0xb0:
			if (file == null) {
				return status(0x6986);
			}
			int le = command.length == 5 ? command[4] & 0xff : 0;
			int end = le == 0 ? file.length : Math.min(file.length, offset + le);
			return concat(Arrays.copyOfRange(file, offset, end), SW_OK);
		case (byte) 0xd6:
			if (file == null) {
				return status(0x6986);
			}
			file = Arrays.copyOf(file, Math.max(file.length, offset + data.length));
			System.arraycopy(data, 0, file, offset, data.length);
			files.put(selectedFID, file);
			return SW_OK;
		default:
			return SW_OK;
		}
	}

	/**
	 * Checks Cp = AES(k0, RP) for the key in P2 and answers cT = AES(k0, RT); 6982 for a wrong key
	 * or no challenge.
	 */
	private byte[] mutualAuthenticate(int keyNum, byte[] data) throws CipurseException {
		byte[] RPrP = challenge;
		challenge = null;
		if (RPrP == null || keyNum < 1 || keyNum > keys.length) {
			return status(0x6982);
		}
		byte[] key = keys[keyNum - 1];
		byte[] RT = Arrays.copyOfRange(data, 16, 32);
		byte[] kP = aes.aesEncrypt(key, Arrays.copyOfRange(RPrP, 16, 32));
		byte[] k0 = xor(aes.aesEncrypt(xor(kP, Arrays.copyOfRange(data, 32, 48)), key), key);
		byte[] RP = Arrays.copyOf(RPrP, 16);
		if (!Arrays.equals(aes.aesEncrypt(k0, RP), Arrays.copyOf(data, 16))) {
			return status(0x6982);
		}
		byte[] k0RT = xor(k0, RT);
		nextFrameKey = xor(aes.aesEncrypt(RP, k0RT), k0RT);
		return concat(aes.aesEncrypt(k0, RT), SW_OK);
	}

	/** Returns s = h(k, M) and moves the frame key on to AES(k, s). */
	private byte[] nextFrame(byte[] macInput) throws CipurseException {
		byte[] padded = padM2(macInput);
		byte[] s = frameKey;
		for (int i = 0; i < padded.length; i += 16) {
			byte[] block = Arrays.copyOfRange(padded, i, i + 16);
			s = xor(aes.aesEncrypt(s, block), block);
		}
		frameKey = aes.aesEncrypt(frameKey, s);
		return s;
	}

	private static byte[] cbc(int mode, byte[] key, byte[] data) throws CipurseException {
		return JceAes.crypt("AES/CBC/NoPadding", mode, key, new IvParameterSpec(new byte[16]), data);
	}

	private static byte[] padM2(byte[] data) {
		byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
		padded[data.length] = (byte) 0x80;
		return padded;
	}

	private static byte[] status(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] result = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			result[i] = (byte) (a[i] ^ b[i]);
		}
		return result;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			joined.write(part, 0, part.length);
		}
		return joined.toByteArray();
	}
}

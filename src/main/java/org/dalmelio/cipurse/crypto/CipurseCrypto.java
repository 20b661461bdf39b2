package org.dalmelio.cipurse.crypto;

import java.security.SecureRandom;
import java.util.Arrays;

import org.dalmelio.cipurse.CipurseException;
import org.dalmelio.cipurse.IAes;
import org.dalmelio.cipurse.ILogger;

/**
 * The terminal side of mutual authentication and secure messaging, with every AES block done by
 * the handed-in IAes. generateK0AndGetCp prepares an authentication, verifyPICCResponse starts its
 * session, and wrapCommand and unwrapCommand then move the frame key chain one frame each.
 */
public class CipurseCrypto {

	private static final int BLOCK_LENGTH = 16;
	private static final int MAC_LENGTH = 8;

	private IAes aes = null;
	private ILogger logger = null;
	private SecureRandom random = new SecureRandom();

	/**
	 * k0, RT and the first frame key of the authentication under way. They replace the running
	 * session only once the card's cryptogram verifies.
	 */
	private byte[] k0 = null;
	private byte[] RT = null;
	private byte[] pendingFrameKey = null;
	/**
	 * Frame key of the running session; null until an authentication succeeds.
	 */
	private byte[] frameKey = null;

	public CipurseCrypto(IAes aes, ILogger logger) {
		this.aes = aes;
		this.logger = logger;
	}

	public byte[] getRandom(int length) {
		byte[] randomBytes = new byte[length];
		random.nextBytes(randomBytes);
		return randomBytes;
	}

	/**
	 * kP = AES(K, PAD(rP)), k0 = AES(kP xor PAD(rT), K) xor K, and the first frame key
	 * AES(RP, k0 xor RT) xor (k0 xor RT). Returns the terminal cryptogram Cp = AES(k0, RP).
	 */
	public byte[] generateK0AndGetCp(byte[] key, byte[] RP, byte[] rP, byte[] RT, byte[] rT)
			throws CipurseException {
		byte[] kP = aes.aesEncrypt(key, Arrays.copyOf(rP, BLOCK_LENGTH));
		k0 = xor(aes.aesEncrypt(xor(kP, Arrays.copyOf(rT, BLOCK_LENGTH)), key), key);
		this.RT = RT;
		byte[] k0RT = xor(k0, RT);
		pendingFrameKey = xor(aes.aesEncrypt(RP, k0RT), k0RT);
		return aes.aesEncrypt(k0, RP);
	}

	/**
	 * Checks the card cryptogram cT = AES(k0, RT); on success the session starts.
	 */
	public boolean verifyPICCResponse(byte[] cT) throws CipurseException {
		boolean verified = Arrays.equals(aes.aesEncrypt(k0, RT), cT);
		if (verified) {
			frameKey = pendingFrameKey;
		}
		return verified;
	}

	/**
	 * Wraps CLA INS P1 P2 [Lc data] [Le] as (CLA | 04) INS P1 P2 Lc' SMI body [MAC] 00. The body is
	 * the data, followed by Le (00 when there is none) when SMI bit 01 is set, encrypted when SMI
	 * bit 80 is set. The MAC is sent unless both SMI bits 80 and 40 are clear.
	 */
	public byte[] wrapCommand(byte[] plainCommand, byte SMI) throws CipurseException {
		checkSession();
		int lc = plainCommand.length > 5 ? plainCommand[4] & 0xff : 0;
		int dataEnd = lc > 0 ? 5 + lc : 4;
		byte[] content = new byte[lc + (SMI & 0x01)];
		System.arraycopy(plainCommand, 5, content, 0, lc);
		if ((SMI & 0x01) != 0 && plainCommand.length > dataEnd) {
			content[lc] = plainCommand[plainCommand.length - 1];
		}
		byte[] body = (SMI & 0x80) != 0 ? cbc(true, frameKey, padM2(content)) : content;
		int macLength = (SMI & 0xc0) == 0 ? 0 : MAC_LENGTH;

		byte[] frame = new byte[6 + body.length];
		System.arraycopy(plainCommand, 0, frame, 0, 4);
		frame[0] |= 0x04;
		frame[4] = (byte) (1 + body.length + macLength);
		frame[5] = SMI;
		System.arraycopy(body, 0, frame, 6, body.length);

		byte[] wrapped = Arrays.copyOf(frame, frame.length + macLength + 1);
		System.arraycopy(nextFrame(frame), 0, wrapped, frame.length, macLength);
		return wrapped;
	}

	/**
	 * Returns data || SW. A plain reply comes as it is; a MACed one as data || MAC || SW; an
	 * encrypted one as E(data) || MAC || SW. Under MACed or encrypted replies a bare status word is
	 * an error that moves no frame.
	 */
	public byte[] unwrapCommand(byte[] smReply, byte SMI) throws CipurseException {
		checkSession();
		if ((SMI & 0x0c) == 0) {
			nextFrame(smReply);
			return smReply;
		}
		if (smReply.length == 2) {
			return smReply;
		}
		int macOffset = smReply.length - MAC_LENGTH - 2;
		byte[] body = Arrays.copyOf(smReply, macOffset);
		byte[] sw = Arrays.copyOfRange(smReply, smReply.length - 2, smReply.length);
		byte[] key = frameKey;

		byte[] mac = Arrays.copyOf(nextFrame(concat(body, sw)), MAC_LENGTH);
		if (!Arrays.equals(mac, Arrays.copyOfRange(smReply, macOffset, macOffset + MAC_LENGTH))) {
			logger.log("Response MAC verification failed");
			throw new CipurseException("Response MAC verification failed");
		}
		byte[] decrypted = (SMI & 0x08) != 0 ? unpadM2(cbc(false, key, body)) : body;
		return concat(decrypted, sw);
	}

	private void checkSession() throws CipurseException {
		if (frameKey == null) {
			throw new CipurseException("Secure channel is not established");
		}
	}

	/**
	 * s = h(k, M), then k = AES(k, s). Returns s, whose first 8 bytes are the frame's MAC. h chains
	 * v = AES(v, B) xor B over the blocks B of M2(M), starting from v = k.
	 */
	private byte[] nextFrame(byte[] macInput) throws CipurseException {
		byte[] padded = padM2(macInput);
		byte[] value = frameKey;
		for (int offset = 0; offset < padded.length; offset += BLOCK_LENGTH) {
			byte[] block = Arrays.copyOfRange(padded, offset, offset + BLOCK_LENGTH);
			value = xor(aes.aesEncrypt(value, block), block);
		}
		frameKey = aes.aesEncrypt(frameKey, value);
		return value;
	}

	/**
	 * AES-CBC with a zero IV under the frame key of the frame being wrapped or unwrapped.
	 */
	private byte[] cbc(boolean encrypt, byte[] key, byte[] data) throws CipurseException {
		byte[] result = new byte[data.length];
		byte[] chain = new byte[BLOCK_LENGTH];
		for (int offset = 0; offset < data.length; offset += BLOCK_LENGTH) {
			byte[] block = Arrays.copyOfRange(data, offset, offset + BLOCK_LENGTH);
			byte[] out = encrypt ? aes.aesEncrypt(key, xor(block, chain))
					: xor(aes.aesDecrypt(key, block), chain);
			chain = encrypt ? out : block;
			System.arraycopy(out, 0, result, offset, BLOCK_LENGTH);
		}
		return result;
	}

	/**
	 * ISO 9797 method 2: 80, then zeros to a multiple of 16 bytes.
	 */
	private static byte[] padM2(byte[] data) {
		byte[] padded = Arrays.copyOf(data, (data.length / BLOCK_LENGTH + 1) * BLOCK_LENGTH);
		padded[data.length] = (byte) 0x80;
		return padded;
	}

	private static byte[] unpadM2(byte[] padded) throws CipurseException {
		int end = padded.length - 1;
		while (end >= 0 && padded[end] == 0) {
			end--;
		}
		if (end < 0 || padded[end] != (byte) 0x80) {
			throw new CipurseException("Invalid padding in decrypted response");
		}
		return Arrays.copyOf(padded, end);
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] result = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			result[i] = (byte) (a[i] ^ b[i]);
		}
		return result;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}

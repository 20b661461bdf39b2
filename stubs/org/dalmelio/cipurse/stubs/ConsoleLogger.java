/*
 * Stand-in for the caller's logger (ILogger), for the tests and the example: prints each entry to
 * standard output, bytes in hex.
 */
package org.dalmelio.cipurse.stubs;

import org.dalmelio.cipurse.ILogger;

public class ConsoleLogger implements ILogger {

	public void log(int level, String message) {
		System.out.println(level + " " + message);
	}

	public void log(int level, byte[] data) {
		log(level, hex(data));
	}

	public void log(String message) {
		System.out.println(message);
	}

	public static String hex(byte[] data) {
		StringBuilder text = new StringBuilder();
		for (byte b : data) {
			text.append(String.format("%02X", b & 0xff));
		}
		return text.toString();
	}
}

package org.dalmelio.cipurse;

/**
 * The caller's logger. Levels: 4 plain command, 5 plain reply, 6 wrapped command, 7 wrapped reply,
 * 8 step.
 */
public interface ILogger {
	public void log(int level, String message);

	public void log(int level, byte[] data);

	public void log(String message);
}

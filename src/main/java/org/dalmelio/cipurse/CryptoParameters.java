/*
 * Carries the padding, block mode and IV of one encryptText or decryptText request to an
 * ICryptoEngine. Only the constructor sets the fields.
 */
package org.dalmelio.cipurse;

/**
 * Padding, processing mode and IV of an encryptText or decryptText request.
 */
public class CryptoParameters {
	private PaddingAlgo paddingAlgo;
	private ProcessingAlgo processingAlgo;
	/**
	 * The IV is kept and returned as the same array the caller passed, not a copy.
	 */
	private byte[] iv;

	public CryptoParameters(PaddingAlgo paddingAlgo, ProcessingAlgo processingAlgo, byte[] iv) {
		this.paddingAlgo = paddingAlgo;
		this.processingAlgo = processingAlgo;
		this.iv = iv;
	}

	public PaddingAlgo getPaddingAlgo() {
		return paddingAlgo;
	}

	public ProcessingAlgo getProcessingAlgo() {
		return processingAlgo;
	}

	public byte[] getIV() {
		return iv;
	}
}

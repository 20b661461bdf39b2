/*
 * Block cipher mode choice in CryptoParameters: ECB or CBC.
 */
package org.dalmelio.cipurse;

public enum ProcessingAlgo {
	ECB, CBC
}
